/*
 * Scores profile completeness from ten yes/no checks, each worth ten percent: 7 passing checks
 * give 7 * 100 / 10 = 70. Most checks read only the profile's own fields; hasSocialConnection also
 * depends on HistoryRepository's cached items.
 */
package app.extensions

import android.net.Uri
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.model.YesNoUnknown

fun Profile.completenessPercent(): Int = listOf(
	this::hasName,
	this::hasCountry,
	this::hasBio,
	this::hasInterests,
	this::hasConsent,
	this::hasNickname,
	this::hasDescription,
	this::hasGender,
	this::hasAvatar,
	this::hasSocialConnection
).map { it() }.count { it } * 100 / 10

fun Profile.hasBio() = !description.isNullOrBlank()

fun Profile.hasCountry() = !education.isNullOrBlank()

fun Profile.hasAvatar() = image != Uri.EMPTY

fun Profile.hasInterests() = interests.isNotEmpty()

fun Profile.hasName() = !name.isNullOrBlank()

/**
 * Counts as given when the answer is NO, or YES with a non-blank description; UNKNOWN never
 * counts.
 */
fun Profile.hasConsent() = has_pets == YesNoUnknown.NO ||
	has_pets == YesNoUnknown.YES && !pet_description.isNullOrBlank()

/**
 * This depends on the cached rental history, not only on this profile.
 */
fun Profile.hasSocialConnection() = first_time_mover ||
	HistoryRepository.historyItems.isNotEmpty()

fun Profile.hasGender() = securely_authenticated != YesNoUnknown.UNKNOWN

fun Profile.hasNickname() = moving_alone || !who.isNullOrBlank()

fun Profile.hasDescription() = !why.isNullOrBlank()
