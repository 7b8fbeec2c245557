/*
 * Wraps one drawee view: bindImage loads a URI into it, and a tap reports the holder's
 * adapterPosition to the adapter's callback.
 */
package app.profile

import android.content.Context
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView

internal class PhotoViewHolder(private val image: SimpleDraweeView,
                               private val context: Context,
                               clickListener: (Int) -> Unit): RecyclerView.ViewHolder(image) {

    /**
     * Starts as Uri.EMPTY and is read only by toString.
     */
    private var imageUri: Uri = Uri.EMPTY

    init {
        image.setOnClickListener { clickListener(adapterPosition) }
    }

    fun bindImage(image: Uri) {
        imageUri = image
        this.image.setImageURI(image, context)
    }

    override fun toString(): String = "Apartment listing image view holder for image: $imageUri"
}
