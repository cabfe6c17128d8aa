package com.valdavio.liquid

/**
 * [AbstractLiquidDrop] is provided as a conveniently extendable superclass
 * for read-only wrapped objects. Anyone can implement liqp drops or Map<String, Any>
 * themselves—this class just reduces the work and boilerplate needed to do so.
 */
abstract class AbstractLiquidDrop : Map<String, Any?> {
    // Drops are only meant to be queried through get; all other accessors are rejected.

    @get:Throws(IllegalStateException::class)
    override val size: Int
        get() = throw IllegalStateException("illegal AbstractLiquidDrop usage")

    /**
     * Every Map accessor except get throws, so code that treats a drop as an ordinary map (copying
     * it, iterating its entries, checking its size) fails with IllegalStateException.
     */
    @Throws(IllegalStateException::class)
    override fun isEmpty(): Boolean {
        throw IllegalStateException("illegal AbstractLiquidDrop usage")
    }

    /**
     * Presence cannot be tested either; callers must call get and handle a null result.
     */
    override fun containsKey(key: String): Boolean {
        throw IllegalStateException("illegal AbstractLiquidDrop usage")
    }

    @Throws(IllegalStateException::class)
    override fun containsValue(value: Any?): Boolean {
        throw IllegalStateException("illegal AbstractLiquidDrop usage")
    }

    @get:Throws(IllegalStateException::class)
    override val keys: Set<String>
        get() = throw IllegalStateException("illegal AbstractLiquidDrop usage")

    @get:Throws(IllegalStateException::class)
    override val values: Collection<Any?>
        get() = throw IllegalStateException("illegal AbstractLiquidDrop usage")

    @get:Throws(IllegalStateException::class)
    override val entries: Set<Map.Entry<String, Any?>>
        get() = throw IllegalStateException("illegal AbstractLiquidDrop usage")
}
