package Utils

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Class to Handle DateTimePicker Dialog Click.
 * @param utilsClass Instance to [UtilsClass].
 * @param startDate Instance to Start Date Component.
 * @param endDate Instance to EndDate Component.
 * @param dialog Object to Dialog.
 * @param onSuccess Function to Handle Success Operation.
 * @property onSuccess Function to Handle Success Result.
 */
internal class DateDialogSubmitRippleClickListener constructor(private val utilsClass: UtilsClass,
                                                        private val startDate: DateTimeField,
                                                        private val endDate: DateTimeField,
                                                        private val dialog: MaterialDialog,
                                                        val onSuccess: (s:String,d:String) -> Unit): View.OnClickListener{

    /**
     * Overridden Function of OnClick to Process Date Form Input.
     * @param v Instance to Button View from Activity.
     */
    override fun onClick(v: View?) {
        // Both field values are read at click time, so edits made after the dialog opened are
        // used. This wrapper, handed to onSetValue, routes results back to onSuccess.
        utilsClass.onSetValue(startDate.getValue(), endDate.getValue(), dialog, DateDialogSubmitRippleSuccess(this))
    }
}
