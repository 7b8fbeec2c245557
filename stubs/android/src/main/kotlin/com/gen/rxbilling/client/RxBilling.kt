// Stand-in for RxBilling's RxBilling, RxBillingImpl and PurchasesUpdate (com.gen.rxbilling), which
// can't be had here.
package com.gen.rxbilling.client

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.gen.rxbilling.connection.BillingClientFactory
import com.gen.rxbilling.exception.BillingException
import com.gen.rxbilling.lifecycle.Connectable
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

/** What a purchase flow ended with. */
sealed class PurchasesUpdate(val code: Int, val purchases: List<Purchase>) {
    class Success(code: Int, purchases: List<Purchase>) : PurchasesUpdate(code, purchases)
    class Canceled(code: Int, purchases: List<Purchase>) : PurchasesUpdate(code, purchases)
    class Failed(code: Int, purchases: List<Purchase>) : PurchasesUpdate(code, purchases)
}

interface RxBilling : Connectable<BillingClient> {
    override fun connect(): Flowable<BillingClient>
    fun observeUpdates(): Flowable<PurchasesUpdate>
    fun getPurchases(skuType: String): Single<List<Purchase>>
    fun getSkuDetails(params: SkuDetailsParams): Single<List<SkuDetails>>
    fun launchFlow(activity: Activity, params: BillingFlowParams): Completable
    fun consumeProduct(params: ConsumeParams): Completable
}

/**
 * Google Play billing, answering unpaid: there is no store here, so nothing is owned and no
 * connection opens. It knows the products that the app asks for and starts their purchase flow,
 * which ends as a purchase that is not made: the update stream reports it cancelled. A test may
 * stand in for the store through [Companion.store]; then its answers are used.
 */
class RxBillingImpl(private val billingFactory: BillingClientFactory) : RxBilling {
    private val updates = PublishSubject.create<PurchasesUpdate>()

    /** The answers of a store, set only by tests. */
    interface Store {
        fun purchases(skuType: String): List<Purchase>
        fun skuDetails(params: SkuDetailsParams): List<SkuDetails>
        fun purchase(params: BillingFlowParams): PurchasesUpdate
        fun consume(params: ConsumeParams)
    }

    override fun connect(): Flowable<BillingClient> =
        Flowable.error(BillingException.BillingUnavailableException())

    override fun observeUpdates(): Flowable<PurchasesUpdate> = updates.toFlowable(BackpressureStrategy.BUFFER)

    override fun getPurchases(skuType: String): Single<List<Purchase>> =
        Single.fromCallable { store?.purchases(skuType) ?: emptyList() }

    override fun getSkuDetails(params: SkuDetailsParams): Single<List<SkuDetails>> =
        Single.fromCallable {
            store?.skuDetails(params) ?: params.skusList.map { SkuDetails("""{"productId":"$it","type":"${params.skuType}"}""") }
        }

    override fun launchFlow(activity: Activity, params: BillingFlowParams): Completable =
        Completable.fromAction {
            val answer = store?.purchase(params)
                ?: PurchasesUpdate.Canceled(BillingClient.BillingResponseCode.USER_CANCELED, emptyList())
            updates.onNext(answer)
        }

    override fun consumeProduct(params: ConsumeParams): Completable =
        Completable.fromAction { store?.consume(params) ?: throw BillingException.BillingUnavailableException() }

    companion object {
        /** Null (no store: every purchase fails) unless a test sets one. */
        @JvmStatic
        @Volatile
        var store: Store? = null
    }
}
