/*
 * Writes debug messages to Logcat under the fixed GorgVpn tag.
 */
package logging

import android.util.Log

object Logger {
    private const val TAG = "GorgVpn"

    fun log(message: String) {
        Log.d(TAG, message)
    }
}
