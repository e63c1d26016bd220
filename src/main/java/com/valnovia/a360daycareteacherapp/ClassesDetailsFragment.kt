/*
 * Shows one class's details screen. It reads the class name, image name, student count and id from
 * the fragment arguments, fills the header views, and builds a three-page tab pager for students,
 * activities and absences. onCreateView inflates the layout once and keeps it in viewFragment. The
 * viewCreated flag lets the setup in onViewCreated run only on the first call, so returning to the
 * fragment reuses the same views and pager. onDetach clears that cached state and removes the
 * three page fragments from the activity's fragment manager.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.SectionsPagerAdapter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView

class ClassesDetailsFragment : Fragment() {

    private var adapter: SectionsPagerAdapter? = null
    private var studentNumbers: Int? = null
    private var classNameText: String? = null
    private var classImageURL: String? = null

    private var viewFragment: View? = null
    /**
     * Guards the one-time setup in onViewCreated; it starts false, is set to true there, and is
     * set to null in onDetach.
     */
    private var viewCreated: Boolean? = false
    private lateinit var globalVariableClass: GlobalVariableClass

    override fun onDetach() {
        super.onDetach()
        viewFragment = null
        viewCreated = null
        studentNumbers = null
        classImageURL=null
        classNameText = null


        // Positions 0 to 2 follow the order of the addFragment calls in setupViewPager, so this is
        // the students, activities and absences page in turn.
        adapter?.getItem(0)?.onDestroy()
        adapter?.getItem(1)?.onDestroy()
        adapter?.getItem(2)?.onDestroy()

        // The pages were added through the activity's fragment manager rather than a child
        // manager, so they are removed there. commitAllowingStateLoss lets each removal go through
        // even after the activity has saved its state.
        activity!!.supportFragmentManager.beginTransaction().remove(adapter?.getItem(0)!!)
            .commitAllowingStateLoss()
        activity!!.supportFragmentManager.beginTransaction().remove(adapter?.getItem(1)!!)
            .commitAllowingStateLoss()
        activity!!.supportFragmentManager.beginTransaction().remove(adapter?.getItem(2)!!)
            .commitAllowingStateLoss()

        adapter = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuse the already inflated view when coming back to this fragment
        return if (viewFragment == null) {
            viewFragment = inflater.inflate(R.layout.classes_details_fragment_layout, container, false)
            viewFragment
        } else {
            viewFragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!viewCreated!!) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(true)
            globalVariableClass = activity?.application as GlobalVariableClass
            // A missing key gives 0 or an empty string; with no arguments bundle at all, these
            // fields stay null.
            studentNumbers = arguments?.getInt("classStudentCount", 0)
            classNameText = arguments?.getString("className", "")
            classImageURL = arguments?.getString("classImage", "")
           requireView().findViewById<TabLayout>(R.id.tabs)
                .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.view_pager))
            requireView().findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object :
                ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                // This fires many times during a swipe. While page 1 or 2 is in view, each call
                // posts a task that, 200 ms later, clears the activity toolbar's menu and inflates
                // the classes items menu. Page 0 leaves the current menu as it is.
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    if (position == 2 || position == 1) {
                        Handler().postDelayed({
                            activity?.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
                                ?.menu?.clear()
                            activity?.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
                                ?.inflateMenu(R.menu.toolbar_menu_header_classes_items)
                        }, 200)


                    }
                }

                override fun onPageSelected(position: Int) {

                }
            })
           requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_classesDetailsIndicator).hide()

            setClassesDetails()

        }

    }

    private fun setClassesDetails() {
        val picasso = Picasso.get()
        if (picasso != null) {
            // The image path joins the day-care code from the application object with the image
            // name from the arguments, under the small folder. fit() scales the image to the
            // ImageView; the placeholder shows while it loads and no_news shows on failure.
            picasso.load(
                "https://app.nursery-portal.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + classImageURL
            )
                .fit()
                .placeholder(R.drawable.loading_remote_images)
                .error(R.drawable.no_news)
                .into(requireView().findViewById<ImageView>(R.id.classImage))
        }

        requireView().findViewById<TextView>(R.id.className)?.text = classNameText
        requireView().findViewById<TextView>(R.id.studentCount)?.text =
            "$studentNumbers Students"
        requireView().findViewById<TextView>(R.id.classTeacherName).text =
            globalVariableClass.userName

        setupViewPager()
    }

    private fun setupViewPager() {
        // A limit of 3 covers all three pages, so once created none is destroyed when switching
        // tabs.
        requireView().findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = 3

        adapter =
            SectionsPagerAdapter(activity!!.supportFragmentManager, activity!!)
        // getInt returns 0 when classId is absent, so each page then gets 0. The order of these
        // three calls sets the tab positions that onDetach relies on.
        adapter!!.addFragment(StudentFragment.newInstance(arguments?.getInt("classId")!!))
        adapter!!.addFragment(ActivitiesFragment.newInstance(arguments?.getInt("classId")!!))
        adapter!!.addFragment(AbsenceFragment.newInstance(arguments?.getInt("classId")!!))
        requireView().findViewById<ViewPager>(R.id.view_pager).adapter = adapter

    }

}
