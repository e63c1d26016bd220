/*
 * Wraps two lambdas as a Grant PermissionsResultAction: onSuccess when granted, onDeniedAction
 * when denied.
 */
package Utils

import com.anthonycr.grant.PermissionsResultAction

class RequestPermissionsFragmentAction(val onSuccess: () -> Unit, val onDeniedAction: () -> Unit) : PermissionsResultAction() {

    override fun onGranted() {
        onSuccess()
    }

    override fun onDenied(permission: String) {
        onDeniedAction()
    }

}
