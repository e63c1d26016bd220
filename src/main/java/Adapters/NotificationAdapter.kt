/*
 * Shows a list of notifications in a RecyclerView followed by a single footer row holding a
 * load-more indicator. getItemViewType marks the footer as type 0 and every notification as type
 * 1, and onCreateViewHolder inflates a layout for each. Binding fills in the title, the
 * HTML-rendered description and the date. It also wires the clicks: the title shows a toast,
 * delete hands the id to the onDeleteNotification callback, and the card opens a details screen
 * chosen by notification type. showLoading sets the flag that the footer reads when it is bound,
 * and clearValues releases the list, the activity and that flag.
 */
package Adapters

import Models.NotifcationModel
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.valnovia.a360daycareteacherapp.R

/**
 * onDeleteNotification receives the tapped notification's id, and isLastPage only sets the
 * starting state of the footer.
 */
class NotificationAdapter(
    notificationItems: ArrayList<NotifcationModel>?,
    context: FragmentActivity?,
    isLastPage: Boolean = false,
    private var onDeleteNotification: (Int) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var notificationItems: ArrayList<NotifcationModel>? = notificationItems

    private var context: FragmentActivity? = context

    /**
     * The footer starts visible unless the first page is already the last. The flag is nullable so
     * that clearValues can reset it.
     */
    private var showLoader: Boolean? = !isLastPage


    class NotificationHolder(view: View) : RecyclerView.ViewHolder(view) {
        val notificationMainView: CardView = view.findViewById(R.id.notificationMainView)
        val notificationTitle: TextView = view.findViewById(R.id.notificationTitle)
        val notificationDescription: TextView = view.findViewById(R.id.notificationDescription)
        var notificationDate: TextView = view.findViewById(R.id.notificationDate)
        var notificationDelete: TextView = view.findViewById(R.id.notificationDelete)
    }

    class FooterView(view: View) : RecyclerView.ViewHolder(view) {
        val footerMainView: ConstraintLayout = view.findViewById(R.id.cl_loadMoreView)
    }

    /**
     * Type 1 gets a notification row, and any other type gets the load-more footer, which matches
     * the 0 that getItemViewType returns.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.notification_adapter_view, parent, false)
            NotificationHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.load_more_view, parent, false)
            FooterView(view)
        }
    }

    override fun getItemCount(): Int {
        // One extra row for the load-more footer
        return notificationItems!!.size + 1

    }

    /**
     * The footer sits one index past the last notification: with 3 items, positions 0 to 2 return
     * 1 and position 3 returns 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == notificationItems!!.size) {
            0
        } else
            1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is NotificationHolder) {
            holder.notificationTitle.text = notificationItems!![position].notificationTitle
            // The description is parsed as HTML, so its markup shows as styled text instead of raw
            // tags.
            holder.notificationDescription.text =  Html.fromHtml(notificationItems!![position].notificationDescription)
            holder.notificationDate.text = notificationItems!![position].notificationDate

            holder.notificationTitle.setOnClickListener {
                Toast.makeText(context, holder.notificationTitle.text, Toast.LENGTH_SHORT).show()
            }
            holder.notificationDelete.setOnClickListener {
                // Only the id goes to the callback; the adapter does not remove the row from its
                // own list.
                onDeleteNotification(notificationItems!![position].notificationId!!)
            }
            holder.notificationMainView.setOnClickListener {
                listener(notificationItems!![position])
            }

        } else if (holder is FooterView) {
            // Visibility is read when the footer is bound, and showLoading calls no notify method,
            // so a new value appears only once the footer is bound again.
            if (showLoader!!)
                holder.footerMainView.visibility = View.VISIBLE
            else
                holder.footerMainView.visibility = View.GONE

        }
    }

    /**
     * Picks a details destination from notificationType. Each branch passes the entity id as a
     * string under a type-specific key, with isNotification set to true.
     */
    private fun listener(
        notificationModel: NotifcationModel,
    ) {
        when (notificationModel.notificationType) {
            "post" -> {


                // The navigation controller is found through the activity's fragment host; if
                // context is null, the safe calls skip navigation.
                context?.findNavController(R.id.fl_mainFragmentView)?.navigate(
                    R.id.nav_from_notification_fragment_to_nav_news_details_fragment,
                        bundleOf(
                            "newsId" to notificationModel.notificationEntityID.toString(),
                            "isNotification" to true
                        )
                )


            }
            "event" -> {
                context?.findNavController(R.id.fl_mainFragmentView)?.navigate(
                    R.id.nav_from_notification_fragment_to_nav_event_details_fragment,
                        bundleOf(
                            "eventId" to notificationModel.notificationEntityID.toString(),
                            "isNotification" to true
                        )
                )

            }

            "task" -> {

                context?.findNavController(R.id.fl_mainFragmentView)?.navigate(
                    R.id.nav_from_notification_fragment_to_nav_task_details,
                        bundleOf(
                            "taskId" to notificationModel.notificationEntityID.toString(),
                            "isNotification" to true
                        )
                )

            }

            else -> {
                // Any other type, including null, gets a toast instead of navigation.
                Toast.makeText(context, context?.getString(R.string.noTypeAvailable), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }


    /**
     * Empties the list and drops the references to the list and the activity, and nulls the footer
     * flag.
     */
    fun clearValues() {
        notificationItems?.clear()
        notificationItems?.iterator()
        notificationItems = null
        context = null
        showLoader = null
    }

    /**
     * Calling it without an argument passes false, which hides the footer on its next bind.
     */
    fun showLoading(status: Boolean = false) {
        showLoader = status
    }

    /**
     * Ids are positions, so they follow the row's place in the list, not the notification itself.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
