/*
 * Base dialog fragment for full-screen profile editing that works on a local copy of the current
 * profile. onViewCreated sets the titles, reloads `profile` from ProfileManager and calls the
 * subclass's setupFields, which uses the add* helpers to insert inputs into the field container.
 * Each input's change listener writes through its setter and then calls updateSaveButton.
 * updateSaveButton refreshes the summary and enables Save only when every completion check passes.
 * Save hands the edited profile to a parent ProfileChangeListener and dismisses; Cancel dismisses
 * without reporting. The helpers call requireView, so they only work from setupFields onward.
 */
package app.profile.edit

import android.app.Dialog
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import com.jakewharton.rxbinding3.widget.textChanges
import app.extensions.ProfileManager
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.model.YesNoUnknown
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.IggloFancyInput
import com.dravafen.igglo.view.TagCloudView
import com.uber.autodispose.android.lifecycle.autoDispose

/**
 * Abstract base class for full-screen edit profile dialogs. Subclasses add their input fields
 * and completion checks in [setupFields].
 */
abstract class BaseEditProfileDialog : AnalyticsFragment() {

    @get:StringRes
    abstract val headingRes: Int

    @get:StringRes
    abstract val labelRes: Int

    protected open val dialogTag: String = "EditProfileDialog"

    /**
     * Replaced, not mutated, by subclass setters (e.g. `profile.copy(...)`), so the instance that
     * dismissWithResult reports holds every accepted edit.
     */
    protected var profile: Profile = ProfileManager.currentProfile

    /**
     * Subclasses add their checks here to make sure it's valid to save their fields.
     */
    protected val completionChecks = mutableListOf<() -> Boolean>()

    abstract fun setupFields()

    /**
     * Assigned in onViewCreated before setupFields runs, so summaries may read it; reading it
     * earlier throws because it is lateinit.
     */
    protected lateinit var emptyString: String

    protected fun addEditText(
        @StringRes titleRes: Int,
        getter: () -> String,
        setter: (String) -> Unit,
        maxLength: Int
    ): EditText {
        // Inflated with the container only to get matching layout params (attachToRoot false);
        // addViewToDialog attaches it at the right position.
        val editText = activity!!.layoutInflater
            .inflate(
                R.layout.view_dialog_edit_text,
                requireView().findViewById(R.id.view_profile_edit_field_container),
                false
            ) as EditText

        // The filter is set before the initial value is appended, so that value is also limited to
        // maxLength characters.
        editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        editText.text.clear()
        editText.text.append(getter())
        editText.hint = getString(titleRes)

        addViewToDialog(
            editText,
            resources.getDimensionPixelOffset(R.dimen.edit_profile_dialog_edittext_vertical_margin)
        )

        // RxBinding's textChanges emits the current text on subscribe, so the setter and
        // updateSaveButton also run once with the initial value; the subscription ends when the
        // view is destroyed.
        editText.textChanges().autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY).subscribe(
                {
                    setter(it.toString())
                    updateSaveButton()
                },
                { LogUtil.errorWithThrowable(dialogTag, "editText.textChanges onError", it) }
            )
        return editText
    }

    protected fun addFancyTextInput(
        @StringRes titleText: Int,
        getter: () -> String,
        setter: (String) -> Unit,
        nextOnDone: Boolean = false
    ): IggloFancyInput {
        val input = IggloFancyInput(context!!).apply {
            hintText = getString(titleText)
            labelText = getString(titleText)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            text = getter()
            setupPasswordToggle()

            textChanges()
                .autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
                .subscribe(
                    {
                        setter(it)
                        updateSaveButton()
                    },
                    { LogUtil.errorWithThrowable(dialogTag, "textChanges onError", it) }
                )
        }
        addViewToDialog(input)

        // Dropping focus here keeps the newly added input from taking focus while the dialog is
        // being built.
        input.clearFocus()

        // With nextOnDone the field becomes single-line, and pressing Done moves focus to the
        // container, taking it away from the field.
        if (nextOnDone) input.findViewById<EditText>(R.id.text_field).apply {
            imeOptions = EditorInfo.IME_ACTION_DONE
            maxLines = 1
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    requireView().findViewById<LinearLayout>(R.id.view_profile_edit_field_container).requestFocus()
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
        }

        return input
    }

    protected fun addYesNoRadioButtons(
        yesRes: Int,
        noRes: Int,
        getter: () -> YesNoUnknown,
        setter: (YesNoUnknown) -> Unit
    ) {
        // Keeps Save disabled until the user has answered yes or no.
        completionChecks.add { getter() != YesNoUnknown.UNKNOWN }

        val yesNoButtons =
            activity!!.layoutInflater.inflate(
                R.layout.view_edit_profile_radio_buttons,
                requireView().findViewById(R.id.view_profile_edit_field_container),
                false
            ) as RadioGroup

        yesNoButtons.apply {
            findViewById<RadioButton>(R.id.view_profile_edit_field_yes_button).setText(getString(yesRes))
            findViewById<RadioButton>(R.id.view_profile_edit_field_no_button).setText(getString(noRes))
            // This initial state is set before the listeners below are attached, so it does not
            // call the setter.
            when (getter()) {
                YesNoUnknown.YES ->
                    findViewById<RadioButton>(R.id.view_profile_edit_field_yes_button).isChecked = true
                YesNoUnknown.NO ->
                    findViewById<RadioButton>(R.id.view_profile_edit_field_no_button).isChecked = true
                else -> clearCheck()
            }
        }

        // The listener fires on both check and uncheck, and only a check calls the setter.
        // Switching from yes to no therefore runs updateSaveButton twice but sets NO once.
        yesNoButtons.findViewById<RadioButton>(R.id.view_profile_edit_field_yes_button)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    setter(YesNoUnknown.YES)
                }
                updateSaveButton()
            }

        yesNoButtons.findViewById<RadioButton>(R.id.view_profile_edit_field_no_button)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    setter(YesNoUnknown.NO)
                }
                updateSaveButton()
            }

        addViewToDialog(yesNoButtons)
    }

    protected fun addTagCloud(): TagCloudView {
        val tagCloud = TagCloudView(context!!)
        addViewToDialog(
            tagCloud,
            tagCloud.resources.getDimensionPixelOffset(R.dimen.edit_profile_dialog_tag_cloud_vertical_margin)
        )
        return tagCloud
    }

    private fun addViewToDialog(v: View, topMargin: Int = 0) {
        val editTextContainer =
            requireView().findViewById<LinearLayout>(R.id.view_profile_edit_field_container)
        // Inserting at childCount - 2 keeps the last two children at the end. Example: with 5
        // children the view goes to index 3; the next call then inserts at index 4, so fields
        // appear in the order they were added.
        val saveButtonIndex = editTextContainer.childCount - 2
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.marginStart =
            resources.getDimensionPixelOffset(R.dimen.edit_profile_dialog_horizontal_margin)
        lp.marginEnd = lp.marginStart
        // Only the top margin is replaced; the start and end margins set above stay in place.
        lp.setMargins(lp.leftMargin, topMargin, lp.rightMargin, lp.bottomMargin)
        editTextContainer.addView(v, saveButtonIndex, lp)
    }

    /**
     * If the parent fragment does not implement ProfileChangeListener, the edited profile is
     * discarded and the dialog just closes.
     */
    protected open fun dismissWithResult(): Unit {
        (parentFragment as? ProfileChangeListener?)?.onProfileChanged(profile)
        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_edit_profile, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Widens the dialog window to fill the screen each time the fragment starts.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Focusing the container at start prevents any text field from holding focus when the
        // dialog opens.
        requireView().findViewById<LinearLayout>(R.id.view_profile_edit_field_container)
            .apply {
                bindFocusListener(this)
                requestFocus()
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emptyString = getString(R.string.profile_edit_no_value_subtitle)
        requireView().findViewById<TextView>(R.id.view_edit_profile_toolbar_title).text =
            getString(labelRes)

        requireView().findViewById<TextView>(R.id.screen_dialog_edit_profile_heading).text =
            getString(headingRes)

        // Must come before setupFields, because field getters and completion checks read
        // `profile`.
        profile = ProfileManager.currentProfile

        setupFields()
        // Runs after setupFields so that the initial Save state and summary reflect every
        // registered check.
        updateSaveButton()

        requireView().findViewById<Button>(R.id.view_edit_profile_cancel_button)
            .setOnClickListener { dismiss() }

        requireView().findViewById<Button>(R.id.view_edit_profile_save_button)
            .setOnClickListener { dismissWithResult() }

        // Overrides the ALWAYS_VISIBLE mode set in onCreateDialog, so the keyboard starts hidden.
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
    }

    /**
     * Does nothing if the view is already gone, unlike the other helpers, which throw.
     */
    protected fun setSummaryText(text: CharSequence) {
        view?.findViewById<TextView>(R.id.view_edit_profile_summary_text)?.text = text
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // requestFeature has to be called before the window gets content, which is why it happens
        // at dialog creation.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )

        return dialog
    }

    protected fun updateSaveButton() {
        updateSummary()
        requireView().findViewById<Button>(R.id.view_edit_profile_save_button).isEnabled =
            completionChecks.all { it() }
    }

    /**
     * Called on every updateSaveButton. The base version does nothing; subclasses override it to
     * call setSummaryText.
     */
    open fun updateSummary() {
    }

    /**
     * Implemented by the parent fragment to receive the saved profile.
     */
    interface ProfileChangeListener {
        fun onProfileChanged(newProfile: Profile)
    }
}
