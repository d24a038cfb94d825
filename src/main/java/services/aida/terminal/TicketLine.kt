/*
 * One ticket row; Ticket.addCustom creates it with a null productId.
 */
package services.aida.terminal

data class TicketLine(
    val productId: String?,
    val name: String,
    val qty: Int,
    val unitPriceMinor: Int,
    val vatRateBps: Int,
    val custom: Boolean,
)
