/*
 * Builds the door sheet from the controller address and doors in a raw JSON resource. The factory
 * is set before super.onCreate because that call restores saved fragments through it; the sheet is
 * shown by hand only when there is no saved state, since a restored one comes back by itself.
 */
package com.talbelia.center.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.talbelia.center.R
import com.talbelia.center.model.ConfigPorta
import com.talbelia.center.model.Porta
import com.talbelia.center.ui.view.AbrirPortaBottomSheetDialog
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // A controladora e as portas vêm de res/raw/portas.json
        val json = JSONObject(resources.openRawResource(R.raw.portas).bufferedReader().use { it.readText() })
        val lista = json.getJSONArray("portas")
        val portas = (0 until lista.length()).map {
            val porta = lista.getJSONObject(it)
            // optString gives an empty string for a missing camera key, which ifEmpty turns into
            // null; a missing id or name makes getInt or getString throw JSONException, and
            // onCreate fails.
            Porta(porta.getInt("id"), porta.getString("nomeApresentacao"), porta.optString("camera").ifEmpty { null })
        }
        val sheet = { AbrirPortaBottomSheetDialog(0, ConfigPorta(json.getString("endereco")), portas) }
        // O sheet não tem construtor vazio: ao girar a tela ou recriar o processo, é refeito daqui
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className == AbrirPortaBottomSheetDialog::class.java.name) sheet() else super.instantiate(classLoader, className)
        }
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) sheet().show(supportFragmentManager, "AbrirPortaBottomSheetDialog")
    }
}
