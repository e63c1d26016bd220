/*
 * Lists news items with a title, a small remote image and optional HTML notes, followed by one
 * trailing footer row that holds a load-more indicator. The item count is the list size plus one,
 * and getItemViewType marks only the last index as the footer, so onCreateViewHolder and
 * onBindViewHolder branch on the view type and the holder class. showLoading only stores a flag,
 * and the footer reads it the next time it is bound to decide whether the indicator is visible.
 * Tapping a news row navigates to the details screen with that item's fields in a bundle.
 */
package Adapters

import Models.NewsModel

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.valnovia.a360daycareteacherapp.GlobalVariableClass
import com.valnovia.a360daycareteacherapp.R
import com.squareup.picasso.Picasso

import java.util.ArrayList

class NewsAdapter(
private var newsItem:ArrayList<NewsModel>?,
private var globalVariableClass: GlobalVariableClass,
private var context: FragmentActivity?,
isLastPage: Boolean = false,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var showLoader: Boolean? = !isLastPage// if no more page then stop the loader

    override fun getItemCount(): Int {
        // Minimum one record will visible for load more view
        return newsItem!!.size + 1
    }

    // The position after the last news item is the load more footer (type 0), every other position is a news item (type 1)
    override fun getItemViewType(position: Int): Int {

        // For example, with 3 news items the count is 4: positions 0 to 2 are news (type 1) and
        // position 3 is the footer (type 0). With an empty list, position 0 is the footer.
        return if (position == newsItem!!.size) {
            0

        } else {
            1
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        lateinit var rvViewHolder: RecyclerView.ViewHolder
        // Only view type 1 creates a news row; any other value creates the footer.
        when (viewType) {
            1 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.news_list_layout, parent, false)
                rvViewHolder = NewsHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.load_more_view, parent, false)
                rvViewHolder = FooterView(view)
                return rvViewHolder
            }
        }

        return rvViewHolder

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // holder is  instance of  NewsHolder  when the  onCreateViewHolder  return  NewsHolder() then we called that holder  findViewById
        if (holder is NewsHolder) {


            holder.mainView.setOnClickListener(){
                listener(position)
            }
            // fit() with centerInside() scales the small image to lie within the ImageView's
            // bounds without cropping.
            Picasso.get()
                ?.load("https://app.nursery.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + newsItem!![position].newsImage)
                ?.fit()
                ?.centerInside()
                ?.placeholder(R.drawable.loading_remote_images)
                ?.error(R.mipmap.ic_launcher)
                ?.into(holder.newsImage)


            holder.newsTitle.text = newsItem!![position].newsTitle
            // Both the literal text "null" and an empty string count as having no notes.
            if (newsItem!![position].newsNotes == "null" || newsItem!![position].newsNotes!!.isEmpty()) {

                holder.newsNotes.visibility=View.GONE
                // Clearing the text keeps a recycled holder from holding on to the previous item's
                // notes.
                holder.newsNotes.text = ""
            } else {

                holder.newsNotes.visibility=View.VISIBLE
                // The notes are stored as HTML and are rendered as styled text rather than shown
                // as raw tags.
                holder.newsNotes.setText(Html.fromHtml(newsItem!![position].newsNotes))
            }


        } else if (holder is FooterView) {
            // in this section the position is always the size of the news list
            if (showLoader!!) {
                // The loader flag is set at construction from isLastPage and changes later only
                // through showLoading.
                holder.footerMainView.visibility = View.VISIBLE
            } else {
                holder.footerMainView.visibility = View.GONE
            }

        }

    }


    /**
     * Calling this with no argument hides the footer indicator the next time the footer is bound.
     */
    fun showLoading(status: Boolean = false) {
        showLoader = status

    }


    class NewsHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainView: ConstraintLayout = view.findViewById(R.id.newsListMainLayout)
        val newsTitle: TextView = view.findViewById(R.id.newsTitle)
        var newsNotes: TextView = view.findViewById(R.id.newsNotes)
        val newsImage: ImageView = view.findViewById(R.id.newsImage)
    }

    class FooterView(view: View) : RecyclerView.ViewHolder(view) {
        val footerMainView: ConstraintLayout = view.findViewById(R.id.cl_loadMoreView)
    }

    // Releases the list and context references
    fun clearValues() {
        newsItem?.clear()
        newsItem?.iterator()
        newsItem = null
        context = null
        showLoader = null
    }

    private fun listener(position: Int) {
        // The item is read from the list by position when the click happens, not when the row was
        // bound.
        try {
            // The title and id are converted to strings. Image and notes are passed as they are.
            context?.findNavController(R.id.fl_mainFragmentView)?.navigate(
                R.id.nav_to_news_details,
                bundleOf("newsTitle" to newsItem!![position].newsTitle.toString(), "newsImage" to newsItem!![position].newsImage,"newsNotes" to newsItem!![position].newsNotes,"newsId" to newsItem!![position].newsId.toString()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemId(position: Int): Long {
        // Row positions serve as ids, so the footer's id is equal to the news list size.
        return position.toLong()
    }
}
