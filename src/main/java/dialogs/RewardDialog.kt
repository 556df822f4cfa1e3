/*
 * Builds a dialog from dialog_reward whose message text depends on the chosen type, and callers
 * append buttons to it one by one. The LoadingText type shows the progress view and leaves the
 * message for the caller to set.
 */
package dialogs

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dalrolia.gorgvpn.vpn.R

/** The dialogs of the rewarded ad offer: each type shows its own text; LoadingText shows a spinner and [message]. */
class RewardDialog(activity: Activity, type: DialogType) : Dialog(activity) {
    enum class DialogType {
        RewardSpeed, RewardSpeedEarned, RewardLoadFail, LoadingText
    }

    var message: String? = null
        set(value) {
            field = value
            // findViewById gives null before setContentView, so setting this any earlier would
            // throw; init sets it only after the layout is in.
            findViewById<TextView>(R.id.message).text = value
        }

    init {
        setContentView(R.layout.dialog_reward)
        when (type) {
            DialogType.RewardSpeed -> message = activity.getString(R.string.reward_speed)
            DialogType.RewardSpeedEarned -> message = activity.getString(R.string.reward_speed_earned)
            DialogType.RewardLoadFail -> message = activity.getString(R.string.reward_load_fail)
            DialogType.LoadingText -> findViewById<View>(R.id.progress).visibility = View.VISIBLE
        }
    }

    /**
     * Buttons are added in call order, so the first one added is child 0 of the buttons layout.
     */
    fun addButton(text: String, action: () -> Unit) {
        val button = Button(context)
        button.text = text
        button.setOnClickListener { action() }
        findViewById<LinearLayout>(R.id.buttons).addView(button)
    }
}
