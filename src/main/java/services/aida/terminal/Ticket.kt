package services.aida.terminal

class Ticket {
    private val lines = mutableListOf<TicketLine>()

    /**
     * Returns a copy, so callers cannot change the ticket through it.
     */
    fun lines(): List<TicketLine> = lines.toList()

    fun isEmpty(): Boolean = lines.isEmpty()

    /**
     * Each line is multiplied in Long so qty × price cannot overflow mid-sum, e.g. 3 × 1250 =
     * 3750.
     */
    fun totalMinor(): Int = lines.sumOf { it.qty.toLong() * it.unitPriceMinor }.toInt()

    fun addProduct(id: String, name: String, unitPriceMinor: Int, vatRateBps: Int) {
        // Only non-custom lines merge. A repeat product raises qty and keeps the first name, price
        // and VAT.
        val existing = lines.indexOfFirst { it.productId == id && !it.custom }
        if (existing >= 0) {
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
        // An out-of-range index is ignored rather than thrown.
        if (index in lines.indices) lines.removeAt(index)
    }

    fun clear() = lines.clear()
}
