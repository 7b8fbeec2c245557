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
import me.a0_2
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface RentalApi {

  /**
   * The role query is fixed in the path, so this always fetches the tenant view.
   */
  @GET("users?role=tenant")
  fun getProfile(): a0_2<Profile>

  @PATCH("users")
  fun updateProfile(@Body changes: ProfileDiff): a0_2<Profile>

  @GET("searches")
  fun getSearches(): a0_2<List<Search>>

  @GET("messages/threads")
  fun getMessageThreads(): a0_2<List<MessageThread>>

  @POST("messages")
  fun sendMessage(@Body message: CreateMessageBody): a0_2<Unit>

  @PATCH("messages/threads/read/{threadId}")
  fun markThreadRead(@Path("threadId") threadId: String): a0_2<Unit>

  @GET("messages/threads/{threadId}")
  fun getThreadMessages(@Path("threadId") threadId: String): a0_2<List<Message>>

  @GET("notifications")
  fun getNotifications(): a0_2<List<Notification>>

  @PATCH("notifications/{notificationId}")
  fun updateNotification(@Path("notificationId") notificationId: String): a0_2<Unit>

  @POST("users/share")
  fun shareProfile(): a0_2<ShareProfileResponse>

  /**
   * Backs HistoryRepository's cache and is reloaded there after a failed update.
   */
  @GET("rental_history")
  fun getRentalHistory(): a0_2<List<HistoryItem>>

  /**
   * Returns the stored item. HistoryRepository swaps it in for its local copy, which has no
   * itemId.
   */
  @POST("rental_history")
  fun createRentalHistoryItem(@Body item: HistoryItem): a0_2<HistoryItem>

  @PATCH("rental_history/{itemId}")
  fun updateRentalHistoryItem(@Path("itemId") itemId: String,
                              @Body updatedItem: HistoryItem): a0_2<HistoryItem>

  @DELETE("rental_history/{itemId}")
  fun deleteRentalHistoryItem(@Path("itemId") itemId: String): a0_2<Unit>

  /**
   * The stripe_api_version query is fixed here and does not follow the version passed to
   * getStripeEphemeralKey.
   */
  @GET("deposit/for/tenant?stripe_api_version=2020-03-02")
  fun getTenantDeposit(): a0_2<Optional<Deposit>>

  @GET("deposit/eligibility")
  fun checkDepositEligibility(): a0_2<Boolean>


  @POST("deposit/init/for/tenant")
  fun initDeposit(@Body deposit: EditableDeposit): a0_2<Deposit>

  @DELETE("deposit/{id}")
  fun deleteDeposit(@Path("id") depositId: UUID?): a0_2<Unit>

  @PATCH("deposit/reset_status")
  fun resetDepositStatus(): a0_2<Unit>

  @POST("deposit/reset_deposit_and_related_data")
  fun resetDepositData(): a0_2<Unit>

  @POST("deposit/credits")
  fun redeemDepositCredits(@Body redeem: DepositCreditRedemptionBody): a0_2<DepositCredits>

  @GET("deposit/credits")
  fun getDepositCredits(): a0_2<DepositCredits>

  @GET("deposit/price")
  fun getDepositPrice(): a0_2<DepositPrice>

  @POST("purchases/rewards")
  fun claimRewards(@Body claimParams: ClaimParameters): a0_2<Int>


  @POST("purchases/stripe/invoices/pay")
  fun payInvoices(): a0_2<Unit>

  @POST("searches")
  fun createSearch(@Body search: Search): a0_2<CreateOrExtendSearchResponse>

  @PATCH("searches/{id}")
  fun updateSearch(@Path("id") id: String,
                   @Body updatedSearch: Search): a0_2<Search>

  @PATCH("searches/{id}/extend")
  fun extendSearch(@Path("id") id: String): a0_2<CreateOrExtendSearchResponse>

  @DELETE("searches/{id}")
  fun deleteSearch(@Path("id") id: String): a0_2<RemoveSearchResponse>

  @POST("notifications/push/register")
  fun registerPushNotifications(@Body registrationData: PushRegistrationData): a0_2<Unit>

  @DELETE("notifications/push/unregister/{token}")
  fun unregisterPushNotifications(@Path("token") deviceToken: String): a0_2<Unit>

  @DELETE("users")
  fun deleteUser(): a0_2<Boolean>

  /**
   * forTenant is fixed in the path, like role on getProfile.
   */
  @GET("users/authentication/request?forTenant=true")
  fun requestSecureAuthentication(): a0_2<SecureAuthenticationRequest>

  /**
   * The plain String is serialized by the configured converter as the whole body, not as a form
   * field.
   */
  @POST("users/validate/resend")
  fun resendValidation(@Body isValidate : String): a0_2<Unit>

  @GET("users/validate")
  fun validateUser(): a0_2<Unit>

  @Multipart
  @POST("users/image")
  fun uploadProfileImage(@Part image: MultipartBody.Part): a0_2<String>

  // Stripe
  @GET("purchases/stripe/paymentMethod/default")
  fun getDefaultPaymentMethod(): a0_2<Optional<String>>

  /**
   * The id is the entire body, as with resendValidation.
   */
  @POST("purchases/stripe/paymentMethod/default")
  fun setDefaultPaymentMethod(@Body paymentMethodId: String): a0_2<Unit>

  @GET("purchases/stripe/setupIntent")
  fun getSetupIntent(): a0_2<String>


  /**
   * version is inserted as a path segment and encoded.
   */
  @GET("purchases/stripe/ephemeral_key/for/version/{version}")
  fun getStripeEphemeralKey(@Path("version") version: String): a0_2<String>

  @GET("credit_check/price")
  fun getCreditCheckPrice(): a0_2<Double>

  @POST("purchases/circles")
  fun submitPurchaseReceipt(@Body receipt: PurchaseReceipt): a0_2<Int>

  @GET("recommendations")
  fun getRecommendations(): a0_2<List<Recommendation>>

  @PATCH("recommendations/{id}")
  fun updateRecommendationStatus(@Path("id") id: String,
                                 @Body status: RecommendationStatusUpdate): a0_2<Unit>

  @DELETE("recommendations/{id}")
  fun deleteRecommendation(@Path("id") id: String): a0_2<Unit>

  @POST("reports")
  fun submitReport(@Body body: ReportRequest): a0_2<Unit>

  @POST("recommendations/requests")
  fun requestRecommendations(): a0_2<String>

  @PATCH("searches/match/{propertyId}")
  fun updateSearchMatch(@Path("propertyId") propertyId: String): a0_2<Unit>

  @GET("searches/match")
  fun getOfferedApartments(): a0_2<List<OfferedApartment>>
}
