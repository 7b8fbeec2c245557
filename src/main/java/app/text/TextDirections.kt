/*
 * Maps an integer direction code to Android's matching text direction heuristic.
 */
package app.text

import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics

object TextDirections {

    fun directionHeuristic(direction: Int): TextDirectionHeuristic {
        // Codes 0 to 5 map in order. Any other value, negative ones included, falls back to
        // FIRSTSTRONG_LTR, the same result as code 2.
        return when (direction) {
            0 -> TextDirectionHeuristics.LTR
            1 -> TextDirectionHeuristics.RTL
            2 -> TextDirectionHeuristics.FIRSTSTRONG_LTR
            3 -> TextDirectionHeuristics.FIRSTSTRONG_RTL
            4 -> TextDirectionHeuristics.ANYRTL_LTR
            5 -> TextDirectionHeuristics.LOCALE
            else -> TextDirectionHeuristics.FIRSTSTRONG_LTR
        }
    }

}
