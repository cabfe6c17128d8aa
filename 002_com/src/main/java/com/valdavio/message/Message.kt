package com.valdavio.message

/**
 * Represents a message that can be sent and received.
 *
 * @property data The data contained in the message.
 * @property intProperties A map of integer properties associated with the message.
 * @property stringProperties A map of string properties associated with the message.
 * @property redeliveredHint A flag indicating whether the message has been redelivered and might
 *                         have been sent before.
 */
public class Message(
    public val data: String,
    public val intProperties: Map<String, Int> = emptyMap(),
    public val stringProperties: Map<String, String> = emptyMap(),
    public val redeliveredHint: Boolean = false,
)
