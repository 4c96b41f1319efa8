// Stand-in for the Flutter engine's messenger: no Dart side runs here, so every message is answered
// as the engine answers a channel with no handler, with a null reply.
package io.flutter.plugin.common

import messaging.ReplyHandle
import java.nio.ByteBuffer

/**
 * The library declares this as an interface; here it is an open class.
 */
open class BinaryMessenger {
    open fun send(channel: String, message: ByteBuffer, callback: ReplyHandle) = callback.reply(null)
}
