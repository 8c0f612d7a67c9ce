/*
 * Initializes MMKV storage and then the network layer, once, when the application process starts.
 */
package com.solnotro.carerecord

import android.app.Application
import com.tencent.mmkv.MMKV
import com.solnotro.carerecord.net.http.NetworkManager

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        NetworkManager.init(this, isDebug = true)
    }
}
