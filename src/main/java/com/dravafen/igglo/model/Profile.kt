/*
 * Holds a user's profile as a Moshi-serialisable data class whose defaults describe a blank
 * profile, and compares two profiles. hasChangedFrom answers yes or no over a small set of fields,
 * while diffFrom builds a ProfileDiff field by field from this profile as the old side and a newer
 * one. The two checks cover different fields, so profiles that differ only in, say, occupation
 * give a diff but do not count as changed.
 */
package com.dravafen.igglo.model

import android.net.Uri
import app.extensions.getZeroCalendar
import com.dravafen.igglo.internals.FederationData
import com.dravafen.igglo.internals.LoginFederationType
import com.squareup.moshi.JsonClass
import utils.diff
import java.util.Calendar

@JsonClass(generateAdapter = true)
data class Profile(
    val name: String = "",
    val image: Uri = Uri.EMPTY,
    val birth_date: Calendar = getZeroCalendar(),
    val gender: Gender = Gender.UNSET,
    val occupation: String = "",
    val description: String = "",
    val smoking: YesNoUnknown = YesNoUnknown.UNKNOWN,
    val has_pets: YesNoUnknown = YesNoUnknown.UNKNOWN,
    val pet_description: String = "",
    val email: String = "",
    val first_time_mover: Boolean = false,
    val moving_alone: Boolean = false,
    val who: String = "",
    val why: String = "",
    val education: String = "",
    val interests: List<String> = emptyList(),
    val federation_data: FederationData? = null,
    val federation_type: LoginFederationType? = null,
    val available_circles: Int = 1,
    val image_upload_pending: Boolean = false,
    val status: UserStatus? = null,
    val terms_accepted: Boolean = false,
    val accept_marketing: Boolean = false,
    val securely_authenticated: YesNoUnknown = YesNoUnknown.UNKNOWN
) {

    /**
     * Compares birth dates by year and day of year only, so 1990-03-01 10:00 and 1990-03-01 22:00
     * count as equal; a pending image upload on this profile alone reports a change whatever the
     * old profile holds.
     */
    fun hasChangedFrom(oldProfile: Profile): Boolean {
        return name != oldProfile.name ||
                birth_date.get(Calendar.YEAR) != oldProfile.birth_date.get(Calendar.YEAR) ||
                birth_date.get(Calendar.DAY_OF_YEAR) != oldProfile.birth_date.get(Calendar.DAY_OF_YEAR) ||
                gender != oldProfile.gender ||
                email != oldProfile.email ||
                image_upload_pending ||
                terms_accepted != oldProfile.terms_accepted ||
                accept_marketing != oldProfile.accept_marketing
    }

    /**
     * The receiver is the old side and the argument the new, and each diff call keeps that order;
     * image, federation fields, available_circles, image_upload_pending, status and
     * securely_authenticated are left out.
     */
    fun diffFrom(new: Profile): ProfileDiff {
        return ProfileDiff(
            diff(name, new.name),
            diff(birth_date, new.birth_date),
            diff(gender, new.gender),
            diff(occupation, new.occupation),
            diff(description, new.description),
            diff(smoking, new.smoking),
            diff(has_pets, new.has_pets),
            diff(pet_description, new.pet_description),
            diff(email, new.email),
            diff(first_time_mover, new.first_time_mover),
            diff(moving_alone, new.moving_alone),
            diff(who, new.who),
            diff(why, new.why),
            diff(education, new.education),
            diff(interests, new.interests),
            diff(terms_accepted, new.terms_accepted),
            diff(accept_marketing, new.accept_marketing)
        )
    }

    companion object {
        /**
         * Built from all defaults, so available_circles is 1, not 0.
         */
        val EMPTY = Profile()
    }

}
