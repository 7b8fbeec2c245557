/*
 * Builds the personal-details step of the profile form: gender, birthday, email and two consent
 * checkboxes. Each input is bound through the inherited bind helpers. Each binding gets a mapper
 * that reads the value from a Profile, and an updater that returns a copy of a Profile holding the
 * view's current value. The email field, when shown and editable, combines local validators with a
 * debounced server lookup. The lookup's answer is stored in emailChecked, which drives the
 * duplicate validator. After all bindings, the submit button is bound and form validity is
 * computed once.
 */
package app.profile

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.extensions.LoginManager
import app.extensions.ProfileManager
import app.extensions.RestClient
import app.extensions.fromHtml
import app.extensions.trimWhitespace
import app.gender.GenderOption
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Gender
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.isValidEmail
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.dravafen.igglo.view.IggloFancyInput
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import java.text.MessageFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

class PersonalDetailsFragment() : ProfileFragment() {

    private val logTag = "ProfileFragmentPersonal"
    /**
     * True while the server reports the typed email as already registered; the duplicate validator
     * fails while it is set, and every text change clears it again.
     */
    private var emailChecked = false
    private var title = "Profile"
    private var subtitle = "Personal Details"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_personal_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an attached context the method returns before binding anything, so no input is
        // wired.
        val ctx = context ?: return
        attachFocusTracker(requireView().findViewById<LinearLayout>(R.id.lyt_personal_contact));

        val availableGenders = GenderOption.getOptions(ctx)
        // Maps each value (a Gender name, the selection key) to its shown label.
        val genderGroup = availableGenders.associate { it.value to it.label.toString() }
        val genderField = requireView().findViewById<IggloFancyInput>(R.id.gender_selection)
        bindSelectionInput(genderField, genderGroup, {
            mapper = GenderNameGetter
            updater = GenderSetter(this@PersonalDetailsFragment)
        })

        // UNSET leaves the field blank instead of preselecting; any other gender is selected by
        // its enum name, which matches the keys in genderGroup.
        if (getProfile().gender != Gender.UNSET) {
            genderField.inputSelectionKey = getProfile().gender.toString()
        } else {
            genderField.text = ""
        }

        val dateField = requireView().findViewById<IggloFancyInput>(R.id.birthday_field)
        bindDateInput(
            dateField, {
                mapper = BirthdayGetter
                updater = BirthdaySetter(this@PersonalDetailsFragment)
            })

        // When registering with email this field is hidden and never bound, so it gets no mapper,
        // updater or validators.
        if (isWithEmailRegistering()) {
            requireView().findViewById<IggloFancyInput>(R.id.email_field).visibility = View.GONE
        } else {
            val emailField = requireView().findViewById<IggloFancyInput>(R.id.email_field)
            bindTextInput(emailField, {
                mapper = EmailGetter
                updater = EmailSetter(this@PersonalDetailsFragment)
            })

            // With a user token the address is fixed: editing is disabled and the field is marked
            // valid without running the format or duplicate checks.
            if (LoginManager.hasUserToken()) {
                emailField.disableEditing()
                updateValidity(emailField, true)
            } else {

                val emailValidators = listOf<InputValidator>(
                    InputValidator({ emailField.text.trimWhitespace().isNotBlank() }, null),
                    InputValidator({ isValidEmail(emailField.text.trimWhitespace()) },
                        requireView().findViewById<TextView>(R.id.inp_email_error_format)),
                    InputValidator({ !emailChecked },
                        requireView().findViewById<TextView>(R.id.inp_email_error_dup))
                )

                // The format and duplicate validators each carry the error view they control,
                // while the blank check has none.
                addValidators(emailField, emailValidators)
                // The flag is cleared on every change, before the debounce, so an earlier "exists"
                // answer cannot block a newly typed address. The lookup runs only for a trimmed,
                // well-formed address while no profile is logged in. switchMapSingle drops an
                // in-flight lookup when a newer address arrives, and a failed lookup counts as not
                // registered. The subscription is disposed when the view lifecycle reaches
                // ON_DESTROY.
                emailField.textChanges().doOnNext(Consumer<String>{ setEmailChecked(false) })
                    // small delay when typing to allow some settle time
                    .debounce(1500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    // trim whitespace
                    .map(Function { it.trimWhitespace() })
                    // validate email format
                    .filter(Predicate<String>{ isValidEmail(it) })
                    // ensure profile is not logged in
                    .filter(Predicate<String>{ !ProfileManager.isLoggedIn })
                    // validate email dup
                    .switchMapSingle(Function{ RestClient.anonApi.userExists(it)
                        .onErrorReturn(Function<Throwable, Boolean> { false }) })
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(
                        AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(
                        Consumer<Boolean>{ setEmailChecked(it) },
                        Consumer<Throwable>{
                            // Lookup failures are already turned into false, so only errors from
                            // other stages reach here; they are logged and the subscription ends.
                            LogUtil.errorWithThrowable(logTag, "textChanges onError", it)
                        }
                    )

            }
        }

        // accept terms
        val termsText = MessageFormat(getString(R.string.profile_accept_terms_text_format))
        val termsUrl = getString(R.string.terms_of_service_url)
        val termsLinkText = getString(R.string.profile_accept_terms_text_link_text)
        // Argument 0 of the format string is replaced by this anchor. For example, a pattern
        // "Accept the {0}" would yield text with a link to termsUrl labelled termsLinkText.
        val termsLinkHtml = "<a href='$termsUrl'>$termsLinkText</a>"

        val termsOfServiceChx = requireView().findViewById<CheckBox>(R.id.accept_terms_check_box)
        termsOfServiceChx.text = fromHtml(termsText.format(arrayOf(termsLinkHtml)))
        // Makes the anchor inside the checkbox label respond to taps instead of only being
        // rendered.
        termsOfServiceChx.movementMethod = LinkMovementMethod.getInstance()
        bindCheckBox(termsOfServiceChx, true, {
            mapper = AcceptTermsGetter
            updater = AcceptTermsSetter(this@PersonalDetailsFragment)
        })

        //opt-in marketing emails
        val marketingEmailsChx = requireView().findViewById<CheckBox>(R.id.accept_marketing_check_box)
        bindCheckBox(marketingEmailsChx, false, {
            mapper = MarketingOptInGetter
            updater = MarketingOptInSetter(this@PersonalDetailsFragment)
        })

        // skip the checkbox state animation
        termsOfServiceChx.jumpDrawablesToCurrentState()
        marketingEmailsChx.jumpDrawablesToCurrentState()

        // Runs after every input and validator is bound, so the first validity pass sees the
        // complete form.
        bindSubmitButton(requireView().findViewById<ButtonWithProgressBar>(R.id.next_screen_button))
        updateFormValid()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Called on every email change and with each lookup result. It stores the flag and has the
     * email field's validity re-evaluated, so the duplicate error tracks the latest answer.
     */
    private fun setEmailChecked(checked: Boolean) {
        emailChecked = checked
        val field: IggloFancyInput = requireView().findViewById(R.id.email_field)
        updateValidity(field, true)
    }

    /**
     * screenName and category read and write title and subtitle, which start as "Profile" and
     * "Personal Details".
     */
    override var screenName: String
        get() = title
        set(value) { title = value }

    override var category: String
        get() = subtitle
        set(value) { subtitle = value }

    private object AcceptTermsGetter : (Profile) -> Boolean {
        override fun invoke(p: Profile) : Boolean {
            return p.terms_accepted
        }
    }

    /**
     * Like the other setters, it keeps the fragment and looks up its view only when invoked, so it
     * must run while the view exists. requireView throws otherwise. It returns a copy and leaves
     * the given profile unchanged.
     */
    private class AcceptTermsSetter(fragment: PersonalDetailsFragment) : (Profile) -> Profile {
        private val fragment = fragment
        override fun invoke(p: Profile) : Profile {
            fragment.apply {
                val field = requireView().findViewById<CheckBox>(R.id.accept_terms_check_box)
                return p.copy(terms_accepted = field.isChecked)
            }
        }
    }

    private object MarketingOptInGetter : (Profile) -> Boolean {
        override fun invoke(p: Profile) : Boolean {
            return p.accept_marketing
        }
    }

    private class MarketingOptInSetter(fragment: PersonalDetailsFragment) : (Profile) -> Profile {
        private val fragment = fragment
        override fun invoke(p: Profile) : Profile {
            fragment.apply {
                val field = requireView().findViewById<CheckBox>(R.id.accept_marketing_check_box)
                return p.copy(accept_marketing = field.isChecked)
            }
        }
    }

    private object EmailGetter : (Profile) -> String {
        override fun invoke(p: Profile) : String {
            return p.email
        }
    }

    private class EmailSetter(fragment: PersonalDetailsFragment) : (Profile) -> Profile {
        private val fragment = fragment
        override fun invoke(p: Profile) : Profile {
            fragment.apply {
                val field = requireView().findViewById<IggloFancyInput>(R.id.email_field)
                // Stored trimmed, matching the trimmed text the validators and the lookup check.
                return p.copy(email = field.text.trimWhitespace())
            }
        }
    }

    private object BirthdayGetter : (Profile) -> Calendar {
        override fun invoke(p: Profile) : Calendar {
            return p.birth_date
        }
    }

    private class BirthdaySetter(fragment: PersonalDetailsFragment) : (Profile) -> Profile {
        private val fragment = fragment
        override fun invoke(p: Profile) : Profile {
            fragment.apply {
                val field = requireView().findViewById<IggloFancyInput>(R.id.birthday_field)
                // A field with no date stores the current date and time rather than leaving the
                // birth date empty.
                field.date?.let { return p.copy(birth_date = it) }
                return p.copy(birth_date = GregorianCalendar())
            }
        }
    }

    private object GenderNameGetter : (Profile) -> String {
        override fun invoke(p: Profile) : String {
            return p.gender.name
        }
    }

    private class GenderSetter(fragment: PersonalDetailsFragment) : (Profile) -> Profile {
        private val fragment = fragment
        override fun invoke(p: Profile) : Profile {
            fragment.apply {
                // Starts as UNSET so that a failed lookup keeps it. valueOf throws
                // IllegalArgumentException for a name not in Gender, so a key such as "X" yields
                // UNSET.
                var gender = Gender.UNSET
                try {
                    val field = requireView().findViewById<IggloFancyInput>(R.id.gender_selection)
                    gender = Gender.valueOf(field.inputSelectionKey)
                } catch (ex: IllegalArgumentException) {
                    // unknown selection key, keep UNSET
                }
                return p.copy(gender = gender)
            }
        }
    }
}
