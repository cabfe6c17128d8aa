package com.valdavio.valueformat

import com.valdavio.valueformat.api.RubyAPI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SpreadSheetFormatterTest {
    private fun format(format: String, value: Any?) = SpreadSheetFormatterFactory.createFormatter(format).format(value)

    @Test
    fun `formats numbers, percent, currency, conditions and text sections`() {
        assertEquals("1,234.50", format("#,##0.00", 1234.5))
        assertEquals("12.5%", format("0.0%", 0.125))
        assertEquals("€1,234.57", format("[\$€]#,##0.00", 1234.567))
        assertEquals("big", format("[>100]\"big\";0", 500))
        assertEquals("7", format("[>100]\"big\";0", 7))
        assertEquals("(3.0)", format("0.0;(0.0);\"zero\";\"t:\"@", -3))
        assertEquals("zero", format("0.0;(0.0);\"zero\";\"t:\"@", 0))
        assertEquals("t:abc", format("0.0;(0.0);\"zero\";\"t:\"@", "abc"))
    }

    @Test
    fun `localizes separators and rejects unreadable formats`() {
        assertEquals("1.234.567,89", RubyAPI.applyLocalization("1234567.89", "1.234,56", true))
        assertEquals("1 234,5", RubyAPI.applyLocalization("1,234.5", "1 234,56", false))
        val e = assertThrows<UnrecognizedCharacterValidationException> { RubyAPI.createSpreadSheetFormatter("0 W") }
        assertEquals("Error: unrecognized character W in 0 W", e.message)
    }

    @Test
    fun `accepts number formats whose decimals end in question marks`() {
        for (f in listOf("#,##0.0?", ".??")) {
            assertEquals(FormatType.NUMBER, SpreadSheetFormatTokenizer.tokenize(f).single().type, f)
        }
    }
}
