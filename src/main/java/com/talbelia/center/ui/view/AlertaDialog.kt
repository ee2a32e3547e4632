/*
 * Shows an alert as soon as it is constructed, with the message, an OK button that only dismisses
 * it, and the erro title only when isErro is true.
 */
package com.talbelia.center.ui.view

import android.app.Activity
import android.app.AlertDialog
import com.talbelia.center.R

class AlertaDialog(activity: Activity, message: String, isErro: Boolean) {
    init {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .apply { if (isErro) setTitle(R.string.erro) }
            .show()
    }
}
