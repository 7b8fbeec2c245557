/*
 * Edits a logged-in profile from its photo, changing the name, setting the gender, and confirming
 * the birthday. It then checks the saved dialog, the values stored on the server, and the return
 * to MainActivity.
 */
package com.dravafen.igglo.accounts

import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class EditProfileTest {
    @Test
    fun savesTheChangedProfile() {
        val d = atLoginPage()
        register("edit@example.com")
        d.logIn("edit@example.com")
        // The OK after birthday_field confirms the birthday dialog without choosing a date.
        d.run("tap:profile_name_and_photo_photo; wait:1; type:name_field=Edited Name; tap:next_screen_button; " +
            "tap:gender_selection; tap:Female; tap:birthday_field; tap:OK; tap:next_screen_button; wait:2")
        assertTrue(d.texts().contains(d.current.getString(R.string.profile_saved_dialog_title)))
        // The profile is fetched only after the saved dialog is showing, by which time the save
        // request has been answered.
        val saved = RestClient.api.getProfile().blockingGet()
        assertEquals("Edited Name", saved.name)
        assertEquals(com.dravafen.igglo.model.Gender.FEMALE, saved.gender)
        d.run("tap:OK; wait:1")
        assertEquals("MainActivity", d.current.javaClass.simpleName)
    }
}
