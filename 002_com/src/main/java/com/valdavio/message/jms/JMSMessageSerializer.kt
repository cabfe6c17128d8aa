/*
 * Translates between Message and a JMS TextMessage: the text body carries data, and the int and
 * string maps become typed JMS properties. serialize needs a live JMS session to create the
 * message. deserialize rejects any property whose value is not a String, Int or Long.
 */
package com.valdavio.message.jms

import com.valdavio.message.Message
import javax.jms.Session
import javax.jms.TextMessage

/**
 * Converts between [Message] and JMS text messages, carrying int and string properties.
 */
internal class JMSMessageSerializer {
    fun deserialize(jmsMessage: TextMessage): Message {
        val stringProperties: MutableMap<String, String> = mutableMapOf()
        val intProperties: MutableMap<String, Int> = mutableMapOf()

        for (propertyNameRaw in jmsMessage.propertyNames) {
            val propertyName = propertyNameRaw as? String
                ?: error("Failed to deserialize message: property names deserialization failed")

            // Long values are narrowed with toInt, which keeps only the low 32 bits, so 4294967297
            // becomes 1; any other value type throws IllegalStateException through error.
            when (val value = jmsMessage.getObjectProperty(propertyName)) {
                is String -> stringProperties[propertyName] = value
                is Int -> intProperties[propertyName] = value
                is Long -> intProperties[propertyName] = value.toInt()
                else -> error("Failed to deserialize message: property deserialization failed $value")
            }
        }

        // redeliveredHint mirrors the JMSRedelivered header.
        return Message(
            data = jmsMessage.text,
            intProperties = intProperties,
            stringProperties = stringProperties,
            redeliveredHint = jmsMessage.jmsRedelivered
        )
    }

    fun serialize(jmsSession: Session, message: Message): TextMessage {
        val jmsMessage = jmsSession.createTextMessage().also { it.text = message.data }
        message.intProperties.forEach { name, value -> jmsMessage.setIntProperty(name, value) }
        message.stringProperties.forEach { name, value -> jmsMessage.setStringProperty(name, value) }
        return jmsMessage
    }
}
