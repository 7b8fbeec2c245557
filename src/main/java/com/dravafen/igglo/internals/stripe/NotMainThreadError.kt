/*
 * Fixed-message exception for a method called off the main UI thread.
 */
package com.dravafen.igglo.internals.stripe

internal class NotMainThreadError: Exception("This method can only be called from the main UI thread.")
