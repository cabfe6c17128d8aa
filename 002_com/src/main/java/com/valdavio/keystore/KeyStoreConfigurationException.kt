package com.valdavio.keystore

/**
 * Exception thrown when there is an error in the keystore configuration
 *
 */
class KeyStoreConfigurationException(message: String) : Exception(message)
