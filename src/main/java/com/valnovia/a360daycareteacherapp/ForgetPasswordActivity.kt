/*
 * Lets a user ask for a password reset by entering an email. Taps on the background, logo or card,
 * and any keyboard action in the field, hide the keyboard and clear the field's focus. The
 * keyboard's Done action and the submit button both call performAction. An empty field shows an
 * alert. Otherwise the text is POSTed as "email" through UtilsClass.doPromise while a progress
 * indicator is visible; the indicator is hidden on success or failure, and an error dialog is
 * shown on failure.
 */
package com.valnovia.a360daycareteacherapp

import Utils.UtilsClass

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog

import kotlinx.android.synthetic.main.activity_forget_password.*

import org.jetbrains.anko.doAsync

class ForgetPasswordActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        forgotPasswordMainLayout.setOnClickListener{ clearFocus() }
        forgetPasswordLogoImage.setOnClickListener{ clearFocus() }
        forgotPasswordFieldsCardView.setOnClickListener{ clearFocus() }
        // Focus is cleared for every editor action, but only Done submits and returns true. Other
        // actions return false, so their default handling still runs.
        username.editText?.setOnEditorActionListener{ _, actionId, _ ->
            var handled = false
            clearFocus()
            when(actionId)
            {
                EditorInfo.IME_ACTION_DONE ->
                {
                    performAction()
                    handled = true
                }
            }
            handled
        }
        submitButton.setOnClickListener{ performAction() }
    }

    /**
     * After the default back handling, the activity finishes and plays the left-to-right exit
     * animation.
     */
    override fun onBackPressed()
    {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_left_to_right)
    }

    private fun performAction()
    {
        // Only emptiness is checked here, so any non-empty text is sent as the email.
        if(username?.editText?.text!!.isNotEmpty())
        {
            pb_forgotPasswordIndicator?.visibility = View.VISIBLE
            UtilsClass().doPromise(this , fileName = "ForgetPasswordActivity", url = "https://app.service.example/api/auth/forgot-password",
                method = "POST", dataArray = arrayListOf<Pair<String, Any?>>("email" to username?.editText?.text.toString()))
                .success {
                    // View changes are posted with runOnUiThread so the indicator is updated on
                    // the main thread.
                    runOnUiThread{ pb_forgotPasswordIndicator?.visibility = View.GONE }
                }
                .fail {
                    runOnUiThread{
                        pb_forgotPasswordIndicator?.visibility = View.GONE
                        doAsync { UtilsClass.showErrorDialog(it, this@ForgetPasswordActivity) }
                    }
                }
        }
        else
        {
            MaterialDialog(this).apply {
                cornerRadius(10f)
                title(R.string.alert)
                message(R.string.fillRequiredFields)
                positiveButton(R.string.ok)
            }.show()
        }
    }

    /**
     * Hides the soft keyboard using the window token of whichever view currently has focus; when
     * no view has focus, a null token is passed.
     */
    private fun clearFocus()
    {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(currentFocus?.windowToken,0)
        username.editText?.clearFocus()
    }
}
