/*
 * Three-state flag for whether a search marker's match count text is shown.
 */
package com.dravafen.igglo.util

internal enum class MatchCountTextVisibility { NOT_INITIALIZED, NOT_SHOWN, SHOWN }
