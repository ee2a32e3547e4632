package com.talbelia.center.ui.view

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import java.net.URL
import kotlin.concurrent.thread

/** Mostra a câmera da porta buscando a foto JPEG do endereço dela mais ou menos uma vez por segundo. */
class CameraAbrirPortaView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    companion object {
        private const val TAG = "CameraAbrirPortaView"
        private const val INTERVALO_MS = 1000L
    }

    // Cada execute tem a sua busca; trocar ou limpar a busca encerra a anterior
    @Volatile
    private var busca: Any? = null

    fun execute(camera: String, progressView: View, activity: AppCompatActivity) {
        val minhaBusca = Any()
        busca = minhaBusca
        progressView.visibility = VISIBLE
        thread(isDaemon = true) {
            while (busca === minhaBusca) {
                try {
                    val quadro = URL(camera).openStream().use { BitmapFactory.decodeStream(it) }
                    activity.runOnUiThread {
                        if (busca === minhaBusca && quadro != null) {
                            setImageBitmap(quadro)
                            progressView.visibility = INVISIBLE
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "execute: falha ao buscar $camera", e)
                }
                Thread.sleep(INTERVALO_MS)
            }
        }
    }

    fun clear() {
        busca = null
        setImageDrawable(null)
    }
}
