package com.valdavio.algebra

/**
 * A request that cannot be turned into SQL, such as a join that depends on a view nothing joins.
 */
class TranslatorError(message: String) : Exception(message)
