// Stand-in for the Grant permissions library (com.anthonycr.grant): only the members this app calls.
package com.anthonycr.grant

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Asks for runtime permissions and reports them to [PermissionsResultAction]s. Permissions that
 * are already granted are reported at once; the others are requested from the system, and their
 * answers reach the waiting actions when the host's onRequestPermissionsResult passes them to
 * [notifyPermissionsChange]. A permission already asked for is not asked again until its answer
 * has been passed on that way.
 */
class PermissionsManager private constructor() {

    private val pendingRequests = HashSet<String>()
    private val pendingActions = ArrayList<PermissionsResultAction>()

    @Synchronized
    fun requestPermissionsIfNecessaryForResult(
        activity: Activity?,
        permissions: Array<String>,
        action: PermissionsResultAction?
    ) {
        if (activity == null) return
        val missing = checkPermissions(activity, permissions, action)
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing, REQUEST_CODE)
        }
    }

    @Synchronized
    fun requestPermissionsIfNecessaryForResult(
        fragment: Fragment,
        permissions: Array<String>,
        action: PermissionsResultAction?
    ) {
        val activity = fragment.activity ?: return
        val missing = checkPermissions(activity, permissions, action)
        if (missing.isNotEmpty()) {
            @Suppress("DEPRECATION")
            fragment.requestPermissions(missing, REQUEST_CODE)
        }
    }

    fun hasPermission(context: Context?, permission: String): Boolean =
        context != null &&
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasAllPermissions(context: Context?, permissions: Array<String>): Boolean =
        permissions.all { hasPermission(context, it) }

    /** Passes the system's answers (from onRequestPermissionsResult) to the waiting actions. */
    @Synchronized
    fun notifyPermissionsChange(permissions: Array<out String>, results: IntArray) {
        for (index in 0 until minOf(permissions.size, results.size)) {
            val permission = permissions[index]
            pendingRequests.remove(permission)
            val iterator = pendingActions.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().onResult(permission, results[index])) iterator.remove()
            }
        }
    }

    /** Registers [action], reports granted permissions to it and returns those still to ask for. */
    private fun checkPermissions(
        context: Context,
        permissions: Array<String>,
        action: PermissionsResultAction?
    ): Array<String> {
        if (action != null) {
            action.registerPermissions(permissions)
            pendingActions.add(action)
        }
        val missing = ArrayList<String>()
        for (permission in permissions) {
            if (hasPermission(context, permission)) {
                if (action != null && action.onResult(permission, PackageManager.PERMISSION_GRANTED)) {
                    pendingActions.remove(action)
                }
            } else if (pendingRequests.add(permission)) {
                missing.add(permission)
            }
        }
        return missing.toTypedArray()
    }

    companion object {
        private const val REQUEST_CODE = 42

        private var instance: PermissionsManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): PermissionsManager =
            instance ?: PermissionsManager().also { instance = it }
    }
}
