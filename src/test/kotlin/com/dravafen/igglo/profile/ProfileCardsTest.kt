package com.dravafen.igglo.profile

import android.graphics.Rect
import android.view.View
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.atLoginPage
import com.dravafen.igglo.accounts.logIn
import com.dravafen.igglo.accounts.register
import com.dravafen.igglo.accounts.shows
import com.dravafen.igglo.accounts.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

/** The profile page's cards: name and photo, rental history, recommendations. */
@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ProfileCardsTest {
    @Test
    fun nameAndPhotoCardShowsCompletenessAndSendButton() {
        val d = atLoginPage()
        register("card@example.com")
        d.logIn("card@example.com")
        d.waitFor { d.shows(R.id.profile_name_and_photo_send_profile_button) }
        for (id in listOf(R.id.profile_name_and_photo_completion_number, R.id.profile_name_and_photo_progress_bar,
                R.id.profile_name_and_photo_send_profile_button)) {
            assertTrue(d.current.findViewById<View>(id).getGlobalVisibleRect(Rect()))
        }
    }
}
