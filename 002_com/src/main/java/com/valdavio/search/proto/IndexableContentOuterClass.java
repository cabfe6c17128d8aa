package com.valdavio.search.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class IndexableContentOuterClass {

    private IndexableContentOuterClass() {
    }

    private static final Descriptors.Descriptor internal_static_com_valdavio_search_proto_IndexableContent_descriptor;
    private static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_valdavio_search_proto_IndexableContent_fieldAccessorTable;

    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {
                "\n" + "\u0016IndexableContent.proto\u0012\u0017com.looker.search.proto\"Ù\u0002\n"
                        + "\u0010IndexableContent\u0012\u0011\n" + "\tcontentId\u0018\u0001 \u0001(\t\u0012\r\n"
                        + "\u0005title\u0018\u0002 \u0001(\t\u0012\u0013\n" + "\u000bdescription\u0018\u0003 \u0001(\t\u0012\u0011\n"
                        + "\tviewCount\u0018\u0004 \u0001(\u0003\u0012\f\n" + "\u0004type\u0018\u0005 \u0001(\t\u0012\u0010\n"
                        + "\buniqueId\u0018\u0006 \u0001(\t\u0012\u0015\n" + "\ruserAccessIds\u0018\u0007 \u0003(\u0003\u0012\u0016\n"
                        + "\u000egroupAccessIds\u0018\b \u0003(\u0003\u0012\u0010\n" + "\bfolderId\u0018\t \u0001(\u0003\u0012\u0017\n"
                        + "\u000fpreferredViewer\u0018\n" + " \u0001(\t\u0012\u0014\n"
                        + "\fsoft_deleted\u0018\u000b \u0001(\t\u0012\u000f\n" + "\u0007ownerId\u0018\f \u0001(\t\u0012\u0010\n"
                        + "\bboardIds\u0018\r \u0003(\u0003\u0012\u0012\n" + "\nisPersonal\u0018\u000e \u0001(\b\u0012\u0012\n"
                        + "\nfolderName\u0018\u000f \u0001(\t\u0012\r\n" + "\u0005model\u0018\u0010 \u0001(\t\u0012\u0011\n"
                        + "\tindexedAt\u0018\u0011 \u0001(\tb\u0006proto3"
        };
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{});
        internal_static_com_valdavio_search_proto_IndexableContent_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_com_valdavio_search_proto_IndexableContent_fieldAccessorTable =
                new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(internal_static_com_valdavio_search_proto_IndexableContent_descriptor,
                        new String[]{"ContentId",
                                "Title",
                                "Description",
                                "ViewCount",
                                "Type",
                                "UniqueId",
                                "UserAccessIds",
                                "GroupAccessIds",
                                "FolderId",
                                "PreferredViewer",
                                "SoftDeleted",
                                "OwnerId",
                                "BoardIds",
                                "IsPersonal",
                                "FolderName",
                                "Model",
                                "IndexedAt"});
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Protobuf type {@code com.valdavio.search.proto.IndexableContent}
     */
    public static final class IndexableContent extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:com.valdavio.search.proto.IndexableContent)
            IndexableContentOrBuilder {
        private static final long serialVersionUID = 0L;

        // Use IndexableContent.newBuilder() to construct.
        private IndexableContent(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private IndexableContent() {
            contentId_ = "";
            title_ = "";
            description_ = "";
            type_ = "";
            uniqueId_ = "";
            userAccessIds_ = emptyLongList();
            groupAccessIds_ = emptyLongList();
            preferredViewer_ = "";
            softDeleted_ = "";
            ownerId_ = "";
            boardIds_ = emptyLongList();
            folderName_ = "";
            model_ = "";
            indexedAt_ = "";
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new IndexableContent();
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private IndexableContent(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            String s = input.readStringRequireUtf8();

                            contentId_ = s;
                            break;
                        }
                        case 18: {
                            String s = input.readStringRequireUtf8();

                            title_ = s;
                            break;
                        }
                        case 26: {
                            String s = input.readStringRequireUtf8();

                            description_ = s;
                            break;
                        }
                        case 32: {

                            viewCount_ = input.readInt64();
                            break;
                        }
                        case 42: {
                            String s = input.readStringRequireUtf8();

                            type_ = s;
                            break;
                        }
                        case 50: {
                            String s = input.readStringRequireUtf8();

                            uniqueId_ = s;
                            break;
                        }
                        case 56: {
                            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                                userAccessIds_ = newLongList();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            userAccessIds_.addLong(input.readInt64());
                            break;
                        }
                        case 58: {
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            if (!((mutable_bitField0_ & 0x00000001) != 0) && input.getBytesUntilLimit() > 0) {
                                userAccessIds_ = newLongList();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            while (input.getBytesUntilLimit() > 0) {
                                userAccessIds_.addLong(input.readInt64());
                            }
                            input.popLimit(limit);
                            break;
                        }
                        case 64: {
                            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                                groupAccessIds_ = newLongList();
                                mutable_bitField0_ |= 0x00000002;
                            }
                            groupAccessIds_.addLong(input.readInt64());
                            break;
                        }
                        case 66: {
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            if (!((mutable_bitField0_ & 0x00000002) != 0) && input.getBytesUntilLimit() > 0) {
                                groupAccessIds_ = newLongList();
                                mutable_bitField0_ |= 0x00000002;
                            }
                            while (input.getBytesUntilLimit() > 0) {
                                groupAccessIds_.addLong(input.readInt64());
                            }
                            input.popLimit(limit);
                            break;
                        }
                        case 72: {

                            folderId_ = input.readInt64();
                            break;
                        }
                        case 82: {
                            String s = input.readStringRequireUtf8();

                            preferredViewer_ = s;
                            break;
                        }
                        case 90: {
                            String s = input.readStringRequireUtf8();

                            softDeleted_ = s;
                            break;
                        }
                        case 98: {
                            String s = input.readStringRequireUtf8();

                            ownerId_ = s;
                            break;
                        }
                        case 104: {
                            if (!((mutable_bitField0_ & 0x00000004) != 0)) {
                                boardIds_ = newLongList();
                                mutable_bitField0_ |= 0x00000004;
                            }
                            boardIds_.addLong(input.readInt64());
                            break;
                        }
                        case 106: {
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            if (!((mutable_bitField0_ & 0x00000004) != 0) && input.getBytesUntilLimit() > 0) {
                                boardIds_ = newLongList();
                                mutable_bitField0_ |= 0x00000004;
                            }
                            while (input.getBytesUntilLimit() > 0) {
                                boardIds_.addLong(input.readInt64());
                            }
                            input.popLimit(limit);
                            break;
                        }
                        case 112: {

                            isPersonal_ = input.readBool();
                            break;
                        }
                        case 122: {
                            String s = input.readStringRequireUtf8();

                            folderName_ = s;
                            break;
                        }
                        case 130: {
                            String s = input.readStringRequireUtf8();

                            model_ = s;
                            break;
                        }
                        case 138: {
                            String s = input.readStringRequireUtf8();

                            indexedAt_ = s;
                            break;
                        }
                        default: {
                            if (!parseUnknownField(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                if (((mutable_bitField0_ & 0x00000001) != 0)) {
                    userAccessIds_.makeImmutable();
                }
                if (((mutable_bitField0_ & 0x00000002) != 0)) {
                    groupAccessIds_.makeImmutable();
                }
                if (((mutable_bitField0_ & 0x00000004) != 0)) {
                    boardIds_.makeImmutable();
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return internal_static_com_valdavio_search_proto_IndexableContent_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return internal_static_com_valdavio_search_proto_IndexableContent_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            IndexableContent.class, IndexableContent.Builder.class);
        }

        public static final int CONTENTID_FIELD_NUMBER = 1;
        private volatile Object contentId_;

        /**
         * <code>string contentId = 1;</code>
         *
         * @return The contentId.
         */
        @Override
        public String getContentId() {
            Object ref = contentId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                contentId_ = s;
                return s;
            }
        }

        /**
         * <code>string contentId = 1;</code>
         *
         * @return The bytes for contentId.
         */
        @Override
        public ByteString
        getContentIdBytes() {
            Object ref = contentId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                contentId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int TITLE_FIELD_NUMBER = 2;
        private volatile Object title_;

        /**
         * <code>string title = 2;</code>
         *
         * @return The title.
         */
        @Override
        public String getTitle() {
            Object ref = title_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                title_ = s;
                return s;
            }
        }

        /**
         * <code>string title = 2;</code>
         *
         * @return The bytes for title.
         */
        @Override
        public ByteString
        getTitleBytes() {
            Object ref = title_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                title_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int DESCRIPTION_FIELD_NUMBER = 3;
        private volatile Object description_;

        /**
         * <code>string description = 3;</code>
         *
         * @return The description.
         */
        @Override
        public String getDescription() {
            Object ref = description_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                description_ = s;
                return s;
            }
        }

        /**
         * <code>string description = 3;</code>
         *
         * @return The bytes for description.
         */
        @Override
        public ByteString
        getDescriptionBytes() {
            Object ref = description_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                description_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int VIEWCOUNT_FIELD_NUMBER = 4;
        private long viewCount_;

        /**
         * <code>int64 viewCount = 4;</code>
         *
         * @return The viewCount.
         */
        @Override
        public long getViewCount() {
            return viewCount_;
        }

        public static final int TYPE_FIELD_NUMBER = 5;
        private volatile Object type_;

        /**
         * <code>string type = 5;</code>
         *
         * @return The type.
         */
        @Override
        public String getType() {
            Object ref = type_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                type_ = s;
                return s;
            }
        }

        /**
         * <code>string type = 5;</code>
         *
         * @return The bytes for type.
         */
        @Override
        public ByteString
        getTypeBytes() {
            Object ref = type_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                type_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int UNIQUEID_FIELD_NUMBER = 6;
        private volatile Object uniqueId_;

        /**
         * <code>string uniqueId = 6;</code>
         *
         * @return The uniqueId.
         */
        @Override
        public String getUniqueId() {
            Object ref = uniqueId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                uniqueId_ = s;
                return s;
            }
        }

        /**
         * <code>string uniqueId = 6;</code>
         *
         * @return The bytes for uniqueId.
         */
        @Override
        public ByteString
        getUniqueIdBytes() {
            Object ref = uniqueId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                uniqueId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int USERACCESSIDS_FIELD_NUMBER = 7;
        private Internal.LongList userAccessIds_;

        /**
         * <code>repeated int64 userAccessIds = 7;</code>
         *
         * @return A list containing the userAccessIds.
         */
        @Override
        public List<Long>
        getUserAccessIdsList() {
            return userAccessIds_;
        }

        /**
         * <code>repeated int64 userAccessIds = 7;</code>
         *
         * @return The count of userAccessIds.
         */
        @Override
        public int getUserAccessIdsCount() {
            return userAccessIds_.size();
        }

        /**
         * <code>repeated int64 userAccessIds = 7;</code>
         *
         * @param index The index of the element to return.
         * @return The userAccessIds at the given index.
         */
        @Override
        public long getUserAccessIds(int index) {
            return userAccessIds_.getLong(index);
        }

        private int userAccessIdsMemoizedSerializedSize = -1;

        public static final int GROUPACCESSIDS_FIELD_NUMBER = 8;
        private Internal.LongList groupAccessIds_;

        /**
         * <code>repeated int64 groupAccessIds = 8;</code>
         *
         * @return A list containing the groupAccessIds.
         */
        @Override
        public List<Long>
        getGroupAccessIdsList() {
            return groupAccessIds_;
        }

        /**
         * <code>repeated int64 groupAccessIds = 8;</code>
         *
         * @return The count of groupAccessIds.
         */
        @Override
        public int getGroupAccessIdsCount() {
            return groupAccessIds_.size();
        }

        /**
         * <code>repeated int64 groupAccessIds = 8;</code>
         *
         * @param index The index of the element to return.
         * @return The groupAccessIds at the given index.
         */
        @Override
        public long getGroupAccessIds(int index) {
            return groupAccessIds_.getLong(index);
        }

        private int groupAccessIdsMemoizedSerializedSize = -1;

        public static final int FOLDERID_FIELD_NUMBER = 9;
        private long folderId_;

        /**
         * <code>int64 folderId = 9;</code>
         *
         * @return The folderId.
         */
        @Override
        public long getFolderId() {
            return folderId_;
        }

        public static final int PREFERREDVIEWER_FIELD_NUMBER = 10;
        private volatile Object preferredViewer_;

        /**
         * <code>string preferredViewer = 10;</code>
         *
         * @return The preferredViewer.
         */
        @Override
        public String getPreferredViewer() {
            Object ref = preferredViewer_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                preferredViewer_ = s;
                return s;
            }
        }

        /**
         * <code>string preferredViewer = 10;</code>
         *
         * @return The bytes for preferredViewer.
         */
        @Override
        public ByteString
        getPreferredViewerBytes() {
            Object ref = preferredViewer_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                preferredViewer_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int SOFT_DELETED_FIELD_NUMBER = 11;
        private volatile Object softDeleted_;

        /**
         * <code>string soft_deleted = 11;</code>
         *
         * @return The softDeleted.
         */
        @Override
        public String getSoftDeleted() {
            Object ref = softDeleted_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                softDeleted_ = s;
                return s;
            }
        }

        /**
         * <code>string soft_deleted = 11;</code>
         *
         * @return The bytes for softDeleted.
         */
        @Override
        public ByteString
        getSoftDeletedBytes() {
            Object ref = softDeleted_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                softDeleted_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int OWNERID_FIELD_NUMBER = 12;
        private volatile Object ownerId_;

        /**
         * <code>string ownerId = 12;</code>
         *
         * @return The ownerId.
         */
        @Override
        public String getOwnerId() {
            Object ref = ownerId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                ownerId_ = s;
                return s;
            }
        }

        /**
         * <code>string ownerId = 12;</code>
         *
         * @return The bytes for ownerId.
         */
        @Override
        public ByteString
        getOwnerIdBytes() {
            Object ref = ownerId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                ownerId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int BOARDIDS_FIELD_NUMBER = 13;
        private Internal.LongList boardIds_;

        /**
         * <code>repeated int64 boardIds = 13;</code>
         *
         * @return A list containing the boardIds.
         */
        @Override
        public List<Long>
        getBoardIdsList() {
            return boardIds_;
        }

        /**
         * <code>repeated int64 boardIds = 13;</code>
         *
         * @return The count of boardIds.
         */
        @Override
        public int getBoardIdsCount() {
            return boardIds_.size();
        }

        /**
         * <code>repeated int64 boardIds = 13;</code>
         *
         * @param index The index of the element to return.
         * @return The boardIds at the given index.
         */
        @Override
        public long getBoardIds(int index) {
            return boardIds_.getLong(index);
        }

        private int boardIdsMemoizedSerializedSize = -1;

        public static final int ISPERSONAL_FIELD_NUMBER = 14;
        private boolean isPersonal_;

        /**
         * <code>bool isPersonal = 14;</code>
         *
         * @return The isPersonal.
         */
        @Override
        public boolean getIsPersonal() {
            return isPersonal_;
        }

        public static final int FOLDERNAME_FIELD_NUMBER = 15;
        private volatile Object folderName_;

        /**
         * <code>string folderName = 15;</code>
         *
         * @return The folderName.
         */
        @Override
        public String getFolderName() {
            Object ref = folderName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                folderName_ = s;
                return s;
            }
        }

        /**
         * <code>string folderName = 15;</code>
         *
         * @return The bytes for folderName.
         */
        @Override
        public ByteString
        getFolderNameBytes() {
            Object ref = folderName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                folderName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int MODEL_FIELD_NUMBER = 16;
        private volatile Object model_;

        /**
         * <code>string model = 16;</code>
         *
         * @return The model.
         */
        @Override
        public String getModel() {
            Object ref = model_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                model_ = s;
                return s;
            }
        }

        /**
         * <code>string model = 16;</code>
         *
         * @return The bytes for model.
         */
        @Override
        public ByteString
        getModelBytes() {
            Object ref = model_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                model_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int INDEXEDAT_FIELD_NUMBER = 17;
        private volatile Object indexedAt_;

        /**
         * <code>string indexedAt = 17;</code>
         *
         * @return The indexedAt.
         */
        @Override
        public String getIndexedAt() {
            Object ref = indexedAt_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                indexedAt_ = s;
                return s;
            }
        }

        /**
         * <code>string indexedAt = 17;</code>
         *
         * @return The bytes for indexedAt.
         */
        @Override
        public ByteString
        getIndexedAtBytes() {
            Object ref = indexedAt_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                indexedAt_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            getSerializedSize();
            if (!getContentIdBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 1, contentId_);
            }
            if (!getTitleBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 2, title_);
            }
            if (!getDescriptionBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 3, description_);
            }
            if (viewCount_ != 0L) {
                output.writeInt64(4, viewCount_);
            }
            if (!getTypeBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 5, type_);
            }
            if (!getUniqueIdBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 6, uniqueId_);
            }
            if (getUserAccessIdsList().size() > 0) {
                output.writeUInt32NoTag(58);
                output.writeUInt32NoTag(userAccessIdsMemoizedSerializedSize);
            }
            for (int i = 0; i < userAccessIds_.size(); i++) {
                output.writeInt64NoTag(userAccessIds_.getLong(i));
            }
            if (getGroupAccessIdsList().size() > 0) {
                output.writeUInt32NoTag(66);
                output.writeUInt32NoTag(groupAccessIdsMemoizedSerializedSize);
            }
            for (int i = 0; i < groupAccessIds_.size(); i++) {
                output.writeInt64NoTag(groupAccessIds_.getLong(i));
            }
            if (folderId_ != 0L) {
                output.writeInt64(9, folderId_);
            }
            if (!getPreferredViewerBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 10, preferredViewer_);
            }
            if (!getSoftDeletedBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 11, softDeleted_);
            }
            if (!getOwnerIdBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 12, ownerId_);
            }
            if (getBoardIdsList().size() > 0) {
                output.writeUInt32NoTag(106);
                output.writeUInt32NoTag(boardIdsMemoizedSerializedSize);
            }
            for (int i = 0; i < boardIds_.size(); i++) {
                output.writeInt64NoTag(boardIds_.getLong(i));
            }
            if (isPersonal_ != false) {
                output.writeBool(14, isPersonal_);
            }
            if (!getFolderNameBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 15, folderName_);
            }
            if (!getModelBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 16, model_);
            }
            if (!getIndexedAtBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 17, indexedAt_);
            }
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (!getContentIdBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(1, contentId_);
            }
            if (!getTitleBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(2, title_);
            }
            if (!getDescriptionBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(3, description_);
            }
            if (viewCount_ != 0L) {
                size += CodedOutputStream
                        .computeInt64Size(4, viewCount_);
            }
            if (!getTypeBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(5, type_);
            }
            if (!getUniqueIdBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(6, uniqueId_);
            }
            {
                int dataSize = 0;
                for (int i = 0; i < userAccessIds_.size(); i++) {
                    dataSize += CodedOutputStream
                            .computeInt64SizeNoTag(userAccessIds_.getLong(i));
                }
                size += dataSize;
                if (!getUserAccessIdsList().isEmpty()) {
                    size += 1;
                    size += CodedOutputStream
                            .computeInt32SizeNoTag(dataSize);
                }
                userAccessIdsMemoizedSerializedSize = dataSize;
            }
            {
                int dataSize = 0;
                for (int i = 0; i < groupAccessIds_.size(); i++) {
                    dataSize += CodedOutputStream
                            .computeInt64SizeNoTag(groupAccessIds_.getLong(i));
                }
                size += dataSize;
                if (!getGroupAccessIdsList().isEmpty()) {
                    size += 1;
                    size += CodedOutputStream
                            .computeInt32SizeNoTag(dataSize);
                }
                groupAccessIdsMemoizedSerializedSize = dataSize;
            }
            if (folderId_ != 0L) {
                size += CodedOutputStream
                        .computeInt64Size(9, folderId_);
            }
            if (!getPreferredViewerBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(10, preferredViewer_);
            }
            if (!getSoftDeletedBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(11, softDeleted_);
            }
            if (!getOwnerIdBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(12, ownerId_);
            }
            {
                int dataSize = 0;
                for (int i = 0; i < boardIds_.size(); i++) {
                    dataSize += CodedOutputStream
                            .computeInt64SizeNoTag(boardIds_.getLong(i));
                }
                size += dataSize;
                if (!getBoardIdsList().isEmpty()) {
                    size += 1;
                    size += CodedOutputStream
                            .computeInt32SizeNoTag(dataSize);
                }
                boardIdsMemoizedSerializedSize = dataSize;
            }
            if (isPersonal_ != false) {
                size += CodedOutputStream
                        .computeBoolSize(14, isPersonal_);
            }
            if (!getFolderNameBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(15, folderName_);
            }
            if (!getModelBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(16, model_);
            }
            if (!getIndexedAtBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(17, indexedAt_);
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof IndexableContent)) {
                return super.equals(obj);
            }
            IndexableContent other = (IndexableContent) obj;

            if (!getContentId()
                    .equals(other.getContentId())) return false;
            if (!getTitle()
                    .equals(other.getTitle())) return false;
            if (!getDescription()
                    .equals(other.getDescription())) return false;
            if (getViewCount()
                    != other.getViewCount()) return false;
            if (!getType()
                    .equals(other.getType())) return false;
            if (!getUniqueId()
                    .equals(other.getUniqueId())) return false;
            if (!getUserAccessIdsList()
                    .equals(other.getUserAccessIdsList())) return false;
            if (!getGroupAccessIdsList()
                    .equals(other.getGroupAccessIdsList())) return false;
            if (getFolderId()
                    != other.getFolderId()) return false;
            if (!getPreferredViewer()
                    .equals(other.getPreferredViewer())) return false;
            if (!getSoftDeleted()
                    .equals(other.getSoftDeleted())) return false;
            if (!getOwnerId()
                    .equals(other.getOwnerId())) return false;
            if (!getBoardIdsList()
                    .equals(other.getBoardIdsList())) return false;
            if (getIsPersonal()
                    != other.getIsPersonal()) return false;
            if (!getFolderName()
                    .equals(other.getFolderName())) return false;
            if (!getModel()
                    .equals(other.getModel())) return false;
            if (!getIndexedAt()
                    .equals(other.getIndexedAt())) return false;
            if (!unknownFields.equals(other.unknownFields)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + CONTENTID_FIELD_NUMBER;
            hash = (53 * hash) + getContentId().hashCode();
            hash = (37 * hash) + TITLE_FIELD_NUMBER;
            hash = (53 * hash) + getTitle().hashCode();
            hash = (37 * hash) + DESCRIPTION_FIELD_NUMBER;
            hash = (53 * hash) + getDescription().hashCode();
            hash = (37 * hash) + VIEWCOUNT_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getViewCount());
            hash = (37 * hash) + TYPE_FIELD_NUMBER;
            hash = (53 * hash) + getType().hashCode();
            hash = (37 * hash) + UNIQUEID_FIELD_NUMBER;
            hash = (53 * hash) + getUniqueId().hashCode();
            if (getUserAccessIdsCount() > 0) {
                hash = (37 * hash) + USERACCESSIDS_FIELD_NUMBER;
                hash = (53 * hash) + getUserAccessIdsList().hashCode();
            }
            if (getGroupAccessIdsCount() > 0) {
                hash = (37 * hash) + GROUPACCESSIDS_FIELD_NUMBER;
                hash = (53 * hash) + getGroupAccessIdsList().hashCode();
            }
            hash = (37 * hash) + FOLDERID_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getFolderId());
            hash = (37 * hash) + PREFERREDVIEWER_FIELD_NUMBER;
            hash = (53 * hash) + getPreferredViewer().hashCode();
            hash = (37 * hash) + SOFT_DELETED_FIELD_NUMBER;
            hash = (53 * hash) + getSoftDeleted().hashCode();
            hash = (37 * hash) + OWNERID_FIELD_NUMBER;
            hash = (53 * hash) + getOwnerId().hashCode();
            if (getBoardIdsCount() > 0) {
                hash = (37 * hash) + BOARDIDS_FIELD_NUMBER;
                hash = (53 * hash) + getBoardIdsList().hashCode();
            }
            hash = (37 * hash) + ISPERSONAL_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getIsPersonal());
            hash = (37 * hash) + FOLDERNAME_FIELD_NUMBER;
            hash = (53 * hash) + getFolderName().hashCode();
            hash = (37 * hash) + MODEL_FIELD_NUMBER;
            hash = (53 * hash) + getModel().hashCode();
            hash = (37 * hash) + INDEXEDAT_FIELD_NUMBER;
            hash = (53 * hash) + getIndexedAt().hashCode();
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static IndexableContent parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static IndexableContent parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static IndexableContent parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static IndexableContent parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static IndexableContent parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static IndexableContent parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static IndexableContent parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static IndexableContent parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static IndexableContent parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static IndexableContent parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static IndexableContent parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static IndexableContent parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(IndexableContent prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code com.valdavio.search.proto.IndexableContent}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:com.valdavio.search.proto.IndexableContent)
                IndexableContentOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return internal_static_com_valdavio_search_proto_IndexableContent_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return internal_static_com_valdavio_search_proto_IndexableContent_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                IndexableContent.class, Builder.class);
            }

            // Construct using com.valdavio.search.proto.IndexableContentOuterClass.IndexableContent.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (IndexableContent.alwaysUseFieldBuilders) {
                }
            }

            @Override
            public Builder clear() {
                super.clear();
                contentId_ = "";

                title_ = "";

                description_ = "";

                viewCount_ = 0L;

                type_ = "";

                uniqueId_ = "";

                userAccessIds_ = emptyLongList();
                bitField0_ = (bitField0_ & ~0x00000001);
                groupAccessIds_ = emptyLongList();
                bitField0_ = (bitField0_ & ~0x00000002);
                folderId_ = 0L;

                preferredViewer_ = "";

                softDeleted_ = "";

                ownerId_ = "";

                boardIds_ = emptyLongList();
                bitField0_ = (bitField0_ & ~0x00000004);
                isPersonal_ = false;

                folderName_ = "";

                model_ = "";

                indexedAt_ = "";

                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return internal_static_com_valdavio_search_proto_IndexableContent_descriptor;
            }

            @Override
            public IndexableContent getDefaultInstanceForType() {
                return IndexableContent.getDefaultInstance();
            }

            @Override
            public IndexableContent build() {
                IndexableContent result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public IndexableContent buildPartial() {
                IndexableContent result = new IndexableContent(this);
                int from_bitField0_ = bitField0_;
                result.contentId_ = contentId_;
                result.title_ = title_;
                result.description_ = description_;
                result.viewCount_ = viewCount_;
                result.type_ = type_;
                result.uniqueId_ = uniqueId_;
                if (((bitField0_ & 0x00000001) != 0)) {
                    userAccessIds_.makeImmutable();
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.userAccessIds_ = userAccessIds_;
                if (((bitField0_ & 0x00000002) != 0)) {
                    groupAccessIds_.makeImmutable();
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.groupAccessIds_ = groupAccessIds_;
                result.folderId_ = folderId_;
                result.preferredViewer_ = preferredViewer_;
                result.softDeleted_ = softDeleted_;
                result.ownerId_ = ownerId_;
                if (((bitField0_ & 0x00000004) != 0)) {
                    boardIds_.makeImmutable();
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.boardIds_ = boardIds_;
                result.isPersonal_ = isPersonal_;
                result.folderName_ = folderName_;
                result.model_ = model_;
                result.indexedAt_ = indexedAt_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index,
                    Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof IndexableContent) {
                    return mergeFrom((IndexableContent) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(IndexableContent other) {
                if (other == IndexableContent.getDefaultInstance()) return this;
                if (!other.getContentId().isEmpty()) {
                    contentId_ = other.contentId_;
                    onChanged();
                }
                if (!other.getTitle().isEmpty()) {
                    title_ = other.title_;
                    onChanged();
                }
                if (!other.getDescription().isEmpty()) {
                    description_ = other.description_;
                    onChanged();
                }
                if (other.getViewCount() != 0L) {
                    setViewCount(other.getViewCount());
                }
                if (!other.getType().isEmpty()) {
                    type_ = other.type_;
                    onChanged();
                }
                if (!other.getUniqueId().isEmpty()) {
                    uniqueId_ = other.uniqueId_;
                    onChanged();
                }
                if (!other.userAccessIds_.isEmpty()) {
                    if (userAccessIds_.isEmpty()) {
                        userAccessIds_ = other.userAccessIds_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureUserAccessIdsIsMutable();
                        userAccessIds_.addAll(other.userAccessIds_);
                    }
                    onChanged();
                }
                if (!other.groupAccessIds_.isEmpty()) {
                    if (groupAccessIds_.isEmpty()) {
                        groupAccessIds_ = other.groupAccessIds_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        ensureGroupAccessIdsIsMutable();
                        groupAccessIds_.addAll(other.groupAccessIds_);
                    }
                    onChanged();
                }
                if (other.getFolderId() != 0L) {
                    setFolderId(other.getFolderId());
                }
                if (!other.getPreferredViewer().isEmpty()) {
                    preferredViewer_ = other.preferredViewer_;
                    onChanged();
                }
                if (!other.getSoftDeleted().isEmpty()) {
                    softDeleted_ = other.softDeleted_;
                    onChanged();
                }
                if (!other.getOwnerId().isEmpty()) {
                    ownerId_ = other.ownerId_;
                    onChanged();
                }
                if (!other.boardIds_.isEmpty()) {
                    if (boardIds_.isEmpty()) {
                        boardIds_ = other.boardIds_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                    } else {
                        ensureBoardIdsIsMutable();
                        boardIds_.addAll(other.boardIds_);
                    }
                    onChanged();
                }
                if (other.getIsPersonal() != false) {
                    setIsPersonal(other.getIsPersonal());
                }
                if (!other.getFolderName().isEmpty()) {
                    folderName_ = other.folderName_;
                    onChanged();
                }
                if (!other.getModel().isEmpty()) {
                    model_ = other.model_;
                    onChanged();
                }
                if (!other.getIndexedAt().isEmpty()) {
                    indexedAt_ = other.indexedAt_;
                    onChanged();
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                IndexableContent parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (IndexableContent) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private int bitField0_;

            private Object contentId_ = "";

            /**
             * <code>string contentId = 1;</code>
             *
             * @return The contentId.
             */
            public String getContentId() {
                Object ref = contentId_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    contentId_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>string contentId = 1;</code>
             *
             * @return The bytes for contentId.
             */
            public ByteString
            getContentIdBytes() {
                Object ref = contentId_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    contentId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>string contentId = 1;</code>
             *
             * @param value The contentId to set.
             * @return This builder for chaining.
             */
            public Builder setContentId(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                contentId_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string contentId = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearContentId() {

                contentId_ = getDefaultInstance().getContentId();
                onChanged();
                return this;
            }

            /**
             * <code>string contentId = 1;</code>
             *
             * @param value The bytes for contentId to set.
             * @return This builder for chaining.
             */
            public Builder setContentIdBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                contentId_ = value;
                onChanged();
                return this;
            }

            private Object title_ = "";

            /**
             * <code>string title = 2;</code>
             *
             * @return The title.
             */
            public String getTitle() {
                Object ref = title_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    title_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>string title = 2;</code>
             *
             * @return The bytes for title.
             */
            public ByteString
            getTitleBytes() {
                Object ref = title_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    title_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>string title = 2;</code>
             *
             * @param value The title to set.
             * @return This builder for chaining.
             */
            public Builder setTitle(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                title_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string title = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearTitle() {

                title_ = getDefaultInstance().getTitle();
                onChanged();
                return this;
            }

            /**
             * <code>string title = 2;</code>
             *
             * @param value The bytes for title to set.
             * @return This builder for chaining.
             */
            public Builder setTitleBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                title_ = value;
                onChanged();
                return this;
            }

            private Object description_ = "";

            /**
             * <code>string description = 3;</code>
             *
             * @return The description.
             */
            public String getDescription() {
                Object ref = description_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    description_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>string description = 3;</code>
             *
             * @return The bytes for description.
             */
            public ByteString
            getDescriptionBytes() {
                Object ref = description_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    description_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>string description = 3;</code>
             *
             * @param value The description to set.
             * @return This builder for chaining.
             */
            public Builder setDescription(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                description_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string description = 3;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearDescription() {

                description_ = getDefaultInstance().getDescription();
                onChanged();
                return this;
            }

            /**
             * <code>string description = 3;</code>
             *
             * @param value The bytes for description to set.
             * @return This builder for chaining.
             */
            public Builder setDescriptionBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                description_ = value;
                onChanged();
                return this;
            }

            private long viewCount_;

            /**
             * <code>int64 viewCount = 4;</code>
             *
             * @return The viewCount.
             */
            @Override
            public long getViewCount() {
                return viewCount_;
            }

            /**
             * <code>int64 viewCount = 4;</code>
             *
             * @param value The viewCount to set.
             * @return This builder for chaining.
             */
            public Builder setViewCount(long value) {

                viewCount_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>int64 viewCount = 4;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearViewCount() {

                viewCount_ = 0L;
                onChanged();
                return this;
            }

            private Object type_ = "";

            /**
             * <code>string type = 5;</code>
             *
             * @return The type.
             */
            public String getType() {
                Object ref = type_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    type_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>string type = 5;</code>
             *
             * @return The bytes for type.
             */
            public ByteString
            getTypeBytes() {
                Object ref = type_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    type_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>string type = 5;</code>
             *
             * @param value The type to set.
             * @return This builder for chaining.
             */
            public Builder setType(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                type_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string type = 5;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearType() {

                type_ = getDefaultInstance().getType();
                onChanged();
                return this;
            }

            /**
             * <code>string type = 5;</code>
             *
             * @param value The bytes for type to set.
             * @return This builder for chaining.
             */
            public Builder setTypeBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                type_ = value;
                onChanged();
                return this;
            }

            private Object uniqueId_ = "";

            /**
             * <code>string uniqueId = 6;</code>
             *
             * @return The uniqueId.
             */
            public String getUniqueId() {
                Object ref = uniqueId_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    uniqueId_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>string uniqueId = 6;</code>
             *
             * @return The bytes for uniqueId.
             */
            public ByteString
            getUniqueIdBytes() {
                Object ref = uniqueId_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    uniqueId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>string uniqueId = 6;</code>
             *
             * @param value The uniqueId to set.
             * @return This builder for chaining.
             */
            public Builder setUniqueId(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                uniqueId_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string uniqueId = 6;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearUniqueId() {

                uniqueId_ = getDefaultInstance().getUniqueId();
                onChanged();
                return this;
            }

            /**
             * <code>string uniqueId = 6;</code>
             *
             * @param value The bytes for uniqueId to set.
             * @return This builder for chaining.
             */
            public Builder setUniqueIdBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                uniqueId_ = value;
                onChanged();
                return this;
            }

            private Internal.LongList userAccessIds_ = emptyLongList();

            private void ensureUserAccessIdsIsMutable() {
                if (!((bitField0_ & 0x00000001) != 0)) {
                    userAccessIds_ = mutableCopy(userAccessIds_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * <code>repeated int64 userAccessIds = 7;</code>
             *
             * @return A list containing the userAccessIds.
             */
            public List<Long>
            getUserAccessIdsList() {
                return ((bitField0_ & 0x00000001) != 0) ?
                        Collections.unmodifiableList(userAccessIds_) : userAccessIds_;
            }

            /**
             * <code>repeated int64 userAccessIds = 7;</code>
             *
             * @return The count of userAccessIds.
             */
            public int getUserAccessIdsCount() {
                return userAccessIds_.size();
            }

            /**
             * <code>repeated int64 userAccessIds = 7;</code>
             *
             * @param index The index of the element to return.
             * @return The userAccessIds at the given index.
             */
            public long getUserAccessIds(int index) {
                return userAccessIds_.getLong(index);
            }

            /**
             * <code>repeated int64 userAccessIds = 7;</code>
             *
             * @param index The index to set the value at.
             * @param value The userAccessIds to set.
             * @return This builder for chaining.
             */
            public Builder setUserAccessIds(
                    int index, long value) {
                ensureUserAccessIdsIsMutable();
                userAccessIds_.setLong(index, value);
                onChanged();
                return this;
            }

            /**
             * <code>repeated int64 userAccessIds = 7;</code>
             *
             * @param value The userAccessIds to add.
             * @return This builder for chaining.
             */
            public Builder addUserAccessIds(long value) {
                ensureUserAccessIdsIsMutable();
                userAccessIds_.addLong(value);
                onChanged();
                return this;
            }

            /**
             * <code>repeated int64 userAccessIds = 7;</code>
             *
             * @param values The userAccessIds to add.
             * @return This builder for chaining.
             */
            public Builder addAllUserAccessIds(
                    Iterable<? extends Long> values) {
                ensureUserAccessIdsIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, userAccessIds_);
                onChanged();
                return this;
            }

            /**
             * <code>repeated int64 userAccessIds = 7;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearUserAccessIds() {
                userAccessIds_ = emptyLongList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
                return this;
            }

            private Internal.LongList groupAccessIds_ = emptyLongList();

            private void ensureGroupAccessIdsIsMutable() {
                if (!((bitField0_ & 0x00000002) != 0)) {
                    groupAccessIds_ = mutableCopy(groupAccessIds_);
                    bitField0_ |= 0x00000002;
                }
            }

            /**
             * <code>repeated int64 groupAccessIds = 8;</code>
             *
             * @return A list containing the groupAccessIds.
             */
            public List<Long>
            getGroupAccessIdsList() {
                return ((bitField0_ & 0x00000002) != 0) ?
                        Collections.unmodifiableList(groupAccessIds_) : groupAccessIds_;
            }

            /**
             * <code>repeated int64 groupAccessIds = 8;</code>
             *
             * @return The count of groupAccessIds.
             */
            public int getGroupAccessIdsCount() {
                return groupAccessIds_.size();
            }

            /**
             * <code>repeated int64 groupAccessIds = 8;</code>
             *
             * @param index The index of the element to return.
             * @return The groupAccessIds at the given index.
             */
            public long getGroupAccessIds(int index) {
                return groupAccessIds_.getLong(index);
            }

            /**
             * <code>repeated int64 groupAccessIds = 8;</code>
             *
             * @param index The index to set the value at.
             * @param value The groupAccessIds to set.
             * @return This builder for chaining.
             */
            public Builder setGroupAccessIds(
                    int index, long value) {
                ensureGroupAccessIdsIsMutable();
                groupAccessIds_.setLong(index, value);
                onChanged();
                return this;
            }

            /**
             * <code>repeated int64 groupAccessIds = 8;</code>
             *
             * @param value The groupAccessIds to add.
             * @return This builder for chaining.
             */
            public Builder addGroupAccessIds(long value) {
                ensureGroupAccessIdsIsMutable();
                groupAccessIds_.addLong(value);
                onChanged();
                return this;
            }

            /**
             * <code>repeated int64 groupAccessIds = 8;</code>
             *
             * @param values The groupAccessIds to add.
             * @return This builder for chaining.
             */
            public Builder addAllGroupAccessIds(
                    Iterable<? extends Long> values) {
                ensureGroupAccessIdsIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, groupAccessIds_);
                onChanged();
                return this;
            }

            /**
             * <code>repeated int64 groupAccessIds = 8;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearGroupAccessIds() {
                groupAccessIds_ = emptyLongList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
                return this;
            }

            private long folderId_;

            /**
             * <code>int64 folderId = 9;</code>
             *
             * @return The folderId.
             */
            @Override
            public long getFolderId() {
                return folderId_;
            }

            /**
             * <code>int64 folderId = 9;</code>
             *
             * @param value The folderId to set.
             * @return This builder for chaining.
             */
            public Builder setFolderId(long value) {

                folderId_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>int64 folderId = 9;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearFolderId() {

                folderId_ = 0L;
                onChanged();
                return this;
            }

            private Object preferredViewer_ = "";

            /**
             * <code>string preferredViewer = 10;</code>
             *
             * @return The preferredViewer.
             */
            public String getPreferredViewer() {
                Object ref = preferredViewer_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    preferredViewer_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>string preferredViewer = 10;</code>
             *
             * @return The bytes for preferredViewer.
             */
            public ByteString
            getPreferredViewerBytes() {
                Object ref = preferredViewer_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    preferredViewer_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>string preferredViewer = 10;</code>
             *
             * @param value The preferredViewer to set.
             * @return This builder for chaining.
             */
            public Builder setPreferredViewer(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                preferredViewer_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string preferredViewer = 10;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearPreferredViewer() {

                preferredViewer_ = getDefaultInstance().getPreferredViewer();
                onChanged();
                return this;
            }

            /**
             * <code>string preferredViewer = 10;</code>
             *
             * @param value The bytes for preferredViewer to set.
             * @return This builder for chaining.
             */
            public Builder setPreferredViewerBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                preferredViewer_ = value;
                onChanged();
                return this;
            }

            private Object softDeleted_ = "";

            /**
             * <code>string soft_deleted = 11;</code>
             *
             * @return The softDeleted.
             */
            public String getSoftDeleted() {
                Object ref = softDeleted_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    softDeleted_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>string soft_deleted = 11;</code>
             *
             * @return The bytes for softDeleted.
             */
            public ByteString
            getSoftDeletedBytes() {
                Object ref = softDeleted_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    softDeleted_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>string soft_deleted = 11;</code>
             *
             * @param value The softDeleted to set.
             * @return This builder for chaining.
             */
            public Builder setSoftDeleted(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                softDeleted_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string soft_deleted = 11;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearSoftDeleted() {

                softDeleted_ = getDefaultInstance().getSoftDeleted();
                onChanged();
                return this;
            }

            /**
             * <code>string soft_deleted = 11;</code>
             *
             * @param value The bytes for softDeleted to set.
             * @return This builder for chaining.
             */
            public Builder setSoftDeletedBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                softDeleted_ = value;
                onChanged();
                return this;
            }

            private Object ownerId_ = "";

            /**
             * <code>string ownerId = 12;</code>
             *
             * @return The ownerId.
             */
            public String getOwnerId() {
                Object ref = ownerId_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    ownerId_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>string ownerId = 12;</code>
             *
             * @return The bytes for ownerId.
             */
            public ByteString
            getOwnerIdBytes() {
                Object ref = ownerId_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    ownerId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>string ownerId = 12;</code>
             *
             * @param value The ownerId to set.
             * @return This builder for chaining.
             */
            public Builder setOwnerId(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                ownerId_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string ownerId = 12;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearOwnerId() {

                ownerId_ = getDefaultInstance().getOwnerId();
                onChanged();
                return this;
            }

            /**
             * <code>string ownerId = 12;</code>
             *
             * @param value The bytes for ownerId to set.
             * @return This builder for chaining.
             */
            public Builder setOwnerIdBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                ownerId_ = value;
                onChanged();
                return this;
            }

            private Internal.LongList boardIds_ = emptyLongList();

            private void ensureBoardIdsIsMutable() {
                if (!((bitField0_ & 0x00000004) != 0)) {
                    boardIds_ = mutableCopy(boardIds_);
                    bitField0_ |= 0x00000004;
                }
            }

            /**
             * <code>repeated int64 boardIds = 13;</code>
             *
             * @return A list containing the boardIds.
             */
            public List<Long>
            getBoardIdsList() {
                return ((bitField0_ & 0x00000004) != 0) ?
                        Collections.unmodifiableList(boardIds_) : boardIds_;
            }

            /**
             * <code>repeated int64 boardIds = 13;</code>
             *
             * @return The count of boardIds.
             */
            public int getBoardIdsCount() {
                return boardIds_.size();
            }

            /**
             * <code>repeated int64 boardIds = 13;</code>
             *
             * @param index The index of the element to return.
             * @return The boardIds at the given index.
             */
            public long getBoardIds(int index) {
                return boardIds_.getLong(index);
            }

            /**
             * <code>repeated int64 boardIds = 13;</code>
             *
             * @param index The index to set the value at.
             * @param value The boardIds to set.
             * @return This builder for chaining.
             */
            public Builder setBoardIds(
                    int index, long value) {
                ensureBoardIdsIsMutable();
                boardIds_.setLong(index, value);
                onChanged();
                return this;
            }

            /**
             * <code>repeated int64 boardIds = 13;</code>
             *
             * @param value The boardIds to add.
             * @return This builder for chaining.
             */
            public Builder addBoardIds(long value) {
                ensureBoardIdsIsMutable();
                boardIds_.addLong(value);
                onChanged();
                return this;
            }

            /**
             * <code>repeated int64 boardIds = 13;</code>
             *
             * @param values The boardIds to add.
             * @return This builder for chaining.
             */
            public Builder addAllBoardIds(
                    Iterable<? extends Long> values) {
                ensureBoardIdsIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, boardIds_);
                onChanged();
                return this;
            }

            /**
             * <code>repeated int64 boardIds = 13;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearBoardIds() {
                boardIds_ = emptyLongList();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
                return this;
            }

            private boolean isPersonal_;

            /**
             * <code>bool isPersonal = 14;</code>
             *
             * @return The isPersonal.
             */
            @Override
            public boolean getIsPersonal() {
                return isPersonal_;
            }

            /**
             * <code>bool isPersonal = 14;</code>
             *
             * @param value The isPersonal to set.
             * @return This builder for chaining.
             */
            public Builder setIsPersonal(boolean value) {

                isPersonal_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>bool isPersonal = 14;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearIsPersonal() {

                isPersonal_ = false;
                onChanged();
                return this;
            }

            private Object folderName_ = "";

            /**
             * <code>string folderName = 15;</code>
             *
             * @return The folderName.
             */
            public String getFolderName() {
                Object ref = folderName_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    folderName_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>string folderName = 15;</code>
             *
             * @return The bytes for folderName.
             */
            public ByteString
            getFolderNameBytes() {
                Object ref = folderName_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    folderName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>string folderName = 15;</code>
             *
             * @param value The folderName to set.
             * @return This builder for chaining.
             */
            public Builder setFolderName(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                folderName_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string folderName = 15;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearFolderName() {

                folderName_ = getDefaultInstance().getFolderName();
                onChanged();
                return this;
            }

            /**
             * <code>string folderName = 15;</code>
             *
             * @param value The bytes for folderName to set.
             * @return This builder for chaining.
             */
            public Builder setFolderNameBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                folderName_ = value;
                onChanged();
                return this;
            }

            private Object model_ = "";

            /**
             * <code>string model = 16;</code>
             *
             * @return The model.
             */
            public String getModel() {
                Object ref = model_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    model_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>string model = 16;</code>
             *
             * @return The bytes for model.
             */
            public ByteString
            getModelBytes() {
                Object ref = model_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    model_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>string model = 16;</code>
             *
             * @param value The model to set.
             * @return This builder for chaining.
             */
            public Builder setModel(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                model_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string model = 16;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearModel() {

                model_ = getDefaultInstance().getModel();
                onChanged();
                return this;
            }

            /**
             * <code>string model = 16;</code>
             *
             * @param value The bytes for model to set.
             * @return This builder for chaining.
             */
            public Builder setModelBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                model_ = value;
                onChanged();
                return this;
            }

            private Object indexedAt_ = "";

            /**
             * <code>string indexedAt = 17;</code>
             *
             * @return The indexedAt.
             */
            public String getIndexedAt() {
                Object ref = indexedAt_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    indexedAt_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>string indexedAt = 17;</code>
             *
             * @return The bytes for indexedAt.
             */
            public ByteString
            getIndexedAtBytes() {
                Object ref = indexedAt_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    indexedAt_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>string indexedAt = 17;</code>
             *
             * @param value The indexedAt to set.
             * @return This builder for chaining.
             */
            public Builder setIndexedAt(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                indexedAt_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>string indexedAt = 17;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearIndexedAt() {

                indexedAt_ = getDefaultInstance().getIndexedAt();
                onChanged();
                return this;
            }

            /**
             * <code>string indexedAt = 17;</code>
             *
             * @param value The bytes for indexedAt to set.
             * @return This builder for chaining.
             */
            public Builder setIndexedAtBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);

                indexedAt_ = value;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:com.valdavio.search.proto.IndexableContent)
        }

        // @@protoc_insertion_point(class_scope:com.valdavio.search.proto.IndexableContent)
        private static final IndexableContent DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new IndexableContent();
        }

        public static IndexableContent getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<IndexableContent>
                PARSER = new AbstractParser<IndexableContent>() {
            @Override
            public IndexableContent parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new IndexableContent(input, extensionRegistry);
            }
        };

        public static Parser<IndexableContent> parser() {
            return PARSER;
        }

        @Override
        public Parser<IndexableContent> getParserForType() {
            return PARSER;
        }

        @Override
        public IndexableContent getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }


    public interface IndexableContentOrBuilder extends
            // @@protoc_insertion_point(interface_extends:com.valdavio.search.proto.IndexableContent)
            MessageOrBuilder {

        /**
         * <code>string contentId = 1;</code>
         *
         * @return The contentId.
         */
        String getContentId();

        /**
         * <code>string contentId = 1;</code>
         *
         * @return The bytes for contentId.
         */
        ByteString
        getContentIdBytes();

        /**
         * <code>string title = 2;</code>
         *
         * @return The title.
         */
        String getTitle();

        /**
         * <code>string title = 2;</code>
         *
         * @return The bytes for title.
         */
        ByteString
        getTitleBytes();

        /**
         * <code>string description = 3;</code>
         *
         * @return The description.
         */
        String getDescription();

        /**
         * <code>string description = 3;</code>
         *
         * @return The bytes for description.
         */
        ByteString
        getDescriptionBytes();

        /**
         * <code>int64 viewCount = 4;</code>
         *
         * @return The viewCount.
         */
        long getViewCount();

        /**
         * <code>string type = 5;</code>
         *
         * @return The type.
         */
        String getType();

        /**
         * <code>string type = 5;</code>
         *
         * @return The bytes for type.
         */
        ByteString
        getTypeBytes();

        /**
         * <code>string uniqueId = 6;</code>
         *
         * @return The uniqueId.
         */
        String getUniqueId();

        /**
         * <code>string uniqueId = 6;</code>
         *
         * @return The bytes for uniqueId.
         */
        ByteString
        getUniqueIdBytes();

        /**
         * <code>repeated int64 userAccessIds = 7;</code>
         *
         * @return A list containing the userAccessIds.
         */
        List<Long> getUserAccessIdsList();

        /**
         * <code>repeated int64 userAccessIds = 7;</code>
         *
         * @return The count of userAccessIds.
         */
        int getUserAccessIdsCount();

        /**
         * <code>repeated int64 userAccessIds = 7;</code>
         *
         * @param index The index of the element to return.
         * @return The userAccessIds at the given index.
         */
        long getUserAccessIds(int index);

        /**
         * <code>repeated int64 groupAccessIds = 8;</code>
         *
         * @return A list containing the groupAccessIds.
         */
        List<Long> getGroupAccessIdsList();

        /**
         * <code>repeated int64 groupAccessIds = 8;</code>
         *
         * @return The count of groupAccessIds.
         */
        int getGroupAccessIdsCount();

        /**
         * <code>repeated int64 groupAccessIds = 8;</code>
         *
         * @param index The index of the element to return.
         * @return The groupAccessIds at the given index.
         */
        long getGroupAccessIds(int index);

        /**
         * <code>int64 folderId = 9;</code>
         *
         * @return The folderId.
         */
        long getFolderId();

        /**
         * <code>string preferredViewer = 10;</code>
         *
         * @return The preferredViewer.
         */
        String getPreferredViewer();

        /**
         * <code>string preferredViewer = 10;</code>
         *
         * @return The bytes for preferredViewer.
         */
        ByteString
        getPreferredViewerBytes();

        /**
         * <code>string soft_deleted = 11;</code>
         *
         * @return The softDeleted.
         */
        String getSoftDeleted();

        /**
         * <code>string soft_deleted = 11;</code>
         *
         * @return The bytes for softDeleted.
         */
        ByteString
        getSoftDeletedBytes();

        /**
         * <code>string ownerId = 12;</code>
         *
         * @return The ownerId.
         */
        String getOwnerId();

        /**
         * <code>string ownerId = 12;</code>
         *
         * @return The bytes for ownerId.
         */
        ByteString
        getOwnerIdBytes();

        /**
         * <code>repeated int64 boardIds = 13;</code>
         *
         * @return A list containing the boardIds.
         */
        List<Long> getBoardIdsList();

        /**
         * <code>repeated int64 boardIds = 13;</code>
         *
         * @return The count of boardIds.
         */
        int getBoardIdsCount();

        /**
         * <code>repeated int64 boardIds = 13;</code>
         *
         * @param index The index of the element to return.
         * @return The boardIds at the given index.
         */
        long getBoardIds(int index);

        /**
         * <code>bool isPersonal = 14;</code>
         *
         * @return The isPersonal.
         */
        boolean getIsPersonal();

        /**
         * <code>string folderName = 15;</code>
         *
         * @return The folderName.
         */
        String getFolderName();

        /**
         * <code>string folderName = 15;</code>
         *
         * @return The bytes for folderName.
         */
        ByteString
        getFolderNameBytes();

        /**
         * <code>string model = 16;</code>
         *
         * @return The model.
         */
        String getModel();

        /**
         * <code>string model = 16;</code>
         *
         * @return The bytes for model.
         */
        ByteString
        getModelBytes();

        /**
         * <code>string indexedAt = 17;</code>
         *
         * @return The indexedAt.
         */
        String getIndexedAt();

        /**
         * <code>string indexedAt = 17;</code>
         *
         * @return The bytes for indexedAt.
         */
        ByteString
        getIndexedAtBytes();
    }
}
