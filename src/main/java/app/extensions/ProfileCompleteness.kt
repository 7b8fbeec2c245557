package app.extensions

import android.net.Uri
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.model.YesNoUnknown

/**
 * There are ten checks worth ten points each, so 7 passing gives 70. Adding a check means changing
 * the divisor.
 */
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

fun Profile.hasCountry() = !country.isNullOrBlank()

fun Profile.hasAvatar() = image != Uri.EMPTY

fun Profile.hasInterests() = interests.isNotEmpty()

fun Profile.hasName() = !name.isNullOrBlank()

/**
 * UNKNOWN never counts. YES also needs a pet description.
 */
fun Profile.hasConsent() = hasPets == YesNoUnknown.NO ||
	hasPets == YesNoUnknown.YES && !petDescription.isNullOrBlank()

/**
 * This depends on ConnectionManager state, not only on this profile.
 */
fun Profile.hasSocialConnection() = firstTimeMover ||
	ConnectionManager.connections.isNotEmpty()

fun Profile.hasGender() = securelyAuthenticated != YesNoUnknown.UNKNOWN

fun Profile.hasNickname() = movingAlone || !who.isNullOrBlank()

fun Profile.hasDescription() = !why.isNullOrBlank()
