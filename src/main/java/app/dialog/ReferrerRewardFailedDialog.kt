/*
 * Fullscreen error for a referrer campaign reward that could not be claimed. withCampaign stores
 * the campaign id in the arguments, and onConfigure shows a fixed message with an OK button and
 * logs an analytics event tagged with that id.
 */
package app.dialog

import android.os.Bundle
import app.extensions.AnalyticsTracker
import app.extensions.ReferringCampaign
import com.dravafen.igglo.R
import com.segment.analytics.Properties

public class ReferrerRewardFailedDialog : FullscreenDialog() {
    override fun onConfigure() {
        setIllustration(R.drawable.oops_icon)
        setTitle(R.string.campaign_reward_claim_failed_dialog_title)
        setBodyText(R.string.campaign_reward_claim_failed_dialog_body)
        addPrimaryButton(R.layout.view_dialog_button_solid_watermelon_on_white, R.string.generic_button_ok)

        val props = Properties()
        // When no id was stored, the Campaign ID property is left out of the event entirely.
        val campaignId = arguments?.getString(BUNDLE_KEY_CAMPAIGN_ID)
        if(campaignId != null) {
            props.put("Campaign ID", campaignId)
        }
        AnalyticsTracker.track("Referrer campaign reward failed dialog shown", props)
    }

    public fun withCampaign(campaign: ReferringCampaign?): ReferrerRewardFailedDialog {
        val args = Bundle()

        // A null campaign, or one without an id, still yields an empty bundle instead of null
        // arguments.
        if(campaign != null) {
            val id = campaign.id
            if (id != null) {
                args.putString(BUNDLE_KEY_CAMPAIGN_ID, id)
            }
        }

        arguments = args
        return this
    }


    companion object {
        private const val BUNDLE_KEY_CAMPAIGN_ID = "com.dravafen.igglo.dialog.CAMPAIGN_ID"
    }
}
