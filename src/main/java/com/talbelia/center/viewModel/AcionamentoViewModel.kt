/*
 * The fix from onLocationChanged, delivered on the main looper, is stored in localizacao; execute
 * copies it before starting its worker thread, so a request carries the coordinates known at the
 * time of the call, or none. Each execute opens its own thread and connection, and its outcome
 * returns through handler on the main thread: the status to the callback set with
 * setOnStatusPorta, then the result to onResultado.
 */
package com.talbelia.center.viewModel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.talbelia.center.R
import com.talbelia.center.model.ConfigPorta
import com.talbelia.center.model.Porta
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Busca a localização do aparelho ao ser criado e aciona as portas na controladora.
 * [onLocalizacaoParada] roda quando chega uma localização, ou logo, quando não há como obtê-la.
 */
class AcionamentoViewModel(context: Context, private val onLocalizacaoParada: () -> Unit) : LocationListener {

    companion object {
        private const val TAG = "AcionamentoViewModel"
    }

    private val mensagemErro = context.getString(R.string.erro_controladora)
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    private var localizacao: Location? = null
    private var onStatusPorta: (String) -> Unit = {}

    init {
        // GPS wins when it is enabled; the network provider is used only when GPS is off.
        val provedor = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { locationManager.isProviderEnabled(it) }
        val permitido = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (permitido && provedor != null) {
            locationManager.requestLocationUpdates(provedor, 0L, 0f, this, Looper.getMainLooper())
        } else {
            // Reached inside the constructor, before the caller holds the object, so the callback
            // must not use the variable being assigned.
            onLocalizacaoParada()
        }
    }

    override fun onLocationChanged(location: Location) {
        localizacao = location
        stopLocation()
        onLocalizacaoParada()
    }

    fun stopLocation() {
        locationManager.removeUpdates(this)
    }

    fun setOnStatusPorta(onStatusPorta: (String) -> Unit) {
        this.onStatusPorta = onStatusPorta
    }

    fun execute(configPorta: ConfigPorta, porta: Porta, onResultado: (Boolean, String) -> Unit) {
        val local = localizacao
        thread {
            val resposta = try {
                val conexao = URL("${configPorta.endereco}/portas/${porta.id}/acionar").openConnection() as HttpURLConnection
                conexao.requestMethod = "POST"
                conexao.doOutput = true
                conexao.setRequestProperty("Content-Type", "application/json")
                val corpo = JSONObject()
                local?.let { corpo.put("latitude", it.latitude).put("longitude", it.longitude) }
                conexao.outputStream.use { it.write(corpo.toString().toByteArray()) }
                // Codes of 400 and above are read from errorStream, so a JSON error body, such as
                // one for a door the controller does not know, still reaches onResultado with its
                // mensagem.
                val entrada = if (conexao.responseCode < 400) conexao.inputStream else conexao.errorStream
                // getBoolean only validates here: a reply lacking a boolean sucesso throws and
                // ends in the catch, which reports mensagemErro instead.
                JSONObject(entrada.bufferedReader().use { it.readText() }).also { it.getBoolean("sucesso") }
            } catch (e: Exception) {
                Log.e(TAG, "execute: a controladora não respondeu como esperado", e)
                null
            }
            // onStatusPorta runs before onResultado and gets an empty string when the reply has no
            // status.
            handler.post {
                if (resposta == null) {
                    onResultado(false, mensagemErro)
                } else {
                    onStatusPorta(resposta.optString("status"))
                    onResultado(resposta.getBoolean("sucesso"), resposta.optString("mensagem"))
                }
            }
        }
    }
}
