/*
 * Confirms deleting a recommendation, inserting its name into the body text;
 * withRecommendationName supplies the name. Neither button gets a listener here, so what they do
 * is left to the base dialog.
 */
package app.dialog

import android.os.Bundle
import com.dravafen.igglo.R
import java.text.MessageFormat

class DeleteRecommendationDialog : FullscreenDialog() {

    override fun onConfigure() {
        this.setTitle(R.string.delete_recommendation_confirmation_title)
        val formatter = MessageFormat(getString(R.string.delete_recommendation_confirmation_body))
        // With no arguments or no stored name, the placeholder is filled with an empty string.
        val messageText = formatter.format(arrayOf(arguments?.getString(RECOMMENDATION_NAME) ?: ""))
        this.setBodyText(messageText)

        addPrimaryButton(
            R.layout.view_dialog_button_solid_watermelon_on_white,
            R.string.delete_recommendation_confirmation_confirm_button
        )

        this.addSecondaryButton(
            R.layout.view_dialog_button_watermelon_outline_on_white,
            R.string.delete_recommendation_confirmation_cancel_button
        )
    }

    /**
     * Replaces any existing arguments bundle and returns this for chaining, so call it before
     * showing the dialog.
     */
    fun withRecommendationName(recommendationName: String): DeleteRecommendationDialog {
        val arguments = Bundle()
        arguments.putString(RECOMMENDATION_NAME, recommendationName)
        this.arguments = arguments
        return this
    }

    private companion object {
        private const val RECOMMENDATION_NAME = "com.dravafen.igglo.dialog.RECOMMENDATION_NAME"
    }
}
