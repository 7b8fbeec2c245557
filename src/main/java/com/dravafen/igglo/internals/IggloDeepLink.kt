/*
 * Holds a deep link either as explicit fields or as a Uri. It derives the link's type, target id,
 * profile section and payment action from the explicit fields first and from the Uri second. Link
 * types and hosts are checked against the lists in DeepLinkHelper, and isValid and isUnresolved
 * use those checks to decide whether the link can be routed.
 */
package com.dravafen.igglo.internals

import android.net.Uri
import app.extensions.DeepLinkHelper
import com.dravafen.igglo.util.isValidUuidV4
import com.squareup.moshi.JsonClass
import java.util.Locale

@JsonClass(generateAdapter = true)
data class IggloDeepLink(
    val uri: Uri? = null,
    val linkType: String? = null,
    private val targetId: String? = null,
    val fragment: String? = null,
    val isImportant: Boolean = false
) {

    companion object {
        private val EMPTY = IggloDeepLink()

        fun empty(): IggloDeepLink = EMPTY
    }

    /**
     * Falls back to the second path segment in lowercase, so a Uri path of /profile/ABC gives abc.
     */
    fun getTargetId(): String? =
        targetId ?: uri?.pathSegments?.getOrNull(1)?.lowercase(Locale.US)

    /**
     * Profile section named by the fragment, if any.
     */
    val target: ProfileSection?
        get() = when (fragment ?: uri?.fragment) {
            "deposit" -> ProfileSection.DEPOSIT
            "about" -> ProfileSection.ABOUT_ME
            "circles" -> ProfileSection.CIRCLES
            "trio" -> ProfileSection.TRIO
            "agent" -> ProfileSection.AGENT
            "history" -> ProfileSection.HISTORY
            "recommendations" -> ProfileSection.RECOMMENDATIONS
            else -> null
        }

    /**
     * As with target, an explicit fragment is used before the Uri's fragment, and only card maps
     * to an action.
     */
    val action: PaymentMethodAction?
        get() = when (fragment ?: uri?.fragment) {
            "card" -> PaymentMethodAction.CHANGE_PAYMENT_METHOD
            else -> {
                null
            }
        }

    val rawTargetId: String?
        get() = targetId

    /**
     * Get the type of the link.
     */
    fun resolveLinkType(): String? =
        linkType ?: uri
            ?.pathSegments
            ?.getOrNull(0)
            ?.lowercase(Locale.US)
            ?.takeIf { it in DeepLinkHelper.getPathSegments() }

    /**
     * Any explicit linkType makes the link valid. Otherwise the Uri needs a listed host, compared
     * without case. It also needs a first path segment in the listed segments, compared as is.
     * Last, it needs either a tenant_profile or deposit type or a UUID v4 as the second segment.
     */
    val isValid: Boolean
        get() =
            linkType != null ||
                    (uri?.let {
                        val potentialHost = it.host
                        val pathSegments = it.pathSegments
                            ?: return false

                        val hasValidHost = DeepLinkHelper.getHosts().any { host ->
                            host.equals(potentialHost, ignoreCase = true)
                        }

                        val hasValidPathSegment =
                            (pathSegments.size >= 1) && (pathSegments[0] in DeepLinkHelper.getPathSegments())
                        val hasValidIdentifier = (resolveLinkType() == "tenant_profile").or(resolveLinkType() == "deposit").or(
                            pathSegments.size >= 2 && isValidUuidV4(pathSegments[1])
                        )

                        hasValidHost && hasValidPathSegment && hasValidIdentifier
                    } ?: false)


    /**
     * True when a non-empty Uri is present but neither linkType nor the Uri's lowercased first
     * path segment names a known link type.
     */
    val isUnresolved: Boolean get() = uri != null && uri != Uri.EMPTY && resolveLinkType() == null
}
