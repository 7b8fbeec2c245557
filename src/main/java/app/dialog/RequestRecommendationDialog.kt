package app.dialog

import com.dravafen.igglo.R

/**
 * Asks whether to request a recommendation. The host (ProfileViewFragment) requests and shares the
 * link on the primary button.
 */
class RequestRecommendationDialog : FullscreenDialog() {

    override fun onConfigure() {
        setTitle(R.string.request_recommendation_dialog_title)
        setBodyText(R.string.request_recommendation_dialog_body)
        addPrimaryButton(
            R.layout.view_dialog_button_solid_watermelon_on_white,
            R.string.request_recommendation_dialog_confirm_button
        )
        addSecondaryButton(
            R.layout.view_dialog_button_watermelon_outline_on_white,
            R.string.request_recommendation_dialog_cancel_button
        )
    }
}
