/*
 * A base class with an entry list that starts empty and that only subclasses can replace.
 */
package com.dravafen.igglo.view.editableItem

open class EntryHolder<T, Tag> {
    var entries: List<Entry<T, Tag>> = emptyList()
        protected set
}
