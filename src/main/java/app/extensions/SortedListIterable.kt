package app.extensions

import androidx.recyclerview.widget.SortedList

/**
 * Overrides [Iterable] to return an [SortedListIterator].
 */
class SortedListIterable<T>(javaClass: Class<T>, callback: SortedList.Callback<T>) : SortedList<T>(javaClass, callback), Iterable<T> {
    /**
     * Lets a SortedList be used in for-loops and Kotlin collection functions.
     */
    override fun iterator(): SortedListIterator<T> = SortedListIterator(this)

    fun getOrNull(index: Int): T? =
            if (index in 0 until size()) {
                get(index)
            } else {
                // Out-of-range indexes, including negative ones, yield null instead of throwing.
                null
            }

    /**
     * An Iterator for a SortedList.
     *
     * @param list [SortedList]&lt;[T]&gt; - The SortedList to iterate.
     */
    inner class SortedListIterator<T>(private val list: SortedList<T>) : Iterator<T> {
        private var position = 0
        /**
         * The size is read live, so changes made during iteration are seen; there is no concurrent
         * modification check.
         */
        override fun hasNext(): Boolean = position < list.size()

        override fun next(): T = list.get(position++)
    }
}
