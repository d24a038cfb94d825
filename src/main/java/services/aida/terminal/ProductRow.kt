/*
 * Holds a product with its price in minor units, its VAT in basis points and an optional category.
 */
package services.aida.terminal

data class ProductRow(
    val id: String,
    val name: String,
    val priceMinor: Int,
    val vatRateBps: Int,
    val categoryName: String = ""
)
