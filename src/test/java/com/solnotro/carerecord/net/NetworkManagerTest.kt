/*
 * Calls NetworkManager's services against the stub server that ApiStubTest starts. It checks that
 * the stored login supplies the Bearer token and that submit sends its map as the JSON body.
 */
package com.solnotro.carerecord.net

import com.solnotro.carerecord.ApiStubTest
import com.solnotro.carerecord.net.api.LoginReq
import com.solnotro.carerecord.net.api.SendCodeReq
import com.solnotro.carerecord.net.http.NetworkManager
import com.solnotro.carerecord.util.UserPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest : ApiStubTest() {

    @Test
    fun authorisedCall_carriesBearerTokenOfStoredLogin() = runBlocking {
        val api = NetworkManager.authApiService
        // With no stored login the stub answers HTTP 200 with envelope code 401, and that envelope
        // code is what `code` holds here.
        assertEquals(401, api.me().code)

        api.sendCode(SendCodeReq("13900001111"))
        // The code is read from the stub before logging in, because a successful login removes it
        // from the stub.
        val data = api.login(LoginReq("13900001111", stub.issuedCode("13900001111")!!)).data!!
        UserPrefs.saveLogin(data.accessToken!!, data.tokenType, data.user)
        assertEquals("13900001111", api.me().data?.phone)

        UserPrefs.clear()
        assertEquals(401, api.me().code)
    }

    @Test
    fun submitPostsTheMapAsItsBody() = runBlocking {
        val answer = NetworkManager.apiService.submit(mapOf("kind" to "feedback", "count" to 2))
        assertEquals(0, answer.code)
        // The echoed 2 comes back as the Double 2.0, since the reply's data is untyped JSON.
        assertEquals(mapOf("kind" to "feedback", "count" to 2.0), answer.data)
    }
}
