/*
 * Drives LookmlLexer over a string reader and records each token's type, 0-based line and column,
 * and text until the end_of_file token. The whole trail is then compared at once.
 */
package com.valdavio.lookml

import com.valdavio.lookml.lexer.LookmlLexer
import java.io.StringReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LookmlLexerTest {
    private fun tokens(src: String): List<String> {
        val lexer = LookmlLexer(StringReader(src))
        val out = mutableListOf<String>()
        // A do-while, so the end_of_file token itself is also recorded before the loop stops.
        do {
            val token = lexer.lex()
            out.add("$token ${lexer.line()}:${lexer.column()} ${lexer.text()}")
        } while (token != "end_of_file")
        return out
    }

    @Test
    fun `code runs to the double semicolon only after a code key, and comments and escaped quotes are skipped`() {
        // After the html key, the lexer takes code across the newline up to and including ";;".
        // The "# no" and "# comment" runs are dropped. The escaped quote stays inside the string
        // token, and yes and the exponent number get their own token types.
        assertEquals(
            listOf("name 0:0 html", "colon 0:4 :", "code 0:6 <b>{{ x }}</b>\n ;;", "name 1:4 label", "colon 1:9 :",
                "string 1:11 \"a\\\"b\"", "yes 1:18 yes", "number 2:0 -2.5E-3", "name 2:8 a.b", "end_of_file 2:21 "),
            tokens("html: <b>{{ x }}</b>\n ;; label: \"a\\\"b\" yes # no\n-2.5E-3 a.b # comment")
        )
    }

    @Test
    fun `unknown characters and unclosed strings or code are invalid`() {
        // "%" alone is invalid, an unclosed string runs to the end of input as one invalid token,
        // and end_of_file sits at column 5, the input length.
        assertEquals(listOf("invalid 0:0 %", "invalid 0:2 \"ab", "end_of_file 0:5 "), tokens("% \"ab"))
        // After sql:, a single semicolon does not end the code, so "x ;" runs out unterminated and
        // is invalid.
        assertEquals(listOf("name 0:0 sql", "colon 0:3 :", "invalid 0:5 x ;", "end_of_file 0:8 "), tokens("sql: x ;"))
    }
}
