package com.valdavio.keystore

/**
 * Exception thrown when we cannot find, or do not have sufficient configuration to create a keystore
 *
 */
class KeyStoreFactoryException(message: String) : Exception(message)
