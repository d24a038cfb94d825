/*
 * Plain JVM tests, without Robolectric, of the money parsing and formatting helpers and of the
 * ticket's merging and totals.
 */
package services.aida.terminal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    @Test
    fun kronerToMinorReadsAmountsAndRefusesTheRest() {
        assertEquals(1250, kronerToMinor("12,50"))
        assertEquals(1250, kronerToMinor("12.5 kr."))
        assertEquals(100000, kronerToMinor(" 1 000 kr"))
        assertEquals(0, kronerToMinor("0"))
        // A dot is read only as a decimal point, so the grouped 1.000,50 is refused. So are three
        // decimals, a missing whole part, a sign, a missing number and 99999999 kr., which is
        // 9,999,999,900 minor units and beyond an Int.
        assertNull(kronerToMinor("1.000,50"))
        assertNull(kronerToMinor("12,505"))
        assertNull(kronerToMinor(",50"))
        assertNull(kronerToMinor("-5"))
        assertNull(kronerToMinor("kr."))
        assertNull(kronerToMinor("99999999"))
    }

    @Test
    fun formatMinorGroupsThousandsAndNamesTheCurrency() {
        assertEquals("1.234.567,89 kr.", formatMinor(123456789))
        assertEquals("0,05 kr.", formatMinor(5, "DKK"))
        assertEquals("-12,50 €", formatMinor(-1250, "eur"))
        // The full magnitude of Int.MIN_VALUE is printed without wrapping.
        assertEquals("-21.474.836,48 kr.", formatMinor(Int.MIN_VALUE))
        assertEquals("-0,05", minorToPrice(-5))
    }

    @Test
    fun theTicketMergesRepeatProductsButNotCustomLines() {
        val ticket = Ticket()
        ticket.addProduct("p1", "Kaffe", 2500, 2500)
        ticket.addProduct("p1", "Kaffe renamed", 9999, 0)
        ticket.addCustom("Kage", 1250, 2500)
        ticket.addCustom("Kage", 1250, 2500)
        val lines = ticket.lines()
        assertEquals(3, lines.size)
        assertEquals(TicketLine("p1", "Kaffe", 2, 2500, 2500, false), lines[0])
        assertEquals(7500, ticket.totalMinor())
        ticket.removeAt(7)
        ticket.removeAt(0)
        assertEquals(2500, ticket.totalMinor())
    }
}
