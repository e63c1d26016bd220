// Stand-in for the Grant permissions library (com.anthonycr.grant): only the members this app calls.
package com.anthonycr.grant

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for runtime permissions and reports them to [PermissionsResultAction]s. Permissions that
 * are already granted are reported at once; the others are requested from the system once and
 * stay pending, since this app passes no answers back.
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
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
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
