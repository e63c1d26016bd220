// Stand-in for the Grant permissions library (com.anthonycr.grant): only the members this app calls.
package com.anthonycr.grant

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

/**
 * Callback for one permission request. It waits for a result for every permission registered
 * with [registerPermissions]: [onGranted] runs once all of them are granted, [onDenied] at the
 * first denial. Either runs on the main thread, and only once per registration.
 */
abstract class PermissionsResultAction {

    private val waitingFor = HashSet<String>()
    private var finished = false

    abstract fun onGranted()

    abstract fun onDenied(permission: String)

    @Synchronized
    fun registerPermissions(permissions: Array<out String>) {
        waitingFor.addAll(permissions)
        finished = false
    }

    /**
     * Records the [result] (a PackageManager.PERMISSION_* value) for [permission]. Returns true
     * once this action is done, so callers can drop it.
     */
    @Synchronized
    fun onResult(permission: String, result: Int): Boolean {
        if (finished) return true
        waitingFor.remove(permission)
        if (result == PackageManager.PERMISSION_GRANTED) {
            if (waitingFor.isNotEmpty()) return false
            finished = true
            runOnMainThread { onGranted() }
        } else {
            finished = true
            waitingFor.clear()
            runOnMainThread { onDenied(permission) }
        }
        return true
    }

    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
