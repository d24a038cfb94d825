/*
 * Holds a sale's id, receipt number and total in minor units.
 */
package services.aida.terminal

data class RecentSale(val id: String, val receiptNumber: Int, val totalMinor: Int)
