/*
 * Declares an empty singleton object with no members or state.
 */
package mf

object b_2
