package com.valdavio.lookml.writer

import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max

object Spaces {
    private val SPACE_LIST = SpaceList()

    /**
     * Has no backing storage. append(MAX, 0, n) copies exactly n spaces, so no padding string is
     * allocated per call.
     */
    val MAX: CharSequence = sequence(Int.MAX_VALUE)

    /**
     * Returns string containing [n] spaces.
     */
    fun sequence(n: Int): CharSequence = SpaceString(n)

    /**
     * Returns string containing [n] spaces.
     */
    fun of(n: Int): String = SPACE_LIST[n]

    /**
     * Appends [n] spaces to [buf].
     */
    @Throws(IOException::class)
    fun append(buf: Appendable, n: Int): Appendable =
        buf.apply { append(MAX, 0, n) }

    /**
     * Appends [n] spaces to [pw].
     */
    fun append(pw: PrintWriter, n: Int): PrintWriter =
        pw.apply { append(MAX, 0, n) }

    /**
     * Appends [n] spaces to [pw].
     */
    fun append(pw: StringWriter, n: Int): StringWriter =
        pw.apply { append(MAX, 0, n) }

    /**
     * Appends [n] spaces to [buf].
     */
    fun append(buf: StringBuilder, n: Int): StringBuilder =
        buf.apply { append(MAX, 0, n) }

    /**
     * Appends [n] spaces to [buf].
     */
    fun append(buf: StringBuffer, n: Int): StringBuffer =
        buf.apply { append(MAX, 0, n) }

    /**
     * Pad right of [string] with spaces until [n] characters.
     *
     * If length of [string] is larger than [n], no modification is done.
     */
    fun padRight(string: String, n: Int): String {
        val x = n - string.length
        // Nothing is added when the string already fills n. For example, padRight("ab", 5) gives
        // "ab   " and padRight("abcdef", 5) returns the input unchanged.
        return if (x <= 0) string else append(StringBuilder(string), x).toString()
    }

    /**
     * Pad left of [string] with spaces until [n] characters.
     *
     * If length of [string] is larger than [n], no modification is done.
     */
    fun padLeft(string: String, n: Int): String {
        val x = n - string.length
        return if (x <= 0) string else append(StringBuilder(), x).append(string).toString()
    }

    /**
     * Every index yields ' ', and a subsequence keeps only its length.
     */
    private class SpaceString(override val length: Int): CharSequence {
        override fun toString(): String = of(length)

        override fun get(index: Int): Char = ' '

        override fun subSequence(startIndex: Int, endIndex: Int): SpaceString =
            SpaceString(endIndex - startIndex)
    }

    private class SpaceList: CopyOnWriteArrayList<String>() {
        override fun get(index: Int): String {
            // A missing index grows the cache and retries. A negative index is rethrown because
            // growing can never cover it.
            tailrec fun getOrPopulate(i: Int): String = try {
                super.get(i)
            } catch (e: IndexOutOfBoundsException) {
                if (i < 0) throw e
                // Grows to at least 16 entries. For example, of(3) on an empty cache fills indices
                // 0..15, and of(20) fills 0..20.
                populate(max(16, i + 1))
                getOrPopulate(i)
            }
            return getOrPopulate(index)
        }

        /**
         * Re-checking the size under the lock means two threads racing past the same miss do not
         * both append. Reads stay lock-free through CopyOnWriteArrayList.
         */
        @Synchronized // only one thread extends the list at a time
        private fun populate(newSize: Int) {
            val size = size
            if (newSize <= size) return

            val chars = CharArray(newSize)
            chars.fill(' ')
            val length = newSize - size
            val offset = size

            addAll(object: AbstractList<String>() {
                override val size: Int get() = length

                // Appended entries continue from the current size, so the entry at list index i is
                // always i spaces.
                override fun get(index: Int): String = String(chars, 0, offset + index)
            })
        }
    }
}
