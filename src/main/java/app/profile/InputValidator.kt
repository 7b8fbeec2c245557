/*
 * Pairs a validity check with an optional view that displays its error.
 */
package app.profile

import android.view.View

/**
 * ProfileFragment hides errorField whenever test returns true.
 */
data class InputValidator(
        val test: ()-> Boolean,
        val errorField: View?
)
