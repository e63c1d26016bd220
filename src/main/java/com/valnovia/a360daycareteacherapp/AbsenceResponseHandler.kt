/*
 * Parses one page of absences from the JSON response into StudentsModel rows and posts them to the
 * UI thread in LoadAbsenceRunnable. Any exception while parsing posts LoadErrorRunnable instead
 * and logs the error.
 */
package com.valnovia.a360daycareteacherapp

import Models.StudentsModel

import Utils.UtilsClass

import org.json.JSONObject

class AbsenceResponseHandler( private val fragment: AbsenceFragment,private val loadMoreData : Boolean) : (Any?) -> Unit {

    override fun invoke(response : Any?) {

        try {
            var isLastPage = false
            // Equal meta.current_page and meta.last_page (for example 3 and 3) mark the final
            // page, so paging stops and the adapter is told. A missing meta object makes the left
            // side null, so !! throws and control lands in the catch.
            if (((response as JSONObject).optJSONObject("meta")?.optInt("current_page", 0))!! == (response.optJSONObject("meta")?.optInt("last_page", 0))){
                fragment.loadMore = false
                fragment.adapter?.showLoading()
                isLastPage = true
            }
            val rows = ArrayList<StudentsModel>()
            for (i in 0 until (response.optJSONArray("data").length())) {
                val absence = response.optJSONArray("data").optJSONObject(i)
                val child = absence?.optJSONObject("relationships")?.optJSONObject("child")

                rows.add(StudentsModel(absence?.optInt("id", 0), child?.optString("name", ""), child?.optString("image", ""), child?.optString("gender", ""), absence?.optJSONObject("attributes")?.optString("date", ""), child?.optInt("id", 0)))

            }


            // The list and the views are only touched through runOnUiThread.
            fragment.activity?.runOnUiThread(LoadAbsenceRunnable(fragment, loadMoreData, isLastPage, rows))


        } catch (e: Exception) {
            fragment.activity?.runOnUiThread(LoadErrorRunnable(fragment, loadMoreData))
            UtilsClass.writeLogs(fragment.activity, "", "AbsenceFragment", null, false, null, e)
        }

    }


}
