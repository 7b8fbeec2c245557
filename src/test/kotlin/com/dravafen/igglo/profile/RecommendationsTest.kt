package com.dravafen.igglo.profile

import app.extensions.RecommendationRepository
import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.accounts.atLoginPage
import com.dravafen.igglo.accounts.logIn
import com.dravafen.igglo.accounts.register
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.model.RecommendationStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import java.net.HttpURLConnection
import java.net.URL

/** Recommendations that others post through the user's link, offered to accept or decline. */
@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecommendationsTest {
    private fun recommend(link: String, name: String, relation: String, why: String) {
        val post = URL(link).openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/json")
        post.outputStream.use { it.write("""{"name":"$name","relation":"$relation","why":"$why"}""".toByteArray()) }
        assertEquals(204, post.responseCode)
    }

    @Test
    fun acceptedRecommendationIsListedAndDeclinedOneIsNot() {
        val d = atLoginPage()
        register("recommended@example.com")
        d.logIn("recommended@example.com")
        val shared = printedWhile { d.run("tap:Recommendations; wait:1; tap:Ask for a recommendation; wait:1; tap:Create a link; wait:2") }
        val link = Regex("SHARED: .*?(http\\S+)").find(shared)!!.groupValues[1]
        recommend(link, "Rita Referee", "FRIEND", "Tidy and kind")
        recommend(link, "Dan Decline", "COWORKER", "Noisy")

        // As the push that tells of a new recommendation does
        RecommendationRepository.resource.refresh()
        d.waitFor { d.texts().contains("Rita Referee") }
        d.run("tap:Add to my profile; wait:2")
        d.waitFor { d.texts().contains("Dan Decline") }
        d.run("tap:Decline; wait:2")

        assertTrue(d.texts().contains("Rita Referee"))
        assertFalse(d.texts().contains("Dan Decline"))
        val statuses = RestClient.api.getRecommendations().blockingGet().associate { it.name to it.status }
        assertEquals(mapOf("Rita Referee" to RecommendationStatus.ACCEPTED, "Dan Decline" to RecommendationStatus.DECLINED), statuses)
    }
}
