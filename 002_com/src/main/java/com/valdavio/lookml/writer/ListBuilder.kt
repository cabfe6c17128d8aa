package com.valdavio.lookml.writer

/**
 * Items appear in call order. Every builder, including one returned by listOpen, has to be closed.
 * identifier values are written without validation.
 */
interface ListBuilder {
    /**
     * Insert a string item to the list.
     *
     * @param value the string item.
     */
    fun string(value: String): ListBuilder

    /**
     * Insert a number item to the list.
     *
     * @param value the number item.
     */
    fun number(value: Number): ListBuilder

    /**
     * Insert a boolean item to the list.
     *
     * @param value the boolean item.
     */
    fun bool(value: Boolean): ListBuilder

    /**
     * Insert an identifier item to the list.
     * This function doesn't validate the [value] string.
     *
     * @param value the identifier item.
     */
    fun identifier(value: String): ListBuilder

    /**
     * Close the list. Mandatory to close the builder after completion.
     */
    fun close()

    /**
     * Open a property list. Any item inserted to the returned ListBuilder
     * will be equivalent to calling [ListBuilder.list] on this instance.
     *
     * @return [ListBuilder] to append items to.
     */
    fun listOpen(): ListBuilder

    /**
     * Open a property list. Any item inserted to the returned ListBuilder
     * will be equivalent to calling [ListBuilder.list] on this instance.
     *
     * @param action extension function on [ListBuilder] to insert the items.
     */
    fun list(action: ListBuilder.() -> Unit): ListBuilder
}
