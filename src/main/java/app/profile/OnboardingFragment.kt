/*
 * Shows one onboarding page whose image, title, body and button text come from integer resource
 * ids stored in the fragment's arguments by setPageArguments. Once the view exists, onViewCreated
 * reads those ids, fills the widgets and wires two callbacks to the host activity: a button click
 * that calls onNext, and layout changes of a Space that report its top position. The host is
 * reached only through Listener, cast from activity with as?, so a host that doesn't implement it
 * gets no calls. Widgets are looked up through findCachedView, whose map is emptied in
 * onDestroyView so a recreated view never gets widgets from an earlier hierarchy.
 */
package app.profile

import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dravafen.igglo.R
import com.dravafen.igglo.util.setImageResourceIfNonZero
import com.dravafen.igglo.util.setTextResourceIfNonZero

/**
 * A simple [Fragment] subclass.
 * Use [setPageArguments] to apply arguments.
 */
class OnboardingFragment :
    BaseListingFragment() {

    /**
     * Implemented by the host activity; each callback is dropped when the activity is null or
     * doesn't implement this interface.
     */
    interface Listener {
        fun onNext()
        fun onTopInsetChanged(topInset: Int)
    }

    private fun onNextClicked() {
        (activity as? Listener)?.onNext()
    }

    /**
     * Each time the Space's layout listener fires, sends its top, relative to its parent, to the
     * host; the listener's own arguments are ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onSpaceLayoutChanged(
        v: View,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        (activity as? Listener)?.onTopInsetChanged((findCachedView(R.id.onboardingSpace) as Space).top)
    }

    /**
     * Returns this so the call can be chained after construction; the ids are only read in
     * onViewCreated, so this must run before the view is created. For example, pageNumber 3 later
     * becomes the category "Page 3".
     */
    fun setPageArguments(
        @DrawableRes imageResource: Int, @StringRes title: Int,
        @StringRes body: Int, @StringRes button: Int, pageNumber: Int
    ): OnboardingFragment {

        val args = Bundle()
        args.putInt(ARG_IMAGE_RESOURCE, imageResource)
        args.putInt(ARG_TITLE, title)
        args.putInt(ARG_BODY, body)
        args.putInt(ARG_BUTTON, button)
        args.putInt(ARG_PAGE_NUMBER, pageNumber)
        arguments = args

        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the widgets keep their layout defaults and screenName and category
        // stay unset, but the listeners below are still attached.
        arguments?.let {
            (findCachedView(R.id.onboardingImage) as ImageView)
                .setImageResourceIfNonZero(it.getInt(ARG_IMAGE_RESOURCE))
            (findCachedView(R.id.onboardingTitle) as TextView)
                .setTextResourceIfNonZero(it.getInt(ARG_TITLE))
            (findCachedView(R.id.onboardingBody) as TextView)
                .setTextResourceIfNonZero(it.getInt(ARG_BODY))
            (findCachedView(R.id.onboardingButton) as Button)
                .setTextResourceIfNonZero(it.getInt(ARG_BUTTON))
            screenName = "Onboarding"
            // A missing page number reads as 0 from getInt, giving "Page 0".
            category = "Page ${it.getInt(ARG_PAGE_NUMBER)}"
        }
        (findCachedView(R.id.onboardingSpace) as Space)
            .addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight,
                                         oldBottom ->
                onSpaceLayoutChanged(
                    v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom
                )
            }
        (findCachedView(R.id.onboardingButton) as Button).setOnClickListener {
            onNextClicked()
        }
        // breakStrategy exists only from API 23; balanced breaking evens out the line lengths of
        // wrapped text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (findCachedView(R.id.onboardingTitle) as TextView).breakStrategy = Layout.BREAK_STRATEGY_BALANCED
            (findCachedView(R.id.onboardingBody) as TextView).breakStrategy = Layout.BREAK_STRATEGY_BALANCED
        }
    }

    companion object {
        /**
         * Keys carry a fully qualified prefix so they cannot collide with other entries in the
         * same Bundle.
         */
        private const val ARG_IMAGE_RESOURCE = "com.dravafen.igglo.fragment.OnboardingFragment.IMAGE_RESOURCE"
        private const val ARG_TITLE = "com.dravafen.igglo.fragment.OnboardingFragment.TITLE"
        private const val ARG_BODY = "com.dravafen.igglo.fragment.OnboardingFragment.BODY"
        private const val ARG_BUTTON = "com.dravafen.igglo.fragment.OnboardingFragment.BUTTON"
        private const val ARG_PAGE_NUMBER =
            "com.dravafen.igglo.fragment.OnboardingFragment.PAGE_NUMBER"
    }

    /**
     * Maps a view id to the widget found for it in the current view hierarchy.
     */
    val views: MutableMap<Int, View> = mutableMapOf()

    fun clearCachedViews() {
        views.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    fun findCachedView(id: Int): View? {
        // A miss falls back to findViewById on the current view; a null result, before the view
        // exists or for an absent id, is not cached, so a later call tries again.
        return views[id] ?: view?.findViewById<View>(id)?.also { views[id] = it }
    }
}
