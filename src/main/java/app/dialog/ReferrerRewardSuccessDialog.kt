/*
 * Teal fullscreen confirmation that a referrer campaign reward was claimed. withCampaign copies
 * the campaign id, title and text into the arguments. onConfigure shows the campaign's own title
 * and text when they are present and the default resource strings otherwise, then logs an
 * analytics event with the campaign id.
 */
package app.dialog

import android.os.Bundle
import app.extensions.AnalyticsTracker
import app.extensions.ReferringCampaign
import com.dravafen.igglo.R
import com.segment.analytics.Properties

public class ReferrerRewardSuccessDialog : FullscreenDialog() {
    override fun onConfigure() {
        applyTheme(R.color.tealish, R.color.white)

        // Title and body fall back separately, so a campaign with only a title still shows the
        // default body.
        val title = arguments?.getString(BUNDLE_KEY_CAMPAIGN_TITLE) ?: getString(R.string.campaign_reward_claimed_dialog_title)
        setTitle(title)

        val text = arguments?.getString(BUNDLE_KEY_CAMPAIGN_TEXT) ?: getString(R.string.campaign_reward_claimed_dialog_body)
        setBodyText(text)

        addPrimaryButton(R.layout.view_dialog_button_solid_white_on_tealish, R.string.generic_button_ok)

        val props = Properties()
        // Unlike the failure dialog, this property is always sent, as an empty string when no id
        // was stored.
        val campaignId = arguments?.getString(BUNDLE_KEY_CAMPAIGN_ID) ?: ""
        props.put("Campaign ID", campaignId)
        AnalyticsTracker.track("Referrer campaign reward success dialog shown", props)
    }

    public fun withCampaign(campaign: ReferringCampaign): ReferrerRewardSuccessDialog {
        val args = Bundle()

        // Stored even when the id is null; the read in onConfigure then turns it into an empty
        // string.
        args.putString(BUNDLE_KEY_CAMPAIGN_ID, campaign.id)

        val title = campaign.title
        if(title != null) {
            args.putString(BUNDLE_KEY_CAMPAIGN_TITLE, title)
        }

        val text = campaign.text
        if(text != null) {
            args.putString(BUNDLE_KEY_CAMPAIGN_TEXT, text)
        }

        arguments = args
        return this
    }


    companion object {
        private const val BUNDLE_KEY_CAMPAIGN_ID = "com.dravafen.igglo.dialog.CAMPAIGN_ID"
        private const val BUNDLE_KEY_CAMPAIGN_TITLE = "com.dravafen.igglo.dialog.CAMPAIGN_TITLE"
        private const val BUNDLE_KEY_CAMPAIGN_TEXT = "com.dravafen.igglo.dialog.CAMPAIGN_TEXT"
    }
}
