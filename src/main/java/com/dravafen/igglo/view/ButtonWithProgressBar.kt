/*
 * A FrameLayout that wraps a styled Button and can overlay a centered spinner, fading the spinner
 * in while the button text fades out. Attributes read once at construction build the button, its
 * size and the spinner color. The spinner is created only the first time progress is shown.
 * Setting showProgress or enabled both go through updateProgressState, which cancels any running
 * fade, starts a new 250 ms cross-fade and stores it so the next change can cancel it. Text, click
 * and width calls are passed on to the inner button.
 */
package com.dravafen.igglo.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.graphics.ColorUtils

import com.dravafen.igglo.R

import io.github.inflationx.calligraphy3.TypefaceUtils

/**
 * Component that has a button which can show a progress spinner in place of its text.
 *
 * The button text, the spinner color and the button style are read from the view's attributes.
 */
class ButtonWithProgressBar
@JvmOverloads
constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    private lateinit var button: Button
    // Every assignment re-runs the fade logic, even when the value is unchanged.
    var showProgress = false
        set(value) {
            field = value
            updateProgressState()
        }
    private var spinner: IggloSpinner? = null
    private var currentAnimator: Animator? = null
    // Saved so the styled colors can be restored when disabled, since the fades replace them with
    // a single animated color.
    private var originalTextColors: ColorStateList? = null

    @ColorInt
    private var spinnerColor: Int = Color.BLACK

    init {
        // Zero style attribute and resource mean values come only from the attribute set and the
        // current theme.
        applyAttributes(attrs, 0, 0)
    }

    private fun applyAttributes(
        set: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        val ta = context.theme.obtainStyledAttributes(
            set, R.styleable.ButtonWithProgressBar, defStyleAttr, defStyleRes)
        try {
            val buttonStyleId = ta.getResourceId(R.styleable.ButtonWithProgressBar_progressStyle, 0)

            // The progressStyle resource themes the button and, through configureButton, also sets
            // its layout size.
            button = Button(ContextThemeWrapper(context, buttonStyleId), null, 0)
            button.text = ta.getText(R.styleable.ButtonWithProgressBar_android_text)
            configureButton(button, buttonStyleId)

            if (ta.hasValue(R.styleable.ButtonWithProgressBar_progressSpinnerColor)) {
                spinnerColor = ta.getColor(R.styleable.ButtonWithProgressBar_progressSpinnerColor, Color.BLACK)
            }

            // Read after configureButton so the recorded colors are the ones the style applied.
            originalTextColors = button.textColors
        } finally {
            // Recycled in finally so the TypedArray is released even if a lookup throws.
            ta.recycle()
        }
    }

    @SuppressLint("ResourceType")
    private fun configureButton(button: Button, buttonStyleResId: Int) {
        val defaultButtonHeight = getResources()
            .getDimensionPixelSize(R.dimen.rounded_button_height)

        var layoutParamsWidth = LayoutParams.WRAP_CONTENT
        var layoutParamsHeight = defaultButtonHeight

        // Without a style the button wraps its content and uses rounded_button_height. A style can
        // override either value, and a missing entry keeps the default. For example, a style that
        // sets only layout_width to match_parent gives MATCH_PARENT by the default height.
        if (buttonStyleResId != 0) {
            val buttonStyle = context.obtainStyledAttributes(buttonStyleResId,
                intArrayOf(android.R.attr.layout_width, android.R.attr.layout_height))

            // Indexes 0 and 1 follow the order of the attribute array above.
            layoutParamsWidth = buttonStyle.getLayoutDimension(0, LayoutParams.WRAP_CONTENT)
            layoutParamsHeight = buttonStyle.getLayoutDimension(1, defaultButtonHeight)

            buttonStyle.recycle()
        }

        button.typeface = TypefaceUtils.load(context.getAssets(), "fonts/Effra-Bold.ttf")
        button.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        addView(button, LayoutParams(layoutParamsWidth, layoutParamsHeight))
    }

    private fun ensureSpinner() {
        if (spinner != null) {
            return
        }

        // Starts fully transparent so the first fade-in begins from invisible. It is added after
        // the button, so it draws on top of it.
        var spinnerToCreate = IggloSpinner(context)
        spinnerToCreate.setAlpha(0f)
        spinnerToCreate.setSpinnerColor(spinnerColor)
        spinner = spinnerToCreate

        val spinnerSize = getResources()
            .getDimensionPixelSize(R.dimen.rounded_button_progress_bar_size)

        addView(spinner, LayoutParams(spinnerSize, spinnerSize).apply {
            gravity = Gravity.CENTER
        })
    }

    private fun updateProgressState() {
        currentAnimator?.cancel()

        // A disabled button skips the animation entirely. showProgress keeps its value, so
        // re-enabling the button shows the matching state again.
        if (!button.isEnabled) {
            originalTextColors?.run { button.setTextColor(this) }
            spinner?.setGone(true)
            return
        }

        val targetTextColor: Int
        val targetSpinnerAlpha: Float

        if (showProgress) {
            ensureSpinner()
            spinner?.setGone(false)
            button.isClickable = false
            // Only the alpha changes, so the text stays laid out and the button keeps its size.
            // For example, 0xFF333333 becomes 0x00333333.
            targetTextColor = ColorUtils.setAlphaComponent(button.currentTextColor, 0)
            targetSpinnerAlpha = 1.0f
        } else {
            // Nothing to show when hiding the progress bar but there is no progress bar
            if (spinner == null) {
                return
            }

            button.isClickable = true
            targetTextColor = ColorUtils.setAlphaComponent(button.currentTextColor, 255)
            targetSpinnerAlpha = 0.0f
        }

        // Starting from the current color lets an interrupted fade continue smoothly from where it
        // stopped.
        val textColorAnimator = ValueAnimator.ofArgb(button.currentTextColor, targetTextColor)
            .apply {
                addUpdateListener { animator ->
                    button.setTextColor(animator.animatedValue as Int)
                }
            }

        // With a single target value, the fade runs from whatever alpha the spinner has now.
        val progressBarFadeAnimator = ObjectAnimator.ofFloat(spinner, View.ALPHA, targetSpinnerAlpha)

        AnimatorSet().apply {
            duration = 250L
            playTogether(
                    textColorAnimator,
                    progressBarFadeAnimator
            )

            addListener(object : Animator.AnimatorListener {
                // A cancel also triggers onAnimationEnd. A partial alpha leaves the spinner
                // visible for the next fade to take over.
                override fun onAnimationEnd(animator: Animator) {
                    spinner?.run {
                        setGone(this.alpha == 0f)
                    }
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            })

            start()
        }.also {
            currentAnimator = it
        }
    }

    fun setTextWithBufferType(text: CharSequence, type: TextView.BufferType) {
        button.setText(text, type)
    }

    fun getText(): CharSequence = button.text
    override fun isEnabled(): Boolean = button.isEnabled

    override fun setEnabled(enabled: Boolean) {
        button.isEnabled = enabled
        // Re-running the state update lets enabling the button restore the progress display.
        updateProgressState()
    }

    override fun setMinimumWidth(minWidth: Int) {
        button.minimumWidth = minWidth
    }

    override fun setOnClickListener(l: OnClickListener?) {
        // During progress the button is made non-clickable, which blocks this listener.
        button.setOnClickListener(l)
    }

    fun setText(value: CharSequence) {
        button.text = value
    }

    fun setText(@StringRes resId: Int) {
        button.setText(resId)
    }
}
