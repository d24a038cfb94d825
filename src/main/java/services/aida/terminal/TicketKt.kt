package services.aida.terminal

// Parses an amount such as "12,50 kr" into minor units; null if it is not a valid amount.
fun kronerToMinor(text: String): Int? {
    var s = text.trim()
    s = s.replace(" ", "")
    // Strips "kr." before "kr", or a stray dot would remain as a decimal point.
    s = s.replace("kr.", "", ignoreCase = true)
    s = s.replace("kr", "", ignoreCase = true)
    s = s.replace("dkk", "", ignoreCase = true)
    s = s.replace("eur", "", ignoreCase = true)
    s = s.replace("€", "")
    if (s.isEmpty()) return null
    // Comma and dot both act as the decimal mark, so "1.000,50" has three parts and fails.
    s = s.replace(',', '.')
    val parts = s.split('.')
    if (parts.size > 2 || parts[0].isEmpty()) return null
    if (!parts[0].all { it.isDigit() }) return null
    val fraction = if (parts.size == 2) {
        if (parts[1].isEmpty() || parts[1].length > 2) return null
        if (!parts[1].all { it.isDigit() }) return null
        // "12,5" pads to "50", giving 1250 minor units.
        parts[1].padEnd(2, '0').toLong()
    } else {
        0L
    }
    val whole = parts[0].toLongOrNull() ?: return null
    val minor = whole * 100 + fraction
    if (minor > Int.MAX_VALUE) return null
    return minor.toInt()
}

fun showCardsWaiting(cardsActive: Boolean): Boolean = !cardsActive

fun tapPayReady(totalMinor: Int, cardsActive: Boolean): Boolean = cardsActive && totalMinor > 0
