package com.dravafen.igglo.view

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.MenuRes
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.TextViewCompat
import com.dravafen.igglo.R
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.Observable

/**
 * The app's toolbar. Its buttons (back_button, button_back, exit_icon, ...) are children given in
 * each screen's layout; the title and the optional profile image are added here.
 */
class IggloToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Toolbar(context, attrs) {

    private val viewCache = SparseArray<View>()

    private var titleView: TextView? = null

    private var profileImage: SimpleDraweeView? = null

    // Looks a child up once and keeps it; views not found are not cached
    fun findCachedView(@IdRes id: Int): View? =
        viewCache[id] ?: findViewById<View>(id)?.also { viewCache.put(id, it) }

    fun getCachedView(@IdRes id: Int): View =
        findCachedView(id) ?: throw IllegalArgumentException(
            "No view ${resources.getResourceEntryName(id)} in the toolbar"
        )

    /**
     * Shows the title centered in the toolbar, or at its start next to the buttons.
     */
    fun setTitleText(text: CharSequence?, centered: Boolean = false) {
        val title = titleView ?: TextView(context).also {
            TextViewCompat.setTextAppearance(it, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title)
            it.maxLines = 1
            it.ellipsize = TextUtils.TruncateAt.END
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            titleView = it
        }
        title.text = text
        title.layoutParams = (title.layoutParams as LayoutParams).apply {
            gravity = Gravity.CENTER_VERTICAL or
                if (centered) Gravity.CENTER_HORIZONTAL else Gravity.START
        }
    }

    fun updateTitle(title: String) {
        setTitleText(title)
    }

    /**
     * Puts the menu into the toolbar and emits its item clicks.
     */
    fun menuClicks(@MenuRes menuRes: Int): Observable<MenuItem> {
        menu.clear()
        inflateMenu(menuRes)
        return Observable.create { emitter ->
            setOnMenuItemClickListener { item ->
                emitter.onNext(item)
                true
            }
            emitter.setCancellable { setOnMenuItemClickListener(null) }
        }
    }

    /**
     * Shows a round picture before the title.
     */
    fun setProfileImageUri(uri: Uri?) {
        val image = profileImage ?: SimpleDraweeView(context).also {
            it.hierarchy.roundingParams = RoundingParams.asCircle()
            val size = resources.getDimensionPixelSize(R.dimen.igglo_toolbar_profile_image_size)
            // Added before the title, so a title at the start sits after the picture
            val index = titleView?.let { title -> indexOfChild(title) } ?: childCount
            addView(it, index, LayoutParams(size, size, Gravity.START or Gravity.CENTER_VERTICAL))
            profileImage = it
        }
        image.setImageURI(uri, null)
    }
}
