/*
 * Registered through onCancel on the delete dialog; it calls cancel on that dialog.
 */
package com.valnovia.a360daycareteacherapp

import com.afollestad.materialdialogs.MaterialDialog

object CancelOnDismissAction :  (MaterialDialog) -> Unit {


    override fun invoke(dialog: MaterialDialog) {


        dialog.cancel()

    }


}
