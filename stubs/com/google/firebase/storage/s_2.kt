// Stand-in for a storage request of Firebase Storage: k runs the request, a marks it finished.
package com.google.firebase.storage

class s_2(@JvmField val request: Runnable) {
    @JvmField var finished = false

    fun k() = request.run()

    fun a() {
        finished = true
    }
}
