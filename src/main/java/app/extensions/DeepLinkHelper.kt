/*
 * Routes deep links from Branch referral parameters or raw URIs to app screens. The two Branch
 * entry points turn Branch JSON into an IggloDeepLink through handleBranchLink. That link, or a
 * wrapped URI from handleUri, then goes to handleDeepLink, which picks the target activity from
 * the link type. When no user token is present, the link is stored with PendingDeepLinkHandler and
 * login is shown instead. The private initialized flag is set by both Branch entry points, so the
 * latest referring params are handled at most once, and never after a session has been started
 * here.
 */
package app.extensions

import android.app.Activity
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import com.dravafen.igglo.activity.ChangeStripePaymentMethodActivity
import com.dravafen.igglo.activity.DepositDetailsActivity
import com.dravafen.igglo.activity.DepositDiscountActivity
import com.dravafen.igglo.activity.ListingActivity
import com.dravafen.igglo.activity.LoginActivity
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.activity.MessageThreadViewActivity
import com.dravafen.igglo.activity.SearchEntryActivity
import com.dravafen.igglo.internals.IggloDeepLink
import com.dravafen.igglo.internals.PaymentMethodAction
import com.dravafen.igglo.util.LogUtil
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONObject
import java.util.Locale

object DeepLinkHelper {
    /**
     * Runs only while initialized is false. The flag is set even when Branch has no params, so a
     * later call does nothing, and so does any call after initBranchSession.
     */
    fun handleLatestBranchParams(activity: Activity) {
        if (!initialized) {
            val latestBranchParams = Branch.getInstance().latestReferringParams
            LogUtil.debug("DeepLinkHelper", "Branch latestReferringParams: $latestBranchParams")
            latestBranchParams?.let { handleBranchLink(activity, it) }
            initialized = true
        }
    }

    /**
     * The flag is set right after init() rather than in the callback, so handleLatestBranchParams
     * is already skipped while the session callback is still pending.
     */
    fun initBranchSession(activity: Activity, url: Uri, whenDone: (Boolean) -> Unit) {
        Branch.sessionBuilder(activity).withData(url).withCallback { branchParams, error ->
            onBranchSessionInit(
                whenDone,
                activity,
                branchParams,
                error
            )
        }.init()
        initialized = true
    }

    private fun onBranchSessionInit(
        whenDone: (Boolean) -> Unit,
        activity: Activity,
        branchParams: JSONObject?,
        error: BranchError?
    ) {
        if (error != null) {
            LogUtil.error("DeepLinkHelper", "branch init session error: $error")
        } else {
            LogUtil.debug("DeepLinkHelper", "branch init session referringParams: $branchParams")
        }
        // whenDone receives whether a link was routed, but it is called only when params are
        // non-null. On an error with null params it is never invoked, while an error that comes
        // with params still routes them.
        branchParams?.let { whenDone(handleBranchLink(activity, it)) }
    }

    fun getHosts() = HOSTS

    fun getPathSegments() = PATH_SEGMENTS

    /**
     * Generated links use the first entry of HOSTS, so reordering that array changes every link
     * built here.
     */
    val tenantProfileLink: String
        get() = "https://${HOSTS[0]}/tenant_profile"

    fun getPropertyLink(propertyId: String) = "https://${HOSTS[0]}/property/$propertyId"

    /**
     * The keys are tested in the order below and the first match wins: JSON holding both search_id
     * and property_id becomes a search link. With no known key it returns false without
     * navigating. Branch links are never sent to an external app and always get a back stack.
     */
    fun handleBranchLink(context: Context, json: JSONObject): Boolean {
        LogUtil.debug("DeepLinkHelper", "handleBranchLink $json")

        var deepLink: IggloDeepLink? = null

        // The flag counts only when the value is exactly "YES", and only the deposit_discount case
        // reads it.
        val isImportant = (
            json.has("is_important") &&
                json.getString("is_important") == "YES"
            )
        when {
            json.has("search_id") -> deepLink = IggloDeepLink(
                linkType = "search",
                targetId = json.getString("search_id")
            )
            json.has("property_id") -> deepLink = IggloDeepLink(
                linkType = "property",
                targetId = json.getString("property_id")
            )
            json.has("message_thread_id") -> deepLink = IggloDeepLink(
                linkType = "message_thread",
                targetId = json.getString("message_thread_id")
            )
            json.has("tenant_profile") -> {
                deepLink = IggloDeepLink(
                    linkType = "tenant_profile"
                )
            }
            json.has("deposit_referral_influencer") -> {
                // org.json getString throws a JSONException if ~referring_link is absent, so a
                // deposit referral payload must carry it.
                val link = json.getString("~referring_link")
                deepLink = IggloDeepLink(
                    uri = Uri.parse(link),
                    linkType = "deposit_discount",
                    isImportant = isImportant
                )
            }
        }
        if (deepLink == null) {
            return false
        }
        handleDeepLink(context, deepLink, allowExternal = false, backStack = true)
        return true
    }

    /**
     * Only the URI is set here; the type and target are resolved later by IggloDeepLink inside
     * handleDeepLink.
     */
    fun handleUri(context: Context, uri: Uri, allowExternal: Boolean, backStack: Boolean): Boolean {
        return handleDeepLink(context, IggloDeepLink(uri = uri), allowExternal, backStack)
    }

    fun handleDeepLink(
        context: Context,
        link: IggloDeepLink,
        allowExternal: Boolean,
        backStack: Boolean
    ): Boolean {
        LogUtil.debug(
            "DeepLinkHelper",
            "handleDeepLink $link allowExternal=$allowExternal backStack=$backStack"
        )
        // Unresolved links are checked before validity. They go to an external app only when
        // allowExternal is set, and true is returned even if no app can open the URI, since
        // openExternalUri then does nothing.
        when {
            link.isUnresolved -> {
                if (allowExternal) {
                    openExternalUri(context, link.uri ?: Uri.EMPTY)
                    return true
                }
                return false
            }
            !link.isValid -> {
                return false
            }
            else -> {
                val targetId = link.getTargetId()
                val linkType = link.resolveLinkType()
                // Each type maps to one activity plus one extra. An unknown type returns false
                // before the login check, so it is never stored as pending.
                val intent = when (linkType) {
                    "property" -> {
                        Intent(context, ListingActivity::class.java).apply {
                            putExtra(ListingActivity.SELECTED_PROPERTY_ID, targetId)
                        }
                    }
                    "search" -> {
                        Intent(context, SearchEntryActivity::class.java).apply {
                            putExtra(SearchEntryActivity.SEARCH_ID_KEY, targetId)
                        }
                    }
                    "message_thread" -> {
                        Intent(context, MessageThreadViewActivity::class.java).apply {
                            putExtra(
                                MessageThreadViewActivity.MESSAGE_THREAD_ID,
                                targetId
                            )
                        }
                    }
                    "tenant_profile" -> {
                        // The extra is the target's name, or an empty string when the link has no
                        // target.
                        Intent(context, MainActivity::class.java).apply {
                            putExtra(
                                MainActivity.SHOW_PROFILE_VIEW,
                                link.target?.name ?: ""
                            )
                        }
                    }
                    "deposit_discount" -> {
                        Intent(context, DepositDiscountActivity::class.java).apply {
                            putExtra(
                                DepositDiscountActivity.INTENT_LINK_EXTRA,
                                link.uri.toString()
                            )
                        }
                    }
                    "deposit" -> {
                        // Deposit links carry no target id extra; the link's action alone chooses
                        // between the two payment screens.
                        val activity = if (link.action == PaymentMethodAction.CHANGE_PAYMENT_METHOD) {
                            ChangeStripePaymentMethodActivity::class.java
                        } else {
                            DepositDetailsActivity::class.java
                        }
                        Intent(context, activity)
                    }
                    else -> {
                        LogUtil.error("DeepLinkHelper", "Unable to parse link $link")
                        return false
                    }
                }

                // Keep the link so it can be opened after login
                if (!LoginManager.hasUserToken()) {
                    // In this case the built intent is dropped and only the link is kept. True is
                    // returned, so callers treat the link as handled even though the user sees
                    // login.
                    LogUtil.debug("DeepLinkHelper", "Not logged in - showing LoginActivity")
                    PendingDeepLinkHandler.setPendingDeepLink(link)
                    TaskStackBuilder.create(context)
                        .addParentStack(LoginActivity::class.java)
                        .addNextIntent(Intent(context, LoginActivity::class.java))
                        .startActivities()
                    return true
                }

                // With backStack set, the target's declared parent activities are placed under it,
                // so Back leads to a parent screen instead of leaving the task.
                if (backStack) {
                    TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(intent)
                        .startActivities()
                } else {
                    context.startActivity(intent)
                }

                return true
            }
        }
    }

    /**
     * A null URI yields empty scheme and host and so returns false. The host is lowercased but the
     * scheme is not, and any host containing "app.link" matches, including its subdomains.
     */
    fun isIgglooLink(link: Uri?): Boolean {
        val scheme = link?.scheme ?: ""
        val host = link?.host?.lowercase(Locale.US) ?: ""
        return (
            host == "link.rentals.example" || host == "link.staging.example" ||
                host.contains("app.link") || scheme == "igglo" || scheme == "igglostg"
            )
    }

    /**
     * Opens [uri] in an external app if one can handle it.
     */
    fun openExternalUri(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // When no installed app can handle the URI, nothing starts and no error is reported.
        if (intent.resolveActivity(context.packageManager) != null) {
            ContextCompat.startActivity(context, intent, null)
        }
    }

    /**
     * Set once the latest Branch params have been handled or a Branch session has been started.
     */
    private var initialized = false

    /**
     * Index 0 is the host used for tenantProfileLink and getPropertyLink.
     */
    private val HOSTS = arrayOf("rentals.example", "staging.example")

    private val PATH_SEGMENTS = arrayOf(
        "property",
        "search",
        "message_thread",
        "tenant_profile",
        "deposit",
        "deposit_discount",
        "agent",
        "trio"
    )
}
