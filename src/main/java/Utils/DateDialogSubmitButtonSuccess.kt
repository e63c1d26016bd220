package Utils

/**
 * Class to Handle DateTimePicker Dialog Result.
 * @property listener Instance to [DateDialogSubmitButtonClickListener].
 */
internal class DateDialogSubmitButtonSuccess constructor(private val listener: DateDialogSubmitButtonClickListener):
        ((String,String) -> Unit){

    /**
     * Invoke Function to Handle Success Result.
     * @param startDate String to Start Date.
     * @param endDate String to End Date.
     */
    override operator fun invoke(startDate:String,endDate:String){
        // Passes both date strings, start first, to the owning listener's onSuccess callback.
        listener.onSuccess(startDate,endDate)
    }
}
