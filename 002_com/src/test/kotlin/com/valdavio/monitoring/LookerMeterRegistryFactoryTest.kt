/*
 * Checks that the statsd registry from LookerMeterRegistryFactory sends to the host and port it is
 * given. The test listens on an ephemeral loopback UDP socket, counts until a datagram arrives,
 * and matches the start of its first line.
 */
package com.valdavio.monitoring

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LookerMeterRegistryFactoryTest {
    @Test
    fun `statsd sends to the host and port it is given`() {
        // Port 0 picks a free port, and the 100 ms receive timeout keeps each failed attempt short
        // so the loop can retry.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { socket ->
            socket.soTimeout = 100
            @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
            val registry = LookerMeterRegistryFactory.createStatsdMeterRegistry("127.0.0.1", Integer(socket.localPort))
            val packet = DatagramPacket(ByteArray(1500), 1500)
            // Lines sent before the UDP client connects are dropped, and the rest go out once a
            // packet fills, so the counter keeps counting until a packet arrives.
            val received = (1..50).any {
                repeat(100) { registry.counter("jobs.done").increment() }
                runCatching { socket.receive(packet) }.isSuccess
            }
            registry.close()
            assertTrue(received)
            // Each increment goes out as its own statsd counter line of value 1, with type c.
            assertTrue(String(packet.data, 0, packet.length).startsWith("jobs.done:1|c"))
        }
    }
}
