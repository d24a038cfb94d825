/*
 * Formats integer minor units as prices with a dot for thousands and a comma for decimals, and
 * maps VAT basis points to labels.
 */
package services.aida.terminal

fun formatMinor(minor: Int, currency: String = "DKK"): String {
    val negative = minor < 0
    // Widening to Long keeps abs of Int.MIN_VALUE positive. For example, -123456 gives whole 1234
    // and decimals "56", grouped as "-1.234,56 kr.".
    val value = kotlin.math.abs(minor.toLong())
    val whole = value / 100
    val decimals = (value % 100).toString().padStart(2, '0')
    // Dot for thousands, comma for decimals.
    val grouped = whole.toString()
        .reversed()
        .chunked(3)
        .joinToString(".")
        .reversed()
    val symbol = if (currency.equals("EUR", ignoreCase = true)) "€" else "kr."
    return (if (negative) "-" else "") + "$grouped,$decimals $symbol"
}

fun minorToPrice(minor: Int): String =
    "${if (minor < 0) "-" else ""}${kotlin.math.abs(minor / 100)},${(kotlin.math.abs(minor % 100)).toString().padStart(2, '0')}"

fun vatLabel(bps: Int): String = when (bps) {
    0 -> "0% VAT"
    2500 -> "incl. 25% VAT"
    else -> "VAT"
}
