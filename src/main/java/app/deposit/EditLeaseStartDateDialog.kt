/*
 * Dialog for choosing the lease start date. date_input is prefilled with the deposit's
 * lease_start_time and limited to a range around today, and save stores the field's date into a
 * copied deposit. Unlike the text dialogs, it does not request the soft keyboard.
 */
package app.deposit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dravafen.igglo.R
import com.dravafen.igglo.view.IggloFancyInput
import java.util.Calendar
import java.util.GregorianCalendar

class EditLeaseStartDateDialog : BaseEditDepositDialog() {
    override val screenName = "Deposit"
    override val screenCategory = "Edit - Lease start date"

    override fun save() {
        updateDeposit(getDeposit().copy(lease_start_time = requireView().findViewById<IggloFancyInput>(R.id.date_input).date))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_edit_deposit_lease_start_date, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.title).setText(R.string.deposit_lease_start_date_label)

        val dateInput = requireView().findViewById<IggloFancyInput>(R.id.date_input)
        dateInput.date = getDeposit().lease_start_time

        // Both bounds come from the current time when the view is created, keeping the time of
        // day. minDate is seven days back, so a start eight days ago is outside the range.
        val minDate = GregorianCalendar.getInstance().also {
            it.add(Calendar.DAY_OF_MONTH, -7)
        }

        val maxDate = GregorianCalendar.getInstance().also {
            // maxDate is one year after now.
            it.add(Calendar.YEAR, 1)
        }

        dateInput.minDate = minDate
        requireView().findViewById<IggloFancyInput>(R.id.date_input).maxDate = maxDate
    }
}
