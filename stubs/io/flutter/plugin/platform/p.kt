// Stand-in for a class of the Flutter engine's platform plug-in: no engine runs here, so the value is only recorded.
package io.flutter.plugin.platform

class p {
    @JvmField var value: Boolean? = null

    fun f(value: Boolean) {
        this.value = value
    }
}
