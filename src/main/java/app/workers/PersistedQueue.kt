/*
 * Strings queued in memory, saved under key with separator after each one.
 */
package app.workers

import android.content.SharedPreferences
import java.util.ArrayDeque

class PersistedQueue(@JvmField val preferences: SharedPreferences, @JvmField val key: String, @JvmField val separator: String) {
    @JvmField val queue = ArrayDeque<String>()
}
