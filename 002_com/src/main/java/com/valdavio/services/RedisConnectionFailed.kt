/*
 * Wraps a Redis connection failure, combining the target URI and cause message.
 */
package com.valdavio.services

class RedisConnectionFailed(uri: String, message: String?) :
    Exception("Connection to Redis @$uri failed: $message")
