/*
 * Shared view helpers: dp conversion, resource and text shortcuts, visibility setters and short
 * animations. Unless a caller passes its own duration to animatorLeftToRightSize, each animation
 * here lasts ANIMATION_DURATION_MS, 300 ms.
 */
package com.talbelia.center.extension

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.talbelia.center.R
import org.apache.commons.lang3.StringUtils

private const val ANIMATION_DURATION_MS = 300L

/**
 * Uses the system display density, not a Context's, and truncates: at density 2.75, 24.dp is 66
 * and 3.dp is 8, from 8.25.
 */
val Int.dp: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Context.string(@StringRes id: Int): String = getString(id)

fun Context.corPrincipal(): Int = ContextCompat.getColor(this, R.color.colorPrimary)

/**
 * False for null, empty or whitespace-only text.
 */
fun isTrue(valor: String?): Boolean = StringUtils.isNotBlank(valor)

fun resultFalse(valor: Boolean): Boolean = !valor

fun View.setVisible(isVisible: Boolean = true) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

fun View.setGone() {
    visibility = View.GONE
}

/**
 * Passing false makes the views VISIBLE again; INVISIBLE keeps their layout space, unlike setGone.
 */
fun setInVisibles(vararg views: View, isInvisible: Boolean = true) {
    views.forEach { it.visibility = if (isInvisible) View.INVISIBLE else View.VISIBLE }
}

fun fadeIn(vararg views: View) {
    views.forEach {
        it.alpha = 0f
        it.animate().alpha(1f).setDuration(ANIMATION_DURATION_MS)
    }
}

// Traz a view de fora da tela, pela esquerda quando isLeft, até a posição dela
fun Context.animationsLeft(view: View, isLeft: Boolean) {
    val largura = resources.displayMetrics.widthPixels.toFloat()
    view.translationX = if (isLeft) -largura else largura
    view.animate().translationX(0f).setDuration(ANIMATION_DURATION_MS)
}

/**
 * Starts at the view's current width, which is 0 before layout, and sets layoutParams on each
 * frame; the running animator is returned so it can be cancelled.
 */
fun animatorLeftToRightSize(view: View, size: Int, duration: Long = ANIMATION_DURATION_MS): ValueAnimator =
    ValueAnimator.ofInt(view.width, size).apply {
        this.duration = duration
        addUpdateListener { view.layoutParams = view.layoutParams.apply { width = it.animatedValue as Int } }
        start()
    }

/**
 * fim runs only after the fade back in ends normally; a cancelled fade skips it.
 */
fun ImageView.animatorUpdateView(@DrawableRes drawable: Int, fim: () -> Unit) {
    animate().alpha(0f).setDuration(ANIMATION_DURATION_MS).withEndAction {
        setImageResource(drawable)
        animate().alpha(1f).setDuration(ANIMATION_DURATION_MS).withEndAction { fim() }
    }
}
