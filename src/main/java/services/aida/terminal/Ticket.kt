/*
 * Keeps a private list of sale lines that callers read only as copies, merging repeated catalogue
 * products into one line and totalling in minor units. The file also has free functions that parse
 * a typed amount into minor units and derive two flags from whether cards are active.
 */
package services.aida.terminal

class Ticket {
    private val lines = mutableListOf<TicketLine>()

    fun lines(): List<TicketLine> = lines.toList()

    fun isEmpty(): Boolean = lines.isEmpty()

    /**
     * Each line's quantity times unit price is taken as Long before summing, e.g. 3 × 1250 = 3750.
     */
    fun totalMinor(): Int = lines.sumOf { it.qty.toLong() * it.unitPriceMinor }.toInt()

    fun addProduct(id: String, name: String, unitPriceMinor: Int, vatRateBps: Int) {
        // Only non-custom lines match here, so custom lines never merge and each addCustom call
        // adds its own line.
        val existing = lines.indexOfFirst { it.productId == id && !it.custom }
        if (existing >= 0) {
            // The copy keeps the first line's name, price and VAT; values passed on later calls
            // for the same id are ignored.
            lines[existing] = lines[existing].copy(qty = lines[existing].qty + 1)
        } else {
            lines.add(
                TicketLine(
                    productId = id,
                    name = name,
                    qty = 1,
                    unitPriceMinor = unitPriceMinor,
                    vatRateBps = vatRateBps,
                    custom = false,
                ),
            )
        }
    }

    fun addCustom(name: String, unitPriceMinor: Int, vatRateBps: Int) {
        lines.add(
            TicketLine(
                productId = null,
                name = name,
                qty = 1,
                unitPriceMinor = unitPriceMinor,
                vatRateBps = vatRateBps,
                custom = true,
            ),
        )
    }

    fun removeAt(index: Int) {
        // An index outside the list does nothing.
        if (index in lines.indices) lines.removeAt(index)
    }

    fun clear() = lines.clear()
}

// Parses an amount such as "12,50 kr" into minor units; null if it is not a valid amount.
fun kronerToMinor(text: String): Int? {
    var s = text.trim()
    s = s.replace(" ", "")
    s = s.replace("kr.", "", ignoreCase = true)
    s = s.replace("kr", "", ignoreCase = true)
    s = s.replace("dkk", "", ignoreCase = true)
    s = s.replace("eur", "", ignoreCase = true)
    s = s.replace("€", "")
    if (s.isEmpty()) return null
    // Comma and dot both act as the decimal mark, so "1.000,50" splits into three parts and
    // returns null.
    s = s.replace(',', '.')
    val parts = s.split('.')
    if (parts.size > 2 || parts[0].isEmpty()) return null
    if (!parts[0].all { it.isDigit() }) return null
    val fraction = if (parts.size == 2) {
        // The fraction must be one or two digits; padding makes "12,5" become 1250.
        if (parts[1].isEmpty() || parts[1].length > 2) return null
        if (!parts[1].all { it.isDigit() }) return null
        parts[1].padEnd(2, '0').toLong()
    } else {
        0L
    }
    val whole = parts[0].toLongOrNull() ?: return null
    val minor = whole * 100 + fraction
    // Amounts above Int.MAX_VALUE return null, as does a whole part too long for toLongOrNull.
    if (minor > Int.MAX_VALUE) return null
    return minor.toInt()
}

fun showCardsWaiting(cardsActive: Boolean): Boolean = !cardsActive

/**
 * A total of zero is not ready, even with cards active.
 */
fun tapPayReady(totalMinor: Int, cardsActive: Boolean): Boolean = cardsActive && totalMinor > 0
