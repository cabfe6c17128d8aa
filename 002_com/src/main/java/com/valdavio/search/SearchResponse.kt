/*
 * Wraps the result of a Solr update, a Solr query or a failed call into one object holding status,
 * timing and type. Every secondary constructor delegates to the primary one, so status, duration
 * and type are fixed once the object is built. The results, errorMessage and stackTrace fields
 * have private setters and are filled only by the query and exception constructors. In every other
 * case they keep their empty list or null defaults.
 */
package com.valdavio.search

import org.apache.solr.client.solrj.response.QueryResponse
import org.apache.solr.client.solrj.response.UpdateResponse

class SearchResponse {
    enum class Status {
        SUCCESS,
        FAILURE,
        UNKNOWN;

        companion object {
            fun fromSolrCode(statusCode: Int): Status {
                // Only code 0 maps to SUCCESS; any other code, such as 500, gives UNKNOWN, never
                // FAILURE, which only the exception constructor sets.
                return if (statusCode == 0) SUCCESS else UNKNOWN
            }
        }
    }

    enum class Type {
        UPDATE,
        QUERY,
        PUBLISH,
        UNKNOWN
    }

    constructor(status: Status, duration: Int, type: Type = Type.UNKNOWN) {
        this.status = status
        this.duration = duration
        this.type = type
    }

    companion object {
        @JvmField
        val NO_FOLDER_ID = -1L
    }

    private fun safeCastToLongList(solrResponseItem: Any?): List<Long> {
        // Keeps only Long elements, so a list such as [3L, "x"] becomes [3L]; any non-list value,
        // including null, gives an empty list.
        return if (solrResponseItem is List<*>) solrResponseItem.filterIsInstance<Long>() else listOf()
    }

    constructor(updateResponse: UpdateResponse) : this(
        Status.fromSolrCode(updateResponse.status),
        updateResponse.qTime,
        Type.UPDATE
    )

    constructor(queryResponse: QueryResponse) : this(
        Status.fromSolrCode(queryResponse.status),
        queryResponse.qTime,
        Type.QUERY
    ) {
        // toString() on an absent field yields the text "null", while the plain casts on viewCount
        // and isPersonal throw if the value is absent or of another type.
        this.results = queryResponse.results.map { solrResult ->
            IndexableContent(
                contentId = solrResult["contentId"].toString(),
                title = solrResult["title"].toString(),
                description = solrResult["description"].toString(),
                viewCount = solrResult["viewCount"] as Long,
                type = solrResult["type"].toString(),
                uniqueId = solrResult["uniqueId"].toString(),
                userAccessIds = solrResult["userAccessIds"] as Collection<Long>? ?: listOf(),
                groupAccessIds = solrResult["groupAccessIds"] as Collection<Long>? ?: listOf(),
                folderId = solrResult["folderId"] as Long? ?: NO_FOLDER_ID,
                preferredViewer = solrResult["preferredViewer"].toString(),
                soft_deleted = solrResult["soft_deleted"].toString(),
                ownerId = solrResult["ownerId"].toString(),
                boardIds = safeCastToLongList(solrResult["boardIds"]),
                isPersonal = solrResult["isPersonal"] as Boolean,
                folderName = solrResult["folderName"].toString(),
                model = solrResult["model"].toString(),
                indexedAt = solrResult["indexedAt"].toString()
            )
        }
    }

    /**
     * A duration of -1 marks that no Solr timing exists for this response.
     */
    constructor(error: Exception) : this(Status.FAILURE, -1, Type.UNKNOWN) {
        // Gives text such as "class java.io.IOException: timeout".
        this.errorMessage = "${error::class}: ${error.message}"
        this.stackTrace = error.stackTrace
    }

    val status: Status
    val duration: Int
    var results: List<IndexableContent> = listOf()
        private set
    var errorMessage: String? = null
        private set
    var stackTrace: Array<StackTraceElement>? = null
        private set
    val type: Type
}
