/*
 * A vertical listing of deposit entries that, once subscribed, redraws every row from each edited
 * deposit pushed through DepositManager.editSubject. In the layout editor it fills itself with a
 * sample deposit and the entries of a DepositFormItem, so the preview shows real rows.
 * unsubscribeFromEdits disposes the subscription that subscribeToEdits stored and then clears it.
 */
package com.dravafen.igglo.view.depositEditView

import android.content.Context
import android.util.AttributeSet
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.internals.DepositManager.DepositSection
import com.dravafen.igglo.model.EditableDeposit
import com.dravafen.igglo.view.editableItem.EntryListingView
import com.dravafen.igglo.view.editableItem.EntryView
import io.reactivex.disposables.Disposable
import app.deposit2.DepositFormItem
import java.util.GregorianCalendar

class DepositEntryListingView(
    context: Context, attrs: AttributeSet
) : EntryListingView<EditableDeposit, DepositSection>(context, attrs) {
    init {
        // This runs only in the layout editor preview, where isInEditMode is true.
        if (isInEditMode) {
            DepositFormItem(context).entries.let {
                val calendar = GregorianCalendar()
                setData(
                    EditableDeposit(
                        property_address = "Samplestreet 1\n00000, Sampletown",
                        tenant_email = "sample.person@mail.example",
                        lease_start_time = calendar,
                        property_rent = 850,
                        property_rent_currency = "EUR"
                    ),
                    it
                )
            }
        }
    }

    override fun createEntryView(context: Context) = EntryView<EditableDeposit, DepositSection>(context)

    private var subscription: Disposable? = null

    fun subscribeToEdits() {
        subscription = DepositManager.editSubject.subscribe {
            refreshEntries(it)
        }
    }

    fun unsubscribeFromEdits() {
        subscription?.dispose()
        // Clearing the reference makes a second call do nothing.
        subscription = null
    }
}
