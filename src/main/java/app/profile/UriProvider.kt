package app.profile

import android.net.Uri
import io.reactivex.Observable

/**
 * Provides a stream of Uris.
 */
interface UriProvider {
    val observeUri: Observable<Uri>
}
