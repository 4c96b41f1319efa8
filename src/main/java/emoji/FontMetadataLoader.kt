package emoji

import android.content.Context
import android.net.Uri
import support.MergedDelegate
import typeface.FontInfo
import java.io.File

class FontMetadataLoader(@JvmField val context: Context, @JvmField val fontUri: Uri) {
    interface Callback {
        fun onLoaded(repo: MergedDelegate)

        fun onFailed(t: Throwable)
    }

    /**
     * Guards callback, which job 11 clears once it has reported.
     */
    @JvmField val lock = Any()
    @JvmField var callback: Callback? = null

    /** Result code 0 when the font file exists, 1 when it does not. */
    fun fetchFont() = FontInfo(fontUri, if (File(fontUri.path!!).exists()) 0 else 1)

    /**
     * Job 11 calls this after onLoaded or onFailed, which leaves callback null.
     */
    fun cleanUp() = synchronized(lock) { callback = null }
}
