/*
 * Holds one searchable item as a Solr bean and converts it to and from text, a Base64 encoding of
 * a protobuf message, so it can travel as a string. serializeToString copies every property into
 * the generated builder and encodes the bytes. deserializeFromString decodes and parses them, then
 * copies the fields back in the same order.
 */
package com.valdavio.search

import com.valdavio.search.proto.IndexableContentOuterClass
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.apache.solr.client.solrj.beans.Field

data class IndexableContent(
    @Field val contentId: String,
    @Field val title: String,
    @Field val description: String,
    @Field val viewCount: Long,
    @Field val type: String,
    @Field val uniqueId: String,
    @Field val userAccessIds: Collection<Long>,
    @Field val groupAccessIds: Collection<Long>,
    @Field val folderId: Long,
    @Field val preferredViewer: String,
    @Field val soft_deleted: String,
    @Field val ownerId: String,
    @Field val boardIds: List<Long>,
    @Field val isPersonal: Boolean,
    @Field val folderName: String,
    @Field val model: String,
    @Field val indexedAt: String?,
) {
    // Encodes this content as a Base64 string of its protobuf form.
    fun serializeToString(): String {
        // The collections go in through addAll, so their element order is kept in the repeated
        // fields.
        var proto = IndexableContentOuterClass.IndexableContent.newBuilder().setContentId(contentId)
            .setTitle(title)
            .setDescription(description)
            .setViewCount(viewCount)
            .setType(type)
            .setUniqueId(uniqueId)
            .addAllUserAccessIds(userAccessIds)
            .addAllGroupAccessIds(groupAccessIds)
            .setFolderId(folderId)
            .setPreferredViewer(preferredViewer)
            .setSoftDeleted(soft_deleted)
            .setOwnerId(ownerId)
            .addAllBoardIds(boardIds)
            .setIsPersonal(isPersonal)
            .setFolderName(folderName)
            .setModel(model)
        // Protobuf builder setters reject null, so indexedAt is set only when present.
        if (indexedAt != null) {
            proto = proto.setIndexedAt(indexedAt)
        }
        // Base64 turns the binary message into text at four characters for every three bytes, so a
        // 30-byte message becomes 40 characters.
        val out = ByteArrayOutputStream()
        proto.build().writeTo(out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    companion object {
        // Reverses serializeToString: Base64 decode, then parse the protobuf.
        fun deserializeFromString(data: String): IndexableContent {
            // Input that is not valid Base64 makes decode throw IllegalArgumentException before
            // any parsing happens.
            val decode = Base64.getDecoder().decode(data)
            val buildFrom = ByteArrayInputStream(decode)
            // Bytes that are not a valid message make parseFrom throw instead of returning a
            // partial object.
            val proto = IndexableContentOuterClass.IndexableContent.parseFrom(buildFrom)
            // This is the field-for-field inverse of the builder chain in serializeToString; a new
            // property must be added in both places to survive a round trip.
            return IndexableContent(
                contentId = proto.contentId,
                title = proto.title,
                description = proto.description,
                viewCount = proto.viewCount,
                type = proto.type,
                uniqueId = proto.uniqueId,
                userAccessIds = proto.userAccessIdsList,
                groupAccessIds = proto.groupAccessIdsList,
                folderId = proto.folderId,
                preferredViewer = proto.preferredViewer,
                soft_deleted = proto.softDeleted,
                ownerId = proto.ownerId,
                boardIds = proto.boardIdsList,
                isPersonal = proto.isPersonal,
                folderName = proto.folderName,
                model = proto.model,
                indexedAt = proto.indexedAt,
            )
        }
    }
}
