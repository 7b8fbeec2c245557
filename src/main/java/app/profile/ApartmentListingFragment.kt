/*
 * Shows one offered apartment beside the user's selected search and lets the user contact the
 * owner or report the property. onAttach builds the SearchSummary formatter before any view
 * exists. onViewCreated then sets up a snapping horizontal image carousel and subscribes to the
 * host ListingActivity's apartment stream. Each apartment is bound to the view, and a fresh search
 * subscription replaces the previous one, so the search half and its buttons always belong to the
 * latest apartment. The arrow buttons and CarouselScrollListener share a mutable position, and
 * every subscription is disposed when the view lifecycle reaches ON_DESTROY.
 */
package app.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.bluejamesbond.text.DocumentView
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.ListingActivity
import com.dravafen.igglo.activity.MessageThreadViewActivity
import com.dravafen.igglo.internals.ReportType
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.OfferedApartment
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisibleOrInvisible
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.Ref
import app.dialog.FullscreenDialog
import app.dialog.InfoDialog
import app.dialog.ReportDialog
import search.summary.SearchSummary

/**
 * Implements FullscreenDialog.Listener so dialog button clicks reach this fragment.
 */
class ApartmentListingFragment : BaseListingFragment(), FullscreenDialog.Listener {

    /**
     * Set in onAttach; any bind before attach would throw UninitializedPropertyAccessException.
     */
    private lateinit var fmt: SearchSummary


    /**
     * Called on every apartment emission, so each call overwrites the fields it touches; with an
     * empty image list the carousel is left as it was.
     */
    private fun bindApartment(match: OfferedApartment) {

        if (match.images.isNotEmpty()) {
            val imageViewGroup = requireView().findViewById<Group>(R.id.image_widget_visibility_group)
            imageViewGroup.setVisibleOrInvisible(true)

            val recycler = requireView().findViewById<RecyclerView>(R.id.image_carousel)
            // The cast relies on onViewCreated having installed a PhotoAdapter on this
            // RecyclerView.
            val photoAdapter = recycler.adapter as PhotoAdapter
            photoAdapter.setImages(match.sortedImages
                    .map { it.url })
            // Returns to the first image so a new listing doesn't open at the previous listing's
            // index.
            recycler.scrollToPosition(0)
        }

        // The arrows are pointless with zero or one image, e.g. size 1 hides both and size 3 shows
        // both; the else branch restores them after a single-image listing.
        if (match.images.size < 2) {
            requireView().findViewById<ImageButton>(R.id.scroll_to_left).apply {
                setGone(true)
            }
            requireView().findViewById<ImageButton>(R.id.scroll_to_right).apply {
                setGone(true)
            }
        } else {
            requireView().findViewById<ImageButton>(R.id.scroll_to_left).setGone(false)
            requireView().findViewById<ImageButton>(R.id.scroll_to_right).setGone(false)
        }

        requireView().findViewById<TextView>(R.id.listing_address).text = match.address

        // The same id may be a plain TextView or a DocumentView, so it is looked up as View and
        // matched; any other type leaves the description unset.
        requireView().findViewById<View>(R.id.listing_description).let { v ->
            when (v) {
                is TextView -> {
                    v.text = match.description
                }
                is DocumentView -> {
                    v.text = match.description
                }
            }
        }

        requireView().findViewById<TextView>(R.id.offer_summary).apply {
            // The "\n" separator puts each summary part on its own line.
            text = fmt.describeOffer(match, "\n")
        }
        requireView().findViewById<TextView>(R.id.offer_features).apply {
            text = formatList(match.features)
        }
        requireView().findViewById<TextView>(R.id.offer_rental_type).apply {
            text = fmt.leaseTypeLabel(match.rental_type)
        }
        requireView().findViewById<TextView>(R.id.offer_available_from).apply {
            text = fmt.calendarText(match.available_from)
        }
    }

    /**
     * Fills the search half and rewires the contact and report buttons to the apartment from the
     * latest outer emission.
     */
    private fun bindSearch(search: Search, offeredApartment: OfferedApartment) {
        requireView().findViewById<TextView>(R.id.search_summary).apply {
            text = fmt.summarize(search, "\n")
        }
        requireView().findViewById<TextView>(R.id.search_features).apply {
            // Null features become an empty list, which formats to an empty string.
            text = formatList(search.features ?: emptyList())
        }
        // Null rental_type or period_start leaves that view's previous text in place.
        search.rental_type?.let {
            requireView().findViewById<TextView>(R.id.search_rental_type).apply {
                text = fmt.leaseTypeLabel(it)
            }
        }
        search.period_start?.let {
            requireView().findViewById<TextView>(R.id.search_period_start).apply {
                text = fmt.calendarText(it)
            }
        }
        // The listener is replaced on each bind, so it always targets the apartment passed in.
        requireView().findViewById<Button>(R.id.contact_button).setOnClickListener {
            Intent(context, MessageThreadViewActivity::class.java)
                    .apply {
                        putExtra(MessageThreadViewActivity.MESSAGE_THREAD_SENDER_USER_ID, offeredApartment.property_owner)
                    }
                    .also {
                        startActivity(it)
                    }
        }

        requireView().findViewById<Button>(R.id.report_button).setOnClickListener {
            val dialog = ReportDialog().withTarget(ReportType.PROPERTY, offeredApartment.property_id)
            dialog.showDialogFragment(childFragmentManager)
        }
    }

    /**
     * Joins the formatter's labels one per line, e.g. two features give "a\nb".
     */
    private fun formatList(features: List<String>): String {
        return fmt.featureLabels(features).joinToString("\n")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before onCreateView, so fmt is ready before any binding starts.
        fmt = SearchSummary(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_apartment_listing, container, false)
    }

    private fun ignoreError(t: Throwable) {

    }

    /**
     * Missing arguments or a non-String value fall back to an empty id.
     */
    private fun getSelectedSearchId() = (arguments?.get("com.dravafen.igglo.activity.ListingActivity.SELECTED_SEARCH_ID") as? String) ?: ""


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recycler = requireView().findViewById<RecyclerView>(R.id.image_carousel)

        recycler.layoutManager = LinearLayoutManager(recycler.context, RecyclerView.HORIZONTAL, false)
        val photoAdapter = PhotoAdapter(recycler.context)
        recycler.adapter = photoAdapter

        // Mutable int shared by reference: CarouselScrollListener writes the settled index when
        // scrolling stops, and both arrow handlers read it; it starts at 0.
        val position = Ref.IntRef()

        recycler.addOnScrollListener(CarouselScrollListener(position, this@ApartmentListingFragment))

        val snapHelper = PagerSnapHelper()
        // Snapping makes each image occupy one page, so the position maps to exactly one image.
        snapHelper.attachToRecyclerView(recycler)

        requireView().findViewById<ImageButton>(R.id.scroll_to_left).apply {
            setOnClickListener {
                // Clamped at 0, e.g. position 3 scrolls to 2 and position 0 stays at 0.
                val toScroll = Math.max(0, position.element - 1)
                requireView().findViewById<RecyclerView>(R.id.image_carousel).smoothScrollToPosition(toScroll)

            }
        }

        requireView().findViewById<ImageButton>(R.id.scroll_to_right).apply {
            setOnClickListener {
                // Clamped to the last index, e.g. with 3 images position 2 stays at 2.
                val toScroll = position.element + 1
                requireView().findViewById<RecyclerView>(R.id.image_carousel).smoothScrollToPosition(
                        Math.min(toScroll, requireView().findViewById<RecyclerView>(R.id.image_carousel).adapter!!.itemCount - 1))
            }
        }

        // The cast requires the host to be a ListingActivity, otherwise it throws
        // ClassCastException.
        val subject = (activity as ListingActivity).apartmentSubject
        // Keeps the inner subscription across emissions so it can be disposed before the next one
        // starts; otherwise older subscriptions would keep binding stale apartments to the
        // buttons.
        var searchSubscription: Disposable? = null
        // Disposing at the view's ON_DESTROY stops callbacks before requireView would throw.
        subject.`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this.viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                .subscribe { match ->
                    bindApartment(match)

                    searchSubscription?.dispose()
                    // Errors go to ignoreError, so a failed search leaves the search half unbound
                    // instead of crashing.
                    searchSubscription = SearchManager.observeSearch(getSelectedSearchId())
                            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this.viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                            .subscribe({ search ->
                                bindSearch(search, match)
                            }, { e ->
                                ignoreError(e)
                            })
                }

        requireView().findViewById<Button>(R.id.info_button).setOnClickListener {
            InfoDialog().showDialogFragment(childFragmentManager)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Only the primary button of an InfoDialog gets a reaction; every other dialog and button is
     * ignored.
     */
    override fun onButtonClick(dialog: FullscreenDialog, button: FullscreenDialog.ButtonType) {
        if (dialog is InfoDialog) {
            if (button == FullscreenDialog.ButtonType.PRIMARY_BUTTON) {

                Toast.makeText(context, "Not implemented yet", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDialogDismissed(dialog: FullscreenDialog) {


    }


}
