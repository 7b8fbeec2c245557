/*
 * Sets up the register-with-email screen. On a fresh start it fills the email from stored
 * preferences, then binds the email and password inputs to the profile through a selector and an
 * updater each, and attaches validators. A debounced stream asks the server whether the typed
 * address exists, stores the answer in emailValid and updates the email field's validity. The
 * third email validator passes only while that answer is false. All setup happens in
 * onViewCreated, because every helper reads its fields through requireView.
 */
package app.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.extensions.PrefsManager
import app.extensions.RestClient
import app.extensions.getAttrDimensionPixelSize
import app.extensions.trimWhitespace
import com.dravafen.igglo.R
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.isValidEmail
import com.dravafen.igglo.util.isValidPassword
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.dravafen.igglo.view.IggloFancyInput
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import java.text.MessageFormat
import java.util.concurrent.TimeUnit

class ProfileRegWithEmailFragment : ProfileFragment() {

    override var screenName: String = "Profile"
    override var category: String = "Register With Email"

    private val logTag = "ProfileRegWithEmail"

    // Result of the last server-side email check, reset on every edit
    private var emailValid: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_profile_register_with_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fixLayoutInsets(requireView().findViewById<LinearLayout>(R.id.formView))

        // Runs only on a fresh creation, so a restored fragment does not have the stored email
        // written over its field.
        if (savedInstanceState == null) {
            val manager = PrefsManager
            val defaultEmail = manager.getString("com.dravafen.igglo.ProfileManager.email", "")
            requireView().findViewById<IggloFancyInput>(R.id.email_field).text = defaultEmail
        }

        // The mapper reads the profile's email into the field, and the updater writes the field's
        // trimmed text back into a profile copy.
        bindTextInput(requireView().findViewById<IggloFancyInput>(R.id.email_field)) {
            mapper = EmailSelector
            updater = ProfileEmailUpdater(this@ProfileRegWithEmailFragment)
        }

        // The blank check has no error view, so an empty field fails silently. A malformed address
        // shows emailErrorView. emailTakenView shows while emailValid is true, which holds the
        // server's userExists answer; for example, an address the server reports as existing fails
        // this test.
        addValidators(
            forField = requireView().findViewById<IggloFancyInput>(R.id.email_field), validators = listOf(
                InputValidator(
                    test = { !requireView().findViewById<IggloFancyInput>(R.id.email_field).text.trimWhitespace().isBlank() },
                    errorField = null
                ),
                InputValidator(
                    test = { isValidEmail(requireView().findViewById<IggloFancyInput>(R.id.email_field).text.trimWhitespace()) },
                    errorField = requireView().findViewById(R.id.emailErrorView)
                ),
                InputValidator(
                    test = { !emailValid },
                    errorField = requireView().findViewById(R.id.emailTakenView)
                )
            )
        )

        // Checks the entered address with the server once typing pauses
        requireView().findViewById<IggloFancyInput>(R.id.email_field).textChanges()
            .doOnNext { text ->
                updateEmailValidity(false)
            }
            .debounce(1500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .map { text ->
                text.trimWhitespace()
            }.filter { text ->
                isValidEmail(text)
            }
            .switchMapSingle<Boolean> { text ->
                RestClient.anonApi.userExists(text).onErrorReturn { false }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
            .subscribe({ valid ->
                updateEmailValidity(valid)
            }, { error -> LogUtil.errorWithThrowable(logTag, "textChanges onError", error) })

        // Binds the password to the profile's federation data: the mapper reads the stored
        // password, and the updater stores the raw text with type EMAIL.
        bindTextInput(requireView().findViewById<IggloFancyInput>(R.id.password_field)) {
            mapper = FederationIdSelector
            updater = ProfileFederationUpdater(this@ProfileRegWithEmailFragment)
        }

        val visibleMinLengthErrorView = requireView().findViewById<TextView>(R.id.passwordMinLengthView)
        // The message is formatted once, with 8 in its first placeholder. isValidPassword decides
        // the actual rule, and this view only shows the text.
        val formattedErrorText =
            MessageFormat(getString(R.string.profile_password_not_valid)).format(arrayOf(8))
        visibleMinLengthErrorView.text = formattedErrorText
        addValidator(
            forField = requireView().findViewById<IggloFancyInput>(R.id.password_field),
            validator = InputValidator(
                test = { isValidPassword(requireView().findViewById<IggloFancyInput>(R.id.password_field).text) },
                errorField = visibleMinLengthErrorView
            )
        )

        bindSubmitButton(requireView().findViewById<ButtonWithProgressBar>(R.id.next_screen_button))

        // Called last, after every validator and the submit button are registered, so the first
        // evaluation already includes the prefilled email.
        updateFormValid()
    }

    /**
     * The email stream needs nothing here, because AutoDispose ends it at the view lifecycle's
     * ON_DESTROY.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The email stream calls this with false on every keystroke, before the debounce. After 1500
     * ms without typing, it calls it again with the server's answer for text that passes
     * isValidEmail. switchMapSingle drops an older pending request when newer text arrives, and a
     * failed request counts as false.
     */
    private fun updateEmailValidity(valid: Boolean) {
        emailValid = valid

        val emailInputView = requireView().findViewById<IggloFancyInput>(R.id.email_field)
        // The flag is stored first, because the third email validator's lambda reads emailValid
        // when it runs.
        updateValidity(emailInputView, true)
    }

    /**
     * Adds the theme's action bar height to the form's top padding, so the toolbar does not cover
     * the form.
     */
    private fun fixLayoutInsets(form: LinearLayout) {
        // Falls back to 0 when the fragment has no context or the theme lacks the attribute value.
        val actionBarHeight = context?.theme?.getAttrDimensionPixelSize(android.R.attr.actionBarSize) ?: 0
        // The height is added to the existing top padding; for example, 16 px plus a 56 px action
        // bar gives 72 px.
        form.setPadding(form.paddingLeft, form.paddingTop + actionBarHeight, form.paddingRight, form.paddingBottom)
    }


}
