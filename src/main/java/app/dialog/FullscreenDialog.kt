/*
 * Provides a full-screen dialog fragment that subclasses fill in from onConfigure, which runs once
 * the shared layout has been inflated. Helpers theme the dialog, set its title, body and
 * illustration, and insert views, buttons and edit texts into a vertical content layout. By
 * default each one goes just before that layout's last child. The close button and every button
 * from addPrimaryButton or addSecondaryButton record a press, report their ButtonType to the
 * activity and parent fragment when these implement Listener, and then dismiss. onDismiss then
 * reports the dismissal to both, and the press flag lets callers tell a button dismissal apart
 * from others.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import app.profile.edit.AnalyticsFragment
import app.profile.getThemeColor
import com.dravafen.igglo.R
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisibleOrInvisible
import kotlinx.android.synthetic.main.dialog_fullscreen.*

private val ContentMargin = R.dimen.fullscreen_dialog_horizontal_margin
/**
 * Dimension resource ids, turned into pixels at each use through getDimensionPixelSize.
 */
private val ButtonMinWidth = R.dimen.fullscreen_dialog_min_button_width
private val ButtonSpacing = R.dimen.fullscreen_dialog_button_spacing

open class FullscreenDialog : AnalyticsFragment() {
    /**
     * Hosts receive callbacks only by implementing this interface, since they are found by casting
     * the activity and parent fragment. onPurchase has an empty default and only ever reaches the
     * activity.
     */
    interface Listener {
        fun onButtonClick(
            dialog: FullscreenDialog,
            which: ButtonType
        )

        fun onPurchase(sku: String) {}
        fun onDialogDismissed(dialog: FullscreenDialog)
    }

    enum class ButtonType {
        PRIMARY_BUTTON,
        SECONDARY_BUTTON,
        CLOSE_BUTTON
    }

    /**
     * Set by every press routed through onButtonClicked; this class never clears it, and only
     * setButtonPressed can reset it.
     */
    private var buttonPressed: Boolean = false

    fun setBodyText(@StringRes resId: Int) = fullscreen_dialog_body.setText(resId)
    fun setBodyText(body: String) = fullscreen_dialog_body.setText(body)
    /**
     * SPANNABLE stores the text as a Spannable, so its spans can still be changed after it is set.
     */
    fun setBodyText(text: CharSequence) = fullscreen_dialog_body.setText(text, TextView.BufferType.SPANNABLE)


    /**
     * Sets the background color and the color of the title, body and close button.
     */
    fun applyTheme(@ColorRes backgroundColor: Int, @ColorRes textColor: Int) {
        // The text color is resolved once and reused for the title, the body and the close icon
        // tint.
        val actualTextColor = getThemeColor(textColor)
        fullscreen_dialog_background.setBackgroundColor(getThemeColor(backgroundColor))

        fullscreen_dialog_title.setTextColor(actualTextColor)
        fullscreen_dialog_body.setTextColor(actualTextColor)
        fullscreen_dialog_close_button.imageTintList = ColorStateList.valueOf(actualTextColor)
    }

    /**
     * Used for configuring the fullscreen dialog content.
     */
    open fun onConfigure() {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every subclass shares this layout, and the synthetic view references used by all helpers
        // resolve against it.
        return inflater.inflate(R.layout.dialog_fullscreen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onConfigure runs only here, because the helpers it calls need the inflated views to
        // exist.
        onConfigure()
    }

    /**
     * Shows the given illustration.
     */
    fun setIllustration(imageRes: Int) {
        fullscreen_dialog_illustration.setImageResource(imageRes)
        fullscreen_dialog_illustration.setVisibleOrInvisible(true)
    }

    fun setTitle(@StringRes resId: Int) {
        fullscreen_dialog_title.setText(resId)
    }

    fun setTitle(title: String) {
        fullscreen_dialog_title.text = title
    }

    /**
     * Marks a button as pressed and notifies the listening activity and parent fragment.
     */
    protected fun onButtonClicked(button: ButtonType) {
        // The flag is set before any listener runs, so a listener already sees isButtonPressed as
        // true.
        buttonPressed = true
        (activity as? Listener)?.onButtonClick(this, button)
        (parentFragment as? Listener)?.onButtonClick(this, button)
    }

    /**
     * Called from onDismiss, so it fires on every dismissal, whether a button caused it or not.
     */
    protected fun notifyDismissed() {
        (activity as? Listener)?.onDialogDismissed(this)
        (parentFragment as? Listener)?.onDialogDismissed(this)
    }

    /**
     * Only the activity is told of purchases, unlike the other notifications.
     */
    protected fun notifyPurchase(sku: String) {
        (activity as? Listener)?.onPurchase(sku)
    }

    fun showCloseButton() {
        fullscreen_dialog_close_button.setVisibleOrInvisible(true)
        fullscreen_dialog_close_button.setOnClickListener {
            // The press is reported before dismiss, so listeners get onButtonClick first and
            // onDialogDismissed second.
            onButtonClicked(ButtonType.CLOSE_BUTTON)
            dismiss()
        }
    }

    fun showSpinner() {
        spinner.setVisibleOrInvisible(true)
    }

    fun hideSpinner() {
        spinner.setGone(true)
    }

    fun showContent() {
        fullscreen_dialog_content_layout.setVisibleOrInvisible(true)
    }

    fun hideContent() {
        fullscreen_dialog_content_layout.setGone(true)
    }

    /**
     * Shows the spinner in place of the content while loading, and the content otherwise.
     */
    fun setLoading(loading: Boolean) {
        // The content and the spinner swap places, so only one of the two is shown at a time.
        if (loading) {
            hideContent()
            showSpinner()
        } else {
            hideSpinner()
            showContent()
        }
    }

    /**
     * Adds a view to the content layout; the index is counted from the end of the layout.
     */
    fun addContentView(view: View, index: Int = -1) {
        val margin = resources.getDimensionPixelSize(ContentMargin)
        val spacing = resources.getDimensionPixelSize(ButtonSpacing)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(margin, 0, margin, spacing)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // The index is counted back from childCount: with 3 children the default -1 inserts at 2,
        // before the last child, and 0 appends at the end.
        fullscreen_dialog_content_layout.addView(view, fullscreen_dialog_content_layout.childCount + index, params)
    }

    fun addPrimaryButton(@LayoutRes layoutRes: Int, @StringRes resId: Int): ButtonWithProgressBar {
        return addButtonWithTextRes(layoutRes, resId) {
            onButtonClicked(ButtonType.PRIMARY_BUTTON)
            dismiss()
        }
    }

    fun addSecondaryButton(@LayoutRes layoutRes: Int, @StringRes textResId: Int): ButtonWithProgressBar {
        return addButtonWithTextRes(layoutRes, textResId) {
            onButtonClicked(ButtonType.SECONDARY_BUTTON)
            dismiss()
        }
    }

    fun addEditText(@StringRes hintRes: Int): EditText {
        // activity!! throws when the fragment is not attached, so this must only be called while
        // attached. Unlike buttons, the edit text spans the full width.
        val editText = activity!!.layoutInflater.inflate(
            R.layout.view_dialog_edit_text,
            fullscreen_dialog_content_layout, false) as EditText
        editText.setHint(getString(hintRes))
        val contentMargin = resources.getDimensionPixelSize(ContentMargin)
        val buttonSpacing = resources.getDimensionPixelSize(ButtonSpacing)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(contentMargin, 0, contentMargin, buttonSpacing)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        fullscreen_dialog_content_layout.addView(editText, fullscreen_dialog_content_layout.childCount - 1, params)
        return editText
    }

    fun addButton(
        @LayoutRes layout: Int,
        text: String,
        action: () -> Unit
    ): ButtonWithProgressBar {
        // Inflated with a null parent, so the root params of the layout are dropped and replaced
        // by the params built below.
        val button = activity!!.layoutInflater
            .inflate(layout, null) as ButtonWithProgressBar
        button.minimumWidth = resources.getDimensionPixelSize(ButtonMinWidth)
        button.setText(text)
        button.setOnClickListener {
            action()
        }
        val contentMargin = resources.getDimensionPixelSize(ContentMargin)
        val buttonSpacing = resources.getDimensionPixelSize(ButtonSpacing)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(contentMargin, 0, contentMargin, buttonSpacing)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // Inserting before the last child keeps buttons in the order they were added, while the
        // view that ends the layout stays last.
        fullscreen_dialog_content_layout.addView(button, fullscreen_dialog_content_layout.childCount - 1, params)
        return button
    }

    fun addButtonWithTextRes(
        @LayoutRes layout: Int,
        @StringRes textResId: Int,
        action: () -> Unit
    ): ButtonWithProgressBar {
        return addButton(layout, getString(textResId), action)
    }

    override fun onStart() {
        super.onStart()
        // The window is widened after start so the dialog covers the whole screen instead of
        // wrapping its content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        notifyDismissed();
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = super.onCreateDialog(savedInstanceState)
        // requestFeature must come before any content is set on the window, so the title bar is
        // removed straight after the dialog is created.
        d.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return d
    }

    /**
     * Lets the owner check, for example in onDialogDismissed, whether a button caused the
     * dismissal.
     */
    fun isButtonPressed() = buttonPressed
    fun setButtonPressed(value: Boolean) {
        buttonPressed = value
    }
}
