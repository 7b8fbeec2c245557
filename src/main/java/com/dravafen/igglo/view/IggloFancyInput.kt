/*
 * A compound input view that inflates its own layout around a text field, a sliding label and
 * underline, a unit suffix, and optional password, option-selection and date-picker controls.
 * Text, date, selection key and error flag reach the inner text field or label through property
 * setters, and a changed `text` triggers the label animation. The three animators are created in
 * the constructors with 0-to-0 values; onLayout fills in their real start positions once and wires
 * focus handling, so an animation started before the first layout does not move anything. State is
 * kept in delegated savedState fields, and the children are saved and restored only as part of
 * this view. Reactive streams expose text, date and focus changes to callers.
 */
package com.dravafen.igglo.view

import android.animation.ObjectAnimator
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Parcelable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SparseArray
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import app.extensions.getAttrDrawable
import app.extensions.isWholeNumber
import app.extensions.toCalendar
import com.dravafen.igglo.R
import com.dravafen.igglo.util.Optional
import com.dravafen.igglo.util.getThemeColor
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.jakewharton.rxrelay2.BehaviorRelay
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.ViewScopeProvider
import io.github.inflationx.calligraphy3.TypefaceUtils
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import java.text.DateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlinx.android.synthetic.main.view_igglo_fancy_input.view.*
import viewstate.restoreState
import viewstate.saveState
import viewstate.savedState

class IggloFancyInput : LinearLayout {

    /**
     * Holds only the last action set; it runs on every later attach, and also immediately if the
     * view is already attached.
     */
    private var onAttachAction: (() -> Unit)? = null
    /**
     * Guards the one-time positioning and focus wiring in onLayout.
     */
    private var laidOut = false
    var date: Calendar? = null
        set(value) {
            // An equal calendar returns early, so reassigning the same date leaves the text alone
            // and does not start the label animation. Null clears the text. The formatter takes
            // the value's own time zone, so a UTC-midnight date from the picker prints as the day
            // that was picked instead of shifting with the device zone.
            if (field == value) return
            field = value
            text = if (value != null) dateFormatter.apply { timeZone = value.timeZone }.format(value.time) else ""
        }
    private var datePickerEnabled = false
    /**
     * Short, locale-dependent style; one instance is reused and its time zone is changed for each
     * formatted date.
     */
    private val dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, locale)

    /**
     * Keys end up in inputSelectionKey, and values are the texts shown in the popup and written
     * into the field. Assigning any map, even an empty one, puts the view into selection mode.
     */
    var inputSelectionOptions: Map<String, String> = mapOf()
        set(value) {
            field = value
            setupInputSelection()
        }

    /**
     * Keyed by name; a duplicate name replaces the map entry, but the earlier watcher stays
     * attached to the field.
     */
    private val textWatchers = mutableMapOf<String, TextWatcher>()
    /**
     * Replays the latest focus value to new subscribers; its first value comes from the first
     * onLayout.
     */
    private val focusSubject: BehaviorRelay<Boolean> = BehaviorRelay.create<Boolean>()

    /**
     * Both bounds are applied to the date dialog each time it opens; maxDate defaults to the
     * moment the view was created.
     */
    var maxDate: Calendar = GregorianCalendar.getInstance()
    var minDate: Calendar = GregorianCalendar(1900, 0, 2)

    /**
     * Empty hides the suffix entirely, while a non-empty value shows it with that text.
     */
    var unit: String = ""
        set(value) {
            field = value
            if (value.isEmpty()) {
                unit_text.setGone(true)
            } else {
                unit_text.setVisibleOrInvisible(true)
                unit_text.text = value
            }
        }

    /**
     * Long.MIN_VALUE means "no date", so that restoring falls back to textState.
     */
    private var dateInMillisState: Long by savedState(Long.MIN_VALUE)
    private var textState: String by savedState("")
    /**
     * An empty string means that no selection key was chosen.
     */
    private var inputSelectionKeyState: String by savedState("")
    private var errorState: Boolean by savedState(false)

    /**
     * Their float values are replaced in onLayout with the measured off-screen start positions.
     */
    private val labelAnimator: ObjectAnimator
    private val lineAnimator: ObjectAnimator
    private val hintColorAnimator: ObjectAnimator

    /**
     * Code-only constructor: it does the same inflation and animator setup as the XML one but
     * reads no attributes, so the text field keeps the values from its layout.
     */
    constructor (context: Context) : super(context) {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(com.dravafen.igglo.R.layout.view_igglo_fancy_input, this, true)
        labelAnimator = ObjectAnimator.ofFloat(label, "x", 0f, 0f)
        lineAnimator = ObjectAnimator.ofFloat(animated_line, "x", 0f, 0f)
        // Fades the hint to transparent while the label slides in, so the hint and the label are
        // not shown together.
        hintColorAnimator = ObjectAnimator.ofArgb(
            text_field,
            "hintTextColor",
            getThemeColor(R.color.medium_gray),
            Color.TRANSPARENT
        )
        labelAnimator.duration = 250
        lineAnimator.duration = 250
        hintColorAnimator.duration = 250
    }

    /**
     * readAttributes must run after inflation, because every attribute is written into the
     * inflated children.
     */
    constructor (context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(com.dravafen.igglo.R.layout.view_igglo_fancy_input, this, true)
        labelAnimator = ObjectAnimator.ofFloat(label, "x", 0f, 0f)
        lineAnimator = ObjectAnimator.ofFloat(animated_line, "x", 0f, 0f)
        hintColorAnimator = ObjectAnimator.ofArgb(
            text_field,
            "hintTextColor",
            getThemeColor(R.color.medium_gray),
            Color.TRANSPARENT
        )
        labelAnimator.duration = 250
        lineAnimator.duration = 250
        hintColorAnimator.duration = 250

        readAttributes(attrs)
    }

    private fun setOnAttachToWindowAction(action: () -> Unit) {
        onAttachAction = action
        // Running the action right away covers setup done after attach, and storing it covers
        // setup done before attach.
        if (isAttachedToWindow) {
            action()
        }
    }

    private fun showInputSelectionPopup() {
        // The keyboard is hidden first so it does not cover the popup. Without a window token, the
        // method returns and no popup is shown.
        val imm: InputMethodManager? =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow((this@IggloFancyInput).windowToken ?: return, InputMethodManager.HIDE_NOT_ALWAYS)
        val popup = PopupMenu(context, this@IggloFancyInput)
        // Each option becomes a menu item. Clicking it stores the key and writes the text, which
        // animates the label when the text changes.
        inputSelectionOptions.forEach { (key, optionText) ->
            popup.menu
                .add(optionText)
                .setOnMenuItemClickListener {
                    inputSelectionKeyState = key
                    text = optionText
                    true
                }
        }
        // This raises the elevation of this view, not of the popup.
        elevation = resources.getDimension(R.dimen.popup_elevation)
        popup.show()
    }

    /**
     * A key that is not in inputSelectionOptions is still stored, but the text is cleared.
     */
    var inputSelectionKey: String
        get() = inputSelectionKeyState
        set(value) {
            inputSelectionKeyState = value
            text = inputSelectionOptions[value] ?: ""
        }

    /**
     * Saved with the view state and shown through the label colour: the error colour when true,
     * the normal colour when false.
     */
    var hasError: Boolean
        get() = errorState
        set(value) {
            errorState = value
            label.setTextColor(getThemeColor(if (value) R.color.awesome else R.color.tealish_two))
        }

    /**
     * Only this view's own state is saved, so children with the same ids in several instances do
     * not overwrite each other. The text comes back through textState instead.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        super.dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        super.dispatchThawSelfOnly(container)
    }

    var hintText: String
        get() = text_field.hint.toString()
        set(value) = text_field.setHint(value)

    var inputType: Int
        get() = text_field.inputType
        set(value) = text_field.setInputType(value)

    var labelText: String
        get() = label.text.toString()
        set(value) {
            // An empty value hides the label, and a non-empty one shows it again.
            label.text = value.toLowerCase()
            label.setGone(value.isEmpty())
        }

    /**
     * The getter throws. The setter replaces all filters on the field, which drops any filter set
     * earlier.
     */
    var maxLength: Int
        get() = TODO("write-only property")
        set(value) = text_field.setFilters(arrayOf(InputFilter.LengthFilter(value)))

    var maxLines: Int
        get() = text_field.maxLines
        set(value) = text_field.setMaxLines(value)

    var minLines: Int
        get() = text_field.minLines
        set(value) = text_field.setMinLines(value)

    /**
     * Text that cannot be parsed, including an empty string, reads as NaN. Whole values are
     * written without a fraction: 3.0 becomes "3", while 2.5 stays "2.5".
     */
    var number: Double
        get() = try {
            text.toDouble()
        } catch (e: NumberFormatException) {
            Double.NaN
        }
        set(value) {
            text = if (value.isWholeNumber) {
                value.toInt().toString()
            } else {
                value.toString()
            }
        }

    var text: String
        get() = text_field.text.toString()
        set(value) {
            // The comparison must come before setText, because after it the old value is gone.
            // Only a real change calls animateLabel(true).
            val shouldAnimate = text != value

            text_field.setText(value)

            if (shouldAnimate) {
                animateLabel(true)
            }
        }

    var textSizePx: Float
        get() = text_field.textSize
        set(value) {
            // The field and the unit suffix get the same pixel size, so they stay matched.
            text_field.setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
            unit_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
        }

    @Suppress("unused")
    fun setupPasswordToggle() {
        val effraFont: Typeface = TypefaceUtils.load(context.assets, "fonts/Effra-Bold.ttf")
        // Nothing happens unless the input type carries the password variation bit and the view is
        // not in the layout editor.
        if (text_field.inputType.and(InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 && !isInEditMode) {
            text_field.typeface = effraFont
            // Starts as hidden. It is combined below with whether the text is blank.
            val passwordShown = BehaviorRelay.createDefault(false)
            show_password_button.text = context.getString(R.string.generic_button_show_password).toLowerCase()
            show_password_button.setOnClickListener {
                // Swaps the password bit for visible-password in two steps. The cursor is then
                // moved back to the end and the typeface set again after the input type change.
                text_field.inputType = text_field.inputType.and(InputType.TYPE_TEXT_VARIATION_PASSWORD.inv())
                text_field.inputType = text_field.inputType.or(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                text_field.setSelection(text_field.text.length)
                text_field.typeface = effraFont

                text_field.requestFocus()

                passwordShown.accept(true)
            }
            hide_password_button.text = context.getString(R.string.generic_button_hide_password).toLowerCase()
            hide_password_button.setOnClickListener {
                text_field.inputType = text_field.inputType.and(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD.inv())
                text_field.inputType = text_field.inputType.or(InputType.TYPE_TEXT_VARIATION_PASSWORD)
                text_field.setSelection(text_field.text.length)
                text_field.typeface = effraFont

                passwordShown.accept(false)
            }

            // Deferred to attach because the subscription is tied to the view's attach scope and
            // is disposed on detach.
            setOnAttachToWindowAction {
                val isBlank = textChanges()
                    .map(String::isBlank)

                // While the field is blank, both buttons are gone. Otherwise only one shows:
                // "show" while the password is hidden, "hide" while it is shown. Errors are
                // ignored.
                Observables.combineLatest(isBlank, passwordShown) { blank, shown -> blank to shown }
                    .`as`(AutoDispose.autoDisposable<Pair<Boolean, Boolean>>(ViewScopeProvider.from(this)))
                    .subscribe(
                        { (blank, shown) ->
                            show_password_button.setGone(blank || shown)
                            hide_password_button.setGone(blank || !shown)
                        },
                        { }
                    )
            }
        }
    }

    @Suppress("unused")
    fun setupInputSelection() {
        disableEditing(false)
        popup_menu_selection_caret.setVisibleOrInvisible(true)

        overlay_button.background = context.theme.getAttrDrawable(android.R.attr.selectableItemBackground)

        overlay_button.setVisibleOrInvisible(true)
        overlay_button.setOnClickListener {
            showInputSelectionPopup()
        }
    }

    fun animateLabel(isFocused: Boolean) {
        // The slide-in starts only when focused and not already running. Every other call,
        // including a focus call during a running animation, reverses all three animators.
        if (!labelAnimator.isRunning && isFocused) {
            labelAnimator.start()
            lineAnimator.start()
            hintColorAnimator.start()
        } else {
            labelAnimator.reverse()
            lineAnimator.reverse()
            hintColorAnimator.reverse()
        }
    }

    fun textChanges(): Observable<String> {
        // Emits the current text at once, then the field text after each change. Each event reads
        // `text`, not the event's own editable.
        return text_field.afterTextChangeEvents().map { text }.startWith(text)
    }

    fun getFocusChanges(): Observable<Boolean> {
        return focusSubject
    }

    /**
     * Emits the current date, then the date again after every text change. Setting `date` rewrites
     * the text and so produces an emission, while typing with the date unchanged re-emits the same
     * value.
     */
    fun dateChanges(): Observable<Optional<Calendar>> {
        return text_field
            .afterTextChangeEvents()
            .map { Optional.ofNullable(date) }
            .startWith(Optional.ofNullable(date))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs on every attach, so a re-attached view subscribes again.
        onAttachAction?.invoke()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Widths are known only after layout, so the start positions are set here once. For
        // example, a label 120 px wide is placed at x = -120 and later animates from -120 to 0.
        if (!laidOut) {
            // Label and line start off to the left and slide in on focus
            label.x = -(label.width.toFloat())
            labelAnimator.setFloatValues(label.x, 0f)
            animated_line.x = -(animated_line.width.toFloat())
            lineAnimator.setFloatValues(animated_line.x, 0f)
            // The focus value is published first. The label animates only for an empty field,
            // since a filled field already shows it. With the date picker enabled, focus opens the
            // dialog through a simulated click.
            text_field.setOnFocusChangeListener { _, hasFocus ->
                focusSubject.accept(hasFocus)
                if (text_field.text.isEmpty()) {
                    animateLabel(hasFocus)
                }
                if (hasFocus && datePickerEnabled) {
                    text_field.callOnClick()
                }
            }
            // Handles focus that was already gained before the listener above existed.
            if (findFocus() != null) {
                focusSubject.accept(true)
                if (text_field.text.isEmpty()) {
                    animateLabel(true)
                }
                if (datePickerEnabled) {
                    text_field.callOnClick()
                }
            } else {
                focusSubject.accept(false)
            }
            laidOut = true
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // restoreState fills the delegated fields before the superclass sees its own part of the
        // state.
        super.onRestoreInstanceState(restoreState(state))

        // A saved date takes priority over the saved text.
        if (dateInMillisState != Long.MIN_VALUE) {
            date = dateInMillisState.toCalendar()
        } else {
            text = textState
        }

        // Comes after the text step, so a saved selection key replaces the restored text with its
        // option text.
        if (inputSelectionKeyState.isNotEmpty()) {
            inputSelectionKey = inputSelectionKeyState
        }

        // Applied again so that the label colour matches the restored flag.
        hasError = errorState
    }

    override fun onSaveInstanceState(): Parcelable? {
        // Only the date and the text are copied here, because the selection key and the error flag
        // already live in saved fields.
        dateInMillisState = date?.timeInMillis ?: Long.MIN_VALUE
        textState = text
        return saveState(super.onSaveInstanceState())
    }

    @Suppress("unused")
    fun setEditorActionListener(action: (TextView, Int, KeyEvent?) -> Boolean) {
        text_field.setOnEditorActionListener(action)
    }

    @Suppress("unused")
    fun disableEditing(tinted: Boolean = true) {
        text_field.isEnabled = false
        // This also resets the input type to plain text, which drops any password or date
        // variation.
        text_field.inputType = InputType.TYPE_CLASS_TEXT
        if (tinted) {
            text_field.setTextColor(getThemeColor(R.color.purple_grey))
        }
    }

    @Suppress("unused")
    fun setDatePicker(enabled: Boolean) {
        // Only decides whether focus opens the picker; the click listener itself comes from
        // setupDatePicker.
        this.datePickerEnabled = enabled
    }

    @Suppress("unused")
    fun setupDatePicker() {
        // With no key listener the field cannot be typed into, so it changes only through the
        // dialog. The picked day is stored in UTC, with the hour, minute and second set to zero.
        text_field.keyListener = null
        val dateListener: (view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) -> Unit = { _, year, monthOfYear, dayOfMonth ->
            val dup: Calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
            dup.set(Calendar.YEAR, year)
            dup.set(Calendar.MONTH, monthOfYear)
            dup.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dup.set(Calendar.HOUR_OF_DAY, 0)
            dup.set(Calendar.MINUTE, 0)
            dup.set(Calendar.SECOND, 0)
            date = dup
        }
        text_field.setOnClickListener {
            // The dialog opens on the current date, or on today when none is set.
            val calendar = date ?: GregorianCalendar.getInstance()
            // On API level N the dialog uses its default theme, and on every other level it uses
            // the custom theme.
            val dialog = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                DatePickerDialog(
                    context,
                    dateListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                )
            } else {
                DatePickerDialog(
                    context,
                    R.style.BirthdayPickerDialogTheme,
                    dateListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                )
            }
            dialog.datePicker.maxDate = maxDate.timeInMillis
            dialog.datePicker.minDate = minDate.timeInMillis
            // The no-title feature is requested before show.
            dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
            dialog.show()
        }
    }

    /**
     * Defaults: a missing text size keeps the layout's size, and maxLength and maxLines default to
     * Int.MAX_VALUE. minLines defaults to 1, and the input type to plain text.
     */
    private fun readAttributes(attrs: AttributeSet?, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
        val a = context.theme.obtainStyledAttributes(
            attrs, R.styleable.IggloFancyInput, defStyleAttr, defStyleRes
        )
        try {
            hintText = a.getString(R.styleable.IggloFancyInput_fancyHint) ?: ""
            labelText = a.getString(R.styleable.IggloFancyInput_fancyLabel) ?: ""
            val textSize = a.getDimensionPixelSize(R.styleable.IggloFancyInput_android_textSize, Int.MIN_VALUE)
            if (textSize != Int.MIN_VALUE) {
                textSizePx = textSize.toFloat()
            }
            maxLength = a.getInt(R.styleable.IggloFancyInput_android_maxLength, Int.MAX_VALUE)
            maxLines = a.getInt(R.styleable.IggloFancyInput_android_maxLines, Int.MAX_VALUE)
            minLines = a.getInt(R.styleable.IggloFancyInput_android_minLines, 1)
            inputType = a.getInt(R.styleable.IggloFancyInput_android_inputType, InputType.TYPE_CLASS_TEXT)
            // This is an exact match, so only TYPE_CLASS_DATETIME with no variation flags enables
            // the picker.
            if (text_field.inputType == InputType.TYPE_CLASS_DATETIME) {
                setupDatePicker()
                datePickerEnabled = true
            }
            // Called for every XML instance, but it does nothing unless the input type is a
            // password type.
            setupPasswordToggle()
        } finally {
            // Recycled in finally, so the typed array is released even if an attribute read
            // throws.
            a.recycle()
        }
    }

    @Suppress("unused")
    fun addTextWatcher(name: String, watcher: TextWatcher) {
        // The watcher is added to the field directly and also stored by name.
        textWatchers[name] = watcher
        text_field.addTextChangedListener(watcher)
    }
}
