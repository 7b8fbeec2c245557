/*
 * Returns the receiver unchanged, or a one-element list of elem when it is empty.
 */
package com.dravafen.igglo.util

fun <E> List<E>.orSingletonList(elem: E): List<E> {
    if (isEmpty())
        return listOf(elem)
    return this
}
