/*
 * Hands Party the application context at process start, before any screen.
 */
package app.obvelor

import android.app.Application

class ObveLorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Party.init(this)
    }
}
