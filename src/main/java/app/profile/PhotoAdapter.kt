/*
 * Shows a list of image URIs as full-size, center-cropped drawee views in a RecyclerView. Each
 * view holder gets a click callback that opens PhotoViewActivity with the whole list and the
 * tapped position. setImages replaces the list and redraws every item.
 */
package app.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.dravafen.igglo.activity.PhotoViewActivity
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder

internal class PhotoAdapter(val context: Context) : RecyclerView.Adapter<PhotoViewHolder>() {
    private var images: List<Uri> = emptyList()

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) = holder.bindImage(images[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val imageView = SimpleDraweeView(context)
        imageView.hierarchy = GenericDraweeHierarchyBuilder(imageView.context.resources)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .build()
        imageView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        // The lambda reads images when it is clicked, not when the holder is created, so it sends
        // the list current at tap time. That list is copied into an ArrayList because
        // putParcelableArrayListExtra requires one.
        val startPhotoViewOnClick = { position: Int ->
            val intent = Intent(context, PhotoViewActivity::class.java)
            intent.putParcelableArrayListExtra(PhotoViewActivity.PHOTO_URIS_EXTRA, ArrayList(images))
            intent.putExtra(PhotoViewActivity.INITIAL_POSITION_EXTRA, position)
            context.startActivity(intent)
        }

        return PhotoViewHolder(imageView, context, startPhotoViewOnClick)
    }

    fun setImages(newImages: List<Uri>) {
        // The caller's list reference is stored as given; notifyDataSetChanged then rebinds all
        // visible items.
        images = newImages
        notifyDataSetChanged()
    }

    override fun getItemCount() = images.size
}
