package app.profile

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravafen.igglo.R
import kotlin.jvm.internal.Ref

/**
 * Writes the settled carousel index into position, which the fragment's arrow buttons read.
 */
class CarouselScrollListener(private val position: Ref.IntRef, private val fragment: ApartmentListingFragment) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Remember the image the carousel settled on so the arrow buttons can step from it
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            val linearLayoutManager = fragment.requireView().findViewById<RecyclerView>(R.id.image_carousel).layoutManager as LinearLayoutManager
            // This is NO_POSITION (-1) when no item is fully visible, and the arrow handlers then
            // step from -1.
            position.element = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
        }
    }
}
