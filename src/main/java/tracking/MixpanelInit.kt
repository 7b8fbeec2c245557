package tracking

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI

/**
 * Creates (or returns the already created) Mixpanel instance for the given project token.
 */
object MixpanelInit {
    fun init(context: Context, token: String): MixpanelAPI =
        MixpanelAPI.getInstance(context, token)
}
