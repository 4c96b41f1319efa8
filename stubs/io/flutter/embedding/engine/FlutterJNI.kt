// Stand-in for the Flutter engine's native interface: no engine runs here, so the call is only recorded.
package io.flutter.embedding.engine

class FlutterJNI {
    @JvmField var fontManagerPrefetched = false

    fun prefetchDefaultFontManager() {
        fontManagerPrefetched = true
    }
}
