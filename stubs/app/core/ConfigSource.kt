// Stand-in for Firebase's app entry point (the Firebase object the analytics and config clients
// hang on): context is the running Application, as FirebaseApp finds it at start-up; reading it
// before an Application exists throws IllegalStateException, as an uninitialized FirebaseApp does.
package app.core

import android.app.ActivityThread
import android.content.Context

object ConfigSource {
    val context: Context
        get() = ActivityThread.currentApplication() ?: throw IllegalStateException("No Application has started")
}
