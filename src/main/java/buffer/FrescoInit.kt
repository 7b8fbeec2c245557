package buffer

import android.content.Context
import com.facebook.drawee.backends.pipeline.Fresco

/**
 * Sets up the image pipeline that the app's drawee views (profile photos, apartment images) load
 * through. Must run once, in Application.onCreate, before any such view is inflated.
 */
object FrescoInit {
    fun init(context: Context) {
        Fresco.initialize(context)
    }
}
