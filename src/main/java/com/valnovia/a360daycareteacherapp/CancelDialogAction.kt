/*
 * Negative-button action for the delete dialog; it only cancels the dialog.
 */
package com.valnovia.a360daycareteacherapp

import com.afollestad.materialdialogs.MaterialDialog

object CancelDialogAction : (MaterialDialog) -> Unit {


    override fun invoke(dialog: MaterialDialog) {


        dialog.cancel()


    }


}
