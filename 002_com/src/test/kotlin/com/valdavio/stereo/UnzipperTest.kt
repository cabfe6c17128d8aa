/*
 * Builds zip archives in memory and checks that Unzipper.unzipToTemp extracts them into a new
 * temporary folder and returns its path. It also checks that folders are created as needed and
 * that an entry whose path leaves the folder is refused.
 */
package com.valdavio.stereo

import com.valdavio.stereo.zip.Unzipper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UnzipperTest {
    /**
     * A null text makes a directory entry, named with a trailing slash, that has no data. Each
     * entry is closed before the next is opened.
     */
    private fun zip(vararg entries: Pair<String, String?>): ByteArrayInputStream {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                text?.let { zip.write(it.toByteArray()) }
                zip.closeEntry()
            }
        }
        // The bytes are taken only after the ZipOutputStream is closed, because closing writes the
        // archive's central directory.
        return ByteArrayInputStream(bytes.toByteArray())
    }

    @Test
    fun `unzips into a temporary folder and refuses an entry that escapes it`() {
        val dir = Unzipper.unzipToTemp(zip("conf/" to null, "conf/a.txt" to "alpha", "b.txt" to "beta"))
        assertEquals("alpha", Files.readString(dir.resolve("conf/a.txt")))
        assertEquals("beta", Files.readString(dir.resolve("b.txt")))

        // The ".." entry would land outside the target folder, so extraction throws.
        assertThrows<RuntimeException> { Unzipper.unzipToTemp(zip("../escaped.txt" to "x")) }
    }

    @Test
    fun `a file whose folders have no entries before it is unzipped`() {
        // The file comes before its folder entry, and conf/lang is never listed at all, so parent
        // folders must be created from the file's own path.
        val dir = Unzipper.unzipToTemp(zip("conf/lang/stopwords.txt" to "the", "conf/" to null))
        assertEquals("the", Files.readString(dir.resolve("conf/lang/stopwords.txt")))
    }
}
