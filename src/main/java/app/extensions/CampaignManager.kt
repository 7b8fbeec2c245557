/*
 * Claims a reward for the campaign carried in the latest Branch referring parameters, once per
 * campaign id recorded in claimedCampaigns. pendingReferringCampaign yields a campaign only when
 * it has an id not yet in that set. claimCampaign passes it to claimCampaignReward, which calls
 * the API, records the id and refreshes the profile, then routes the outcome to one of three
 * callbacks. The claimed-id set lives in preferences and is wiped by onCleanup.
 */
package app.extensions

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.dravafen.igglo.internals.CampaignNotFoundException
import com.dravafen.igglo.internals.ClaimParameters
import com.dravafen.igglo.internals.PurchaseAlreadyConfirmedException
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.latestReferringParams
import com.uber.autodispose.android.lifecycle.autoDispose
import io.branch.referral.Branch
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.NoSuchElementException
import org.json.JSONObject

object CampaignManager : ManagerBase() {
    private const val CLAIMED_CAMPAIGNS_KEY = "com.dravafen.igglo.CampaignManager.claimed"

    init {
        LoginManager.registerManager(this)
    }

    private fun pendingReferringCampaign(activity: Activity): Maybe<ReferringCampaign> =
            Branch.getInstance(activity).latestReferringParams()
                    .takeUntil(cleanupCompletable)
                    .onErrorReturn { JSONObject() }
                    .filter {
                        // Example: params with campaign_id "a" pass only while "a" is not in the
                        // stored set.
                        it.has("campaign_id") && it.optString("campaign_id") !in claimedCampaigns
                    }
                    .map {
                        val id = it.optString("campaign_id")
                        // Blank title or text become null rather than empty strings.
                        val title = it.optString("campaign_title")
                                .takeUnless { it.isBlank() }
                        val text = it.optString("campaign_text")
                                .takeUnless { it.isBlank() }
                        ReferringCampaign(id, title, text)
                    }

    private fun claimCampaignReward(campaign: ReferringCampaign): Single<Pair<ReferringCampaign, Boolean>> =
            RestClient.api.claimRewards(ClaimParameters(campaign.id)).withDefaultRetryObservable()
                    .map { campaign to true }
                    .doOnSuccess {
                        val campaign = it.first
                        if (it.second) {
                            // Recording the id keeps pendingReferringCampaign from offering this
                            // campaign again.
                            claimedCampaigns += campaign.id
                            ProfileManager.profileResource.invalidate()
                            ProfileManager.refreshProfile()
                        }
                    }
                    .onErrorReturn {
                        LogUtil.errorWithThrowable("CampaignManager", "claimReward onError", it)
                        when (it) {
                            is CampaignNotFoundException,
                            is PurchaseAlreadyConfirmedException -> {
                                claimedCampaigns += campaign.id
                            }
                        }
                        campaign to false
                    }

    fun claimCampaign(
            activity: Activity,
            lifecycle: LifecycleOwner,
            successAction: (ReferringCampaign) -> Unit,
            errorAction: (ReferringCampaign?) -> Unit,
            noCampaignAction: () -> Unit
    ) = pendingReferringCampaign(activity)
            .flatMapSingle(::claimCampaignReward)
            .autoDispose(lifecycle, Lifecycle.Event.ON_DESTROY)
            .subscribe(
                    {
                        val campaign = it.first
                        if (it.second) {
                            LogUtil.debug("CampaignManager", "Claim campaign $campaign successful!")
                            successAction(campaign)
                        } else {
                            LogUtil.error("CampaignManager", "Failed to claim campaign $campaign")
                            errorAction(campaign)
                        }
                    },
                    {
                        if (it is NoSuchElementException) {
                            noCampaignAction()
                        } else {
                            LogUtil.errorWithThrowable("CampaignManager", "pendingReferringCampaign onError", it)
                            errorAction(null)
                        }
                    }
            )

    /**
     * Read from and written to preferences on every access; += builds a new set and writes it back
     * whole.
     */
    var claimedCampaigns: Set<String>
        get() = PrefsManager.getStringSet(CLAIMED_CAMPAIGNS_KEY, emptySet())
        set(value) {
            PrefsManager.putStringSet(CLAIMED_CAMPAIGNS_KEY, value)
        }

    /**
     * Removing the set lets campaigns be claimed again after cleanup.
     */
    override fun onCleanup(): Completable {
        PrefsManager.remove(CLAIMED_CAMPAIGNS_KEY)
        return Completable.complete()
    }
}
