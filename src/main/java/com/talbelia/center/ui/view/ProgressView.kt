package com.talbelia.center.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class ProgressView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {
    // Esconder o indicador indeterminado também para a animação
    fun stop() {
        visibility = GONE
    }
}
