/*
 * Shows the signed-in teacher's profile and lets them change their password or log out. The root
 * view is inflated once and reused, and its listeners are wired only on the first onViewCreated.
 * Both onViewCreated and onResume build a Room DAO, load the stored user on a background thread
 * and call fillProfileData. fillProfileData fetches the profile from the server and copies the
 * returned fields into the Room row and into the application-wide GlobalVariableClass, then fills
 * the header views on the UI thread; on a parse error or a failed request it shows the stored user
 * instead. A successful password change, like confirming logout from the menu, deletes the stored
 * user, clears the global user and moves to LoginActivity.
 */
package com.valnovia.a360daycareteacherapp

import Models.AppDatabase
import Models.UserInfoInterface
import Models.UserInfoModel
import Utils.UtilsClass
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import com.balysv.materialripple.MaterialRippleLayout
import com.google.android.material.textfield.TextInputLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class ProfileFragment : Fragment() {

    /**
     * The single stored user row; assigned from background threads in onResume, onViewCreated and
     * the fillProfileData callbacks, and read by performAction, fillDefaultInformation and
     * logoutUser.
     */
    lateinit var user: UserInfoModel
    /**
     * DAO of the "user_info" Room database, rebuilt on every onResume and on the first
     * onViewCreated.
     */
    lateinit var db: UserInfoInterface
    /**
     * Application object that supplies the token for the profile request and the dayCareCode for
     * the image URL; fillProfileData writes the server's profile fields into it.
     */
    lateinit var globalVariableClass: GlobalVariableClass

    /**
     * Cached root view, kept after the fragment's view is destroyed so that returning to this
     * screen reuses the same views.
     */
    private var viewFragment: View? = null
    private var viewCreated = false

    /**
     * Inflates only when no cached view exists; later calls hand back the same instance, which is
     * why onViewCreated needs its viewCreated guard.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if(viewFragment == null) {
            viewFragment = inflater.inflate(R.layout.profile_fragment_layout, container, false)
        }
        return viewFragment

    }

    /**
     * Runs each time the fragment becomes visible, so the header is refreshed from the server on
     * every return, for example from the edit-profile screen.
     */
    override fun onResume() {
        super.onResume()
        val mainActivity =  activity as AppCompatActivity
        db= Room.databaseBuilder(mainActivity, AppDatabase::class.java, "user_info").build().userDao()
        doAsync {
            user = db.getUser()!!
        }
        globalVariableClass = activity?.application as GlobalVariableClass
        // On the first display onViewCreated has already called fillProfileData, so the profile is
        // requested twice; each answer writes the same row and views.
        fillProfileData()
    }

    /**
     * The menu appears only because onViewCreated calls setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.toolbar_menu_header_profile, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Only the logout item is handled here, and it opens a confirmation dialog rather than logging
     * out at once; every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.logoutMenuText -> {
                logoutUserDialog()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The inflated view is cached, so it is set up only once
        if(!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(true)

            val mainActivity =  activity as AppCompatActivity
            db= Room.databaseBuilder(mainActivity, AppDatabase::class.java, "user_info").build().userDao()
            doAsync {
                user = db.getUser()!!
            }
            globalVariableClass = activity?.application as GlobalVariableClass

            // Taps on the background containers and cards hide the keyboard and take focus off the
            // password fields.
            view.findViewById<ScrollView>(R.id.profileMainScrollView)!!.setOnClickListener {
                clearFocus()
            }

            view.findViewById<ConstraintLayout>(R.id.profileMainLayout)!!.setOnClickListener {
                clearFocus()
            }

            view.findViewById<CardView>(R.id.passwordsCardView)!!.setOnClickListener {
                clearFocus()
            }

            view.findViewById<CardView>(R.id.profileDetailsCardView)!!.setOnClickListener {
                clearFocus()
            }

            // The ripple row and its button lead to the same edit-profile destination.
            view.findViewById<MaterialRippleLayout>(R.id.editProfile)!!.setOnClickListener {
                navigateToEditProfile()
            }

            view.findViewById<Button>(R.id.editProfileButton)!!.setOnClickListener {
                navigateToEditProfile()
            }

            // clearFocus runs for every IME action; only Done submits the password change and
            // consumes the event, other actions return false so the system still handles them.
            view.findViewById<TextInputLayout>(R.id.retypePassword)!!.editText?.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
                clearFocus()
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        performAction()
                        return@OnEditorActionListener true
                    }
                    else -> return@OnEditorActionListener false
                }
            })

            // As with edit profile, the row and its button both submit the password change.
            view.findViewById<MaterialRippleLayout>(R.id.changePassword)!!.setOnClickListener {
                performAction()
            }

            view.findViewById<Button>(R.id.changePasswordButton)!!.setOnClickListener {
                performAction()
            }

            fillProfileData()
        }
    }

    /**
     * Sends the password change only when all three fields are non-empty; the three values go as
     * old_password, password and password_confirmation in a POST body with the stored user's
     * token.
     */
    private fun performAction() {
        if(view?.findViewById<TextInputLayout>(R.id.password)?.editText?.text?.isNotEmpty()!! &&
            view?.findViewById<TextInputLayout>(R.id.oldPassword)?.editText?.text?.isNotEmpty()!! &&
            view?.findViewById<TextInputLayout>(R.id.retypePassword)?.editText?.text?.isNotEmpty()!!) {
            // The indicator stays visible until the success or fail callback hides it.
            view?.findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.visibility = View.VISIBLE
            val uc = UtilsClass()
            uc.doPromise(activity!!, mapOf("token" to user.userToken!!), "ProfileFragment", "https://app.nursery-hub.example/api/profile/change-password", method = "POST",
                dataArray = arrayListOf<Pair<String, Any?>>("old_password" to (view?.findViewById<TextInputLayout>(R.id.oldPassword)?.editText?.text).toString(),
                    "password" to (view?.findViewById<TextInputLayout>(R.id.password)?.editText?.text).toString(),
                    "password_confirmation" to (view?.findViewById<TextInputLayout>(R.id.retypePassword)?.editText?.text).toString()))
                .success {
                    // View changes from the request callbacks are posted to the UI thread.
                    activity?.runOnUiThread {
                        this.view?.findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.visibility = View.GONE
                        // After a successful change the stored session is dropped, so the user
                        // signs in again with the new password.
                        logoutUser()
                        Toast.makeText(activity, getString(R.string.passwordChangedSuccessfully), Toast.LENGTH_LONG).show()
                    }
                }

                .fail {response ->
                    activity?.runOnUiThread {
                        this.view?.findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.visibility = View.GONE
                        doAsync {
                            UtilsClass.showErrorDialog(response, context = activity!!)
                        }
                    }
                }

        } else {
            // With any field empty no request is made; only this alert is shown.
            MaterialDialog(activity!!).show {
                cornerRadius(10f)
                title(R.string.alert)
                message(R.string.fillRequiredFields)
                positiveButton(R.string.ok)
            }
        }
    }

    /**
     * Looks up the NavController hosted in the activity's fl_mainFragmentView and does nothing
     * when none is found.
     */
    private fun navigateToEditProfile() {
        val navController = activity?.findNavController(R.id.fl_mainFragmentView)
        if(navController != null) {
            navController.navigate(R.id.nav_to_edit_profile)
        }
    }

    /**
     * Requests the profile with the global token and no method argument; the success payload is
     * expected to be a JSONObject holding a "data" object.
     */
    private fun fillProfileData() {
        val uc = UtilsClass()
        uc.doPromise(activity!!, mapOf("token" to globalVariableClass.userToken), "ProfileFragment", "https://app.nursery-hub.example/api/profile")
            .success {
                try {
                    // A payload that is not a JSONObject throws here and lands in the catch block,
                    // which shows the stored user instead.
                    val data = (it as JSONObject).optJSONObject("data")
                    doAsync {
                        // The answer may come before the background read in onResume has set
                        // user, so the stored user is read here.
                        user = db.getUser()!!
                        // Server keys map as mobile, name, email, username to userKey, image, and
                        // type to userJobTitle; a missing key becomes an empty string.
                        user.userMobile = data?.optString("mobile", "")
                        user.userName = data?.optString("name", "")
                        user.userEmail = data?.optString("email", "")
                        user.userKey = data?.optString("username", "")
                        user.userImage = data?.optString("image", "")
                        user.userJobTitle = data?.optString("type", "")
                        // The Room row is updated before the same values are copied into the
                        // global object.
                        db.updateUser(user)

                        globalVariableClass.userImage = user.userImage!!
                        globalVariableClass.userName = user.userName!!
                        globalVariableClass.userEmail = user.userEmail!!
                        globalVariableClass.userKey = user.userKey!!
                        globalVariableClass.userMobile = user.userMobile!!
                        globalVariableClass.userJobTitle = user.userJobTitle!!
                    }

                    activity?.runOnUiThread {
                        // view is null once the fragment's view has been destroyed, so a late
                        // answer updates nothing.
                        if (view == null) return@runOnUiThread
                        // The image is loaded from the day care's small uploads folder, scaled to
                        // fit inside the view, with a placeholder while loading and
                        // no_profile_image on error.
                        Picasso.get()?.load("https://app.nursery-hub.example/uploads/${globalVariableClass.dayCareCode}/small/${
                            data?.optString(
                                "image",
                                ""
                            )
                        }")?.fit()
                            ?.centerInside()?.placeholder(R.drawable.loading_remote_images)?.error(R.drawable.no_profile_image)
                            ?.into(this@ProfileFragment.requireView().findViewById<RoundedImageView>(R.id.profilePicture))
                        view?.findViewById<TextView>(R.id.profileName)?.text = data?.optString("name", "")
                        // The type is shown only when it is non-empty and not the text "null",
                        // which is what a JSON null yields as a string; for "" or "null" the label
                        // is hidden.
                        if(data?.optString("type", "")?.isNotEmpty() ?: false && data?.optString("type", "") != "null") {
                            view?.findViewById<TextView>(R.id.profileType)?.text = data?.optString("type", "")
                        } else {
                            view?.findViewById<TextView>(R.id.profileType)?.visibility = View.GONE
                        }
                        view?.findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.visibility = View.GONE
                    }
                } catch (ex: Exception) {

                    // fillDefaultInformation needs user, which the background read may not have
                    // set yet; this callback runs off the main thread, so it is read here.
                    user = db.getUser()!!
                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        fillDefaultInformation()
                        this@ProfileFragment.view?.findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.visibility = View.GONE
                    }

                    // The exception is logged after the fallback display has been queued.
                    UtilsClass.writeLogs(activity, "", "ProfileFragment", null, false, null, ex)
                }

            }

            .fail {response ->
                // As above: the stored user is read before fillDefaultInformation uses it.
                user = db.getUser()!!
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    fillDefaultInformation()
                    this.view?.findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.visibility = View.GONE
                    doAsync {
                        UtilsClass.showErrorDialog(response, context = activity as AppCompatActivity)
                    }
                }
            }
    }

    /**
     * Fills the header from the stored user, taking the day care code from user rather than from
     * the global object; it needs user to be set and the view to exist, since requireView throws
     * otherwise.
     */
    fun fillDefaultInformation() {
        Picasso.get()?.load("https://app.nursery-hub.example/uploads/${user.daycareCode}/small/${user.userImage}")?.fit()
            ?.centerInside()?.placeholder(R.drawable.loading_remote_images)?.error(R.drawable.no_profile_image)
            ?.into(this@ProfileFragment.requireView().findViewById<RoundedImageView>(R.id.profilePicture))
        view?.findViewById<TextView>(R.id.profileName)?.text = user.userName
        if(user.userJobTitle?.isNotEmpty() ?: false && user.userJobTitle != "null") {
            view?.findViewById<TextView>(R.id.profileType)?.text = user.userJobTitle
        } else {
            view?.findViewById<TextView>(R.id.profileType)?.visibility = View.GONE
        }
    }

    /**
     * Only the positive button logs out; cancel just closes the dialog.
     */
    private fun logoutUserDialog() {
        MaterialDialog(activity!!).show {
            cornerRadius(10f)
            title(R.string.alert)
            message(R.string.logoutConfirmationMessage)
            positiveButton(R.string.logout) {
                logoutUser()
            }
            negativeButton(R.string.cancel)
        }
    }

    /**
     * Deleting the row and clearing the global user run in the background while LoginActivity
     * starts at once; the hosting activity is then finished so it is not left behind the login
     * screen.
     */
    fun logoutUser() {
        doAsync {
            db.delete(user)
            globalVariableClass.clearGlobalUser()
        }

        startActivity(Intent(activity, LoginActivity::class.java))
        // Slide transition for the move to the login screen.
        activity!!.overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left)
        activity!!.finish()
    }

    /**
     * Hides the keyboard using the token of whichever view has focus, then clears focus from the
     * three password fields.
     */
    private fun clearFocus() {
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow((activity?.currentFocus?.windowToken), 0)
        view?.findViewById<TextInputLayout>(R.id.oldPassword)?.editText?.clearFocus()
        view?.findViewById<TextInputLayout>(R.id.password)?.editText?.clearFocus()
        view?.findViewById<TextInputLayout>(R.id.retypePassword)?.editText?.clearFocus()
    }
}
