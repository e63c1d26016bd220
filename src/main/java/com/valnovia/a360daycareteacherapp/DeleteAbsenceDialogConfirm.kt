/*
 * Positive-button action: asks the fragment to delete the absence with the stored id, then closes
 * the dialog.
 */
package com.valnovia.a360daycareteacherapp

import com.afollestad.materialdialogs.MaterialDialog

class DeleteAbsenceDialogConfirm (private val fragment: AbsenceFragment, private val absenceId : Int): (MaterialDialog) -> Unit {


    override fun invoke(dialog: MaterialDialog) {

        fragment.onDeleteAbsence(absenceId)
        dialog.cancel()

    }


}
