/*
 * Hosts the main fragment area with a toolbar and a side drawer, and opens a details screen at
 * once when it is launched with a non-empty "type" extra. Six boolean flags mark the current
 * top-level screen: each destination selection navigates only when its own flag is false, then
 * sets that flag and clears the rest, while back and Up reset them to home. fillDrawerLayoutInfo
 * assigns the Room dao to db and starts a background load of user, which the support-email and
 * logout paths later read. The drawer header's name and image come from the application's
 * GlobalVariableClass.
 */
package com.valnovia.a360daycareteacherapp

import Models.AppDatabase
import Models.UserInfoInterface
import Models.UserInfoModel

import Utils.LogFileClass
import Utils.UtilsClass

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.room.Room

import com.afollestad.materialdialogs.*
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.Picasso

import org.jetbrains.anko.doAsync

class HomeScreen : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private var isOpenedFromNotificationTray: Boolean = false;
    /**
     * Every handler that changes these flags sets one true and the rest false, so together they
     * act as one current-screen marker; it lets a repeated selection skip navigating to the screen
     * already shown.
     */
    private var home: Boolean = true
    private var profile: Boolean = false
    private var news: Boolean = false
    private var events: Boolean = false
    private var notifications: Boolean = false
    private var task: Boolean = false
    @Volatile
    internal var user: UserInfoModel? = null
    /**
     * Assigned in fillDrawerLayoutInfo, which onCreate calls before any menu handler can run;
     * reading it earlier would throw UninitializedPropertyAccessException.
     */
    internal lateinit var db: UserInfoInterface

    /**
     * Built once in onCreate and reused by onSupportNavigateUp, so both use the same set of
     * top-level destinations.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_screen)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        var navController = findNavController(R.id.fl_mainFragmentView)
        // Only a non-null, non-empty type acts. "event", "post" and "task" each open their details
        // screen with the "id" extra and isNotification true, while any other value only sets the
        // tray flag. For example, type "post" with id "42" opens news details with newsId "42" and
        // leaves only news true.
        if (intent.getStringExtra("type") != null) {
            if (intent?.getStringExtra("type")!!.length > 0) {
                isOpenedFromNotificationTray = true
                when (intent?.getStringExtra("type")) {
                    "event" -> {
                        home = false
                        profile = false
                        news = false
                        events = true
                        notifications = false
                        task = false
                        // popUpTo(nav_home, false) removes everything above home but keeps home
                        // itself, so back from these details returns to home.
                        findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_from_home_to_nav_event_details_fragment, bundleOf("eventId" to intent.getStringExtra("id"), "isNotification" to true), NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                    }
                    "post" -> {
                        home = false
                        profile = false
                        news = true
                        events = false
                        notifications = false
                        task = false
                        findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_from_home_to_nav_news_details_fragment, bundleOf("newsId" to intent.getStringExtra("id"), "isNotification" to true), NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                    }
                    "task" -> {
                        home = false
                        profile = false
                        news = false
                        events = false
                        notifications = false
                        task = true
                        findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_from_home_to_nav_task_details, bundleOf("taskId" to intent.getStringExtra("id"), "isNotification" to true), NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                    }
                    else -> {

                    }
                }
            }
        }
        // Runs before the drawer listener is attached, so db is set before any selection handler
        // can use it.
        fillDrawerLayoutInfo()
        // Destinations in this set show the drawer icon instead of an Up arrow. A fallback that
        // returns false lets onSupportNavigateUp fall through to super when the controller cannot
        // go up.
        appBarConfiguration = AppBarConfiguration.Builder(setOf(
                R.id.nav_home, R.id.nav_tasks, R.id.nav_profile_fragment, R.id.nav_news_fragment, R.id.nav_event_fragment, R.id.nav_notification_fragment))
                .setDrawerLayout(findViewById<DrawerLayout>(R.id.drawer_layout)).setFallbackOnNavigateUpListener { false }.build()

        setupActionBarWithNavController(navController, appBarConfiguration)

        // The order matters: setupWithNavController installs its own item listener, and the next
        // line replaces it, so drawer taps go through onNavigationItemSelected and its flag
        // checks.
        findViewById<NavigationView>(R.id.nav_view).setupWithNavController(navController)
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        // Asks for write-storage permission on every creation of the activity.
        UtilsClass.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }


    override fun onSupportNavigateUp(): Boolean {
        try {
            // Hides the soft keyboard before leaving the screen; any failure is only logged, so Up
            // still proceeds.
            val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Rebuilds db, reloads user and refreshes the header before navigating.
        fillDrawerLayoutInfo()
        // Up leaves a details screen for the screen below it, home included (a notification opens
        // details right above home), so the flags go back to home as on back.
        home = true
        profile = false
        news = false
        events = false
        notifications = false
        task = false
        return findNavController(R.id.fl_mainFragmentView).navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // When the drawer is open, back only closes it and leaves the flags and back stack
        // untouched.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.LEFT)){
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers();
        }
        else {
            // Resets to home before the default back; because every navigation pops up to home,
            // one back from a first-level screen lands there.
            fillDrawerLayoutInfo()
            home = true
            profile = false
            news = false
            events = false
            notifications = false
            task = false
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Runs for every item, including log out and support, so each tap also closes the drawer.
        menuItem.isChecked = true
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        when (menuItem.itemId) {
            R.id.nav_home -> {
                // Skipping navigation when the flag is already true keeps a re-tap from stacking a
                // duplicate. popUpTo home keeps the stack short: home, then news, then events
                // leaves only home and events.
                if (!home) {
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_home, null, NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                }
                home = true
                profile = false
                news = false
                events = false
                notifications = false
                task = false
            }
            R.id.nav_profile_fragment -> {
                if (!profile) {
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_profile_fragment, null, NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                }
                home = false
                profile = true
                news = false
                events = false
                notifications = false
                task = false
            }
            R.id.nav_news_fragment -> {
                if (!news) {
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_news_fragment, null, NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                }
                home = false
                profile = false
                news = true
                events = false
                notifications = false
                task = false
            }
            R.id.nav_event_fragment -> {
                if (!events) {
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_event_fragment, null, NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                }
                home = false
                profile = false
                news = false
                events = true
                notifications = false
                task = false
            }
            R.id.nav_notification_fragment -> {
                if (!notifications) {
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_notification_fragment, null, NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                }
                home = false
                profile = false
                news = false
                events = false
                notifications = true
                task = false
            }
            R.id.log_out -> {
                logoutUser()
            }
            R.id.nav_tasks -> {
                if (!task) {
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_tasks, null, NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                }
                home = false
                profile = false
                news = false
                events = false
                notifications = false
                task = true
            }
            R.id.contactSupport -> {
                // A stored support address is used at once. An empty one, or a user the drawer's
                // background load has not set yet, reloads the configuration first, with the user
                // read here, and sends the e-mail from its callback.
                if (user?.adminSupportEmail?.isNotEmpty() == true){
                    // Sends to the stored address and passes the current user along with the
                    // message.
                    LogFileClass(this).sendEmail(arrayOf(user?.adminSupportEmail!!), subject = "empty", userInfoModel = user)
                }else{
                    // Reload the configuration first, then read back the user it stored and send the support e-mail
                    doAsync {
                        // The user is read again here because the drawer's load may not have
                        // finished yet.
                        user = db.getUser()
                        // getConfigData runs the lambda once the configuration is stored; the
                        // lambda then reads the refreshed user back off the main thread.
                        UtilsClass().getConfigData(this@HomeScreen, user, "HomeScreen", db, application as GlobalVariableClass, {
                            doAsync {
                                user = db.getUser()
                                // The e-mail is started on the UI thread, since the callback's
                                // read runs in the background.
                                runOnUiThread { LogFileClass(this@HomeScreen).sendEmail(arrayOf(user?.adminSupportEmail!!), subject = "empty", userInfoModel = user) }
                            }
                        })
                    }
                }
            }
        }
        // Returning true for every item marks the tapped entry as selected.
        return true
    }

    /**
     * Only the notification icon is handled. Any other id returns false before the unread counter
     * is reset.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.notificationItem -> {
                if (!notifications) {
                    findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_notification_fragment, null, NavOptions.Builder().setPopUpTo(R.id.nav_home, false).build())
                }
                home = false
                profile = false
                news = false
                events = false
                notifications = true
                task = false
            }
            else -> return false
        }
        // Sets unReadMessages to 0 in "myPreferences" once the notification screen is opened from
        // the toolbar.
        getSharedPreferences("myPreferences", Context.MODE_PRIVATE)?.edit()?.apply {
            putInt("unReadMessages", 0)
            apply()
        }
        return true
    }

    /**
     * Returns true without inflating anything into the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    private fun fillDrawerLayoutInfo() {
        // Each call builds a new Room database and replaces db. onCreate, Up and back all call
        // this method.
        db = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "user_info").build().userDao()
        // The query runs off the main thread because Room rejects main-thread queries by default.
        // user keeps its old value until this completes.
        doAsync {
            user = db.getUser()
        }
        val gvc = application as GlobalVariableClass
        findViewById<NavigationView>(R.id.nav_view)?.getHeaderView(0)?.apply {
            findViewById<TextView>(R.id.userName)?.text = gvc.userName
        }

        // The image URL joins dayCareCode and userImage under the large folder. fit() scales the
        // image to the header ImageView, with the placeholder shown while loading and the error
        // drawable shown on failure.
        val userImage = Picasso.get().load("https://app.kindergarten.example/uploads/" + gvc.dayCareCode + "/large/" + gvc.userImage).fit()
                .placeholder(R.drawable.loading_remote_images)
                .error(R.drawable.no_profile_image)
        userImage.into(findViewById<NavigationView>(R.id.nav_view)?.getHeaderView(0)?.findViewById<ImageView>(R.id.userImage))
    }
    private fun logoutUser() {
        // Asks for confirmation first. Cancel only dismisses the dialog, so nothing is deleted.
        var dialog = MaterialDialog(this)
        dialog.apply {
            cornerRadius(10f)
            title(R.string.alert)
            message(R.string.logoutConfirmationMessage)
            positiveButton(R.string.logout) {

                // The delete runs in the background, and the login screen starts without waiting
                // for it. The stored user is read there, since the drawer's load may not have
                // finished.
                dialog.doAsync {
                    // Deletes the stored user only if one exists, then clears the global user
                    // data.
                    db.getUser()?.let { db.delete(it) }
                    (application as GlobalVariableClass).clearGlobalUser()
                }

                // The login screen opens and this activity finishes at once, while the background
                // delete may still be running.
                startActivity(Intent(this@HomeScreen, LoginActivity::class.java))
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left)
                finish()
            }
            negativeButton(R.string.cancel)
        }
        dialog.show()
        // Closes the drawer right after the dialog is shown, so the drawer is gone whether the
        // user confirms or cancels.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
    }


}
