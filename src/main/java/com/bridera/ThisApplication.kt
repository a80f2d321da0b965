/*
 * Sets Realm's default configuration at app start, with the app's module and schema version 2,
 * before any Realm.getDefaultInstance call.
 */
package com.bridera

import android.support.multidex.MultiDexApplication

import com.bridera.realm.Module

import io.realm.Realm
import io.realm.RealmConfiguration

class ThisApplication : MultiDexApplication(){
    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
            .modules(Module())
            .schemaVersion(2)
            .build())
    }
}
