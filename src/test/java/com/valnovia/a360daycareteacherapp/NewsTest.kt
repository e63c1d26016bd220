/*
 * Tests the news screen, where posts load a page at a time into a RecyclerView whose last row is a
 * load-more view. A post opens its details, and an empty store or dropped tokens show their own
 * states. newsLayout runs an optional store change before the drawer opens the screen.
 * StubServer.lock guards store edits and also holds back answers, which one test uses to keep
 * scrolling while a page is pending.
 */
package com.valnovia.a360daycareteacherapp

import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.valnovia.stubserver.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class NewsTest : AppTest() {
    /**
     * Set by newsLayout, which must run before home is read.
     */
    private lateinit var home: HomeScreen

    private fun newsLayout(beforeOpening: () -> Unit = {}): View {
        home = launchHome()
        beforeOpening()
        return home.openFromDrawer(R.id.nav_news_fragment, R.id.newsRecyclerViewLayout)
    }

    private fun openNews(): RecyclerView {
        val rv = newsLayout().findViewById<RecyclerView>(R.id.rv_recyclerView)
        // The first row exists only once page 1 has arrived and been laid out.
        waitFor("the first page of posts") { rv.findViewHolderForAdapterPosition(0) != null }
        return rv
    }

    /**
     * Throws if that position is not laid out, for example when it has been scrolled out of view.
     */
    private fun row(rv: RecyclerView, position: Int): View = rv.findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun listsPostsPageByPage() {
        val rv = openNews()
        // 11 rows: the first page's ten posts plus the load-more row. After page 2 adds one post
        // the count is 12, with the load-more row at index 11.
        assertEquals(11, rv.adapter!!.itemCount)
        assertEquals("Spring party", text(row(rv, 0), R.id.newsTitle))
        assertEquals("Spring party: details for families and staff.", text(row(rv, 0), R.id.newsNotes).trim())

        // Scrolling far past the end asks for the next page.
        rv.scrollBy(0, 20_000)
        waitFor("the second page") { rv.adapter!!.itemCount == 12 }
        settle(300)
        rv.scrollBy(0, 20_000)
        settle(300)
        assertEquals("Garden project", text(row(rv, 10), R.id.newsTitle))
        // After the last page, the load-more row remains but is hidden, and no page 3 is
        // requested.
        assertEquals(View.GONE, row(rv, 11).findViewById<View>(R.id.cl_loadMoreView).visibility)
        assertFalse(StubServer.requests.any { it.contains("posts?page=3") })
    }

    @Test
    fun opensAPostAndRefreshReloadsTheSamePost() {
        row(openNews(), 1).performClick()
        waitFor("post details") { home.findNavController(R.id.fl_mainFragmentView).currentDestination?.id == R.id.nav_news_details_fragment }
        settle(200)
        val screen = home.supportFragmentManager.findFragmentById(R.id.fl_mainFragmentView)!!
            .childFragmentManager.fragments.last().requireView()
        assertEquals("New playground", text(screen, R.id.newsTitle))
        assertEquals("New playground: details for families and staff.", text(screen, R.id.newsNotes).trim())

        synchronized(StubServer.lock) { StubServer.record("posts", 802)!!.put("title", "New playground moved") }
        val srl = screen.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        waitFor("the reloaded post") { text(screen, R.id.newsTitle) == "New playground moved" }
        assertTrue(StubServer.requests.contains("GET /api/posts/802"))
    }

    @Test
    fun showsTheEmptyStateWhenThereAreNoPosts() {
        // An empty posts array in the store makes the first page empty.
        synchronized(StubServer.lock) { StubServer.store.put("posts", JSONArray()) }
        val layout = newsLayout()
        // texts() searches the layout for the empty-state title.
        waitFor("the empty state") { texts(layout).contains(app.getString(R.string.noNewsTitle)) }
    }

    @Test
    fun anExpiredSessionShowsUnauthorizedInPlaceOfTheList() {
        // Emptying the tokens before the screen opens makes the first request unauthorised.
        val layout = newsLayout { synchronized(StubServer.lock) { StubServer.store.put("tokens", JSONObject()) } }
        waitFor("the unauthorized state") { texts(layout).contains(app.getString(R.string.anothorizedtitle)) }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(texts(dialog.view).contains(app.getString(R.string.anothorizedmessage)))
    }

    @Test
    fun scrollingOnWhileAPageIsPendingAsksForEachPageOnce() {
        synchronized(StubServer.lock) {
            val posts = StubServer.store.getJSONArray("posts")
            // Adds ten copies of the first post with ids 901 to 910, so page 2 fills up and a page
            // 3 exists. The later counts follow: 21 rows after page 2 (20 posts plus the load-more
            // row), then 22 after page 3.
            for (id in 901..910) posts.put(JSONObject(posts.getJSONObject(0).toString()).put("id", id))
        }
        val rv = openNews()
        // Page numbers requested so far, in the order they were sent.
        val pages = { StubServer.requests.filter { it.startsWith("GET /api/posts?page=") }.map { it.substringAfter("page=") } }
        synchronized(StubServer.lock) { // the server has not answered yet while she keeps scrolling to the end
            // Three hundred small scrolls keep reaching the end while page 2 is pending, and none
            // of them may send another request.
            repeat(300) { rv.scrollBy(0, 10) }
            waitFor("the request for page 2") { "2" in pages() }
            settle(300)
        }
        // One request per page despite the repeated scrolling.
        assertEquals(listOf("1", "2"), pages())
        waitFor("the second page") { rv.adapter!!.itemCount == 21 }
        // Once page 2 has arrived, scrolling to the end asks for page 3 exactly once.
        rv.scrollBy(0, 20_000)
        waitFor("the third page") { rv.adapter!!.itemCount == 22 }
        assertEquals(listOf("1", "2", "3"), pages())
    }
}
