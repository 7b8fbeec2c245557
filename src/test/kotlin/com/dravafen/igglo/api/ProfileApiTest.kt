/*
 * Covers profile editing, image upload, sharing, rental history, recommendations and reports. Each
 * part writes through a manager or repository and then reads back, invalidating caches first where
 * one exists, so the assertions see the server's data. The recommendation step plays the friend
 * directly over HTTP, posting to the link the user would share.
 */
package com.dravafen.igglo.api

import app.extensions.HistoryRepository
import app.extensions.ProfileManager
import app.extensions.RecommendationRepository
import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.internals.ReportRequest
import com.dravafen.igglo.internals.ReportType
import com.dravafen.igglo.model.HistoryItem
import com.dravafen.igglo.model.RecommendationStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ProfileApiTest {
    @Test
    fun profileImageHistoryRecommendationsAndReports() {
        Session.start()
        Session.signUp()
        val edited = ProfileManager.currentProfile.copy(occupation = "Nurse", interests = listOf("Hiking", "Jazz"))
        ProfileManager.saveProfileDiff(edited).blockingGet()
        // Arbitrary bytes; the test only requires the server to return them unchanged from the
        // profile's image URL.
        val image = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        ProfileManager.uploadProfileImage(image).blockingGet()
        val loaded = ProfileManager.refreshProfile().blockingGet()
        assertEquals("Nurse", loaded.occupation)
        assertEquals(listOf("Hiking", "Jazz"), loaded.interests)
        // Compared as lists because assertEquals on arrays compares references.
        assertEquals(image.toList(), URL(loaded.image.toString()).readBytes().toList())
        assertTrue(RestClient.api.shareProfile().blockingGet().share.isNotEmpty())

        // Rental history: add, edit, remove, each read back from the server.
        val from = Calendar.getInstance().apply { set(2019, 5, 1) }
        HistoryRepository.addItem(HistoryItem(from = from, address = "Iso Roobertinkatu 3", city = "Helsinki")).blockingGet()
        // After addItem, historyItems holds the new item with the id the server assigned.
        val added = HistoryRepository.historyItems.single()
        assertNotNull(added.item_id)
        HistoryRepository.updateItem(added.copy(city = "Espoo")).blockingGet()
        // Invalidated before each refresh so the read reflects the server's copy after the edit.
        HistoryRepository.historyCache.invalidate()
        assertEquals("Espoo", HistoryRepository.historyCache.refresh().blockingGet().single().city)
        HistoryRepository.removeItem(added.item_id!!).blockingAwait()
        HistoryRepository.historyCache.invalidate()
        assertEquals(0, HistoryRepository.historyCache.refresh().blockingGet().size)

        // Recommendations: the link the user shares; a friend answers it; the user accepts, then deletes.
        val link = RestClient.api.requestRecommendations().blockingGet()
        (URL(link).openConnection() as HttpURLConnection).run {
            // The friend's answer is a raw JSON POST to the link; a 204 response means it was
            // accepted with no body.
            requestMethod = "POST"; doOutput = true
            outputStream.write("""{"name":"Ville","relation":"FRIEND","why":"Tidy and kind"}""".toByteArray())
            assertEquals(204, responseCode)
        }
        val pending = RecommendationRepository.resource.refresh().blockingGet().single()
        assertEquals(RecommendationStatus.PENDING, pending.status)
        RecommendationRepository.updateStatus(pending.recommendation_id, RecommendationStatus.ACCEPTED).blockingAwait()
        assertEquals("Ville", RecommendationRepository.getAccepted().single().name)
        RecommendationRepository.deleteRecommendation(pending.recommendation_id).blockingAwait()
        // After deleteRecommendation, the resource's current value must be empty without another
        // refresh.
        assertEquals(0, RecommendationRepository.resource.value.size)

        RestClient.api.submitReport(ReportRequest(ReportType.PROPERTY, "7d1c2a10-0000-4000-8000-000000000001", "Not real")).blockingGet()
        // Asks the test server for its recorded reports; at least one must be there.
        assertNotEquals(0, stubs.server.IggloServer.start().reports().size)
    }
}
