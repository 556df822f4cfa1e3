/*
 * Opens the private preferences file app_prefs once, and the SingletonHolder companion hands that
 * one instance to every caller.
 */
package ads

import android.content.Context
import android.content.SharedPreferences
import utils.SingletonHolder

/** The app's preferences. */
class AppPrefs(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    companion object : SingletonHolder<AppPrefs, Context>(::AppPrefs)
}
