package app.dialog

/**
 * Represents the reasons why a user could be prevented from deleting the account. The following reasons can be
 * tracked here:
 * - Active circles: number of active circles of the user
 * - Pending deposit: the user's deposit is pending
 * - Active deposit: the user's deposit is active or accepted by the landlord
 */
data class DeleteAccountBlockers(
        val activeCircles: Int,
        val depositPending: Boolean,
        val depositActive: Boolean
)
