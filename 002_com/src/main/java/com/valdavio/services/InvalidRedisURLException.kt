/*
 * Signals a rejected Redis URI; the message embeds the given text.
 */
package com.valdavio.services

class InvalidRedisURLException(uri: String) : Exception("$uri is an invalid Redis URI")
