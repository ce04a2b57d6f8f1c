/*
 * Keeps the application context in a static field from onCreate on. Code outside any component
 * reads it through App.context, and reading it before onCreate throws.
 */
package uniq.afw

import android.app.Application
import android.content.Context

open class App : Application() {

    companion object {
        /**
         * The application context, set when the app starts.
         */
        lateinit var context: Context
            private set
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }
}
