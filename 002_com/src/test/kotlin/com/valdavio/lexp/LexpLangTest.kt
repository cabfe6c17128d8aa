/*
 * Runs the table-calculation language loaded from the lexp.js resource against a JSON field list
 * and JSON result rows. It checks the computed column values, parse errors with their locations,
 * and the JSON AST. One LexpLang instance and one field list serve every test.
 */
package com.valdavio.lexp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LexpLangTest {
    /**
     * The script loads once per test instance, and `!!` fails construction if the resource is
     * absent.
     */
    private val lang = LexpLang(javaClass.getResource("/lexp/lexp.js")!!.readText())
    private val fields = """{"dimensions":[{"name":"orders.status"}],"measures":[{"name":"orders.total"},{"name":"orders.count"}]}"""

    @Test
    fun `interprets a table calc over the result rows`() {
        val rows = """[{"orders.total":{"value":30},"orders.count":{"value":4}},{"orders.total":{"value":5},"orders.count":{"value":2}}]"""
        // Worked: row one gives (30 - 10) / 4 = 5 and row two gives (5 - 10) / 2 = -2.5, and both
        // values come back as strings.
        val result = lang.interpret("(\${orders.total} - 10) / \${orders.count}", fields, rows)
        assertEquals(listOf("5", "-2.5"), result.calculatedColumnValues)
        assertTrue(result.parseResult.errors.isEmpty())
        // This expression uses only measures and is flagged as a measure, while the negated
        // dimension in the AST test reports false.
        assertTrue(result.parseResult.isMeasure)
    }

    @Test
    fun `a bad expression gives its errors and no values`() {
        val result = lang.interpret("\${orders.total} + \${orders.nope}", fields, "[{}]")
        // One unknown field yields no values at all rather than values for some rows.
        assertEquals(emptyList<String>(), result.calculatedColumnValues)
        val error = result.parseResult.errors.single()
        assertEquals("unknown_field", error.errorType)
        assertEquals(LexpResult.Location(1, 1, 18, 32), error.loc)
    }

    @Test
    fun `parses to the JSON AST`() {
        val result = lang.parseToAst("-\${orders.status}", fields, null)
        assertEquals("""{"type":"negate","arg":{"type":"field","name":"orders.status"}}""", result.jsonAst)
        assertEquals(false, result.parseResult.isMeasure)
    }
}
