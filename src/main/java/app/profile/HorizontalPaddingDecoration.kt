package app.profile

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class HorizontalPaddingDecoration : RecyclerView.ItemDecoration() {
    /**
     * Adds one fourth of the parent's right padding to both the left and right edges of an item.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        // Skip views that have no adapter position
        val position: Int = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }

        // Both edges use the parent's right padding, and the left padding is ignored. For example,
        // paddingRight 10 gives 10 / 4.0 = 2.5, which rounds to 3.
        outRect.right = (parent.paddingRight / 4.0).roundToInt()
        outRect.left = (parent.paddingRight / 4.0).roundToInt()
    }
}
