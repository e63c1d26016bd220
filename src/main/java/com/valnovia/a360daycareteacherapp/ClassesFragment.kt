/*
 * Shows the teacher's classes as a grid loaded from the groups endpoint, with pull-to-refresh and
 * a notification badge in the toolbar. On the first view creation it builds the Room database and
 * reads the stored user on a background thread, then requests config data and the class list, and
 * it requests both again on each swipe refresh. The config callback logs the user out when the
 * server's mobile_version is not among the versions this build accepts. The class list is parsed
 * into ClassesModel items and given to a new ClassesAdapter, and each outcome hides the loading
 * indicator and stops the refresh spinner on the UI thread.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.ClassesAdapter
import CustomComponent.CustomRecyclerView
import Models.AppDatabase
import Models.ClassesModel
import Models.UserInfoInterface
import Models.UserInfoModel
import Utils.UtilsClass
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.room.Room
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kittinunf.fuel.core.Response
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONArray

class ClassesFragment : Fragment() {

     private var user: UserInfoModel?= null
     private lateinit var globalVariableClass: GlobalVariableClass
     private lateinit var db: UserInfoInterface
     private var adapter: ClassesAdapter?=null
     /**
      * Holds the inflated view across onCreateView calls, so the same view instance is returned
      * when the fragment's view is created again.
      */
     private var viewFragment : View?=null
     /**
      * Set on the first onViewCreated so that setup (listeners, database, first load) runs only
      * once for the fragment's lifetime, even when the view is reused.
      */
     private var viewCreated = false
     private var layoutManager: GridLayoutManager?=null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated only when no view is kept yet; otherwise the kept view and its
        // current state are returned.
        viewFragment = if (viewFragment==null){
            // Inflate the layout for this fragment
            inflater.inflate(R.layout.classes_layout_fragment, container, false)
        }else{
            viewFragment
        }

        return viewFragment
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if (!viewCreated){
            viewCreated = true
            // super.onViewCreated and setHasOptionsMenu are called only on this first pass,
            // together with the rest of the setup.
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(true)
            val columnNumber = UtilsClass.getColumnNumber(activity!!)
            // The grid's span count comes from UtilsClass.getColumnNumber for the hosting
            // activity.
            layoutManager = GridLayoutManager(activity as Context, columnNumber)
            requireView().findViewById<View>(R.id.classesRecyclerViewLayout)
                .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setOnRefreshListener {
                    // A refresh does not show the loading indicator; the spinner is turned off in
                    // getAllMyClasses's success, parse-error and failure paths.
                    getConfigData()
                    getAllMyClasses()
                }

            // Context.getColor(int) exists from API 23 (M), so older devices get a fixed hex color
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requireView().findViewById<View>(R.id.classesRecyclerViewLayout)
                    .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                    ?.setColorSchemeColors(this.activity!!.getColor(R.color.colorPrimary))
            }
            else {
                requireView().findViewById<View>(R.id.classesRecyclerViewLayout)
                    .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                    ?.setColorSchemeColors(Color.parseColor("#5C77C5"))
            }

            // Opens the Room database named "user_info", whose user DAO serves getUser here and
            // delete on logout.
            val roomDb = Room.databaseBuilder(
                activity as AppCompatActivity,
                AppDatabase::class.java, "user_info"
            ).build()

            db = roomDb.userDao()
            globalVariableClass = activity?.application as GlobalVariableClass
            // The user is filled in on a background thread and stays null until getUser returns.
            // Code reading user, such as the adapter and logout, depends on that having finished,
            // so the configs, which store the support e-mail into that user, and the classes,
            // whose adapter takes the user, are asked for then.
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_classesIndicator)?.show()
            doAsync {
                user = db.getUser()
                getConfigData()
                getAllMyClasses()
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.toolbar_menu_header_home, menu)
        val notificationItem = menu.findItem(R.id.notificationItem)
        val sharedpre = activity?.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
        // The unread count is read from the "myPreferences" store with a default of 0, and a count
        // of 0 makes buildCounterDrawable hide the badge number.
        val unReadMessages = sharedpre?.getInt("unReadMessages",0)
        notificationItem.setIcon(buildCounterDrawable(unReadMessages!!, R.drawable.notifications))
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun getAllMyClasses(){
        val uc = UtilsClass()
        // responseType "array" makes the success value a JSONArray; the user token is sent with
        // the request.
        uc.doPromise(activity!!, mapOf("token" to globalVariableClass.userToken),"ClassesFragment", "https://app.service.example/api/teachers/groups", responseType = "array")
            .success {json: Any? ->
                try {
                    val classesModelList = arrayListOf<ClassesModel>()
                    val jsonArrayData = json as JSONArray
                    // Each entry keeps its id (default 0), title and image from attributes, and
                    // total_childs from relationships. For example,
                    // {"id":5,"attributes":{"title":"A"}} yields ClassesModel(5, "A", "", null),
                    // because the missing relationships object makes the safe call return null
                    // rather than 0.
                    for (itemIndex in 0 until jsonArrayData.length()) {
                        val jsonObj = jsonArrayData.optJSONObject(itemIndex)
                        val id = jsonObj.optInt("id", 0)
                        val title = jsonObj?.optJSONObject("attributes")?.optString("title", "")
                        val image = jsonObj?.optJSONObject("attributes")?.optString("image", "")
                        val totalChilds = jsonObj?.optJSONObject("relationships")?.optInt("total_childs", 0)
                        classesModelList.add(ClassesModel (id, title, image, totalChilds))
                    }
                    // The adapter is built on the callback's thread and only attached to the
                    // RecyclerView inside runOnUiThread.
                    adapter = ClassesAdapter(classesModelList, user!!, activity!!)
                    activity?.runOnUiThread {
                        // The layout animation is scheduled before the adapter is set, so the new
                        // items animate in when they are laid out.
                        viewFragment!!.findViewById<View>(R.id.classesRecyclerViewLayout).findViewById<CustomRecyclerView>(
                            R.id.rv_recyclerView
                        )?.scheduleLayoutAnimation()
                        viewFragment!!.findViewById<View>(R.id.classesRecyclerViewLayout).findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.layoutManager = layoutManager
                        viewFragment!!.findViewById<View>(R.id.classesRecyclerViewLayout).findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter = adapter

                        viewFragment!!.findViewById<AVLoadingIndicatorView>(R.id.pb_classesIndicator)?.hide()
                        viewFragment!!.findViewById<View>(R.id.classesRecyclerViewLayout)
                            .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                    }
                } catch (e: Exception) {
                    activity?.runOnUiThread {
                        viewFragment!!.findViewById<AVLoadingIndicatorView>(R.id.pb_classesIndicator)?.hide()
                        viewFragment!!.findViewById<View>(R.id.classesRecyclerViewLayout)
                            .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                    }
                    UtilsClass.writeLogs(activity,"", "ClassesFragment",null, false, null, e)
                }
            }
            .fail {response: Response ->
                activity?.runOnUiThread {
                    viewFragment!!.findViewById<AVLoadingIndicatorView>(R.id.pb_classesIndicator)?.hide()
                    viewFragment!!.findViewById<View>(R.id.classesRecyclerViewLayout)
                        .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                    // The error dialog is requested from a background task started inside the
                    // UI-thread block, with the failed Response passed to UtilsClass.
                    doAsync {
                        UtilsClass.showErrorDialog(response,activity as AppCompatActivity)
                    }
                }
            }
    }

    private fun getConfigData(){
        val uc = UtilsClass()
        uc.getConfigData(activity,user,"ActivitiesFragment",db,globalVariableClass, {json ->
            activity?.runOnUiThread {
                val apiVersion: Array<String> = BuildConfig.apiVersionMap
                val data = json.optJSONObject("data")
                // indexOf returns -1 both when the version is missing from the list and when data
                // is null. For example, with accepted versions ["1","2"] and a server value of
                // "3", the user is logged out.
                if (apiVersion.indexOf(data?.optString("mobile_version", "")) == -1) {
                    //call logout
                    doAsync {
                        // Deleting the user and clearing the global user run in the background,
                        // while LoginActivity is started at once with isShowDialog set to true.
                        db.delete(user!!)
                        globalVariableClass.clearGlobalUser()
                    }
                    val intent = Intent(activity as Context, LoginActivity::class.java)
                    intent.putExtra("isShowDialog", true)
                    startActivity(intent)
                }
            }
        }, {response: Response ->
            activity?.runOnUiThread() {
                doAsync {
                    // On failure, the empty-state layout and 0 are passed to showErrorDialog along
                    // with the response.
                    UtilsClass.showErrorDialog(response, activity as AppCompatActivity, requireView().findViewById<View>(R.id.classesRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState), 0)
                }
            }
        })
    }

    /**
     * Turns a badge layout into a bitmap icon: it sets the given background, hides the counter
     * panel when count is 0 or writes the number otherwise, then sizes, lays out and snapshots the
     * view.
     */
    private fun buildCounterDrawable(count: Int, backgroundImageId: Int): Drawable {
        val inflater = LayoutInflater.from(activity)
        val view: View = inflater.inflate(R.layout.toolbar_icons_badge_counter, null)
        view.setBackgroundResource(backgroundImageId)
        if (count == 0) {
            val counterTextPanel: View = view.findViewById<View>(R.id.counterValuePanel)
            counterTextPanel.setVisibility(View.GONE)
        } else {
            val textView: TextView = view.findViewById<TextView>(R.id.count)
            textView.setText("" + count)
        }
        // An inflated view that is never attached has no size, so measuring with UNSPECIFIED gives
        // its natural size for layout and for the drawing cache.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.isDrawingCacheEnabled = true
        view.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        // The bitmap is created from the drawing cache before caching is turned off, and then
        // wrapped with the fragment's resources.
        val bitmap = Bitmap.createBitmap(view.drawingCache)
        view.isDrawingCacheEnabled = false
        return BitmapDrawable(resources, bitmap)
    }

}
