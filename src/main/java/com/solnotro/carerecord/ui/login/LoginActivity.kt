/*
 * Signs the user in with phone and verification code. The send-code button checks the phone (11
 * digits, the form UserPrefs.maskPhone masks) and asks AuthApiService for a code; the login button
 * also needs a code and sends both. Calls run in lifecycleScope on Dispatchers.IO; an answer whose
 * code fails ApiConfig.isSuccessV2 becomes an ApiException whose message is toasted, as is a network
 * failure. A successful login stores the session through UserPrefs.saveLogin and finishes with
 * RESULT_OK and extra_login_success = true, which MineFragment's launcher waits for.
 */
package com.solnotro.carerecord.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solnotro.carerecord.R
import com.solnotro.carerecord.net.api.ApiConfig
import com.solnotro.carerecord.net.api.ApiException
import com.solnotro.carerecord.net.api.LoginReq
import com.solnotro.carerecord.net.api.SendCodeReq
import com.solnotro.carerecord.net.http.NetworkManager
import com.solnotro.carerecord.util.UserPrefs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录页：手机号 + 验证码登录。
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        /** 登录成功回传标记（MineFragment 读取） */
        const val EXTRA_LOGIN_SUCCESS = "extra_login_success"
    }

    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var btnSendCode: Button
    private lateinit var btnLogin: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        bindViews()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        btnSendCode.setOnClickListener { onSendCode() }
        btnLogin.setOnClickListener { onLogin() }
    }

    private fun bindViews() {
        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        btnSendCode = findViewById(R.id.btn_send_code)
        btnLogin = findViewById(R.id.btn_login)
    }

    /** 11 位数字才算手机号 */
    private fun readPhone(): String? {
        val phone = etPhone.text.toString().trim()
        if (phone.length != 11 || !phone.all { it.isDigit() }) {
            Toast.makeText(this, R.string.login_phone_invalid, Toast.LENGTH_SHORT).show()
            etPhone.requestFocus()
            return null
        }
        return phone
    }

    private fun onSendCode() {
        val phone = readPhone() ?: return
        request {
            val resp = withContext(Dispatchers.IO) {
                NetworkManager.authApiService.sendCode(SendCodeReq(phone))
            }
            if (!ApiConfig.isSuccessV2(resp.code)) throw ApiException(resp.code, resp.msg.orEmpty())
            Toast.makeText(this, R.string.login_code_sent, Toast.LENGTH_SHORT).show()
            etCode.requestFocus()
        }
    }

    private fun onLogin() {
        val phone = readPhone() ?: return
        val code = etCode.text.toString().trim()
        if (code.isEmpty()) {
            Toast.makeText(this, R.string.login_code_invalid, Toast.LENGTH_SHORT).show()
            etCode.requestFocus()
            return
        }
        request {
            val resp = withContext(Dispatchers.IO) {
                NetworkManager.authApiService.login(LoginReq(phone, code))
            }
            val data = resp.data
            val token = data?.accessToken
            // A success code without a token cannot sign in, so it is refused like an error answer.
            if (!ApiConfig.isSuccessV2(resp.code) || data == null || token.isNullOrEmpty()) {
                throw ApiException(resp.code, resp.msg ?: getString(R.string.login_code_invalid))
            }
            UserPrefs.saveLogin(token, data.tokenType, data.user)
            setResult(RESULT_OK, Intent().putExtra(EXTRA_LOGIN_SUCCESS, true))
            finish()
        }
    }

    /** Runs [block] in lifecycleScope on the main thread; a refusal or a failure is toasted. */
    private fun request(block: suspend () -> Unit) {
        lifecycleScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                Toast.makeText(this@LoginActivity, e.errorMessage, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@LoginActivity, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
