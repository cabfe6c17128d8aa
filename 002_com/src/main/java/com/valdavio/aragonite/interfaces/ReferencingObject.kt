package com.valdavio.aragonite.interfaces

/**
 * A named object that can be referenced by other objects.
 */
interface ReferencingObject {

    val name: String
    /**
     * Nullable here; Table overrides it as non-null, narrowing the type for every table.
     */
    val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?

    enum class AggregteReferenceErrorType {
        DIMENSIONS_CANNOT_REFERENCE,
        AGGREGATE_TYPE_CANNOT_REFERENCE,
        FILTER_EXPRESSION_CANNOT_REFERENCE
    }

    /**
     * Checks if this object is in a context where aggregate references should
     * be flagged as errors. If so, return the kind of error, otherwise null.
     */
    fun aggregateReferenceError(): AggregteReferenceErrorType?

}
