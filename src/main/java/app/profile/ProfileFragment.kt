package app.profile

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.lifecycle.Lifecycle
import app.extensions.ProfileManager
import app.extensions.filterPresentItems
import app.extensions.isModernDate
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.applyTint
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.dravafen.igglo.view.IggloFancyInput
import com.dravafen.igglo.view.setGone
import com.jakewharton.rxbinding3.widget.checkedChanges
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Calendar

open class ProfileFragment : BaseListingFragment() {
    private val logTag: String = "ProfileFragment"

    /** the bound fields and the builders that save their values into the profile. */
    private val fieldBuilders: MutableMap<View, ProfileBuilder<*>> = mutableMapOf()

    /** the validators of each field. */
    private val fieldValidators: MutableMap<View, List<InputValidator>> = mutableMapOf()

    /** keeps the mapping of view -> field validity */
    private var fieldValidity: MutableMap<View, Boolean> = mutableMapOf()

    private val formValidSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    // read from the fragment arguments, tells which type of registration is used.
    private var withEmailRegistering: Boolean = false

    /**
     * Gets the profile held by the parent activity.
     */
    protected fun getProfile(): Profile {
        // Throws NullPointerException when the fragment is detached or the activity is not a
        // ProfileHolder.
        return (activity as? ProfileHolder)!!.profile
    }

    /**
     * Checks whether the current mode is the email registration.
     */
    protected fun isWithEmailRegistering(): Boolean {
        return withEmailRegistering
    }

    /**
     * Saves the profile inside the current Activity.
     *
     * @param value The profile object to save.
     */
    protected fun saveProfile(value: Profile) {
        (activity as? ProfileHolder)!!.profile = value
    }

    /**
     * Bind a checkbox to the form so the selection is stored as the data object is mutated.
     */
    fun bindCheckBox(
            field: CheckBox,
            indicateInvalidWhenChecked: Boolean,
            builder: ProfileBuilder<Boolean>.() -> Unit
    ) {
        val b: ProfileBuilder<Boolean> = ProfileBuilder<Boolean>(builder)
        if (b.mapper?.invoke(getProfile()) == true) {
            field.setChecked(true)
            fieldValidity[field] = true
        } else {
            field.setChecked(false)
            // An unchecked box counts as valid only when indicateInvalidWhenChecked is false.
            fieldValidity[field] = !indicateInvalidWhenChecked
        }

        fieldBuilders[field] = b

        // checkedChanges emits the current state on subscribe, so updateValidity runs at once and
        // overwrites the initial validity set above.
        field.checkedChanges()
                .`as`(AutoDispose.autoDisposable<Boolean>(
                        AndroidLifecycleScopeProvider.from(getViewLifecycleOwner(), Lifecycle.Event.ON_DESTROY)))
                .subscribe({ isChecked: Boolean ->
                    updateValidity(field, isChecked || !indicateInvalidWhenChecked)
                    field.applyTint()
                }, { })
    }

    /**
     * Bind an input field that accepts dates.
     */
    fun bindDateInput(
            field: IggloFancyInput,
            builder: ProfileBuilder<Calendar>.() -> Unit
    ) {
        val b: ProfileBuilder<Calendar> = ProfileBuilder<Calendar>(builder)
        val currentDate: Calendar? = b.mapper?.invoke(getProfile())
        if (currentDate != null && currentDate.isModernDate) {
            field.date = currentDate
            fieldValidity[field] = true
        } else {
            fieldValidity[field] = false
        }
        fieldBuilders[field] = b

        field.dateChanges()
                .filterPresentItems()
                .map { it.isModernDate }
                .`as`(AutoDispose.autoDisposable<Boolean>(
                        AndroidLifecycleScopeProvider.from(getViewLifecycleOwner(), Lifecycle.Event.ON_DESTROY)))
                .subscribe({ filled: Boolean -> updateValidity(field, filled) }, { })
    }

    /**
     * Bind an input field that can only accept text input.
     */
    fun bindTextInput(
            field: IggloFancyInput,
            builder: ProfileBuilder<String>.() -> Unit
    ) {
        val b: ProfileBuilder<String> = ProfileBuilder<String>(builder)
        val currentText: String? = b.mapper?.invoke(getProfile())
        if (!currentText.isNullOrEmpty()) {
            field.text = currentText
            fieldValidity[field] = true
        } else {
            fieldValidity[field] = false
        }
        fieldBuilders[field] = b
        // Whitespace-only text counts as unfilled here, but a preset whitespace value passed the
        // isNullOrEmpty check above.
        field.textChanges()
                .map(CharSequence::isNotBlank)
                .`as`(AutoDispose.autoDisposable<Boolean>(
                        AndroidLifecycleScopeProvider.from(getViewLifecycleOwner(), Lifecycle.Event.ON_DESTROY)))
                .subscribe({ filled: Boolean -> updateValidity(field, filled) }, { })
    }

    /**
     * Bind an input field that can accept text input from a list of options.
     */
    fun bindSelectionInput(
            input: IggloFancyInput,
            options: Map<String, String>,
            builder: ProfileBuilder<String>.() -> Unit
    ) {
        val val_: String? = ProfileBuilder<String>(builder).mapper?.invoke(getProfile())
        input.inputSelectionOptions = options
        // Options must be set before the key so the key can be resolved against them.
        if (val_ != null) {
            input.inputSelectionKey = val_
        }
        // Builds a second builder from the same lambda, and this one is the builder stored for the
        // field.
        bindTextInput(input, builder)
    }

    /**
     * Bind a submit button: it is enabled while the form is valid and shows progress while the
     * profile is being updated.
     */
    fun bindSubmitButton(btn: ButtonWithProgressBar) {
        btn.setOnClickListener(
                View.OnClickListener { saveAndContinue() })

        // BehaviorSubject replays its latest value, so the button starts disabled until
        // updateFormValid publishes true.
        formValidSubject
                .`as`(AutoDispose.autoDisposable<Boolean>(
                        AndroidLifecycleScopeProvider.from(getViewLifecycleOwner(), Lifecycle.Event.ON_DESTROY)))
                .subscribe(
                        { given: Boolean -> btn.setEnabled(given) },
                        { e: Throwable -> LogUtil.errorWithThrowable(logTag, "formFillStatus btnEnable", e) })

        // Moved to the main thread before touching the button view.
        ProfileManager.updateInProgressObservable
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable<Boolean>(
                        AndroidLifecycleScopeProvider.from(getViewLifecycleOwner(),
                                Lifecycle.Event.ON_DESTROY)))
                .subscribe({ inProgress: Boolean -> btn.showProgress = inProgress },
                        { e: Throwable -> LogUtil.errorWithThrowable(logTag, "updateInProgressObservable onError", e) })
    }

    /**
     * Add a validator so that inputs will be shown as invalid / validated according to this.
     */
    fun addValidator(forField: View, validator: InputValidator) {
        addValidators(forField, listOf(validator))
    }

    /**
     * Similar to [addValidator] but with a list of validators.
     */
    fun addValidators(forField: View, validators: List<InputValidator>) {
        // Replaces any earlier validators for this field instead of appending. They take effect
        // only at the field's next updateValidity.
        fieldValidators[forField] = validators
    }

    /**
     * Whenever filled status for fields changed, we should validate each field using the
     * specified validators.
     *
     * @param key The field that changed.
     * @param isRequired Whether the field's value may count as valid
     */
    fun updateValidity(key: View, isRequired: Boolean) {
        var fieldValid: Boolean = true
        var firstError: View? = null

        val validators: List<InputValidator>? = fieldValidators[key]

        // After the first failing validator, later tests are skipped and their error fields
        // hidden, so at most one error shows.
        for (validator in validators ?: listOf()) {
            if (fieldValid) {
                val valid: Boolean = validator.test()
                validator?.errorField?.setGone(valid)
                if (fieldValid && valid) {
                    fieldValid = true
                } else {
                    fieldValid = false
                }

                if (!valid) {
                    firstError = validator.errorField
                }
            } else {
                validator?.errorField?.setGone(true)
            }
        }
        (key as? IggloFancyInput)?.hasError = !fieldValid && firstError != null

        // value will only be true if required and field valid
        fieldValidity[key] = fieldValid and isRequired

        // fieldValidity must be updated before these calls, because both read it.
        updateFormValid()

        applyFieldToProfile(key)
    }

    /**
     * Publishes whether all the fields are valid.
     */
    fun updateFormValid() {
        var valid: Boolean = true
        // With no bound fields the form is reported valid and the submit button is enabled.
        if (!fieldValidity.isEmpty()) {
            for ((_, value) in fieldValidity) {
                if (!value) {
                    valid = false
                    break
                }
            }
        }

        formValidSubject.onNext(valid)
    }

    /**
     * Writes the field's value into the profile when the field is valid.
     */
    private fun applyFieldToProfile(view: View) {
        // Invalid fields are never written, so the profile keeps its previous value for them.
        if (fieldValidity[view] == true) {
            val profile: Profile? = fieldBuilders[view]?.updater?.invoke(getProfile())
            // When there is no builder or no applyToAll, the current profile is saved back
            // unchanged.
            saveProfile(profile ?: getProfile())
        }
    }

    /**
     * Applies every bound field to the profile and continues to the next page.
     */
    private fun saveAndContinue() {
        // Re-applies every valid field in case some were never written. Invalid fields are
        // skipped, yet the page still advances.
        for ((field, _) in fieldBuilders) {
            applyFieldToProfile(field)
        }

        (activity as Refreshable).run()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // indicate the registration mode
        withEmailRegistering = arguments?.getBoolean(
                "com.dravafen.igglo.ProfileEditActivity.withEmailRegistering", false) ?: false
    }
}
