/*
 * Round-trips IndexableContent through serializeToString and deserializeFromString, which carry a
 * protobuf message as Base64 text, and checks that both kinds of bad input are refused. It also
 * checks that TypeFilter.fromString ignores case and returns null for unknown names.
 */
package com.valdavio.search

import com.google.protobuf.InvalidProtocolBufferException
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class IndexableContentTest {
    @Test
    fun `content survives the Base64 protobuf round trip, bad input is refused`() {
        val content = IndexableContent(
            contentId = "7", title = "Sales", description = "by month", viewCount = 3, type = "look",
            uniqueId = "look:7", userAccessIds = listOf(1L, 2L), groupAccessIds = listOf(3L), folderId = 9,
            preferredViewer = "x", soft_deleted = "false", ownerId = "1", boardIds = listOf(4L), isPersonal = true,
            folderName = "Shared", model = "ecommerce", indexedAt = "2024-01-01"
        )
        // Passes only if equals finds the decoded copy matching the original, so any field that is
        // lost in the round trip fails here.
        assertEquals(content, IndexableContent.deserializeFromString(content.serializeToString()))

        // Text that is not Base64 fails during decoding with IllegalArgumentException, before any
        // protobuf parsing.
        assertThrows<IllegalArgumentException> { IndexableContent.deserializeFromString("not base64!") }
        // Valid Base64 whose bytes do not parse as a message raises the protobuf exception to the
        // caller as it is.
        assertThrows<InvalidProtocolBufferException> {
            IndexableContent.deserializeFromString(Base64.getEncoder().encodeToString(byteArrayOf(0x0a, 0x05, 0x61)))
        }
        assertEquals(TypeFilter.LOOKML_DASHBOARD, TypeFilter.fromString("lookml_Dashboard"))
        // An unknown name yields null rather than throwing.
        assertNull(TypeFilter.fromString("folder"))
    }
}
