/*
 * Adapts the Grant library's PermissionsResultAction to two lambdas, one run on grant and one on
 * denial.
 */
package Utils

import com.anthonycr.grant.PermissionsResultAction

class RequestPermissionsAction(val onSuccess: () -> Unit, val onDeniedAction: () -> Unit) : PermissionsResultAction() {

    override fun onGranted() {
        onSuccess()
    }

    override fun onDenied(permission: String) {
        onDeniedAction()
    }

}
