/*
 * Starts LookmlLexerServer once in the test JVM. Each test then posts form-style bodies to its
 * loopback port over HTTP and reads back either a JSON token list or a JSON error object. Token
 * positions are compared as compact strings of type, text, line and start and end columns.
 */
package com.valdavio.lookml

import com.fasterxml.jackson.databind.ObjectMapper
import com.valdavio.lookml.lexer.LookmlLexerServer
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class LookmlLexerServerTest {
    /**
     * Each call opens a new HttpClient and returns only the response body; the status code is not
     * checked.
     */
    private fun post(body: String): String = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:8742/")).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()
    ).body()

    @Test
    fun `returns the posted LookML's tokens with 1-based lines and columns`() {
        val tokens = ObjectMapper().readTree(post("src=view: a {\n  label: \"x y\"\n}"))
        assertEquals(
            listOf("name view 1 1 4", "colon : 1 5 5", "name a 1 7 7", "open_brace { 1 9 9",
                "name label 2 3 7", "colon : 2 8 8", "string \"x y\" 2 10 14", "close_brace } 3 1 1"),
            tokens.map { t ->
                val loc = t["yyloc"]
                // Every token here sits on one line, so the first and last line must match and
                // only the columns span.
                assertEquals(loc["first_line"], loc["last_line"])
                "${t["token"].textValue()} ${t["yytext"].textValue()} ${loc["first_line"]} ${loc["first_column"]} ${loc["last_column"]}"
            }
        )
    }

    @Test
    fun `an empty src gives no tokens and a body without src gives the error`() {
        assertEquals("[]", post("src="))
        // A body whose only field is named something other than src gets the error object instead
        // of tokens.
        assertEquals("{\"err\": \"Must POST a `src` param of LookML source\"}", post("source=view: a {}"))
    }

    companion object {
        /**
         * Runs once, before either test, so both tests share one server.
         */
        @BeforeAll
        @JvmStatic
        fun startServer() = LookmlLexerServer.main(arrayOf())
    }
}
