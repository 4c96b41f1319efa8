/*
 * Encodes each channel message as one Java object stream and decodes replies the same way;
 * MergedDelegate.send uses it in both directions.
 */
package messaging

import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer

/** Turns channel messages into bytes and back, with Java serialization. */
class Codec {
    fun encode(message: Any?): ByteBuffer {
        val bytes = ByteArrayOutputStream()
        // use closes the stream, which flushes it, before toByteArray reads the bytes.
        ObjectOutputStream(bytes).use { it.writeObject(message) }
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    fun decode(message: ByteBuffer?): Any? {
        if (message == null) return null
        // Reading the bytes out advances message's position to its limit.
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return ObjectInputStream(bytes.inputStream()).use { it.readObject() }
    }
}

fun interface ReplyHandle {
    fun reply(reply: Any?)
}
