/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. Each annotated method maps to a
 * relative path under the client's base URL, and every call returns an RxJava Single that performs
 * the request when subscribed. @Path values fill the URL template, @Body objects are serialized
 * into the request body, and fixed query parameters are written into the path strings. The calls
 * cover profile, messaging, notifications, rental history, deposit, purchases, searches,
 * recommendations and reports, and HistoryRepository uses the rental_history methods.
 */
package app.extensions

import okhttp3.MultipartBody
import com.dravafen.igglo.internals.ClaimParameters
import com.dravafen.igglo.internals.CreateMessageBody
import com.dravafen.igglo.internals.CreateOrExtendSearchResponse
import com.dravafen.igglo.internals.DepositCreditRedemptionBody
import com.dravafen.igglo.internals.DepositCredits
import com.dravafen.igglo.internals.PurchaseReceipt
import com.dravafen.igglo.internals.PushRegistrationData
import com.dravafen.igglo.internals.RecommendationStatusUpdate
import com.dravafen.igglo.internals.RemoveSearchResponse
import com.dravafen.igglo.internals.ReportRequest
import com.dravafen.igglo.internals.SecureAuthenticationRequest
import com.dravafen.igglo.internals.ShareProfileResponse
import com.dravafen.igglo.model.Deposit
import com.dravafen.igglo.model.DepositPrice
import com.dravafen.igglo.model.EditableDeposit
import com.dravafen.igglo.model.HistoryItem
import com.dravafen.igglo.model.Message
import com.dravafen.igglo.model.MessageThread
import com.dravafen.igglo.model.Notification
import com.dravafen.igglo.model.OfferedApartment
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.model.ProfileDiff
import com.dravafen.igglo.model.Recommendation
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.util.Optional
import java.util.UUID
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

internal interface RentalApi {

  /**
   * The role query is fixed, so this fetches the tenant profile.
   */
  @GET("users?role=tenant")
  fun getProfile(): Single<Profile>

  /**
   * PATCH with a ProfileDiff body; the response is parsed as a whole Profile.
   */
  @PATCH("users")
  fun updateProfile(@Body changes: ProfileDiff): Single<Profile>

  @GET("searches")
  fun getSearches(): Single<List<Search>>

  @GET("messages/threads")
  fun getMessageThreads(): Single<List<MessageThread>>

  @POST("messages")
  fun sendMessage(@Body message: CreateMessageBody): Single<Unit>

  /**
   * Marks one thread read; the thread id goes in the path, not the body.
   */
  @PATCH("messages/threads/read/{threadId}")
  fun markThreadRead(@Path("threadId") threadId: String): Single<Unit>

  @GET("messages/threads/{threadId}")
  fun getThreadMessages(@Path("threadId") threadId: String): Single<List<Message>>

  @GET("notifications")
  fun getNotifications(): Single<List<Notification>>

  @PATCH("notifications/{notificationId}")
  fun updateNotification(@Path("notificationId") notificationId: String): Single<Unit>

  @POST("users/share")
  fun shareProfile(): Single<ShareProfileResponse>

  /**
   * Used by HistoryRepository's cache; create and update return the server's item, which
   * confirmAdd puts in place of the local entry that has no item_id.
   */
  @GET("rental_history")
  fun getRentalHistory(): Single<List<HistoryItem>>

  @POST("rental_history")
  fun createRentalHistoryItem(@Body item: HistoryItem): Single<HistoryItem>

  @PATCH("rental_history/{itemId}")
  fun updateRentalHistoryItem(@Path("itemId") itemId: String,
                              @Body updatedItem: HistoryItem): Single<HistoryItem>

  @DELETE("rental_history/{itemId}")
  fun deleteRentalHistoryItem(@Path("itemId") itemId: String): Single<Unit>

  /**
   * The result arrives wrapped in Optional; the api version query is fixed in the path.
   */
  @GET("deposit/for/tenant?stripe_api_version=2020-03-02")
  fun getTenantDeposit(): Single<Optional<Deposit>>

  @GET("deposit/eligibility")
  fun checkDepositEligibility(): Single<Boolean>


  @POST("deposit/init/for/tenant")
  fun initDeposit(@Body deposit: EditableDeposit): Single<Deposit>

  @DELETE("deposit/{id}")
  fun deleteDeposit(@Path("id") depositId: UUID?): Single<Unit>

  @PATCH("deposit/reset_status")
  fun resetDepositStatus(): Single<Unit>

  @POST("deposit/reset_deposit_and_related_data")
  fun resetDepositData(): Single<Unit>

  @POST("deposit/credits")
  fun redeemDepositCredits(@Body redeem: DepositCreditRedemptionBody): Single<DepositCredits>

  @GET("deposit/credits")
  fun getDepositCredits(): Single<DepositCredits>

  @GET("deposit/price")
  fun getDepositPrice(): Single<DepositPrice>

  /**
   * Returns an Int parsed from the response; submitPurchaseReceipt below does the same.
   */
  @POST("purchases/rewards")
  fun claimRewards(@Body claimParams: ClaimParameters): Single<Int>


  @POST("purchases/stripe/invoices/pay")
  fun payInvoices(): Single<Unit>

  /**
   * createSearch and extendSearch share one response type, while updateSearch returns the stored
   * Search.
   */
  @POST("searches")
  fun createSearch(@Body search: Search): Single<CreateOrExtendSearchResponse>

  @PATCH("searches/{id}")
  fun updateSearch(@Path("id") id: String,
                   @Body updatedSearch: Search): Single<Search>

  @PATCH("searches/{id}/extend")
  fun extendSearch(@Path("id") id: String): Single<CreateOrExtendSearchResponse>

  @DELETE("searches/{id}")
  fun deleteSearch(@Path("id") id: String): Single<RemoveSearchResponse>

  @POST("notifications/push/register")
  fun registerPushNotifications(@Body registrationData: PushRegistrationData): Single<Unit>

  /**
   * The device token travels in the URL path of this DELETE.
   */
  @DELETE("notifications/push/unregister/{token}")
  fun unregisterPushNotifications(@Path("token") deviceToken: String): Single<Unit>

  /**
   * deleteUser and checkDepositEligibility both return plain Booleans parsed from the response
   * body.
   */
  @DELETE("users")
  fun deleteUser(): Single<Boolean>

  @GET("users/authentication/request?forTenant=true")
  fun requestSecureAuthentication(): Single<SecureAuthenticationRequest>

  @POST("users/validate/resend")
  fun resendValidation(@Body isValidate : String): Single<Unit>

  @GET("users/validate")
  fun validateUser(): Single<Unit>

  /**
   * Sent as multipart form data: the single part carries the image, and the response body is read
   * as a String.
   */
  @Multipart
  @POST("users/image")
  fun uploadProfileImage(@Part image: MultipartBody.Part): Single<String>

  // Stripe
  @GET("purchases/stripe/paymentMethod/default")
  fun getDefaultPaymentMethod(): Single<Optional<String>>

  /**
   * The payment method id is sent as the whole request body.
   */
  @POST("purchases/stripe/paymentMethod/default")
  fun setDefaultPaymentMethod(@Body paymentMethodId: String): Single<Unit>

  @GET("purchases/stripe/setupIntent")
  fun getSetupIntent(): Single<String>


  /**
   * The caller's version string becomes the last path segment.
   */
  @GET("purchases/stripe/ephemeral_key/for/version/{version}")
  fun getStripeEphemeralKey(@Path("version") version: String): Single<String>

  @GET("credit_check/price")
  fun getCreditCheckPrice(): Single<Double>

  @POST("purchases/circles")
  fun submitPurchaseReceipt(@Body receipt: PurchaseReceipt): Single<Int>

  @GET("recommendations")
  fun getRecommendations(): Single<List<Recommendation>>

  /**
   * The recommendation id goes in the path and the new status in the body.
   */
  @PATCH("recommendations/{id}")
  fun updateRecommendationStatus(@Path("id") id: String,
                                 @Body status: RecommendationStatusUpdate): Single<Unit>

  @DELETE("recommendations/{id}")
  fun deleteRecommendation(@Path("id") id: String): Single<Unit>

  @POST("reports")
  fun submitReport(@Body body: ReportRequest): Single<Unit>

  @POST("recommendations/requests")
  fun requestRecommendations(): Single<String>

  @PATCH("searches/match/{propertyId}")
  fun updateSearchMatch(@Path("propertyId") propertyId: String): Single<Unit>

  @GET("searches/match")
  fun getOfferedApartments(): Single<List<OfferedApartment>>
}
