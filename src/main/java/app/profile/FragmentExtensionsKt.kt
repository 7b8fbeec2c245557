/*
 * Fragment conveniences: resolving a color resource against the fragment's theme, formatting a
 * plural string with its count, and showing a dialog under a class-based tag.
 */
package app.profile

import androidx.annotation.ColorRes
import androidx.annotation.PluralsRes
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.extensions.canonicalClassName
import java.text.MessageFormat

fun Fragment.getThemeColor(@ColorRes attr: Int): Int =
    ResourcesCompat.getColor(resources, attr, context?.theme)

/**
 * The plural form is chosen by quantity, then MessageFormat fills {0} with it. For example,
 * quantity 3 with "{0} rooms" gives "3 rooms".
 */
fun Fragment.getQuantityText(@PluralsRes quantityRes: Int, quantity: Int): String =
    MessageFormat.format(resources.getQuantityString(quantityRes, quantity), quantity)

/**
 * The tag passed to show is the dialog's canonicalClassName.
 */
fun DialogFragment.showDialogFragment(manager: FragmentManager) =
    show(manager, canonicalClassName)
