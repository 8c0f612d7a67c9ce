/*
 * Initializes MMKV storage and then the network layer, once, when the application process starts,
 * and on the first start seeds the bundled lessons, drug cards, tips, encouragements and festivals.
 */
package com.solnotro.carerecord

import android.app.Application
import com.tencent.mmkv.MMKV
import com.solnotro.carerecord.net.http.NetworkManager
import com.solnotro.carerecord.util.SeedStore

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        NetworkManager.init(this, isDebug = true)
        SeedStore.seedAllIfNeeded(this)
    }
}
