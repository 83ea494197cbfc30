// Stand-in for androidx.appcompat's AppCompatActivity, which no reachable registry serves: a plain
// Activity with only what MainActivity calls.
package androidx.appcompat.app

import android.app.Activity
import android.view.View

/**
 * Here a plain Activity; the real AppCompatActivity extends FragmentActivity and routes
 * findViewById through an AppCompatDelegate.
 */
open class AppCompatActivity : Activity() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : View?> findViewById(id: Int): T = super.findViewById<View>(id) as T
}
