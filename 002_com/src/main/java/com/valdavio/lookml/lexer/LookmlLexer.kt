/*
 * Turns LookML text, read whole into a string, into named tokens, one per lex() call. lex() skips
 * spaces and comments, notes where the token starts, then scans an ordinary token. Right after a
 * colon that follows a code key, it instead takes everything up to ";;" as one code token. Only
 * advance() moves the cursor, so line and column always follow pos.
 */
package com.valdavio.lookml.lexer

import java.io.Reader

/**
 * Splits LookML text into tokens. Each lex() returns the next token name and sets line(),
 * column() (both 0-based, at the token's start) and text() (the token's source text). Token
 * names: name, colon, string, number, yes, no, open_brace, close_brace, open_bracket,
 * close_bracket, comma, code (the value of a sql/html/expression key, up to and including ";;"),
 * invalid (an unknown character, or a string or code that is never closed) and, at the end,
 * end_of_file. Spaces and `#` comments are skipped.
 */
class LookmlLexer(reader: Reader?) {
    private var src = ""
    private var pos = 0
    private var curLine = 0
    private var curColumn = 0
    private var tokenLine = 0
    private var tokenColumn = 0
    private var tokenText = ""
    // The last two tokens; a code key followed by a colon makes the next value code.
    private var previousToken = ""
    private var previousText = ""

    init {
        if (reader != null) yyreset(reader)
    }

    /**
     * Starts over on the text of [reader].
     */
    fun yyreset(reader: Reader) {
        src = reader.readText()
        pos = 0
        curLine = 0
        curColumn = 0
        tokenText = ""
        // Clears the code-key memory, so the new text does not start with a pending code value.
        previousToken = ""
        previousText = ""
    }

    fun line(): Int = tokenLine

    fun column(): Int = tokenColumn

    fun text(): String = tokenText

    fun lex(): String {
        // Decided from the token just returned. Example: `sql: SELECT 1 ;;` gives name, colon,
        // then code `SELECT 1 ;;`. The key survives its colon because previousText is not updated
        // for colons.
        val codeValue = previousToken == "colon" && codeKey.matches(previousText)
        skipSpaceAndComments()
        tokenLine = curLine
        tokenColumn = curColumn
        val token = if (pos >= src.length) {
            tokenText = ""
            "end_of_file"
        } else if (codeValue) {
            // The first ";;" is included in the code; with none, the rest of the text is one
            // invalid token.
            val end = src.indexOf(";;", pos)
            take(if (end < 0) src.length else end + 2)
            if (end < 0) "invalid" else "code"
        } else {
            scanToken()
        }
        if (token != "colon") previousText = tokenText
        previousToken = token
        return token
    }

    private fun scanToken(): String {
        val c = src[pos]
        punctuation[c]?.let {
            take(pos + 1)
            return it
        }
        if (c == '"') {
            var i = pos + 1
            // A backslash skips the next character, so an escaped quote does not close the string.
            while (i < src.length && src[i] != '"') i += if (src[i] == '\\') 2 else 1
            take(minOf(i + 1, src.length))
            return if (i < src.length) "string" else "invalid"
        }
        var end = pos
        if (c == '-') end++
        while (end < src.length && (src[end].isLetterOrDigit() || src[end] == '_' || src[end] == '.' ||
                (src[end] in "+-" && exponent.matches(src.substring(pos, end))))) end++
        if (end == pos || (c == '-' && end == pos + 1)) {
            take(pos + 1)
            return "invalid"
        }
        take(end)
        return when {
            number.matches(tokenText) -> "number"
            tokenText == "yes" || tokenText == "no" -> tokenText
            // A leading '-' that is not a number, such as `-b`, is invalid.
            c == '-' -> "invalid"
            else -> "name"
        }
    }

    private fun skipSpaceAndComments() {
        while (pos < src.length) {
            when {
                src[pos].isWhitespace() -> advance()
                src[pos] == '#' -> while (pos < src.length && src[pos] != '\n') advance()
                else -> return
            }
        }
    }

    /** Makes the text from the current position up to [end] the token. */
    private fun take(end: Int) {
        tokenText = src.substring(pos, end)
        while (pos < end) advance()
    }

    private fun advance() {
        if (src[pos] == '\n') {
            curLine++
            curColumn = 0
        } else {
            curColumn++
        }
        pos++
    }

    private companion object {
        val punctuation = mapOf(
            ':' to "colon", '{' to "open_brace", '}' to "close_brace",
            '[' to "open_bracket", ']' to "close_bracket", ',' to "comma"
        )
        val number = Regex("""-?[0-9]+(\.[0-9]+)?([eE][-+]?[0-9]+)?""")
        val exponent = Regex("""-?[0-9]+(\.[0-9]+)?[eE]""")
        val codeKey = Regex("""sql|sql_\w+|\w+_sql|html|expression""")
    }
}
