package com.dravafen.igglo.circles

import android.app.Activity
import app.extensions.ProfileManager
import app.extensions.RestClient
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.activity.PurchasingActivity
import com.dravafen.igglo.model.Search
import com.gen.rxbilling.client.PurchasesUpdate
import com.gen.rxbilling.client.RxBillingImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CirclePurchaseTest {
    private fun AppDriver.toPurchase() {
        tap("fab")
        waitFor { current is PurchasingActivity }
        assertTrue(current is PurchasingActivity)
    }

    /** A store of a test's own, where the purchase goes through. */
    private val paidStore = object : RxBillingImpl.Store {
        override fun purchases(skuType: String) = emptyList<Purchase>()
        override fun skuDetails(params: SkuDetailsParams) =
            params.skusList.map { SkuDetails("""{"productId":"$it","type":"inapp"}""") }
        override fun purchase(params: BillingFlowParams) = PurchasesUpdate.Success(BillingClient.BillingResponseCode.OK,
            listOf(Purchase("""{"productId":"circle_bundle_1","purchaseToken":"token-1","purchaseState":0,"acknowledged":false}""", "signature")))
        override fun consume(params: ConsumeParams) {}
    }

    @Test
    fun buyingCirclesWithNoneLeft() {
        val driver = onMapLoggedIn("circles.buy@example.fi")
        // The one circle of a new account in use, as the map creates it
        val created = RestClient.api.createSearch(Search(name = "Home", latitude = 60.25, longitude = 24.93, radius = 500)).blockingGet()
        ProfileManager.updateWeightClasses(created.available_circles)
        driver.settle(1.0)
        driver.toPurchase()
        // The bundles, counted as the resources say
        driver.see("1 circle")
        driver.see("3 circles")
        val purchasing = driver.current
        driver.tap(purchasing.getString(R.string.purchase_circle_dialog_button))
        // Without a store the purchase is not made: the app's cancel path ends the screen
        driver.waitFor { driver.current is MainActivity }
        assertTrue(driver.current is MainActivity)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchasing).resultCode)
        assertEquals(1, searches().size)

        // Only a test's own store says the purchase went through; the server can't vouch for its receipt
        RxBillingImpl.store = paidStore
        try {
            driver.toPurchase()
            driver.tap(driver.current.getString(R.string.purchase_circle_dialog_button))
            driver.see(driver.current.getString(R.string.purchase_receipt_validation_failed_dialog_title))
        } finally {
            RxBillingImpl.store = null
        }
    }
}
