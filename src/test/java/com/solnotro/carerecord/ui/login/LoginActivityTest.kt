/*
 * Drives LoginActivity against the stub server: a phone is typed, send-code is tapped, and the
 * code is read back from the stub in place of an SMS and typed in. One test enters from
 * MainActivity's Mine header, hands the login result back to MainActivity by hand and then logs
 * out through Settings. The other types a wrong code and checks that nothing is stored. Activity
 * results are passed with receiveResult because each activity is built on its own here.
 */
package com.solnotro.carerecord.ui.login

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solnotro.carerecord.ApiStubTest
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.MainActivity
import com.solnotro.carerecord.ui.settings.SettingsActivity
import com.solnotro.carerecord.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : ApiStubTest() {

    /**
     * The header masks this number as its first three and last four digits: 138****5678.
     */
    private val phone = "13812345678"

    /** Idles the main looper until [done] holds, for up to 5 s (network replies arrive off-thread). */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Checked once more after the loop, so a timeout fails the test instead of falling
        // through.
        assertTrue("timed out", done())
    }

    private fun sendCode(login: LoginActivity): String {
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        login.findViewById<TextView>(R.id.btn_send_code).performClick()
        // The toast marks that the send-code reply has arrived, so the stub holds the code by now.
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        return stub.issuedCode(phone)!!
    }

    @Test
    fun loginFromMine_showsMaskedPhone_logoutClearsIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.tab_mine).performClick()
        val header = main.findViewById<TextView>(R.id.mine_header_login_state)
        header.performClick()
        // The header click started LoginActivity for a result, and its intent is reused so the
        // login screen gets the same extras.
        val loginIntent = shadowOf(main).nextStartedActivityForResult.intent

        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        val code = sendCode(login)
        login.findViewById<EditText>(R.id.et_code).setText(code)
        login.findViewById<TextView>(R.id.btn_login).performClick()
        waitFor { login.isFinishing }

        val result = shadowOf(login)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(result.resultIntent.getBooleanExtra("extra_login_success", false))
        assertEquals(phone, UserPrefs.getUserPhone())
        // Hands LoginActivity's result to MainActivity, since the activity stack is not run for
        // real here.
        shadowOf(main).receiveResult(loginIntent, result.resultCode, result.resultIntent)
        assertEquals("已登录 · 138****5678", header.text.toString())

        // Logged in, the header opens Settings; confirming logout there signs out.
        header.performClick()
        val settingsIntent = shadowOf(main).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent).setup().get()
        settings.findViewById<TextView>(R.id.btn_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(UserPrefs.isLoggedIn())
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).resultCode, null)
        assertEquals("离线手账模式 · 可选登录 ›", header.text.toString())
    }

    @Test
    fun wrongCode_isRefused() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val code = sendCode(login)
        // Picks a six-digit code that surely differs from the issued one: 000001 if the stub
        // happened to issue 000000, else 000000.
        login.findViewById<EditText>(R.id.et_code).setText(if (code == "000000") "000001" else "000000")
        login.findViewById<TextView>(R.id.btn_login).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(login.isFinishing)
        assertFalse(UserPrefs.isLoggedIn())
    }
}
