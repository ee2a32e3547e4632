/*
 * Material button with 24 dp corners; ativar and desativar switch the enabled state together with
 * full or half opacity.
 */
package com.talbelia.center.viewModel

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.talbelia.center.extension.dp

class ButtonCornerRadiusView(context: Context, attrs: AttributeSet?) : MaterialButton(context, attrs) {

    init {
        cornerRadius = 24.dp
    }

    fun ativar() {
        isEnabled = true
        alpha = 1f
    }

    fun desativar() {
        isEnabled = false
        alpha = 0.5f
    }

    fun clearDrawable() {
        icon = null
    }
}
