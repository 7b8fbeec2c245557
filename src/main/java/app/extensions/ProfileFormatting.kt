/*
 * Extension functions that turn Profile and Recommendation fields into display strings using
 * Android string resources. When a field has no value, the caller-chosen fallback string is
 * returned. Also computes an age from the profile's birth_date Calendar, and provides a Gregorian
 * leap-year test.
 */
package app.extensions

import android.content.Context
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.model.Recommendation
import com.dravafen.igglo.model.RelationType
import com.dravafen.igglo.model.YesNoUnknown
import java.util.Calendar

fun Profile.aboutMeText(context: Context, emptyString: String = ""): String {
    return when {
        // moving_alone takes priority over any text in who.
        moving_alone -> context.getString(R.string.profile_view_about_me_im_moving_alone)
        who.isNotBlank() -> who
        else -> emptyString
    }
}

fun Profile.joinApartmentFeatures(context: Context, emptyString: String = ""): String {
    return if (interests.isNotEmpty()) {
        // Joins the profile's interests list with the localized separator; an empty list gives the
        // fallback instead.
        interests.joinToString(separator = context.getString(R.string.apartment_feature_separator))
    } else {
        emptyString
    }
}

/**
 * Relation values without a mapped resource fall back to the enum's toString rather than a
 * localized label.
 */
fun Recommendation.relationLabel(context: Context): String = when (relation) {
    RelationType.FRIEND -> context.getString(R.string.recommendation_relation_friend)
    RelationType.FAMILY_MEMBER -> context.getString(R.string.recommendation_relation_family_member)
    RelationType.COWORKER -> context.getString(R.string.recommendation_relation_coworker)
    RelationType.LANDLORD -> context.getString(R.string.recommendation_relation_landlord)
    else -> relation.toString()
}

fun Profile.petsText(context: Context, emptyString: String = ""): String {
    return when (has_pets) {
        // YES shows the profile's own pet_description instead of a resource string.
        YesNoUnknown.YES -> pet_description
        YesNoUnknown.NO -> context.getString(R.string.profile_edit_pets_no)
        else -> emptyString
    }
}

fun Profile.smokingText(context: Context, emptyString: String = ""): String {
    return when (smoking) {
        YesNoUnknown.YES -> context.getString(R.string.profile_edit_smoking_yes)
        YesNoUnknown.NO -> context.getString(R.string.profile_edit_smoking_no)
        else -> emptyString
    }
}

/**
 * Compares calendar fields of now against birth_date and returns the number of whole years, or
 * null for birth years before 1900.
 */
fun Profile.calculateAge(): Int? {
    val now = Calendar.getInstance()
    val todayYear = now.get(Calendar.YEAR)
    val todayMonth = now.get(Calendar.MONTH)
    val todayDay = now.get(Calendar.DAY_OF_MONTH)

    val birthYear = birth_date.get(Calendar.YEAR)
    val birthMonth = birth_date.get(Calendar.MONTH)
    val birthDay = birth_date.get(Calendar.DAY_OF_MONTH)

    // Birth years before 1900 give no age
    if (birthYear < 1900) {
        return null
    }

    // Example: born 2000-02-29, today 2023-02-28. The day 28 is before 29, so the birthday has not
    // passed, but the adjustment is 0, giving age 23. On 2023-02-27 the adjustment is 1, giving
    // 22.
    val leapYearAdjustment = if (birthMonth == Calendar.FEBRUARY &&
        birthDay == 29 &&
        !todayYear.isLeapYear() &&
        todayMonth == Calendar.FEBRUARY &&
        todayDay == 28) {
        0 // Leap year birthday -> handle edge case when comparing days and birth month has been reached.
    } else {
        1
    }

    // years have passed and either we are in a later month, or
    // in the same month and the given day has been come to.
    val passedBirthday = todayMonth > birthMonth ||
            todayMonth == birthMonth && todayDay >= birthDay

    val hasPassedBirthday = passedBirthday || todayMonth == birthMonth && todayDay == birthDay
    val age = todayYear - birthYear

    // Example: born 1990-06-15, today 2024-06-14. The birthday has not passed, so the age is 34 -
    // 1 = 33; from June 15 it is 34.
    return if (hasPassedBirthday) age else age - leapYearAdjustment
}

/**
 * Example: 2000 is a leap year (divisible by 400), 1900 is not (divisible by 100 but not by 400),
 * and 2024 is.
 */
fun Int.isLeapYear(): Boolean = this % 4 == 0 && (this % 100 != 0 || this % 400 == 0)
