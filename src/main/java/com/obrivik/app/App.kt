/*
 * Application start-up: initializes Firebase, then installs CrashRestarter as the default handler
 * for uncaught exceptions on any thread.
 */
package com.obrivik.app

import android.app.Application
import app.crash.CrashRestarter
import com.google.firebase.FirebaseApp

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        Thread.setDefaultUncaughtExceptionHandler(CrashRestarter(this))
    }
}
