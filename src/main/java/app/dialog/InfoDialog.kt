package app.dialog

import com.dravafen.igglo.R

/**
 * Explains the apartment listing screen. The host (ApartmentListingFragment) handles the primary
 * button.
 */
class InfoDialog : FullscreenDialog() {

    override fun onConfigure() {
        setTitle(R.string.listing_info_dialog_title)
        setBodyText(R.string.listing_info_dialog_body)
        addPrimaryButton(R.layout.view_dialog_button_solid_watermelon_on_white, R.string.listing_info_dialog_button)
        showCloseButton()
    }
}
