/*
 * Converts Retrofit HTTP failures into typed API exceptions. It parses the error body as an
 * AppError with the RestClient Moshi converter and picks an exception class from its errorCode.
 * Any other throwable is returned unchanged. Also offers a generic network-error dialog whose OK
 * button only dismisses it.
 */
package app.extensions

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.ApiException
import com.dravafen.igglo.internals.AppError
import com.dravafen.igglo.internals.BisnodeError
import com.dravafen.igglo.internals.CampaignNotFoundException
import com.dravafen.igglo.internals.DepositExistsException
import com.dravafen.igglo.internals.InvalidDiscountLink
import com.dravafen.igglo.internals.NoCirclesAvailableException
import com.dravafen.igglo.internals.NotRegisteredException
import com.dravafen.igglo.internals.OldProtocolException
import com.dravafen.igglo.internals.PurchaseAlreadyConfirmedException
import com.dravafen.igglo.internals.UserAlreadyRegisteredException
import com.dravafen.igglo.internals.UserRemovalNotPermittedException
import retrofit2.HttpException

fun toApiException(error: Throwable): Throwable {
    return if (error is HttpException) {
        // Assumes the HttpException carries a response; the non-null assertion throws if it does
        // not.
        val api = error.response()!!
        // An absent error body short-circuits to a plain ApiException with an empty body string.
        val body = api.errorBody()?.string()
            ?: return ApiException(api, "")

        // Malformed JSON or a null adapter yields null here, which falls through to the generic
        // ApiException branch below.
        val rsp: AppError? = try {
            RestClient.moshiConverter
                .adapter(AppError::class.java)?.fromJson(body)
        } catch (e: Exception) {
            null
        }

        // Two codes each map to InvalidDiscountLink and to NotRegisteredException. An unknown or
        // missing code, such as a body of {} with no errorCode, becomes an ApiException carrying
        // the raw body.
        when (rsp?.errorCode) {
            "user_already_registered" -> UserAlreadyRegisteredException(api, body)
            "bisnode_error" -> BisnodeError(api, body)
            "expired_discount_link", "invalid_discount_link" -> InvalidDiscountLink(api, body)
            "purchase_already_confirmed" -> PurchaseAlreadyConfirmedException(api, body)
            "no_circles_available" -> NoCirclesAvailableException(api, body)
            "campaign_not_found" -> CampaignNotFoundException(api, body)
            "deposit_exists" -> DepositExistsException(api, body)
            "user_unregistered", "no_user" -> NotRegisteredException(api, body)
            "old_protocol" -> {
                // This code also sets the RestClient appTooOld flag before the exception is
                // returned.
                RestClient.appTooOld = true
                // Nothing in this function clears the flag again, so a single old_protocol
                // response leaves it set.
                OldProtocolException(api, body)
            }
            "user_removal_not_permitted" -> UserRemovalNotPermittedException(
                api,
                body,
                rsp?.data?.reasons ?: listOf()
            )
            else -> ApiException(api, body)
        }
    } else {
        error
    }
}

fun showNetworkErrorDialog(context: Context) {
    AlertDialog.Builder(context)
        .setTitle(R.string.generic_network_error_dialog_title)
        .setMessage(R.string.generic_network_error_dialog_message)
        .setPositiveButton(R.string.generic_button_ok, ::ignoreDialogClick)
        .show()
}

/**
 * Has the DialogInterface.OnClickListener shape so it can be passed as a function reference; the
 * AlertDialog still dismisses itself when the button is pressed.
 */
private fun ignoreDialogClick(di: DialogInterface, i: Int) {
}
