/*
 * Splits a query log into statements by accumulating lines in a buffer until one ends with ';',
 * then adding the buffered text, minus that semicolon, to an immutable list. Blank lines seen
 * while the buffer is empty are skipped. The format value is stored, but parse never reads it.
 */
package com.valdavio.induce

import com.google.common.collect.ImmutableList
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.Reader
import kotlin.io.forEachLine

class QueryLogParser(
    val format: Format,
) {
    enum class Format {
        DEFAULT
    }

    fun parse(reader: Reader): List<String> {
        val queryList: ImmutableList.Builder<String> = ImmutableList.builder()
        val buf = StringBuilder()
        reader.forEachLine {
            if (!it.startsWith('#')) { // Lines starting with # are considered commented out
                // Example: the lines "select a" and "from t;" give "select a\nfrom t"; the closing
                // line gets no trailing newline.
                if (it.endsWith(';')) {
                    buf.append(it.dropLast(1))
                    queryList.add(buf.toString())
                    buf.setLength(0) // clears the buffer
                    return@forEachLine
                }
                // Skip empty lines between statements
                if (it.isEmpty() && buf.isEmpty()) return@forEachLine
                buf.append(it).append('\n')
            }
        }
        // Text after the last ';' is still in the buffer here and never reaches the list.
        return queryList.build()
    }

    companion object {
        fun parseQueryFile(f: File, format: Format): List<String> {
            val reader = BufferedReader(InputStreamReader(FileInputStream(f), Charsets.UTF_8))
            return QueryLogParser(format).parse(reader)
        }
    }
}
