// Stand-in for Stripe's PaymentAuthConfig and its 3-D Secure 2 UI customization builders
// (stripe-android), which can't be had here.
package com.stripe.android

/**
 * Looks of the card authentication screens. Only kept: this stand-in shows no authentication
 * screen, since no payment is ever confirmed here.
 */
class PaymentAuthConfig private constructor(val stripe3ds2Config: Stripe3ds2Config?) {

    class Builder {
        private var config: Stripe3ds2Config? = null
        fun set3ds2Config(config: Stripe3ds2Config): Builder = apply { this.config = config }
        fun build(): PaymentAuthConfig = PaymentAuthConfig(config)
    }

    class Stripe3ds2Config private constructor(val uiCustomization: Stripe3ds2UiCustomization?) {
        class Builder {
            private var ui: Stripe3ds2UiCustomization? = null
            fun setUiCustomization(ui: Stripe3ds2UiCustomization): Builder = apply { this.ui = ui }
            fun build(): Stripe3ds2Config = Stripe3ds2Config(ui)
        }
    }

    class Stripe3ds2UiCustomization private constructor(
        val buttons: Map<ButtonType, Stripe3ds2ButtonCustomization>,
        val toolbar: Stripe3ds2ToolbarCustomization?,
        val label: Stripe3ds2LabelCustomization?,
        val accentColor: String?
    ) {
        enum class ButtonType { SUBMIT, CONTINUE, NEXT, CANCEL, RESEND, SELECT }

        class Builder {
            private val buttons = LinkedHashMap<ButtonType, Stripe3ds2ButtonCustomization>()
            private var toolbar: Stripe3ds2ToolbarCustomization? = null
            private var label: Stripe3ds2LabelCustomization? = null
            private var accentColor: String? = null

            /**
             * Every setter in these builders keeps its value unchecked; stripe-android's 3-D
             * Secure 2 customization builders throw on a color that isn't a valid hex code and on
             * a font size that isn't positive.
             */
            fun setButtonCustomization(button: Stripe3ds2ButtonCustomization, type: ButtonType): Builder =
                apply { buttons[type] = button }

            fun setToolbarCustomization(toolbar: Stripe3ds2ToolbarCustomization): Builder =
                apply { this.toolbar = toolbar }

            fun setLabelCustomization(label: Stripe3ds2LabelCustomization): Builder =
                apply { this.label = label }

            /**
             * Any text is kept as the accent color here, while stripe-android throws on an invalid
             * hex color.
             */
            fun setAccentColor(hexColor: String): Builder = apply { accentColor = hexColor }

            fun build(): Stripe3ds2UiCustomization = Stripe3ds2UiCustomization(buttons.toMap(), toolbar, label, accentColor)
        }
    }

    class Stripe3ds2ButtonCustomization private constructor(
        val backgroundColor: String?, val textColor: String?, val textFontSize: Int, val cornerRadius: Int
    ) {
        class Builder {
            private var backgroundColor: String? = null
            private var textColor: String? = null
            private var textFontSize = 0
            private var cornerRadius = 0
            /**
             * Colors, font size and corner radius are stored as given, even malformed or zero,
             * unlike stripe-android, which rejects them when they are set.
             */
            fun setBackgroundColor(hexColor: String): Builder = apply { backgroundColor = hexColor }
            fun setTextColor(hexColor: String): Builder = apply { textColor = hexColor }
            fun setTextFontSize(size: Int): Builder = apply { textFontSize = size }
            fun setCornerRadius(radius: Int): Builder = apply { cornerRadius = radius }
            fun build() = Stripe3ds2ButtonCustomization(backgroundColor, textColor, textFontSize, cornerRadius)
        }
    }

    class Stripe3ds2ToolbarCustomization private constructor(
        val backgroundColor: String?, val textColor: String?, val headerText: String?, val buttonText: String?
    ) {
        class Builder {
            private var backgroundColor: String? = null
            private var textColor: String? = null
            private var headerText: String? = null
            private var buttonText: String? = null
            fun setBackgroundColor(hexColor: String): Builder = apply { backgroundColor = hexColor }
            fun setTextColor(hexColor: String): Builder = apply { textColor = hexColor }
            fun setHeaderText(text: String): Builder = apply { headerText = text }
            fun setButtonText(text: String): Builder = apply { buttonText = text }
            fun build() = Stripe3ds2ToolbarCustomization(backgroundColor, textColor, headerText, buttonText)
        }
    }

    class Stripe3ds2LabelCustomization private constructor(
        val headingTextColor: String?, val headingTextFontSize: Int, val textColor: String?, val textFontSize: Int
    ) {
        class Builder {
            private var headingTextColor: String? = null
            private var headingTextFontSize = 0
            private var textColor: String? = null
            private var textFontSize = 0
            fun setHeadingTextColor(hexColor: String): Builder = apply { headingTextColor = hexColor }
            fun setHeadingTextFontSize(size: Int): Builder = apply { headingTextFontSize = size }
            fun setTextColor(hexColor: String): Builder = apply { textColor = hexColor }
            fun setTextFontSize(size: Int): Builder = apply { textFontSize = size }
            fun build() = Stripe3ds2LabelCustomization(headingTextColor, headingTextFontSize, textColor, textFontSize)
        }
    }

    companion object {
        @JvmStatic
        var instance: PaymentAuthConfig? = null
            private set

        @JvmStatic
        fun init(config: PaymentAuthConfig) {
            instance = config
        }
    }
}
