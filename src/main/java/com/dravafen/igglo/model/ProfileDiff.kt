/*
 * Carries the result of Profile.diffFrom, with one nullable slot for each profile field that
 * diffFrom compares, in the same order as its constructor arguments.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass
import java.util.Calendar

@JsonClass(generateAdapter = true)
data class ProfileDiff(
    val name: String?,
    val birth_date: Calendar?,
    val gender: Gender?,
    val occupation: String?,
    val description: String?,
    val smoking: YesNoUnknown?,
    val has_pets: YesNoUnknown?,
    val pet_description: String?,
    val email: String?,
    val first_time_mover: Boolean?,
    val moving_alone: Boolean?,
    val who: String?,
    val why: String?,
    val education: String?,
    val interests: List<String>?,
    val terms_accepted: Boolean?,
    val accept_marketing: Boolean?
) {
    /**
     * True only when all seventeen slots are null; a single non-null slot, even false or an empty
     * list, makes it non-empty.
     */
    val isEmpty get() =
        name == null && birth_date == null &&
                gender == null && occupation == null &&
                description == null && smoking == null &&
                has_pets == null && pet_description == null &&
                email == null && first_time_mover == null &&
                moving_alone == null && who == null &&
                why == null && education == null &&
                interests == null && terms_accepted == null &&
                accept_marketing == null
}
