/*
 * Builds an AlertDialog whose button labels are collected first and attached only when
 * asObservable runs, turning the user's button choice into a Single on the main thread.
 */
package app.profile.edit

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class ChoiceDialogBuilder(context: Context) : AlertDialog.Builder(context) {
    /**
     * Keys are the DialogInterface button constants (-1 positive, -2 negative, -3 neutral); values
     * are the resolved label text.
     */
    private val buttons: MutableMap<Int, CharSequence> = mutableMapOf()

    // Shows the dialog and emits the id of the button that was clicked
    fun asObservable(): Single<Int> =
            Single.create<Int> { emitter ->
                val listener = DialogInterface.OnClickListener { _, which -> emitter.onSuccess(which) }
                // Buttons are attached only now so that each one shares the listener completing
                // this Single; for example, a click on the positive label emits -1.
                if (buttons.containsKey(-1)) setPositiveButton(buttons[-1], listener)
                if (buttons.containsKey(-3)) setNeutralButton(buttons[-3], listener)
                if (buttons.containsKey(-2)) setNegativeButton(buttons[-2], listener)
                show()
            }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())

    fun negativeButton(@StringRes label: Int): ChoiceDialogBuilder {
        putButtonLabel(DialogInterface.BUTTON_NEGATIVE, label)
        return this
    }

    fun positiveButton(@StringRes label: Int): ChoiceDialogBuilder {
        putButtonLabel(DialogInterface.BUTTON_POSITIVE, label)
        return this
    }

    private fun putButtonLabel(whichButton: Int, @StringRes strId: Int) {
        // A zero resource id adds no entry, so that button is left off the dialog.
        if (strId != 0) {
            buttons[whichButton] = context.resources.getString(strId)
        }
    }

}
