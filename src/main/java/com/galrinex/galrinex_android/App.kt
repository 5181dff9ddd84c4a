/*
 * Creates the app-wide AppContainer when the process starts and keeps the application context in a
 * companion field, so code without a Context can reach it; getAppContext returns null until
 * onCreate has run.
 */
package com.galrinex.galrinex_android

import android.app.Application
import android.content.Context
import app.deeplink.logToCrashlytics
import app.AppContainer

/**
 * App class.
 */
class App : Application() {

    lateinit var container: AppContainer

    companion object {
        private var appContext: Context? = null

        fun getAppContext(): Context? {
            return appContext
        }
    }

    override fun onCreate() {
        super.onCreate()

        container = AppContainer(this)
        appContext = applicationContext

        "App created".logToCrashlytics()
    }

}
