package support

import android.content.Intent
import android.graphics.Typeface
import com.google.android.gms.tasks.TaskCompletionSource
import core.CoreTask
import io.flutter.plugin.common.BinaryMessenger
import messaging.Codec
import messaging.ReplyHandle
import java.nio.ByteBuffer
import java.util.function.BiConsumer
import java.util.function.Consumer

/**
 * One class in three roles, picked by the constructor: a channel sender, an overlay builder
 * (kind 15: documents, mutation queue, overlays, indexes) and a loaded font (typeface, metadata).
 */
@Suppress("UNCHECKED_CAST")
class MergedDelegate(
    @JvmField val documents: Any?, @JvmField val mutationQueue: Any?, @JvmField val overlays: Any?,
    @JvmField val indexes: Any?, @JvmField val kind: Int,
) {
    /**
     * Only the fields of the role chosen by the constructor are set. The others stay null.
     */
    @JvmField var name: String? = null
    @JvmField var messenger: BinaryMessenger? = null
    @JvmField var codec: Codec? = null
    @JvmField var typeface: Typeface? = null
    @JvmField var metadata: ByteBuffer? = null

    constructor(kind: Int, name: String, messenger: BinaryMessenger, codec: Codec, taskQueue: Any?) : this(null, null, null, null, kind) {
        this.name = name
        this.messenger = messenger
        this.codec = codec
    }

    constructor(typeface: Typeface, metadata: ByteBuffer) : this(null, null, null, null, 0) {
        this.typeface = typeface
        this.metadata = metadata
    }

    /** Sends [message] on the channel and hands the decoded reply to [callback]. */
    fun send(message: Any?, callback: ReplyHandle) {
        // The !! assertions hold only for the channel-sender role. Other roles throw
        // NullPointerException here. The reply is decoded before callback sees it, so a missing
        // reply arrives as null.
        messenger!!.send(name!!, codec!!.encode(message)) { callback.reply(codec!!.decode(it as ByteBuffer?)) }
    }

    /** Saves, for each key, the newest pending write to it as the user's overlay, and indexes the key. */
    fun recalculateOverlays(documents: Map<Any?, String?>) {
        // Loaded once, before the loop, oldest batch first.
        val batches = (mutationQueue as CoreTask).allBatches()
        // Only the keys of documents are read. Their values are ignored.
        for (key in documents.keys) {
            // Picks the highest batch id that writes the key. Keys written by no batch get no
            // overlay and no index entry. For example, batches 1 {a=a1} and 2 {a=a2, b=b1} give
            // overlays a=a2 and b=b1.
            val batch = batches.lastOrNull { key in it.writes } ?: continue
            (overlays as BiConsumer<String, String?>).accept(key as String, batch.writes[key])
            (indexes as Consumer<String>).accept(key)
        }
    }
}

/**
 * Job 25 completes completion with null.
 */
class IntentWork(@JvmField val intent: Intent, @JvmField val completion: TaskCompletionSource<Void?>)
