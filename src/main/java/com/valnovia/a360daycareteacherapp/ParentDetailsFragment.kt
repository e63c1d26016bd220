/*
 * Shows one parent's profile (photo, name, relation and a list of labelled details), all read from
 * the fragment's arguments bundle under fixed string keys. onCreateView inflates the layout once
 * and keeps it in viewFragment, so later calls return the same view. onViewCreated runs its setup
 * only on the first call, guarded by viewCreated. That setup calls getParentDetailsData, which
 * fills the header and then calls setBasicInformationDetails to build the list. The daycare code
 * from the application object forms part of the photo path, so globalVariableClass must be set
 * before any loading starts.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.StudentBasicInformationAdapters
import Models.basicInformationModels
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

class ParentDetailsFragment : Fragment() {

    /**
     * Lets onViewCreated run its setup once per fragment instance, even when the cached view is
     * handed back again.
     */
    private var viewCreated: Boolean? = false
    private var viewFragment: View? = null
    private lateinit var globalVariableClass: GlobalVariableClass

    /**
     * Drops the cached view and the setup flag once the fragment itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewCreated=null
        viewFragment = null
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses the view inflated earlier, so the values bound during the first setup stay in
        // place.
        if(viewFragment == null){
            viewFragment = inflater.inflate(R.layout.parent_details_parent, container, false)
        }
        return viewFragment
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if(!this.viewCreated!!){
            viewCreated=true

            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(false)
            // Casts the application to GlobalVariableClass; this must come before
            // getParentDetailsData, which reads dayCareCode from it.
            globalVariableClass = activity?.application as GlobalVariableClass
            getParentDetailsData()
        }
    }


    private fun getParentDetailsData() {
        if(Picasso.get() != null){
            // The photo path is the uploads base, then the daycare code, then "/small/", then the
            // parentImage argument. While it loads, loading_remote_images is shown, and
            // no_profile_image appears if the load fails.
            Picasso.get()?.load("https://app.nursery.example/uploads/" + "${globalVariableClass.dayCareCode}" +"/small/" + arguments?.getString("parentImage", "")!!)
                ?.fit()
                ?.centerInside()
                ?.placeholder(R.drawable.loading_remote_images)
                ?.error(R.drawable.no_profile_image)
                ?.into(requireView().findViewById<RoundedImageView>(R.id.parentImage))
        }
        //Parent Name
        if(requireView().findViewById<TextView>(R.id.parentName) != null){
            requireView().findViewById<TextView>(R.id.parentName).text = arguments?.getString("parentName", "")!!
        }

        // Parent Relation
        if(arguments?.getString("relation", "") != null && arguments?.getString("relation", "")!!.isNotEmpty() && arguments?.getString("relation", "")!! != "null"){
            requireView().findViewById<TextView>(R.id.parentRelation).visibility=View.VISIBLE
            if(requireView().findViewById<TextView>(R.id.parentRelation) != null){
                requireView().findViewById<TextView>(R.id.parentRelation).text = arguments?.getString("relation", "")!!
            }
        } else{
            requireView().findViewById<TextView>(R.id.parentRelation).visibility=View.GONE
        }

        setBasicInformationDetails()
    }

    private fun setBasicInformationDetails() {
        val parentRecyclerView = requireView().findViewById<RecyclerView>(R.id.parentRecyclerView)
        parentRecyclerView?.layoutManager = LinearLayoutManager(activity)
        // Each row pairs an icon, a localized label and one argument value, and the ten rows
        // always appear in this order. An absent key falls back to the empty-string default, so
        // its row still shows with a blank value.
        parentRecyclerView?.adapter = StudentBasicInformationAdapters( arrayListOf(
            basicInformationModels(R.drawable.gender,getString(R.string.gender),arguments?.getString("parentGender", "")!!),
            basicInformationModels(R.drawable.birth_date_icon,getString(R.string.birthDate),arguments?.getString("parentBirthDate", "")!!),
            basicInformationModels(R.drawable.nationality,getString(R.string.nationality),arguments?.getString("parentNationality", "")!!),
            basicInformationModels(R.drawable.nationality_id,getString(R.string.nationalityId),arguments?.getString("parentNationalityId", "")!!),
            basicInformationModels(R.drawable.birth,getString(R.string.placeOfBirth),arguments?.getString("parentPlaceOfBirth", "")!!),
            basicInformationModels(R.drawable.mobile,getString(R.string.mobileNumber),arguments?.getString("parentMobileNumber", "")!!),
            basicInformationModels(R.drawable.phone,getString(R.string.phoneNumber),arguments?.getString("parentPhoneNumber", "")!!),
            basicInformationModels(R.drawable.jobtitle,getString(R.string.jobTitle),arguments?.getString("parentJobTitle", "")!!),
            basicInformationModels(R.drawable.company,getString(R.string.employerName),arguments?.getString("parentEmployerName", "")!!),
            basicInformationModels(R.drawable.blood,getString(R.string.blood),arguments?.getString("parentBloodType", "")!!)), activity)
    }

}
