package typeface

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class FontInfo(@JvmField val uri: Uri, @JvmField val resultCode: Int)

class TypefaceFactory {
    /** The typeface of the first font's file, or null when it can't be opened. */
    fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? = try {
        // Only fonts[0] is read. An empty array or a null descriptor is caught and gives null. The
        // descriptor is closed once the typeface is built.
        context.contentResolver.openFileDescriptor(fonts[0].uri, "r")!!.use { Typeface.Builder(it.fileDescriptor).build() }
    } catch (e: Exception) {
        null
    }

    companion object {
        @JvmField val impl = TypefaceFactory()
    }
}

object FontFiles {
    /** The file at [uri] mapped read-only, or null when it can't be opened. */
    fun mmap(context: Context, uri: Uri): ByteBuffer? = try {
        context.contentResolver.openFileDescriptor(uri, "r")!!.use {
            // A mapping stays valid after its channel is closed, so the buffer outlives the
            // descriptor.
            FileInputStream(it.fileDescriptor).channel.use { channel -> channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()) }
        }
    } catch (e: Exception) {
        null
    }
}
