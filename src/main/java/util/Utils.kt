package util

import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer

object Utils {
    /** Logs through android.util.Log: level 1 is debug, each next level the next priority. */
    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        // Log.DEBUG is 3, so level 1 maps to DEBUG, 2 to INFO and 3 to WARN.
        Log.println(Log.DEBUG + level - 1, tag, String.format(format, *args))
    }

    fun <T> singletonList(item: T): List<T> = listOf(item)

    /** The data tagged `Emji` in the font's `meta` table. */
    fun readMetadata(buffer: ByteBuffer): ByteBuffer {
        // Reads only by absolute index on a duplicate, so the caller's position and limit are left
        // alone.
        val font = buffer.duplicate()
        // The table count is an unsigned 16-bit value at offset 4. Masking keeps counts above
        // 32767 positive. Table records start at 12 and are 16 bytes each.
        for (table in 0 until (font.getShort(4).toInt() and 0xffff)) {
            if (font.getInt(12 + 16 * table) != META) continue
            // The table's offset from the start of the file.
            val meta = font.getInt(12 + 16 * table + 8)
            // The data-map count sits 12 bytes into the meta table. Its 12-byte maps start at 16.
            for (map in 0 until font.getInt(meta + 12)) {
                val entry = meta + 16 + 12 * map
                if (font.getInt(entry) != EMJI) continue
                // Data offsets are relative to the meta table. For example, a meta table at 28
                // with a data offset of 28 and length 4 covers bytes 56 to 59.
                val start = meta + font.getInt(entry + 4)
                // The slice covers exactly the data's bytes and shares them with buffer.
                return font.limit(start + font.getInt(entry + 8)).position(start).slice()
            }
        }
        // Also reached when there is no meta table, or when the meta table has no Emji map.
        throw IOException("Cannot read metadata.")
    }

    private const val META = 0x6d657461 // "meta"
    private const val EMJI = 0x456d6a69 // "Emji"
}
