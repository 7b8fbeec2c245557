/*
 * Shows the apartment search criteria editor inside a map screen and opens it with a circular
 * reveal and a background tint once the first layout pass is done. The draft search in
 * SearchManager feeds the editor. On view creation a past period start is moved to now, and
 * editing begins from the draft or from an empty Search. While the fragment is resumed, each
 * present draft refreshes the entries and sets whether the next button is enabled. The parent,
 * which must be a MapViewFragment because of the casts, drives the button's progress state through
 * its relay. Tapping next strips "NO_PREFERENCES" from the draft's features before the parent
 * toggle is activated.
 */
package app.profile

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ScrollView
import androidx.lifecycle.Lifecycle
import app.extensions.PrefsManager
import app.extensions.getOrNull
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.fragment.MapViewFragment
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.util.Optional
import com.dravafen.igglo.util.getThemeColor
import com.dravafen.igglo.util.hypot
import com.uber.autodispose.android.lifecycle.autoDispose
import kotlinx.android.synthetic.main.fragment_apartment_criteria.*
import search.summary.SearchSummary
import java.util.Calendar

class ApartmentCriteriaFragment : BaseListingFragment(),
    View.OnLayoutChangeListener {

    /**
     * Created in onViewCreated from the context, and its entries go to the listing view, so it
     * must not be read before that point.
     */
    private lateinit var fmtHelper: SearchSummary

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_apartment_criteria, container, false).also {
            // Waits for a layout pass so the reveal starts only once the view has a size.
            it.addOnLayoutChangeListener(this)
        }
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        v?.run {
            // Removes itself first, so later layout passes do not start the reveal again.
            removeOnLayoutChangeListener(this@ApartmentCriteriaFragment)
            startRevealAnimation()
        }
    }

    override fun onResume() {
        super.onResume()

        // Lives from resume to pause; empty drafts are skipped, so only real searches reach the
        // listing view.
        SearchManager
            .draft
            .filter(Optional<Search>::isPresent)
            .map(Optional<Search>::get)
            .autoDispose(this, Lifecycle.Event.ON_PAUSE)
            .subscribe { onSearchChanged(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = context ?: return

        nextButton.setOnClickListener(::onNextClicked)

        SearchManager
            .draft
            .value
            ?.getOrNull()
            ?.period_start
            ?.run {
                // before() compares full timestamps, so a start from earlier today is also moved
                // to now; a missing draft or start is left alone.
                val now = Calendar.getInstance()
                if (before(now)) {
                    SearchManager
                        .editDraft { it.copy(period_start = now)}
                }
            }

        (parentFragment as MapViewFragment)
            .searchInProgressRelay
            .autoDispose(this@ApartmentCriteriaFragment.viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
            .subscribe(
                { onProgressChanged(it) },
                { onError(it) }
            )

        fmtHelper = SearchSummary(ctx)

        // With no draft, editing starts from a default Search; the completion callback does
        // nothing here.
        val search = SearchManager.draft.value?.getOrNull() ?: Search()

        val editView = listingView
        editView.startEditing(search, childFragmentManager, fmtHelper.entries) {
            // NO-OP
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onProgressChanged(inProgress: Boolean) {
        nextButton.showProgress = inProgress
    }

    private fun onSearchChanged(search: Search) {
        listingView.refreshEntries(search)
        // The next button follows validation of the latest draft.
        nextButton.isEnabled = listingView.validationPassed
    }

    private fun onNextClicked(view: View) {
        // The feature cleanup is applied to the draft before the parent toggle is called.
        SearchManager
                .editDraft(RemoveNoPreferences)

        (parentFragment as MapViewFragment)
                .onActivateToggle(true)
    }

    private object RemoveNoPreferences: (Search) -> Search {

        override fun invoke(search: Search): Search {
            // For example, ["PETS", "NO_PREFERENCES"] becomes ["PETS"], and a null feature list
            // stays null.
            return search.copy(features = search.features?.filter { it != "NO_PREFERENCES" })
        }
    }


    companion object {
        private fun onError(e: Throwable) {
        }

        private fun updateBackgroundColor(view: ScrollView, anim: ValueAnimator) {
            // animatedValue is an ARGB Int because the animator was built with ofArgb.
            view.setBackgroundColor(anim.animatedValue as Int)
        }
    }


    /**
     * Grows from the point (x, y) read from the arguments, which defaults to 0. The end radius is
     * that point's distance from the view's top-left corner, so x=300 and y=400 give 500.
     */
    private fun startRevealAnimation() {
        // Without a starting-point view, neither the reveal nor the overlay happens.
        val view = startingPoint ?: return

        // Get starting x, y, and radius from the arguments
        val args = arguments

        val x = args?.getInt("com.dravafen.igglo.reveal_start_x", 0) ?: 0
        val y = args?.getInt("com.dravafen.igglo.reveal_start_y", 0) ?: 0
        val r = args?.getFloat("com.dravafen.igglo.reveal_start_size", 0f) ?: 0f

        // Create the reveal animation for the start point
        val circularReveal = ViewAnimationUtils.createCircularReveal(
                view,
                x, y,
                r,
                hypot(x.toFloat(), y.toFloat())
        )

        // Tint the background of the view
        val bg = this.view

        // Colours resolve only while the fragment's view exists; otherwise they fall back to 0.
        val start = bg?.run { getThemeColor(R.color.watermelon) } ?: 0
        val end = bg?.run { getThemeColor(R.color.white) } ?: 0

        val backgroundAnim = ValueAnimator.ofArgb(start, end)
        backgroundAnim.addUpdateListener { updateBackgroundColor(view, it) }

        val criteriaAnimator = AnimatorSet()
        criteriaAnimator.apply {
            // The duration and interpolator on the set apply to both the reveal and the tint.
            duration = 300L
            interpolator = AccelerateInterpolator(0.7f)
            playTogether(
                    circularReveal,
                    backgroundAnim
            )
        }.start()

        // Made visible right after start, so the reveal clips it from the first frame.
        view.visibility = View.VISIBLE

        // The overlay is offered only while this preference is false; nothing here sets it. The
        // listener is added after start() and still gets the end event.
        if(!PrefsManager.getBoolean("com.dravafen.view.CRITERIA_OVERLAY_SHOWN", false)) {
            criteriaAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    // Runs after the animation ends, and is skipped if the listing view or its
                    // rects are null or the activity is not a MainActivity.
                    listingView?.editButtonRects?.let {
                            (this@ApartmentCriteriaFragment.activity as? MainActivity)?.showCriteriaOverlay(it)
                    }
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationStart(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }

            })
        }
    }

}
