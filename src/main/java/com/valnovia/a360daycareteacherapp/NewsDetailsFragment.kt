/*
 * Shows one news post: a title, an HTML body and an image loaded with Picasso. The values come
 * from the fragment arguments, or from a GET to the posts endpoint keyed by "newsId" when the
 * "isNotification" argument is true or the user pulls to refresh. The three text fields are the
 * shared state: onViewCreated or the request's success callback fills them, and setNewsDetails
 * renders them. Request callbacks switch to the UI thread before touching views, and then hide
 * both the loading indicator and the refresh spinner.
 */
package com.valnovia.a360daycareteacherapp

import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class NewsDetailsFragment : Fragment() {
    /**
     * Null when an argument is missing or the response has no "attributes" object.
     */
    var newsTitleText: String? = ""
    var newsNotesText: String? = ""
    var newsImageText: String? = ""
    private lateinit var globalVariableClass: GlobalVariableClass

    /**
     * Clears the cached texts on detach; if the view is created again, onViewCreated reads them
     * back from the arguments.
     */
    override fun onDetach() {
        super.onDetach()
        newsTitleText = null
        newsNotesText = null
        newsImageText = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.news_details_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        newsTitleText = arguments?.getString("newsTitle", "")
        newsNotesText = arguments?.getString("newsNotes", "")
        newsImageText = arguments?.getString("newsImage", "")
        // Must run before any request or render, because the user token and day-care code are read
        // from this application object.
        globalVariableClass = activity?.application as GlobalVariableClass

        // Context.getColor needs API 23, so older devices use a fixed hex colour instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                ?.setColorSchemeColors(activity!!.getColor(R.color.colorPrimary))
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                ?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).setOnRefreshListener {
            getNewsDetailsDataFromAPI()
        }

        // The indicator starts hidden and is shown only on the notification path, where there is
        // nothing to display until the request returns.
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newsDetailsIndicator).hide()
        // The non-null assertion throws if the fragment was created without arguments.
        var isNotification = arguments!!.getBoolean("isNotification", false)
        if (isNotification) {
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newsDetailsIndicator).show()
            this.getNewsDetailsDataFromAPI()
        } else {
            this.setNewsDetails()
        }
    }

    /**
     * Sends the user token in a "token" header; for example, newsId "42" requests
     * .../api/posts/42.
     */
    private fun getNewsDetailsDataFromAPI() {
        val utilsClass = UtilsClass()

        var headers = mapOf<String, String>("token" to globalVariableClass.userToken)

        utilsClass.doPromise(
            activity = this.requireActivity(),
            headers = headers,
            fileName = "NewsDetailsFragment",
            url = "https://app.kidcare.example/api/posts/" + this.arguments?.getString("newsId","")
        )
            .success { result ->
                try {
                    // If the result is not a JSONObject, the cast throws and the catch below
                    // resets the spinners.
                    val responseJSONObject = result as JSONObject
                    val objectData = responseJSONObject.optJSONObject("attributes")
                    newsTitleText = objectData?.optString("title","")
                    newsNotesText = objectData?.optString("content","")
                    newsImageText = objectData?.optString("image","")

                    // Fields are set on the callback thread, and views are changed only on the UI
                    // thread; if the fragment has no activity, the UI update is skipped.
                    activity?.runOnUiThread {
                        this.setNewsDetails()
                        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newsDetailsIndicator).hide()
                        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
                    }
                } catch (error: Exception) {
                    activity?.runOnUiThread {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
                        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newsDetailsIndicator).hide()
                    }
                    // Parse failures are written to the log and no dialog is shown.
                    UtilsClass.writeLogs(this.activity, "", "newsDetailsFragment", null, false, null, error)
                }
            }
            .fail{ response ->
                activity?.runOnUiThread {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newsDetailsIndicator).hide()

                    doAsync {
                        UtilsClass.showErrorDialog(response, activity as AppCompatActivity)
                    }
                }
            }
    }

    fun setNewsDetails() {
        // For example, day-care code "abc" and image "p.jpg" give .../uploads/abc/small/p.jpg; a
        // null image name becomes the text "null" through toString.
        Picasso.get()?.load("https://app.kidcare.example/uploads/" + globalVariableClass.dayCareCode + "/" + "small/" + newsImageText.toString())?.fit()?.placeholder(R.drawable.loading_remote_images)?.error(R.mipmap.ic_launcher)?.into(this.requireView().findViewById<ImageView>(R.id.newsImage))
        this.requireView().findViewById<TextView>(R.id.newsTitle)?.text = newsTitleText
        // The notes view is hidden both when the body is null and when it is the literal text
        // "null"; otherwise the body is rendered as HTML.
        if (newsNotesText != null && newsNotesText != "null") {
            this.requireView().findViewById<TextView>(R.id.newsNotes)?.text =
                Html.fromHtml(newsNotesText)
        } else {
            this.requireView().findViewById<TextView>(R.id.newsNotes)?.visibility = View.GONE
        }
    }
}
