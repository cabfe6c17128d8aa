/*
 * Checks JsRunner, which runs setup scripts with fixed globals and then evaluates expressions with
 * per-call bindings, returning either a plain value or JSON text.
 */
package com.valdavio.js

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JsRunnerTest {
    private val runner = JsRunner(
        listOf("var greet = function(n) { return prefix.toUpperCase() + n }", "var answer = 42 // no semicolon"),
        mapOf("prefix" to "hello ")
    )

    @Test
    fun `evaluates with setup scripts, globals and bindings, to a value and to JSON`() {
        assertEquals("HELLO world", runner.eval("greet(who)", mapOf("who" to "world")))
        // answer comes from a setup script and list is a JSON string parsed in the script, so the
        // result is a = 43 and b = [1,2].
        assertEquals("""{"a":43,"b":[1,2]}""", runner.evalToJson("{a: answer + 1, b: JSON.parse(list)}", mapOf("list" to "[1,2]")))
    }

    @Test
    fun `a script error is reported as an error`() {
        assertThrows<RuntimeException> { runner.eval("noSuchFunction()", emptyMap()) }
        // A syntax error in a setup script fails in the constructor, before any eval.
        assertThrows<RuntimeException> { JsRunner(listOf("var x = ;"), emptyMap()) }
    }
}
