/*
 * Saves asynchronously through apply; a null value removes the key.
 */
package storage

import android.content.SharedPreferences

class KeyValueWriter(@JvmField val preferences: SharedPreferences) {
    fun write(key: String, value: String?) = preferences.edit().putString(key, value).apply()
}
