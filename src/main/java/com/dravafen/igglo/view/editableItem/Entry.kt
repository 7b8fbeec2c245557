/*
 * Configuration for one editable row: its tag, label and hint resources, validity check, value
 * formatter, dialog factory, and a row view and text hook that are attached later.
 */
package com.dravafen.igglo.view.editableItem

import android.widget.TextView
import androidx.fragment.app.DialogFragment

data class Entry<T, Tag>(
    val tag: Tag,
    val labelResourceId: Int,
    val hintResourceId: Int,
    val validationFunction: (T) -> Boolean,
    val updateFunction: (T) -> CharSequence,
    val dialogFactory: () -> DialogFragment,
    var rootView: EntryView<T, Tag>? = null,
    var prepareTextView: ((TextView?, T) -> Unit)? = null)
