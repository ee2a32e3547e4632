package com.talbelia.center.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talbelia.center.R
import com.talbelia.center.model.ConfigPorta
import com.talbelia.center.model.Porta
import com.talbelia.center.ui.view.AbrirPortaBottomSheetDialog
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A controladora e as portas vêm de res/raw/portas.json
        val json = JSONObject(resources.openRawResource(R.raw.portas).bufferedReader().use { it.readText() })
        val lista = json.getJSONArray("portas")
        val portas = (0 until lista.length()).map {
            val porta = lista.getJSONObject(it)
            Porta(porta.getInt("id"), porta.getString("nomeApresentacao"), porta.optString("camera").ifEmpty { null })
        }
        AbrirPortaBottomSheetDialog(0, ConfigPorta(json.getString("endereco")), portas)
            .show(supportFragmentManager, "AbrirPortaBottomSheetDialog")
    }
}
