/*
 * Shows a list of offered apartments, inflating each row from the carousel item layout and filling
 * it through the view holder's bind. setMatches swaps in a new list and redraws every row; the
 * list starts empty.
 */
package app.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravafen.igglo.R
import com.dravafen.igglo.model.OfferedApartment

class MatchCarouselAdapter(private val context: Context) : RecyclerView.Adapter<MatchCarouselViewHolder>() {

    private var matches: List<OfferedApartment> = emptyList()

    override fun onBindViewHolder(holder: MatchCarouselViewHolder, position: Int) {
        holder.bind(matches[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchCarouselViewHolder {
        return MatchCarouselViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_match_carousel_item, parent, false))
    }

    fun setMatches(newMatches: List<OfferedApartment>) {
        // Keeps the given list itself, and notifyDataSetChanged rebinds all rows without item
        // animations.
        this.matches = newMatches
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return matches.size
    }


}
