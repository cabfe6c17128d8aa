/*
 * Runs an HTTP server on port 8742 that lexes LookML source sent in the request body and replies
 * with the tokens as JSON. main registers MyHandler for every path. The handler reads the whole
 * body, expects it to start with "src=", and feeds the rest to LookmlLexer until that returns
 * "end_of_file". Each token becomes a map of its type, its text and a yyloc position, and the
 * shared objectMapper serializes the list. A missing prefix or a lexer exception leaves the error
 * JSON as the reply, still sent with status 200.
 */
package com.valdavio.lookml.lexer

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.StringReader
import java.net.InetSocketAddress
import java.util.Scanner

object LookmlLexerServer {

    private val objectMapper = ObjectMapper()

    @Throws(Exception::class)
    @JvmStatic
    fun main(args: Array<String>) {
        val server = HttpServer.create(InetSocketAddress(8742), 0)
        server.createContext("/", MyHandler())
        server.executor = null // creates a default executor
        server.start()
    }

    private class MyHandler : HttpHandler {
        override fun handle(httpExchange: HttpExchange) {
            var response = "{\"err\": \"Must POST a `src` param of LookML source\"}"
            val `is` = httpExchange.requestBody
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token. An empty body makes hasNext false, which yields an empty string.
            val bodyScanner = Scanner(`is`, "UTF-8").useDelimiter("\\A")
            val requestBody = if (bodyScanner.hasNext()) bodyScanner.next() else ""
            val requestSize = requestBody.toByteArray().size
            println("[helltool-java-gem LookmlLexerServer] " +
                "Processing request of size ${requestSize}b\n\n")
            val src = requestBody.take(4)
            if (src == "src=") {
                // Everything after the four-character prefix is passed to the lexer unchanged.
                val inputSrc = requestBody.substring(4, requestBody.length)
                if (inputSrc == "") {
                    response = "[]"
                } else {
                    try {
                        val reader = StringReader(inputSrc)
                        val scanner = LookmlLexer(reader)
                        var token = scanner.lex()
                        val tokenList = mutableListOf<Map<String, Any>>()
                        while (token != "end_of_file") {
                            val locHash = HashMap<String, Any>().apply {
                                // The lexer's line and column are shifted by one to make them
                                // 1-based. last_column adds the text length to the 0-based column,
                                // so a token "ab" at column 0 spans first_column 1 to last_column
                                // 2.
                                put("first_column", scanner.column() + 1)
                                put("first_line", scanner.line() + 1)
                                put("last_line", scanner.line() + 1)
                                put("last_column", scanner.column() + scanner.text().length)
                            }
                            tokenList.add(
                                HashMap<String, Any>().apply {
                                    put("token", token)
                                    put("yytext", scanner.text())
                                    put("yyloc", locHash)
                                }
                            )
                            token = scanner.lex()
                        }
                        response = objectMapper.writeValueAsString(tokenList)
                    } catch (e: Exception) {
                        println("Unexpected exception:")
                        e.printStackTrace()
                    }
                }
            }
            val responseBytes = response.toByteArray()
            httpExchange.responseHeaders.set("Content-Type", "application/json; charset=UTF8")
            // The length sent is the byte count of the encoded response, so the header matches
            // exactly what is written.
            httpExchange.sendResponseHeaders(200, responseBytes.size.toLong())
            val os = httpExchange.responseBody
            os.write(responseBytes)
            os.close()
        }
    }


}
