/*
 * Converts Branch referral parameters into Segment Traits and exposes them as RxJava Singles. Both
 * Singles read the Branch parameters when the function is called, not when the Single is
 * subscribed. toTraits copies the five keys in branchKeyMap under new names and skips keys that
 * are absent.
 */
package com.dravafen.igglo.util

import app.extensions.toStringList
import com.segment.analytics.Traits
import io.branch.referral.Branch
import io.reactivex.Single
import org.json.JSONObject

fun Branch.firstReferringParamsAsTraits(): Single<Traits> =
        Single.just(firstReferringParams).map { firstParams: JSONObject -> firstParams.toTraits() }

fun Branch.latestReferringParams(): Single<JSONObject> = Single.just(latestReferringParams)

private fun JSONObject.toTraits(): Traits {
    val traits = Traits()

    // For example, "~tags": ["a","b"] becomes branchio_tags = [a, b], and "~channel": "sms"
    // becomes branchio_channel = "sms". A missing "~stage" only logs a warning.
    branchKeyMap.forEach { (key, mappedKey) ->
        val value = optJSONArray(key)
        // optString returns the sentinel only when the key is missing, so any present non-array
        // value is stored as its string form.
        val fallbackProbe = optString(key, BRANCH_FALLBACK_STR)
        if (value != null) {
            LogUtil.debug("firstParamsAsTraits", "Got array ${value.toStringList()}")
            traits.put(mappedKey, value.toStringList())
        } else if (fallbackProbe != BRANCH_FALLBACK_STR) {
            traits.put(mappedKey, fallbackProbe)
            LogUtil.debug("firstParamsAsTraits", "Got string $fallbackProbe")
        } else {
            LogUtil.warning("firstParamsAsTraits", "Unknown type for $key")
        }
    }

    return traits
}

private val branchKeyMap = mapOf(
        "~channel" to "branchio_channel",
        "~feature" to "branchio_feature",
        "~tags" to "branchio_tags",
        "~campaign" to "branchio_campaign",
        "~stage" to "branchio_stage"
)

private const val BRANCH_FALLBACK_STR = "com.dravafen.igglo.util.FALLBACK_STR"
