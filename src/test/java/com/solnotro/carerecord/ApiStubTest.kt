/*
 * Base of the test classes that reach the API: the stand-in server serves on a free 127.0.0.1 port
 * for the whole class, and the base-URL setting points NetworkManager at it before App starts.
 */
package com.solnotro.carerecord

import com.solnotro.carerecord.net.http.NetworkManager
import com.solnotro.carerecord.stubserver.ApiStubServer
import org.junit.AfterClass
import org.junit.BeforeClass

abstract class ApiStubTest {

    companion object {
        lateinit var stub: ApiStubServer

        @BeforeClass @JvmStatic
        fun startStub() {
            stub = ApiStubServer(0).start()
            System.setProperty(NetworkManager.PROPERTY_BASE_URL, stub.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopStub() {
            stub.stop()
            System.clearProperty(NetworkManager.PROPERTY_BASE_URL)
        }
    }
}
