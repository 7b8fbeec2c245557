/*
 * Binds one carousel card showing an apartment's first image and address, and opens
 * ListingActivity for that apartment on tap. init sets the center-crop image hierarchy once, and
 * bind runs for each item the holder is reused for. Each bind overwrites the image, the text and
 * the click listener, so no state from a previous item remains.
 */
package app.profile

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.ListingActivity
import com.dravafen.igglo.model.OfferedApartment
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder

class MatchCarouselViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

    private val context = rootView.context
    private val image: SimpleDraweeView = rootView.findViewById(R.id.match_carousel_image)
    private val address: TextView = rootView.findViewById(R.id.match_carousel_address)
    private val touchArea: View = rootView.findViewById(R.id.match_carousel_touch_area)

    init {
        image.hierarchy = GenericDraweeHierarchyBuilder(context.resources)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .build()
    }

    fun bind(match: OfferedApartment) {

        // sortedImages order decides which image becomes the card's cover.
        val apartmentImage = match.sortedImages.firstOrNull()
        // Listings without images show a bundled placeholder drawable
        val uri = apartmentImage?.url ?: Uri.parse("res:///" + R.drawable.match_carousel_placeholder)

        image.setImageURI(uri, context)
        address.text = match.address

        touchArea.setOnClickListener {
            val intent = Intent(context, ListingActivity::class.java)
            // Passes both the search id and the property id so ListingActivity opens this exact
            // match.
            intent.putExtra(ListingActivity.SELECTED_SEARCH_ID, match.search_id)
            intent.putExtra(ListingActivity.SELECTED_PROPERTY_ID, match.property_id)
            context.startActivity(intent)
        }

    }
}
