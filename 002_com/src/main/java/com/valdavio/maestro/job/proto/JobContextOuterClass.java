/*
 * Defines two protobuf message types, JobContext and Task, each with an immutable message class, a
 * mutable Builder and a read-only OrBuilder interface, plus the static file descriptor that
 * connects them to protobuf reflection. Incoming bytes go through the static parseFrom family to
 * PARSER, and from there to a private constructor that reads the stream tag by tag and fills the
 * fields. Outgoing bytes come from writeTo and getSerializedSize, which visit fields in
 * field-number order and skip absent messages and default scalars. Builders collect edits in their
 * own fields or nested field builders, and buildPartial hands the result to a new message. The
 * static initializer at the bottom must finish before any descriptor or accessor table is used,
 * and it depends on the JobID and LedgerEntry descriptors.
 */
package com.valdavio.maestro.job.proto;

/**
 * Holder with no instances: the private constructor below blocks construction, and everything else
 * is static state or nested message types that share the descriptors built at the end of this
 * class.
 */
public final class JobContextOuterClass {
  private JobContextOuterClass() {}
  /**
   * No extensions are declared for these types, so the lite overload adds nothing to the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The full registry is also a lite registry, so this overload casts and reuses the lite one,
    // leaving a single place where registration would happen.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Protobuf type {@code com.valdavio.maestro.job.proto.JobContext}
   */
  public  static final class JobContext extends
      com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:com.valdavio.maestro.job.proto.JobContext)
      JobContextOrBuilder {
  /**
   * The parent message class is Serializable, so a fixed version id is declared to keep serialized
   * instances compatible across builds of this class.
   */
  private static final long serialVersionUID = 0L;
    // Use JobContext.newBuilder() to construct.
    private JobContext(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // The superclass takes the builder's unknown fields; buildPartial assigns every field value
      // on the new object right after this returns.
      super(builder);
    }
    /**
     * Starting all three repeated fields as the shared empty list means list getters never return
     * null, both on the default instance and at the start of parsing through this().
     */
    private JobContext() {
      task_ = java.util.Collections.emptyList();
      childJobID_ = java.util.Collections.emptyList();
      ledgerEntry_ = java.util.Collections.emptyList();
    }

    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        UnusedPrivateParameter unused) {
      // The protobuf runtime calls this hook when it needs a fresh empty instance; it returns an
      // object with every field at its default.
      return new JobContext();
    }

    @java.lang.Override
    public final com.google.protobuf.UnknownFieldSet
    getUnknownFields() {
      // Unknown fields are tags this schema does not recognise, kept from parsing so writeTo can
      // emit them again and a round trip through this class loses no data.
      return this.unknownFields;
    }
    /**
     * Reads one JobContext from the stream until the end tag or the end of input; a repeated
     * scalar field keeps the last value read, and a repeated singular message is merged.
     */
    private JobContext(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Delegating to the no-arg constructor first puts every field at its default, so fields
      // absent from the input keep default values.
      this();
      // A null registry is rejected up front instead of failing partway through reading a nested
      // message.
      if (extensionRegistry == null) {
        throw new java.lang.NullPointerException();
      }
      // Bits record which repeated lists this parse has already replaced with a private ArrayList:
      // 0x1 task, 0x2 childJobID, 0x4 ledgerEntry; the finally block uses them to know which lists
      // to freeze.
      int mutable_bitField0_ = 0;
      com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // A protobuf tag packs the field number and wire type as (number << 3) | type, so every
          // case label below is one field in one wire encoding.
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 is what readTag reports at the end of input, which is the normal way this loop
            // ends.
            case 0:
              done = true;
              break;
            default: {
              // Tags not listed below are stored in unknownFields; parseUnknownField returns false
              // on an end-group tag, which also stops the loop.
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 10 is (1 << 3) | 2, field 1 jobID, length-delimited.
            case 10: {
              JobIDOuterClass.JobID.Builder subBuilder = null;
              // When jobID appears more than once, the new occurrence is merged into the earlier
              // one instead of replacing it, so fields set in both come from the later copy and
              // the rest survive.
              if (jobID_ != null) {
                subBuilder = jobID_.toBuilder();
              }
              jobID_ = input.readMessage(JobIDOuterClass.JobID.parser(), extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(jobID_);
                jobID_ = subBuilder.buildPartial();
              }

              break;
            }
            case 16: {

              // Tag 16 is (2 << 3) | 0, field 2 publishTTL as a varint; a second occurrence simply
              // overwrites the first.
              publishTTL_ = input.readInt64();
              break;
            }
            // Tag 26 is (3 << 3) | 2, field 3 parentContext; it has this same type, so reading it
            // re-enters this constructor through parser(), and nesting depth follows the input.
            case 26: {
              JobContext.Builder subBuilder = null;
              if (parentContext_ != null) {
                subBuilder = parentContext_.toBuilder();
              }
              parentContext_ = input.readMessage(parser(), extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(parentContext_);
                parentContext_ = subBuilder.buildPartial();
              }

              break;
            }
            case 34: {
              // Tag 34 is (4 << 3) | 2, one Task element; only the first element swaps the shared
              // empty list for a new ArrayList and sets bit 0x1, so three task records lead to one
              // allocation and a list of size 3.
              if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                task_ = new java.util.ArrayList<Task>();
                mutable_bitField0_ |= 0x00000001;
              }
              task_.add(
                  input.readMessage(Task.parser(), extensionRegistry));
              break;
            }
            case 42: {
              // Tag 42 is (5 << 3) | 2, one childJobID element; it uses the same copy-once pattern
              // as task, with bit 0x2.
              if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                childJobID_ = new java.util.ArrayList<JobIDOuterClass.JobID>();
                mutable_bitField0_ |= 0x00000002;
              }
              childJobID_.add(
                  input.readMessage(JobIDOuterClass.JobID.parser(), extensionRegistry));
              break;
            }
            case 50: {
              // Tag 50 is (6 << 3) | 2, one ledgerEntry element; it uses the same copy-once
              // pattern, with bit 0x4.
              if (!((mutable_bitField0_ & 0x00000004) != 0)) {
                ledgerEntry_ = new java.util.ArrayList<LedgerEntryOuterClass.LedgerEntry>();
                mutable_bitField0_ |= 0x00000004;
              }
              ledgerEntry_.add(
                  input.readMessage(LedgerEntryOuterClass.LedgerEntry.parser(), extensionRegistry));
              break;
            }
            case 56: {

              // Tag 56 is (7 << 3) | 0, field 7 killed as a varint bool.
              killed_ = input.readBool();
              break;
            }
            case 64: {

              // Tag 64 is (8 << 3) | 0, field 8 frozen as a varint bool.
              frozen_ = input.readBool();
              break;
            }
          }
        }
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // The partly filled message goes with the exception so a caller such as Builder.mergeFrom
        // can keep whatever was read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Any other I/O failure is wrapped so this constructor only throws
        // InvalidProtocolBufferException, again carrying the partial message.
        throw new com.google.protobuf.InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure alike: only lists this parse allocated are wrapped
        // unmodifiable, so even a partial message cannot be mutated through its getters, while
        // untouched lists stay the shared empty list.
        if (((mutable_bitField0_ & 0x00000001) != 0)) {
          task_ = java.util.Collections.unmodifiableList(task_);
        }
        if (((mutable_bitField0_ & 0x00000002) != 0)) {
          childJobID_ = java.util.Collections.unmodifiableList(childJobID_);
        }
        if (((mutable_bitField0_ & 0x00000004) != 0)) {
          ledgerEntry_ = java.util.Collections.unmodifiableList(ledgerEntry_);
        }
        // Unknown fields are built last so they include every unrecognised tag read before the
        // loop ended or threw.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // The descriptor comes from the outer class's static initializer, so the outer class is
      // initialised before this returns.
      return JobContextOuterClass.internal_static_com_valdavio_maestro_job_proto_JobContext_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // The accessor table links reflective field access to the getters of this class and its
      // Builder; ensureFieldAccessorsInitialized binds them on first use and returns the same
      // table afterwards.
      return JobContextOuterClass.internal_static_com_valdavio_maestro_job_proto_JobContext_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              JobContext.class, JobContext.Builder.class);
    }

    public static final int JOBID_FIELD_NUMBER = 1;
    /**
     * Null means jobID is absent; this is how hasJobID tells "not set" apart from "set to an empty
     * JobID".
     */
    private JobIDOuterClass.JobID jobID_;
    /**
     * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
     */
    @java.lang.Override
    public boolean hasJobID() {
      return jobID_ != null;
    }
    /**
     * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
     */
    @java.lang.Override
    public JobIDOuterClass.JobID getJobID() {
      // Never returns null: an absent jobID reads as the JobID default instance, so callers that
      // care about presence must call hasJobID.
      return jobID_ == null ? JobIDOuterClass.JobID.getDefaultInstance() : jobID_;
    }
    /**
     * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
     */
    @java.lang.Override
    public JobIDOuterClass.JobIDOrBuilder getJobIDOrBuilder() {
      return getJobID();
    }

    public static final int PUBLISHTTL_FIELD_NUMBER = 2;
    /**
     * A plain proto3 scalar with no presence bit: 0 means both "unset" and "explicitly zero", and
     * writeTo omits it either way.
     */
    private long publishTTL_;
    /**
     * <code>int64 publishTTL = 2;</code>
     */
    @java.lang.Override
    public long getPublishTTL() {
      return publishTTL_;
    }

    public static final int PARENTCONTEXT_FIELD_NUMBER = 3;
    /**
     * Holds the enclosing context as the same message type, so a chain of contexts can be walked
     * by calling getParentContext until hasParentContext returns false.
     */
    private JobContext parentContext_;
    /**
     * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
     */
    @java.lang.Override
    public boolean hasParentContext() {
      return parentContext_ != null;
    }
    /**
     * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
     */
    @java.lang.Override
    public JobContext getParentContext() {
      // Like getJobID, an absent parent reads as the JobContext default instance and never as
      // null.
      return parentContext_ == null ? JobContext.getDefaultInstance() : parentContext_;
    }
    /**
     * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
     */
    @java.lang.Override
    public JobContextOrBuilder getParentContextOrBuilder() {
      return getParentContext();
    }

    public static final int TASK_FIELD_NUMBER = 4;
    /**
     * Either the shared empty list or a list made unmodifiable by parsing or buildPartial, so
     * returning it directly below lets no caller change this message.
     */
    private java.util.List<Task> task_;
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
     */
    @java.lang.Override
    public java.util.List<Task> getTaskList() {
      return task_;
    }
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
     */
    @java.lang.Override
    public java.util.List<? extends TaskOrBuilder>
        getTaskOrBuilderList() {
      return task_;
    }
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
     */
    @java.lang.Override
    public int getTaskCount() {
      // The count comes straight from the list, and getTask accepts indexes from 0 to this count
      // minus one; anything else raises the list's IndexOutOfBoundsException.
      return task_.size();
    }
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
     */
    @java.lang.Override
    public Task getTask(int index) {
      return task_.get(index);
    }
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
     */
    @java.lang.Override
    public TaskOrBuilder getTaskOrBuilder(
        int index) {
      return task_.get(index);
    }

    public static final int CHILDJOBID_FIELD_NUMBER = 5;
    /**
     * Follows the same rules as task_: never null, and unmodifiable once the message is built or
     * parsed.
     */
    private java.util.List<JobIDOuterClass.JobID> childJobID_;
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
     */
    @java.lang.Override
    public java.util.List<JobIDOuterClass.JobID> getChildJobIDList() {
      return childJobID_;
    }
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
     */
    @java.lang.Override
    public java.util.List<? extends JobIDOuterClass.JobIDOrBuilder>
        getChildJobIDOrBuilderList() {
      return childJobID_;
    }
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
     */
    @java.lang.Override
    public int getChildJobIDCount() {
      return childJobID_.size();
    }
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
     */
    @java.lang.Override
    public JobIDOuterClass.JobID getChildJobID(int index) {
      // The index must lie in [0, getChildJobIDCount()), otherwise the backing list throws.
      return childJobID_.get(index);
    }
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
     */
    @java.lang.Override
    public JobIDOuterClass.JobIDOrBuilder getChildJobIDOrBuilder(
        int index) {
      return childJobID_.get(index);
    }

    public static final int LEDGERENTRY_FIELD_NUMBER = 6;
    /**
     * Follows the same rules as task_: never null, and unmodifiable once the message is built or
     * parsed.
     */
    private java.util.List<LedgerEntryOuterClass.LedgerEntry> ledgerEntry_;
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
     */
    @java.lang.Override
    public java.util.List<LedgerEntryOuterClass.LedgerEntry> getLedgerEntryList() {
      return ledgerEntry_;
    }
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
     */
    @java.lang.Override
    public java.util.List<? extends LedgerEntryOuterClass.LedgerEntryOrBuilder>
        getLedgerEntryOrBuilderList() {
      return ledgerEntry_;
    }
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
     */
    @java.lang.Override
    public int getLedgerEntryCount() {
      return ledgerEntry_.size();
    }
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
     */
    @java.lang.Override
    public LedgerEntryOuterClass.LedgerEntry getLedgerEntry(int index) {
      // The index must lie in [0, getLedgerEntryCount()), otherwise the backing list throws.
      return ledgerEntry_.get(index);
    }
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
     */
    @java.lang.Override
    public LedgerEntryOuterClass.LedgerEntryOrBuilder getLedgerEntryOrBuilder(
        int index) {
      return ledgerEntry_.get(index);
    }

    public static final int KILLED_FIELD_NUMBER = 7;
    /**
     * Proto3 bool with no presence: false is both the default and "unset", and writeTo omits it.
     */
    private boolean killed_;
    /**
     * <code>bool killed = 7;</code>
     */
    @java.lang.Override
    public boolean getKilled() {
      return killed_;
    }

    public static final int FROZEN_FIELD_NUMBER = 8;
    /**
     * Proto3 bool with no presence, handled exactly like killed.
     */
    private boolean frozen_;
    /**
     * <code>bool frozen = 8;</code>
     */
    @java.lang.Override
    public boolean getFrozen() {
      return frozen_;
    }

    /**
     * Cache for isInitialized: -1 means not computed yet, 1 means initialized and 0 means not
     * initialized.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      // No field here is checked for being set, and nothing in this class stores 0, so the first
      // call caches 1 and every call returns true.
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fields are written in field-number order 1 to 8, then unknown fields; a null jobID writes
      // nothing, so a parse of the output leaves it absent.
      if (jobID_ != null) {
        output.writeMessage(1, getJobID());
      }
      // A zero TTL is not written, so after a round trip a TTL explicitly set to 0 is the same as
      // one never set.
      if (publishTTL_ != 0L) {
        output.writeInt64(2, publishTTL_);
      }
      if (parentContext_ != null) {
        output.writeMessage(3, getParentContext());
      }
      // Each element becomes its own length-delimited record under field 4; the parser's case 34
      // puts them back together in the same order.
      for (int i = 0; i < task_.size(); i++) {
        output.writeMessage(4, task_.get(i));
      }
      for (int i = 0; i < childJobID_.size(); i++) {
        output.writeMessage(5, childJobID_.get(i));
      }
      for (int i = 0; i < ledgerEntry_.size(); i++) {
        output.writeMessage(6, ledgerEntry_.get(i));
      }
      // A false flag writes nothing; only true puts tag 56 or 64 on the wire.
      if (killed_ != false) {
        output.writeBool(7, killed_);
      }
      if (frozen_ != false) {
        output.writeBool(8, frozen_);
      }
      // Unknown fields are written after the known ones, keeping data from newer schemas that this
      // class could not interpret.
      unknownFields.writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
      // memoizedSize is -1 until the first call; since the message is immutable the computed size
      // can be reused, and writers that prefix this message with its length rely on it.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // Every condition here must match writeTo exactly, or the length prefixes written by
      // enclosing messages would disagree with the bytes that follow.
      if (jobID_ != null) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, getJobID());
      }
      // Example: a TTL of 300 costs 1 tag byte plus a 2-byte varint (300 needs 9 bits and each
      // varint byte carries 7), so 3 bytes in total.
      if (publishTTL_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(2, publishTTL_);
      }
      if (parentContext_ != null) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(3, getParentContext());
      }
      for (int i = 0; i < task_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(4, task_.get(i));
      }
      for (int i = 0; i < childJobID_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(5, childJobID_.get(i));
      }
      for (int i = 0; i < ledgerEntry_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(6, ledgerEntry_.get(i));
      }
      // A true flag costs 2 bytes, 1 for the tag and 1 for the value; false costs nothing.
      if (killed_ != false) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(7, killed_);
      }
      if (frozen_ != false) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(8, frozen_);
      }
      // The unknown fields' size is added last, matching where writeTo puts them.
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      // The same instance is equal to itself without comparing any field.
      if (obj == this) {
       return true;
      }
      // Any other object type goes to the superclass comparison instead of being rejected here.
      if (!(obj instanceof JobContext)) {
        return super.equals(obj);
      }
      JobContext other = (JobContext) obj;

      // Presence is compared before content, so an absent jobID and one set to an empty JobID are
      // not equal even though both getters return equal values.
      if (hasJobID() != other.hasJobID()) return false;
      if (hasJobID()) {
        if (!getJobID()
            .equals(other.getJobID())) return false;
      }
      if (getPublishTTL()
          != other.getPublishTTL()) return false;
      if (hasParentContext() != other.hasParentContext()) return false;
      if (hasParentContext()) {
        if (!getParentContext()
            .equals(other.getParentContext())) return false;
      }
      // List equality is element by element in order, so the same tasks in a different order make
      // the messages unequal.
      if (!getTaskList()
          .equals(other.getTaskList())) return false;
      if (!getChildJobIDList()
          .equals(other.getChildJobIDList())) return false;
      if (!getLedgerEntryList()
          .equals(other.getLedgerEntryList())) return false;
      if (getKilled()
          != other.getKilled()) return false;
      if (getFrozen()
          != other.getFrozen()) return false;
      // Unknown fields take part too: two messages with the same known fields but different
      // unrecognised data are not equal.
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @java.lang.Override
    public int hashCode() {
      // Zero means not computed yet; a hash that truly works out to 0 is simply recomputed on each
      // call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starts at 41 and mixes in the descriptor, then for each field (37 * hash + field number)
      // followed by (53 * hash + value hash), and finally the unknown fields with factor 29.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      // Absent messages and empty lists are left out while scalars are always mixed in, which
      // matches equals: messages that compare equal give the same hash.
      if (hasJobID()) {
        hash = (37 * hash) + JOBID_FIELD_NUMBER;
        hash = (53 * hash) + getJobID().hashCode();
      }
      hash = (37 * hash) + PUBLISHTTL_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
          getPublishTTL());
      if (hasParentContext()) {
        hash = (37 * hash) + PARENTCONTEXT_FIELD_NUMBER;
        hash = (53 * hash) + getParentContext().hashCode();
      }
      if (getTaskCount() > 0) {
        hash = (37 * hash) + TASK_FIELD_NUMBER;
        hash = (53 * hash) + getTaskList().hashCode();
      }
      if (getChildJobIDCount() > 0) {
        hash = (37 * hash) + CHILDJOBID_FIELD_NUMBER;
        hash = (53 * hash) + getChildJobIDList().hashCode();
      }
      if (getLedgerEntryCount() > 0) {
        hash = (37 * hash) + LEDGERENTRY_FIELD_NUMBER;
        hash = (53 * hash) + getLedgerEntryList().hashCode();
      }
      hash = (37 * hash) + KILLED_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
          getKilled());
      hash = (37 * hash) + FROZEN_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
          getFrozen());
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static JobContext parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // The ByteBuffer, ByteString and byte[] overloads go straight to PARSER and report bad input
      // only as InvalidProtocolBufferException.
      return PARSER.parseFrom(data);
    }
    public static JobContext parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static JobContext parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static JobContext parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static JobContext parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static JobContext parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static JobContext parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // The stream overloads go through parseWithIOException so a plain I/O failure reaches the
      // caller as IOException and is not wrapped.
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static JobContext parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static JobContext parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      // The delimited form first reads a varint length and then exactly that many bytes, so
      // several messages can be read one after another from one stream.
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static JobContext parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static JobContext parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static JobContext parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Every new builder starts from the default instance, so all of its fields begin empty.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(JobContext prototype) {
      // The copy is made by merging, so the prototype's non-default fields and list contents end
      // up in the new builder.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      // The default instance has nothing to merge, so it gets a bare builder and skips the merge.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // A builder with a parent is used when this message is edited inside another message's
      // builder, so its changes are reported upward through onChanged.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code com.valdavio.maestro.job.proto.JobContext}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:com.valdavio.maestro.job.proto.JobContext)
        JobContextOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        // Returns the same descriptor as the message class, so reflection sees the builder and the
        // message as one type.
        return JobContextOuterClass.internal_static_com_valdavio_maestro_job_proto_JobContext_descriptor;
      }

      @java.lang.Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return JobContextOuterClass.internal_static_com_valdavio_maestro_job_proto_JobContext_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                JobContext.class, JobContext.Builder.class);
      }

      // Construct using JobContextOuterClass.JobContext.newBuilder()
      private Builder() {
        // The no-arg constructor is private; callers reach it through newBuilder or toBuilder.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // alwaysUseFieldBuilders is a runtime flag; when it is set, the three repeated fields
        // switch to field builders at once instead of on first builder access.
        if (JobContext.alwaysUseFieldBuilders) {
          getTaskFieldBuilder();
          getChildJobIDFieldBuilder();
          getLedgerEntryFieldBuilder();
        }
      }
      @java.lang.Override
      public Builder clear() {
        super.clear();
        // A single-message field builder is dropped instead of cleared, so the next access starts
        // from an empty value.
        if (jobIDBuilder_ == null) {
          jobID_ = null;
        } else {
          jobID_ = null;
          jobIDBuilder_ = null;
        }
        publishTTL_ = 0L;

        if (parentContextBuilder_ == null) {
          parentContext_ = null;
        } else {
          parentContext_ = null;
          parentContextBuilder_ = null;
        }
        // Without a field builder the list is reset to the shared empty list and bit 0x1 cleared,
        // so the next add makes a fresh copy; with one, the builder is emptied in place.
        if (taskBuilder_ == null) {
          task_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          taskBuilder_.clear();
        }
        if (childJobIDBuilder_ == null) {
          childJobID_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          childJobIDBuilder_.clear();
        }
        if (ledgerEntryBuilder_ == null) {
          ledgerEntry_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000004);
        } else {
          ledgerEntryBuilder_.clear();
        }
        // Both flags return to their default, false, so the cleared builder builds the same as a
        // new one.
        killed_ = false;

        frozen_ = false;

        return this;
      }

      @java.lang.Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return JobContextOuterClass.internal_static_com_valdavio_maestro_job_proto_JobContext_descriptor;
      }

      @java.lang.Override
      public JobContext getDefaultInstanceForType() {
        return JobContext.getDefaultInstance();
      }

      @java.lang.Override
      public JobContext build() {
        JobContext result = buildPartial();
        // JobContext.isInitialized ends in true for every instance, so in practice this check does
        // not throw and build gives the same result as buildPartial.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public JobContext buildPartial() {
        // The new message takes the unknown fields from this builder; the loop of assignments
        // below copies every known field.
        JobContext result = new JobContext(this);
        int from_bitField0_ = bitField0_;
        // While a field builder is live it holds the current value, so the message is built from
        // it; otherwise the plain field is used as is.
        if (jobIDBuilder_ == null) {
          result.jobID_ = jobID_;
        } else {
          result.jobID_ = jobIDBuilder_.build();
        }
        result.publishTTL_ = publishTTL_;
        if (parentContextBuilder_ == null) {
          result.parentContext_ = parentContext_;
        } else {
          result.parentContext_ = parentContextBuilder_.build();
        }
        // When the builder owns a private list, it is frozen and handed to the message, and bit
        // 0x1 is cleared so the next builder edit copies first instead of changing the list the
        // message now holds.
        if (taskBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0)) {
            task_ = java.util.Collections.unmodifiableList(task_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.task_ = task_;
        } else {
          result.task_ = taskBuilder_.build();
        }
        if (childJobIDBuilder_ == null) {
          // Same handover for childJobID with bit 0x2.
          if (((bitField0_ & 0x00000002) != 0)) {
            childJobID_ = java.util.Collections.unmodifiableList(childJobID_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.childJobID_ = childJobID_;
        } else {
          result.childJobID_ = childJobIDBuilder_.build();
        }
        if (ledgerEntryBuilder_ == null) {
          // Same handover for ledgerEntry with bit 0x4.
          if (((bitField0_ & 0x00000004) != 0)) {
            ledgerEntry_ = java.util.Collections.unmodifiableList(ledgerEntry_);
            bitField0_ = (bitField0_ & ~0x00000004);
          }
          result.ledgerEntry_ = ledgerEntry_;
        } else {
          result.ledgerEntry_ = ledgerEntryBuilder_.build();
        }
        result.killed_ = killed_;
        result.frozen_ = frozen_;
        // onBuilt tells the superclass a message was produced from this builder's current state.
        onBuilt();
        return result;
      }

      @java.lang.Override
      public Builder clone() {
        // The superclass clone copies the builder state, so edits to the clone leave this builder
        // alone.
        return super.clone();
      }
      @java.lang.Override
      public Builder setField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          java.lang.Object value) {
        // These reflective setters all delegate to the superclass, which reaches this builder's
        // typed fields through the accessor table.
        return super.setField(field, value);
      }
      @java.lang.Override
      public Builder clearField(
          com.google.protobuf.Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @java.lang.Override
      public Builder clearOneof(
          com.google.protobuf.Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @java.lang.Override
      public Builder setRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          int index, java.lang.Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @java.lang.Override
      public Builder addRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          java.lang.Object value) {
        return super.addRepeatedField(field, value);
      }
      @java.lang.Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        // A JobContext takes the typed merge below; any other message type goes to the
        // superclass's reflective merge.
        if (other instanceof JobContext) {
          return mergeFrom((JobContext)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(JobContext other) {
        // Merging the default instance changes nothing, so it returns at once.
        if (other == JobContext.getDefaultInstance()) return this;
        // Singular messages are merged field by field instead of replaced, so values set only in
        // this builder survive.
        if (other.hasJobID()) {
          mergeJobID(other.getJobID());
        }
        // Scalars are copied only when non-default in the source: with TTL 60 here, a source TTL
        // of 0 leaves 60, while a source TTL of 90 gives 90.
        if (other.getPublishTTL() != 0L) {
          setPublishTTL(other.getPublishTTL());
        }
        if (other.hasParentContext()) {
          mergeParentContext(other.getParentContext());
        }
        if (taskBuilder_ == null) {
          if (!other.task_.isEmpty()) {
            // When this list is empty it adopts the source's list as is and clears bit 0x1, which
            // puts off copying until the next change; the source message's list is unmodifiable.
            if (task_.isEmpty()) {
              task_ = other.task_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              // Otherwise a private copy is ensured and the source elements are appended, so 2
              // tasks here plus 3 from the source give 5 in that order.
              ensureTaskIsMutable();
              task_.addAll(other.task_);
            }
            onChanged();
          }
        } else {
          if (!other.task_.isEmpty()) {
            // With an empty field builder, the builder is thrown away and the source list adopted
            // directly; it is created again right away only if alwaysUseFieldBuilders is set.
            if (taskBuilder_.isEmpty()) {
              taskBuilder_.dispose();
              taskBuilder_ = null;
              task_ = other.task_;
              bitField0_ = (bitField0_ & ~0x00000001);
              taskBuilder_ =
                com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                   getTaskFieldBuilder() : null;
            } else {
              // A non-empty field builder appends the source messages after its own.
              taskBuilder_.addAllMessages(other.task_);
            }
          }
        }
        if (childJobIDBuilder_ == null) {
          if (!other.childJobID_.isEmpty()) {
            if (childJobID_.isEmpty()) {
              childJobID_ = other.childJobID_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureChildJobIDIsMutable();
              childJobID_.addAll(other.childJobID_);
            }
            onChanged();
          }
        } else {
          if (!other.childJobID_.isEmpty()) {
            // Same adopt-or-append rule for childJobID while its field builder is live.
            if (childJobIDBuilder_.isEmpty()) {
              childJobIDBuilder_.dispose();
              childJobIDBuilder_ = null;
              childJobID_ = other.childJobID_;
              bitField0_ = (bitField0_ & ~0x00000002);
              childJobIDBuilder_ =
                com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                   getChildJobIDFieldBuilder() : null;
            } else {
              childJobIDBuilder_.addAllMessages(other.childJobID_);
            }
          }
        }
        if (ledgerEntryBuilder_ == null) {
          if (!other.ledgerEntry_.isEmpty()) {
            if (ledgerEntry_.isEmpty()) {
              ledgerEntry_ = other.ledgerEntry_;
              bitField0_ = (bitField0_ & ~0x00000004);
            } else {
              ensureLedgerEntryIsMutable();
              ledgerEntry_.addAll(other.ledgerEntry_);
            }
            onChanged();
          }
        } else {
          if (!other.ledgerEntry_.isEmpty()) {
            // Same adopt-or-append rule for ledgerEntry while its field builder is live.
            if (ledgerEntryBuilder_.isEmpty()) {
              ledgerEntryBuilder_.dispose();
              ledgerEntryBuilder_ = null;
              ledgerEntry_ = other.ledgerEntry_;
              bitField0_ = (bitField0_ & ~0x00000004);
              ledgerEntryBuilder_ =
                com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                   getLedgerEntryFieldBuilder() : null;
            } else {
              ledgerEntryBuilder_.addAllMessages(other.ledgerEntry_);
            }
          }
        }
        // Only true is copied, so a merge can set killed or frozen but can never turn a true flag
        // here back to false.
        if (other.getKilled() != false) {
          setKilled(other.getKilled());
        }
        if (other.getFrozen() != false) {
          setFrozen(other.getFrozen());
        }
        // Unknown fields are merged as well, so unrecognised data from both sides is kept.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        JobContext parsedMessage = null;
        try {
          // parsePartialFrom reads without any initialization check, so this builder accepts
          // whatever the stream holds.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // On a parse error the partly read message is taken from the exception; the finally
          // block merges it before the error propagates, so fields read before the failure stay in
          // this builder.
          parsedMessage = (JobContext) e.getUnfinishedMessage();
          // The original IOException is rethrown if the parse error was only wrapping one.
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Ownership bits for the three repeated lists: 0x1 task, 0x2 childJobID, 0x4 ledgerEntry; a
       * set bit means the list is a private ArrayList this builder may mutate, a clear bit means
       * it may be shared or unmodifiable.
       */
      private int bitField0_;

      /**
       * At most one of jobID_ and jobIDBuilder_ holds the value: once the field builder exists,
       * jobID_ is set to null and every read and write goes through the field builder.
       */
      private JobIDOuterClass.JobID jobID_;
      private com.google.protobuf.SingleFieldBuilderV3<
          JobIDOuterClass.JobID, JobIDOuterClass.JobID.Builder, JobIDOuterClass.JobIDOrBuilder> jobIDBuilder_;
      /**
       * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
       */
      public boolean hasJobID() {
        // Presence counts as true once a field builder exists, even if nothing was written into
        // it, because getJobIDBuilder is enough to create it.
        return jobIDBuilder_ != null || jobID_ != null;
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
       */
      public JobIDOuterClass.JobID getJobID() {
        if (jobIDBuilder_ == null) {
          return jobID_ == null ? JobIDOuterClass.JobID.getDefaultInstance() : jobID_;
        } else {
          return jobIDBuilder_.getMessage();
        }
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
       */
      public Builder setJobID(JobIDOuterClass.JobID value) {
        // In plain mode a null value is rejected here; in builder mode the call goes to the field
        // builder's setMessage.
        if (jobIDBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          jobID_ = value;
          onChanged();
        } else {
          jobIDBuilder_.setMessage(value);
        }

        return this;
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
       */
      public Builder setJobID(
          JobIDOuterClass.JobID.Builder builderForValue) {
        if (jobIDBuilder_ == null) {
          // The supplied builder is built right away, so later edits to it do not reach this
          // field.
          jobID_ = builderForValue.build();
          onChanged();
        } else {
          jobIDBuilder_.setMessage(builderForValue.build());
        }

        return this;
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
       */
      public Builder mergeJobID(JobIDOuterClass.JobID value) {
        // An existing value is merged with the new one on a copy; if there is none the value is
        // taken directly, so the first merge acts like a set.
        if (jobIDBuilder_ == null) {
          if (jobID_ != null) {
            jobID_ =
              JobIDOuterClass.JobID.newBuilder(jobID_).mergeFrom(value).buildPartial();
          } else {
            jobID_ = value;
          }
          onChanged();
        } else {
          jobIDBuilder_.mergeFrom(value);
        }

        return this;
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
       */
      public Builder clearJobID() {
        // In builder mode both references are dropped, so hasJobID turns false and the next
        // getJobIDBuilder starts from the default instance.
        if (jobIDBuilder_ == null) {
          jobID_ = null;
          onChanged();
        } else {
          jobID_ = null;
          jobIDBuilder_ = null;
        }

        return this;
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
       */
      public JobIDOuterClass.JobID.Builder getJobIDBuilder() {

        // Switches jobID to builder mode for good; edits made through the returned builder show up
        // in getJobID and in the next build.
        onChanged();
        return getJobIDFieldBuilder().getBuilder();
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
       */
      public JobIDOuterClass.JobIDOrBuilder getJobIDOrBuilder() {
        if (jobIDBuilder_ != null) {
          return jobIDBuilder_.getMessageOrBuilder();
        } else {
          return jobID_ == null ?
              JobIDOuterClass.JobID.getDefaultInstance() : jobID_;
        }
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          JobIDOuterClass.JobID, JobIDOuterClass.JobID.Builder, JobIDOuterClass.JobIDOrBuilder>
          getJobIDFieldBuilder() {
        if (jobIDBuilder_ == null) {
          // The field builder starts from the current value or the default instance, with this
          // builder as parent so nested edits mark it changed, and isClean tells it whether the
          // parent has pending changes.
          jobIDBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              JobIDOuterClass.JobID, JobIDOuterClass.JobID.Builder, JobIDOuterClass.JobIDOrBuilder>(
                  getJobID(),
                  getParentForChildren(),
                  isClean());
          // The plain field is cleared so the field builder is the only holder of the value from
          // now on.
          jobID_ = null;
        }
        return jobIDBuilder_;
      }

      /**
       * Builder copy of the TTL; any long is accepted, including negatives, and 0 means unset.
       */
      private long publishTTL_ ;
      /**
       * <code>int64 publishTTL = 2;</code>
       */
      public long getPublishTTL() {
        return publishTTL_;
      }
      /**
       * <code>int64 publishTTL = 2;</code>
       */
      public Builder setPublishTTL(long value) {
        
        // Stores the value and notifies any parent builder through onChanged.
        publishTTL_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 publishTTL = 2;</code>
       */
      public Builder clearPublishTTL() {
        
        // Resets to 0, which writeTo omits, so the field is absent from the output.
        publishTTL_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Same dual storage as jobID: parentContext_ or parentContextBuilder_, never both.
       */
      private JobContext parentContext_;
      private com.google.protobuf.SingleFieldBuilderV3<
          JobContext, Builder, JobContextOrBuilder> parentContextBuilder_;
      /**
       * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
       */
      public boolean hasParentContext() {
        return parentContextBuilder_ != null || parentContext_ != null;
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
       */
      public JobContext getParentContext() {
        if (parentContextBuilder_ == null) {
          return parentContext_ == null ? JobContext.getDefaultInstance() : parentContext_;
        } else {
          return parentContextBuilder_.getMessage();
        }
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
       */
      public Builder setParentContext(JobContext value) {
        // The null check applies only in plain mode; builder mode hands the value to the field
        // builder.
        if (parentContextBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          parentContext_ = value;
          onChanged();
        } else {
          parentContextBuilder_.setMessage(value);
        }

        return this;
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
       */
      public Builder setParentContext(
          Builder builderForValue) {
        if (parentContextBuilder_ == null) {
          // Builds the supplied builder now, so later edits to it do not reach this field.
          parentContext_ = builderForValue.build();
          onChanged();
        } else {
          parentContextBuilder_.setMessage(builderForValue.build());
        }

        return this;
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
       */
      public Builder mergeParentContext(JobContext value) {
        // Merges into a copy of the existing parent, or adopts the value when none is set.
        if (parentContextBuilder_ == null) {
          if (parentContext_ != null) {
            parentContext_ =
              JobContext.newBuilder(parentContext_).mergeFrom(value).buildPartial();
          } else {
            parentContext_ = value;
          }
          onChanged();
        } else {
          parentContextBuilder_.mergeFrom(value);
        }

        return this;
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
       */
      public Builder clearParentContext() {
        // Drops both the value and any field builder, so hasParentContext turns false.
        if (parentContextBuilder_ == null) {
          parentContext_ = null;
          onChanged();
        } else {
          parentContext_ = null;
          parentContextBuilder_ = null;
        }

        return this;
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
       */
      public Builder getParentContextBuilder() {

        // Switches parentContext to builder mode; edits through the returned builder reach this
        // builder and its next build.
        onChanged();
        return getParentContextFieldBuilder().getBuilder();
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
       */
      public JobContextOrBuilder getParentContextOrBuilder() {
        if (parentContextBuilder_ != null) {
          return parentContextBuilder_.getMessageOrBuilder();
        } else {
          return parentContext_ == null ?
              JobContext.getDefaultInstance() : parentContext_;
        }
      }
      /**
       * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          JobContext, Builder, JobContextOrBuilder> 
          getParentContextFieldBuilder() {
        if (parentContextBuilder_ == null) {
          // Starts the field builder from the current parent or the default instance and clears
          // the plain field.
          parentContextBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              JobContext, Builder, JobContextOrBuilder>(
                  getParentContext(),
                  getParentForChildren(),
                  isClean());
          parentContext_ = null;
        }
        return parentContextBuilder_;
      }

      /**
       * Starts as the shared immutable empty list, with bit 0x1 clear until the first change.
       */
      private java.util.List<Task> task_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write: the first change after a handover copies the list; if buildPartial handed
       * out 3 tasks, the next addTask copies them and adds the fourth to the copy, so the built
       * message keeps 3.
       */
      private void ensureTaskIsMutable() {
        if (!((bitField0_ & 0x00000001) != 0)) {
          task_ = new java.util.ArrayList<Task>(task_);
          bitField0_ |= 0x00000001;
         }
      }

      /**
       * Null until a nested Task builder is requested; while set, task_ is null and every task
       * method goes through it.
       */
      private com.google.protobuf.RepeatedFieldBuilderV3<
          Task, Task.Builder, TaskOrBuilder> taskBuilder_;

      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public java.util.List<Task> getTaskList() {
        if (taskBuilder_ == null) {
          // Returns a read-only view, so callers cannot slip past ensureTaskIsMutable and change a
          // list the builder may share.
          return java.util.Collections.unmodifiableList(task_);
        } else {
          return taskBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public int getTaskCount() {
        if (taskBuilder_ == null) {
          return task_.size();
        } else {
          return taskBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Task getTask(int index) {
        if (taskBuilder_ == null) {
          return task_.get(index);
        } else {
          return taskBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Builder setTask(
          int index, Task value) {
        // Replaces the element at an index in [0, getTaskCount()); a null value or an out-of-range
        // index throws before anything changes.
        if (taskBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureTaskIsMutable();
          task_.set(index, value);
          onChanged();
        } else {
          taskBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Builder setTask(
          int index, Task.Builder builderForValue) {
        if (taskBuilder_ == null) {
          ensureTaskIsMutable();
          task_.set(index, builderForValue.build());
          onChanged();
        } else {
          taskBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Builder addTask(Task value) {
        // Appends at the end; a null value throws and leaves the list as it was.
        if (taskBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureTaskIsMutable();
          task_.add(value);
          onChanged();
        } else {
          taskBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Builder addTask(
          int index, Task value) {
        // Inserts at an index from 0 up to getTaskCount(), moving later elements one place right.
        if (taskBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureTaskIsMutable();
          task_.add(index, value);
          onChanged();
        } else {
          taskBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Builder addTask(
          Task.Builder builderForValue) {
        // Builds the supplied Task builder now and appends the result, so later edits to that
        // builder are not seen here.
        if (taskBuilder_ == null) {
          ensureTaskIsMutable();
          task_.add(builderForValue.build());
          onChanged();
        } else {
          taskBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Builder addTask(
          int index, Task.Builder builderForValue) {
        if (taskBuilder_ == null) {
          ensureTaskIsMutable();
          task_.add(index, builderForValue.build());
          onChanged();
        } else {
          taskBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Builder addAllTask(
          java.lang.Iterable<? extends Task> values) {
        // Ensures a private list, then appends every element of the iterable in iteration order.
        if (taskBuilder_ == null) {
          ensureTaskIsMutable();
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, task_);
          onChanged();
        } else {
          taskBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Builder clearTask() {
        // Plain mode goes back to the shared empty list and clears bit 0x1 instead of emptying the
        // private list.
        if (taskBuilder_ == null) {
          task_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          taskBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Builder removeTask(int index) {
        // Removes the element at the index and moves later ones left; an out-of-range index
        // throws.
        if (taskBuilder_ == null) {
          ensureTaskIsMutable();
          task_.remove(index);
          onChanged();
        } else {
          taskBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Task.Builder getTaskBuilder(
          int index) {
        // Switches the task field to builder mode and returns the live builder for one element, so
        // its edits show up in later builds.
        return getTaskFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public TaskOrBuilder getTaskOrBuilder(
          int index) {
        if (taskBuilder_ == null) {
          // Plain mode returns the stored message itself, since a built Task is already a read
          // view.
          return task_.get(index);  } else {
          return taskBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public java.util.List<? extends TaskOrBuilder>
           getTaskOrBuilderList() {
        if (taskBuilder_ != null) {
          return taskBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(task_);
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Task.Builder addTaskBuilder() {
        // Appends a Task at its default and returns that element's builder, switching the field to
        // builder mode.
        return getTaskFieldBuilder().addBuilder(
            Task.getDefaultInstance());
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public Task.Builder addTaskBuilder(
          int index) {
        return getTaskFieldBuilder().addBuilder(
            index, Task.getDefaultInstance());
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
       */
      public java.util.List<Task.Builder>
           getTaskBuilderList() {
        // Returns live builders for all elements, which also switches the field to builder mode.
        return getTaskFieldBuilder().getBuilderList();
      }
      private com.google.protobuf.RepeatedFieldBuilderV3<
          Task, Task.Builder, TaskOrBuilder>
          getTaskFieldBuilder() {
        if (taskBuilder_ == null) {
          // The field builder takes the current list and is told through bit 0x1 whether it owns
          // the list and may change it or must copy it first.
          taskBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
              Task, Task.Builder, TaskOrBuilder>(
                  task_,
                  ((bitField0_ & 0x00000001) != 0),
                  getParentForChildren(),
                  isClean());
          // task_ is cleared so the field builder is the only holder of the list from now on.
          task_ = null;
        }
        return taskBuilder_;
      }

      private java.util.List<JobIDOuterClass.JobID> childJobID_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write for childJobID using bit 0x2, with the same rules as ensureTaskIsMutable.
       */
      private void ensureChildJobIDIsMutable() {
        if (!((bitField0_ & 0x00000002) != 0)) {
          childJobID_ = new java.util.ArrayList<JobIDOuterClass.JobID>(childJobID_);
          bitField0_ |= 0x00000002;
         }
      }

      private com.google.protobuf.RepeatedFieldBuilderV3<
          JobIDOuterClass.JobID, JobIDOuterClass.JobID.Builder, JobIDOuterClass.JobIDOrBuilder> childJobIDBuilder_;

      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public java.util.List<JobIDOuterClass.JobID> getChildJobIDList() {
        if (childJobIDBuilder_ == null) {
          return java.util.Collections.unmodifiableList(childJobID_);
        } else {
          return childJobIDBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public int getChildJobIDCount() {
        if (childJobIDBuilder_ == null) {
          return childJobID_.size();
        } else {
          return childJobIDBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public JobIDOuterClass.JobID getChildJobID(int index) {
        if (childJobIDBuilder_ == null) {
          return childJobID_.get(index);
        } else {
          return childJobIDBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public Builder setChildJobID(
          int index, JobIDOuterClass.JobID value) {
        // Replaces the JobID at an index in [0, getChildJobIDCount()); a null value throws.
        if (childJobIDBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureChildJobIDIsMutable();
          childJobID_.set(index, value);
          onChanged();
        } else {
          childJobIDBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public Builder setChildJobID(
          int index, JobIDOuterClass.JobID.Builder builderForValue) {
        if (childJobIDBuilder_ == null) {
          ensureChildJobIDIsMutable();
          childJobID_.set(index, builderForValue.build());
          onChanged();
        } else {
          childJobIDBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public Builder addChildJobID(JobIDOuterClass.JobID value) {
        // Appends a child JobID; a null value throws and leaves the list unchanged.
        if (childJobIDBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureChildJobIDIsMutable();
          childJobID_.add(value);
          onChanged();
        } else {
          childJobIDBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public Builder addChildJobID(
          int index, JobIDOuterClass.JobID value) {
        if (childJobIDBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureChildJobIDIsMutable();
          childJobID_.add(index, value);
          onChanged();
        } else {
          childJobIDBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public Builder addChildJobID(
          JobIDOuterClass.JobID.Builder builderForValue) {
        if (childJobIDBuilder_ == null) {
          ensureChildJobIDIsMutable();
          childJobID_.add(builderForValue.build());
          onChanged();
        } else {
          childJobIDBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public Builder addChildJobID(
          int index, JobIDOuterClass.JobID.Builder builderForValue) {
        if (childJobIDBuilder_ == null) {
          ensureChildJobIDIsMutable();
          childJobID_.add(index, builderForValue.build());
          onChanged();
        } else {
          childJobIDBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public Builder addAllChildJobID(
          java.lang.Iterable<? extends JobIDOuterClass.JobID> values) {
        // Appends every JobID in iteration order after ensuring a private list.
        if (childJobIDBuilder_ == null) {
          ensureChildJobIDIsMutable();
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, childJobID_);
          onChanged();
        } else {
          childJobIDBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public Builder clearChildJobID() {
        // Back to the shared empty list with bit 0x2 cleared, or clears the field builder in
        // place.
        if (childJobIDBuilder_ == null) {
          childJobID_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
        } else {
          childJobIDBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public Builder removeChildJobID(int index) {
        // Removes one child id and moves later ones left; an out-of-range index throws.
        if (childJobIDBuilder_ == null) {
          ensureChildJobIDIsMutable();
          childJobID_.remove(index);
          onChanged();
        } else {
          childJobIDBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public JobIDOuterClass.JobID.Builder getChildJobIDBuilder(
          int index) {
        // Switches childJobID to builder mode and returns the live builder at that index.
        return getChildJobIDFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public JobIDOuterClass.JobIDOrBuilder getChildJobIDOrBuilder(
          int index) {
        if (childJobIDBuilder_ == null) {
          return childJobID_.get(index);  } else {
          return childJobIDBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public java.util.List<? extends JobIDOuterClass.JobIDOrBuilder>
           getChildJobIDOrBuilderList() {
        if (childJobIDBuilder_ != null) {
          return childJobIDBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(childJobID_);
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public JobIDOuterClass.JobID.Builder addChildJobIDBuilder() {
        return getChildJobIDFieldBuilder().addBuilder(
            JobIDOuterClass.JobID.getDefaultInstance());
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public JobIDOuterClass.JobID.Builder addChildJobIDBuilder(
          int index) {
        return getChildJobIDFieldBuilder().addBuilder(
            index, JobIDOuterClass.JobID.getDefaultInstance());
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
       */
      public java.util.List<JobIDOuterClass.JobID.Builder>
           getChildJobIDBuilderList() {
        return getChildJobIDFieldBuilder().getBuilderList();
      }
      private com.google.protobuf.RepeatedFieldBuilderV3<
          JobIDOuterClass.JobID, JobIDOuterClass.JobID.Builder, JobIDOuterClass.JobIDOrBuilder>
          getChildJobIDFieldBuilder() {
        if (childJobIDBuilder_ == null) {
          // Hands the list to a new field builder together with its ownership bit 0x2, then clears
          // childJobID_ so the field builder is the only holder.
          childJobIDBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
              JobIDOuterClass.JobID, JobIDOuterClass.JobID.Builder, JobIDOuterClass.JobIDOrBuilder>(
                  childJobID_,
                  ((bitField0_ & 0x00000002) != 0),
                  getParentForChildren(),
                  isClean());
          childJobID_ = null;
        }
        return childJobIDBuilder_;
      }

      private java.util.List<LedgerEntryOuterClass.LedgerEntry> ledgerEntry_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write for ledgerEntry using bit 0x4, with the same rules as ensureTaskIsMutable.
       */
      private void ensureLedgerEntryIsMutable() {
        if (!((bitField0_ & 0x00000004) != 0)) {
          ledgerEntry_ = new java.util.ArrayList<LedgerEntryOuterClass.LedgerEntry>(ledgerEntry_);
          bitField0_ |= 0x00000004;
         }
      }

      private com.google.protobuf.RepeatedFieldBuilderV3<
          LedgerEntryOuterClass.LedgerEntry, LedgerEntryOuterClass.LedgerEntry.Builder, LedgerEntryOuterClass.LedgerEntryOrBuilder> ledgerEntryBuilder_;

      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public java.util.List<LedgerEntryOuterClass.LedgerEntry> getLedgerEntryList() {
        if (ledgerEntryBuilder_ == null) {
          return java.util.Collections.unmodifiableList(ledgerEntry_);
        } else {
          return ledgerEntryBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public int getLedgerEntryCount() {
        if (ledgerEntryBuilder_ == null) {
          return ledgerEntry_.size();
        } else {
          return ledgerEntryBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public LedgerEntryOuterClass.LedgerEntry getLedgerEntry(int index) {
        if (ledgerEntryBuilder_ == null) {
          return ledgerEntry_.get(index);
        } else {
          return ledgerEntryBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public Builder setLedgerEntry(
          int index, LedgerEntryOuterClass.LedgerEntry value) {
        // Replaces the entry at an index in [0, getLedgerEntryCount()); a null value throws.
        if (ledgerEntryBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureLedgerEntryIsMutable();
          ledgerEntry_.set(index, value);
          onChanged();
        } else {
          ledgerEntryBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public Builder setLedgerEntry(
          int index, LedgerEntryOuterClass.LedgerEntry.Builder builderForValue) {
        if (ledgerEntryBuilder_ == null) {
          ensureLedgerEntryIsMutable();
          ledgerEntry_.set(index, builderForValue.build());
          onChanged();
        } else {
          ledgerEntryBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public Builder addLedgerEntry(LedgerEntryOuterClass.LedgerEntry value) {
        // Appends a ledger entry at the end, so entries keep the order in which they were added.
        if (ledgerEntryBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureLedgerEntryIsMutable();
          ledgerEntry_.add(value);
          onChanged();
        } else {
          ledgerEntryBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public Builder addLedgerEntry(
          int index, LedgerEntryOuterClass.LedgerEntry value) {
        if (ledgerEntryBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureLedgerEntryIsMutable();
          ledgerEntry_.add(index, value);
          onChanged();
        } else {
          ledgerEntryBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public Builder addLedgerEntry(
          LedgerEntryOuterClass.LedgerEntry.Builder builderForValue) {
        if (ledgerEntryBuilder_ == null) {
          ensureLedgerEntryIsMutable();
          ledgerEntry_.add(builderForValue.build());
          onChanged();
        } else {
          ledgerEntryBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public Builder addLedgerEntry(
          int index, LedgerEntryOuterClass.LedgerEntry.Builder builderForValue) {
        if (ledgerEntryBuilder_ == null) {
          ensureLedgerEntryIsMutable();
          ledgerEntry_.add(index, builderForValue.build());
          onChanged();
        } else {
          ledgerEntryBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public Builder addAllLedgerEntry(
          java.lang.Iterable<? extends LedgerEntryOuterClass.LedgerEntry> values) {
        // Appends every entry in iteration order after ensuring a private list.
        if (ledgerEntryBuilder_ == null) {
          ensureLedgerEntryIsMutable();
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, ledgerEntry_);
          onChanged();
        } else {
          ledgerEntryBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public Builder clearLedgerEntry() {
        // Back to the shared empty list with bit 0x4 cleared, or clears the field builder in
        // place.
        if (ledgerEntryBuilder_ == null) {
          ledgerEntry_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000004);
          onChanged();
        } else {
          ledgerEntryBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public Builder removeLedgerEntry(int index) {
        // Removes one entry and moves later ones left; an out-of-range index throws.
        if (ledgerEntryBuilder_ == null) {
          ensureLedgerEntryIsMutable();
          ledgerEntry_.remove(index);
          onChanged();
        } else {
          ledgerEntryBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public LedgerEntryOuterClass.LedgerEntry.Builder getLedgerEntryBuilder(
          int index) {
        // Switches ledgerEntry to builder mode and returns the live builder at that index.
        return getLedgerEntryFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public LedgerEntryOuterClass.LedgerEntryOrBuilder getLedgerEntryOrBuilder(
          int index) {
        if (ledgerEntryBuilder_ == null) {
          return ledgerEntry_.get(index);  } else {
          return ledgerEntryBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public java.util.List<? extends LedgerEntryOuterClass.LedgerEntryOrBuilder>
           getLedgerEntryOrBuilderList() {
        if (ledgerEntryBuilder_ != null) {
          return ledgerEntryBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(ledgerEntry_);
        }
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public LedgerEntryOuterClass.LedgerEntry.Builder addLedgerEntryBuilder() {
        return getLedgerEntryFieldBuilder().addBuilder(
            LedgerEntryOuterClass.LedgerEntry.getDefaultInstance());
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public LedgerEntryOuterClass.LedgerEntry.Builder addLedgerEntryBuilder(
          int index) {
        return getLedgerEntryFieldBuilder().addBuilder(
            index, LedgerEntryOuterClass.LedgerEntry.getDefaultInstance());
      }
      /**
       * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
       */
      public java.util.List<LedgerEntryOuterClass.LedgerEntry.Builder>
           getLedgerEntryBuilderList() {
        return getLedgerEntryFieldBuilder().getBuilderList();
      }
      private com.google.protobuf.RepeatedFieldBuilderV3<
          LedgerEntryOuterClass.LedgerEntry, LedgerEntryOuterClass.LedgerEntry.Builder, LedgerEntryOuterClass.LedgerEntryOrBuilder>
          getLedgerEntryFieldBuilder() {
        if (ledgerEntryBuilder_ == null) {
          // Hands the list to a new field builder with its ownership bit 0x4, then clears
          // ledgerEntry_ so the field builder is the only holder.
          ledgerEntryBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
              LedgerEntryOuterClass.LedgerEntry, LedgerEntryOuterClass.LedgerEntry.Builder, LedgerEntryOuterClass.LedgerEntryOrBuilder>(
                  ledgerEntry_,
                  ((bitField0_ & 0x00000004) != 0),
                  getParentForChildren(),
                  isClean());
          ledgerEntry_ = null;
        }
        return ledgerEntryBuilder_;
      }

      private boolean killed_ ;
      /**
       * <code>bool killed = 7;</code>
       */
      public boolean getKilled() {
        return killed_;
      }
      /**
       * <code>bool killed = 7;</code>
       */
      public Builder setKilled(boolean value) {
        
        // Stores the flag and notifies any parent builder; setting false has the same wire result
        // as clearKilled.
        killed_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bool killed = 7;</code>
       */
      public Builder clearKilled() {
        
        killed_ = false;
        onChanged();
        return this;
      }

      private boolean frozen_ ;
      /**
       * <code>bool frozen = 8;</code>
       */
      public boolean getFrozen() {
        return frozen_;
      }
      /**
       * <code>bool frozen = 8;</code>
       */
      public Builder setFrozen(boolean value) {
        
        // Stores the flag and notifies any parent builder; false is omitted on the wire.
        frozen_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bool frozen = 8;</code>
       */
      public Builder clearFrozen() {
        
        frozen_ = false;
        onChanged();
        return this;
      }
      @java.lang.Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        // Replaces all unknown fields at once; this is also the path that mergeUnknownFields below
        // takes through the superclass.
        return super.setUnknownFields(unknownFields);
      }

      @java.lang.Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:com.valdavio.maestro.job.proto.JobContext)
    }

    // @@protoc_insertion_point(class_scope:com.valdavio.maestro.job.proto.JobContext)
    private static final JobContext DEFAULT_INSTANCE;
    static {
      // Built once with every field at its default; getDefaultInstance, newBuilder and absent
      // message getters all share this object.
      DEFAULT_INSTANCE = new JobContext();
    }

    public static JobContext getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parser shared by every parseFrom overload; parsePartialFrom runs the stream constructor, and
     * the parser's own parseFrom methods add the initialization check on top.
     */
    private static final com.google.protobuf.Parser<JobContext>
        PARSER = new com.google.protobuf.AbstractParser<JobContext>() {
      @java.lang.Override
      public JobContext parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return new JobContext(input, extensionRegistry);
      }
    };

    public static com.google.protobuf.Parser<JobContext> parser() {
      // Nested reads, such as the parentContext case in the stream constructor, use this same
      // parser instance.
      return PARSER;
    }

    @java.lang.Override
    public com.google.protobuf.Parser<JobContext> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public JobContext getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view shared by JobContext and its Builder, so code can take either and read fields
   * without building a message.
   */
  public interface JobContextOrBuilder extends
      // @@protoc_insertion_point(interface_extends:com.valdavio.maestro.job.proto.JobContext)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
     */
    boolean hasJobID();
    /**
     * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
     */
    JobIDOuterClass.JobID getJobID();
    /**
     * <code>.com.valdavio.maestro.job.proto.JobID jobID = 1;</code>
     */
    JobIDOuterClass.JobIDOrBuilder getJobIDOrBuilder();

    /**
     * <code>int64 publishTTL = 2;</code>
     */
    long getPublishTTL();

    /**
     * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
     */
    boolean hasParentContext();
    /**
     * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
     */
    JobContext getParentContext();
    /**
     * <code>.com.valdavio.maestro.job.proto.JobContext parentContext = 3;</code>
     */
    JobContextOrBuilder getParentContextOrBuilder();

    /**
     * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
     */
    java.util.List<Task> 
        getTaskList();
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
     */
    Task getTask(int index);
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
     */
    int getTaskCount();
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
     */
    java.util.List<? extends TaskOrBuilder> 
        getTaskOrBuilderList();
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.Task task = 4;</code>
     */
    TaskOrBuilder getTaskOrBuilder(
        int index);

    /**
     * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
     */
    java.util.List<JobIDOuterClass.JobID> 
        getChildJobIDList();
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
     */
    JobIDOuterClass.JobID getChildJobID(int index);
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
     */
    int getChildJobIDCount();
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
     */
    java.util.List<? extends JobIDOuterClass.JobIDOrBuilder> 
        getChildJobIDOrBuilderList();
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.JobID childJobID = 5;</code>
     */
    JobIDOuterClass.JobIDOrBuilder getChildJobIDOrBuilder(
        int index);

    /**
     * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
     */
    java.util.List<LedgerEntryOuterClass.LedgerEntry> 
        getLedgerEntryList();
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
     */
    LedgerEntryOuterClass.LedgerEntry getLedgerEntry(int index);
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
     */
    int getLedgerEntryCount();
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
     */
    java.util.List<? extends LedgerEntryOuterClass.LedgerEntryOrBuilder> 
        getLedgerEntryOrBuilderList();
    /**
     * <code>repeated .com.valdavio.maestro.job.proto.LedgerEntry ledgerEntry = 6;</code>
     */
    LedgerEntryOuterClass.LedgerEntryOrBuilder getLedgerEntryOrBuilder(
        int index);

    /**
     * <code>bool killed = 7;</code>
     */
    boolean getKilled();

    /**
     * <code>bool frozen = 8;</code>
     */
    boolean getFrozen();
  }
  /**
   * Protobuf type {@code com.valdavio.maestro.job.proto.Task}
   */
  public  static final class Task extends
      com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:com.valdavio.maestro.job.proto.Task)
      TaskOrBuilder {
  /**
   * Fixed serialization version id, as on JobContext.
   */
  private static final long serialVersionUID = 0L;
    // Use Task.newBuilder() to construct.
    private Task(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    private Task() {
      // An empty name is the default, and writeTo leaves it out.
      name_ = "";
    }

    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        UnusedPrivateParameter unused) {
      return new Task();
    }

    @java.lang.Override
    public final com.google.protobuf.UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads one Task: a single string field plus any unknown tags, stopping at tag 0 or an
     * end-group tag.
     */
    private Task(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
        throw new java.lang.NullPointerException();
      }
      com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 10: {
              // Tag 10 is (1 << 3) | 2, the name field; readStringRequireUtf8 rejects bytes that
              // are not valid UTF-8, which makes the whole parse fail.
              java.lang.String s = input.readStringRequireUtf8();

              name_ = s;
              break;
            }
          }
        }
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // As in JobContext, the partial message goes with the exception and the finally block
        // still builds the unknown fields.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        throw new com.google.protobuf.InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return JobContextOuterClass.internal_static_com_valdavio_maestro_job_proto_Task_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return JobContextOuterClass.internal_static_com_valdavio_maestro_job_proto_Task_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Task.class, Task.Builder.class);
    }

    public static final int NAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString and is converted lazily in each direction; volatile so
     * a cached conversion written by one thread is seen by others.
     */
    private volatile java.lang.Object name_;
    /**
     * <code>string name = 1;</code>
     */
    @java.lang.Override
    public java.lang.String getName() {
      // A stored ByteString is decoded once and cached as a String, so later calls return without
      // decoding.
      java.lang.Object ref = name_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        name_ = s;
        return s;
      }
    }
    /**
     * <code>string name = 1;</code>
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getNameBytes() {
      // A stored String is encoded once and cached as a ByteString, so serialization does not
      // encode it again on every call.
      java.lang.Object ref = name_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        name_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      // Same memo as JobContext: nothing here stores 0, so the result is always true.
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // An empty name writes nothing; writeString takes name_ whether it currently holds a String
      // or a ByteString.
      if (!getNameBytes().isEmpty()) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 1, name_);
      }
      unknownFields.writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // Must use the same emptiness test as writeTo so the computed size matches the bytes
      // written.
      if (!getNameBytes().isEmpty()) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(1, name_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof Task)) {
        return super.equals(obj);
      }
      Task other = (Task) obj;

      // Names are compared as decoded strings, so a String and a ByteString holding the same text
      // are equal.
      if (!getName()
          .equals(other.getName())) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Example of the mixing: 41, then 19 * 41 plus the descriptor hash, then 37 * hash + 1 for
      // the field number, then 53 * hash plus the name's hash, then unknown fields with factor 29.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + NAME_FIELD_NUMBER;
      hash = (53 * hash) + getName().hashCode();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static Task parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Task parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Task parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Task parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Task parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Task parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Task parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static Task parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static Task parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static Task parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static Task parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static Task parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Starts from the default instance, so the new builder has an empty name.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(Task prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      // The default instance gets a bare builder; any other message is merged into a fresh one.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code com.valdavio.maestro.job.proto.Task}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:com.valdavio.maestro.job.proto.Task)
        TaskOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return JobContextOuterClass.internal_static_com_valdavio_maestro_job_proto_Task_descriptor;
      }

      @java.lang.Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return JobContextOuterClass.internal_static_com_valdavio_maestro_job_proto_Task_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Task.class, Task.Builder.class);
      }

      // Construct using JobContextOuterClass.Task.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (Task.alwaysUseFieldBuilders) {
        }
      }
      @java.lang.Override
      public Builder clear() {
        super.clear();
        // Resets the name to empty; any unknown fields are handled by the superclass clear.
        name_ = "";

        return this;
      }

      @java.lang.Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return JobContextOuterClass.internal_static_com_valdavio_maestro_job_proto_Task_descriptor;
      }

      @java.lang.Override
      public Task getDefaultInstanceForType() {
        return Task.getDefaultInstance();
      }

      @java.lang.Override
      public Task build() {
        Task result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public Task buildPartial() {
        Task result = new Task(this);
        // The String or ByteString reference is shared without copying; both types are immutable,
        // so neither side can change it for the other.
        result.name_ = name_;
        onBuilt();
        return result;
      }

      @java.lang.Override
      public Builder clone() {
        return super.clone();
      }
      @java.lang.Override
      public Builder setField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          java.lang.Object value) {
        return super.setField(field, value);
      }
      @java.lang.Override
      public Builder clearField(
          com.google.protobuf.Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @java.lang.Override
      public Builder clearOneof(
          com.google.protobuf.Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @java.lang.Override
      public Builder setRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          int index, java.lang.Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @java.lang.Override
      public Builder addRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          java.lang.Object value) {
        return super.addRepeatedField(field, value);
      }
      @java.lang.Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof Task) {
          return mergeFrom((Task)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(Task other) {
        if (other == Task.getDefaultInstance()) return this;
        // An empty name in the source is not copied, so merging cannot clear a name already set
        // here.
        if (!other.getName().isEmpty()) {
          name_ = other.name_;
          onChanged();
        }
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        Task parsedMessage = null;
        try {
          // Same recovery as JobContext.Builder: a partial Task from a failed parse is merged
          // before the error is rethrown.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          parsedMessage = (Task) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Starts as the empty string and, like the message field, may later hold a String or a
       * ByteString.
       */
      private java.lang.Object name_ = "";
      /**
       * <code>string name = 1;</code>
       */
      public java.lang.String getName() {
        java.lang.Object ref = name_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          name_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>string name = 1;</code>
       */
      public com.google.protobuf.ByteString
          getNameBytes() {
        java.lang.Object ref = name_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          name_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>string name = 1;</code>
       */
      public Builder setName(
          java.lang.String value) {
        // Null is rejected; any non-null String is stored as is, with no UTF-8 check needed for
        // Java strings.
        if (value == null) {
    throw new NullPointerException();
  }
  
        name_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string name = 1;</code>
       */
      public Builder clearName() {
        
        // Takes the default instance's name, the empty string set in the no-arg constructor.
        name_ = getDefaultInstance().getName();
        onChanged();
        return this;
      }
      /**
       * <code>string name = 1;</code>
       */
      public Builder setNameBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  // Bytes that are not valid UTF-8 are rejected before they are stored, keeping the field a valid
  // proto3 string.
  checkByteStringIsUtf8(value);
        
        name_ = value;
        onChanged();
        return this;
      }
      @java.lang.Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @java.lang.Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:com.valdavio.maestro.job.proto.Task)
    }

    // @@protoc_insertion_point(class_scope:com.valdavio.maestro.job.proto.Task)
    private static final Task DEFAULT_INSTANCE;
    static {
      // Shared empty Task returned for defaults and used as the starting point of every new
      // builder.
      DEFAULT_INSTANCE = new Task();
    }

    public static Task getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parser behind every Task parseFrom overload and the task case of the JobContext stream
     * reader.
     */
    private static final com.google.protobuf.Parser<Task>
        PARSER = new com.google.protobuf.AbstractParser<Task>() {
      @java.lang.Override
      public Task parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return new Task(input, extensionRegistry);
      }
    };

    public static com.google.protobuf.Parser<Task> parser() {
      return PARSER;
    }

    @java.lang.Override
    public com.google.protobuf.Parser<Task> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public Task getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view shared by Task and its Builder, giving the name as either a String or UTF-8
   * bytes.
   */
  public interface TaskOrBuilder extends
      // @@protoc_insertion_point(interface_extends:com.valdavio.maestro.job.proto.Task)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <code>string name = 1;</code>
     */
    java.lang.String getName();
    /**
     * <code>string name = 1;</code>
     */
    com.google.protobuf.ByteString
        getNameBytes();
  }

  /**
   * The descriptor and accessor-table statics are assigned once in the static block below and read
   * by getDescriptor and internalGetFieldAccessorTable in both message classes.
   */
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_valdavio_maestro_job_proto_JobContext_descriptor;
  private static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_valdavio_maestro_job_proto_JobContext_fieldAccessorTable;
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_valdavio_maestro_job_proto_Task_descriptor;
  private static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_valdavio_maestro_job_proto_Task_fieldAccessorTable;

  /**
   * Returns the file descriptor built by the static block; it is assigned there before any message
   * class asks for it.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The schema in its serialized form, split across string literals; the protobuf library parses
    // it in the next statement and this code does not read it directly.
    java.lang.String[] descriptorData = {
      "\n-com/valdavio/maestro/job/proto/JobContext." +
      "proto\022\034com.looker.maestro.job.proto\032(com" +
      "/looker/maestro/job/proto/JobID.proto\032.c" +
      "om/looker/maestro/job/proto/LedgerEntry." +
      "proto\"\340\002\n\nJobContext\0222\n\005jobID\030\001 \001(\0132#.co" +
      "m.looker.maestro.job.proto.JobID\022\022\n\npubl" +
      "ishTTL\030\002 \001(\003\022?\n\rparentContext\030\003 \001(\0132(.co" +
      "m.looker.maestro.job.proto.JobContext\0220\n" +
      "\004task\030\004 \003(\0132\".com.valdavio.maestro.job.pro" +
      "to.Task\0227\n\nchildJobID\030\005 \003(\0132#.com.valdavio" +
      ".maestro.job.proto.JobID\022>\n\013ledgerEntry\030" +
      "\006 \003(\0132).com.looker.maestro.job.proto.Led" +
      "gerEntry\022\016\n\006killed\030\007 \001(\010\022\016\n\006frozen\030\010 \001(\010" +
      "\"\024\n\004Task\022\014\n\004name\030\001 \001(\tb\006proto3"
    };
    // Builds the file descriptor from that data, with the JobID and LedgerEntry file descriptors
    // supplied as already-built dependencies, so those classes are initialised first.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          JobIDOuterClass.getDescriptor(),
          LedgerEntryOuterClass.getDescriptor(),
        });
    // Message types come out in declaration order: index 0 is taken as JobContext and index 1 as
    // Task, so reordering the schema would mean changing these indices.
    internal_static_com_valdavio_maestro_job_proto_JobContext_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names map in field order to the Java accessor suffixes, such as getJobID and
    // getPublishTTL, which the table finds by reflection when first used.
    internal_static_com_valdavio_maestro_job_proto_JobContext_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_valdavio_maestro_job_proto_JobContext_descriptor,
        new java.lang.String[] { "JobID", "PublishTTL", "ParentContext", "Task", "ChildJobID", "LedgerEntry", "Killed", "Frozen", });
    internal_static_com_valdavio_maestro_job_proto_Task_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Task has one field, so its table lists only the suffix for getName and setName.
    internal_static_com_valdavio_maestro_job_proto_Task_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_valdavio_maestro_job_proto_Task_descriptor,
        new java.lang.String[] { "Name", });
    // Touching the dependency descriptors again makes sure both of those classes have finished
    // their own static setup.
    JobIDOuterClass.getDescriptor();
    LedgerEntryOuterClass.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
