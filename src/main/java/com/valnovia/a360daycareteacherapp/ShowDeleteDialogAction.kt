/*
 * Given an absence id, opens a confirmation dialog whose delete button hands that id to
 * DeleteAbsenceDialogConfirm. Cancelling, by button or otherwise, only closes the dialog.
 */
package com.valnovia.a360daycareteacherapp

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel

class ShowDeleteDialogAction (private val fragment: AbsenceFragment) : (Int) -> Unit {


    override fun invoke(id : Int) {

            MaterialDialog(fragment.activity!!).apply {
                cornerRadius(10f)
                title(R.string.alert)
                message(R.string.deleteAbcenseConfirmationMessage)
                positiveButton(R.string.delete, click = DeleteAbsenceDialogConfirm(fragment, id))
                negativeButton(R.string.cancel, click = CancelDialogAction)
                onCancel(CancelOnDismissAction)


                }.show()



    }


}
