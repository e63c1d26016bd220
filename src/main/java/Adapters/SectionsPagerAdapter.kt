/*
 * Feeds a tab pager with fragments in the order addFragment received them. Each tab is titled from
 * a fixed list of three string resources at the same position.
 */
package Adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.valnovia.a360daycareteacherapp.R

/**
 * Titles pair with fragments by index, so the first three fragments added get these titles in this
 * order.
 */
private val TAB_TITLES = arrayOf(
    R.string.students,
    R.string.activities,
    R.string.absence
)

class SectionsPagerAdapter( fm: FragmentManager,  private val context: Context) :
    FragmentPagerAdapter(fm) {
    private val mFragmentList = ArrayList<Fragment>()
    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    fun addFragment(fragment:  Fragment) {
        mFragmentList.add(fragment)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return context.resources.getString(TAB_TITLES[position])
    }

}
