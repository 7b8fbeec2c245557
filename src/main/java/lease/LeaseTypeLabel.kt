package lease

import android.content.Context
import com.dravafen.igglo.R
import com.dravafen.igglo.model.LeaseType

/**
 * A lease type with its localized name.
 */
class LeaseTypeLabel(val leaseType: LeaseType, val label: String) {

    override fun toString(): String = label

    companion object {
        /**
         * One label for every lease type, in the enum's order.
         */
        fun create(context: Context): List<LeaseTypeLabel> = listOf(
            LeaseTypeLabel(LeaseType.FIXED_TERM, context.getString(R.string.lease_type_fixed_term)),
            LeaseTypeLabel(LeaseType.CONTINUOUS, context.getString(R.string.lease_type_continuous))
        )
    }
}
