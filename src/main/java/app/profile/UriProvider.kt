package app.profile

import android.net.Uri
import io.reactivex.Observable

/**
 * Provides a stream of Uris.
 */
interface UriProvider {
    /**
     * Emitted values may be null, so subscribers must handle an absent Uri.
     */
    fun observeUri(): Observable<Uri?>
}
