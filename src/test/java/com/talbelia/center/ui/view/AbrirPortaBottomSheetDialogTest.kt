/*
 * Robolectric tests for MainActivity's door sheet and AcionamentoViewModel, talking over HTTP to a
 * controller process started once on port 8787 for the whole class. The Choreographer is paused
 * and passar moves the main looper in 20 ms steps, so animations and delayed posts advance only
 * when a test moves the clock; aguardar adds real sleeps for replies made on worker threads.
 * Location is granted and fixes are injected through the shadow LocationManager, since the tests
 * expect the sheet's controls to stay hidden until a fix arrives.
 */
package com.talbelia.center.ui.view

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.skyfishjy.library.RippleBackground
import com.talbelia.center.R
import com.talbelia.center.model.ConfigPorta
import com.talbelia.center.model.Porta
import com.talbelia.center.ui.activity.MainActivity
import com.talbelia.center.viewModel.AcionamentoViewModel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.net.Socket
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AbrirPortaBottomSheetDialogTest {

    companion object {
        private lateinit var controladora: Process

        // The door controller's stand-in, with the doors of README's start command (door 3 left out)
        @BeforeClass @JvmStatic
        fun iniciarControladora() {
            // The java launcher runs the single source file without a separate compile step. The
            // relative path needs a working directory that contains stubs, and the arguments are
            // the port followed by the accepted door ids.
            controladora = ProcessBuilder("${System.getProperty("java.home")}/bin/java", "stubs/ControladorPortas.java", "8787", "1", "2")
                .start()
            // Makes up to 300 attempts 100 ms apart, at least 30 s in all, and returns at the
            // first accepted connection; if none succeeds, the tests still run and fail on their
            // requests.
            repeat(300) {
                if (runCatching { Socket("127.0.0.1", 8787).close() }.isSuccess) return
                Thread.sleep(100)
            }
        }

        @AfterClass @JvmStatic
        fun pararControladora() = controladora.destroy()

        /**
         * Waits up to 10 s of wall time; each round sleeps 10 ms for worker threads, then runs one
         * 20 ms looper step so that their main-thread posts execute.
         */
        private fun aguardar(condicao: () -> Boolean) {
            val limite = System.currentTimeMillis() + 10_000
            while (!condicao()) {
                check(System.currentTimeMillis() < limite) { "condição não alcançada" }
                Thread.sleep(10)
                passar(20)
            }
        }

        // With the Choreographer paused, each step of the clock runs at most one animation frame
        private fun passar(ms: Long) = repeat((ms / 20).toInt()) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private lateinit var sheet: AbrirPortaBottomSheetDialog

    private fun <T : View> v(id: Int): T = sheet.requireView().findViewById<T>(id)!!
    private fun nome() = v<TextView>(R.id.nomePortaTextView).text.toString()

    private fun abrirSheet(permitirLocalizacao: Boolean = true) {
        ShadowChoreographer.setPaused(true)
        // Without the grant, AcionamentoViewModel calls back from its constructor and registers no
        // listener, which semPermissaoDeLocalizacaoOsControlesAparecemLogo relies on.
        if (permitirLocalizacao) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        passar(100)
        // single throws unless exactly one fragment is attached, so a sheet shown twice also fails
        // here.
        sheet = activity.supportFragmentManager.fragments.single() as AbrirPortaBottomSheetDialog
    }

    private fun pararLocalizacao() {
        // Any GPS fix stops the updates; the following 50 steps let the reveal of the controls
        // finish.
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.5; longitude = -46.6 })
        passar(1000)
    }

    private fun arrastar(view: View, deX: Float, ateX: Float) {
        val inicio = SystemClock.uptimeMillis()
        // Down at deX, a move at the midpoint and up at ateX, 20 ms apart at y 5. From 200 to 50
        // the move falls at 125, a 150 px drag to the left.
        listOf(MotionEvent.ACTION_DOWN to deX, MotionEvent.ACTION_MOVE to (deX + ateX) / 2, MotionEvent.ACTION_UP to ateX)
            .forEachIndexed { i, (acao, x) -> view.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + 20L * i, acao, x, 5f, 0)) }
        passar(1000)
    }

    @Test
    fun abrirOSheetMostraOsControlesQuandoALocalizacaoPara() {
        abrirSheet()
        assertEquals("Portaria", nome())
        assertEquals(View.INVISIBLE, v<View>(R.id.buttonView).visibility)
        assertEquals(View.INVISIBLE, v<View>(R.id.chaveImageView).visibility)
        assertEquals(1, locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)

        pararLocalizacao()
        assertEquals(View.GONE, v<View>(R.id.prProgressView).visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.buttonView).visibility)
        assertEquals(1f, v<View>(R.id.buttonView).alpha)
        assertEquals(View.GONE, v<View>(R.id.anteriorImageView).visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.proximoImageView).visibility)
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun abrirOSheetDeNovoAoGirarATela() {
        ShadowChoreographer.setPaused(true)
        val estado = Bundle()
        // The second activity starts from the first one's saved state, so MainActivity does not
        // show a sheet itself, and the single sheet found must be the one the FragmentFactory
        // restored.
        Robolectric.buildActivity(MainActivity::class.java).setup().saveInstanceState(estado)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup(estado).get()
        passar(100)
        sheet = activity.supportFragmentManager.fragments.single() as AbrirPortaBottomSheetDialog
        assertTrue(sheet.dialog!!.isShowing)
        assertEquals("Portaria", nome())
    }

    @Test
    fun semPermissaoDeLocalizacaoOsControlesAparecemLogo() {
        abrirSheet(permitirLocalizacao = false)
        assertEquals(View.VISIBLE, v<View>(R.id.buttonView).visibility)
        assertTrue(v<View>(R.id.proximoImageView).hasOnClickListeners())
    }

    @Test
    fun trocarDePortaPelosChevronsPeloFlingEPeloArrasto() {
        abrirSheet()
        pararLocalizacao()
        v<View>(R.id.proximoImageView).performClick()
        passar(1000)
        assertEquals("Garagem", nome())
        assertEquals(View.VISIBLE, v<View>(R.id.anteriorImageView).visibility)
        assertEquals(0f, v<View>(R.id.constraintLayout).translationX)

        // Dragging left on the key image moves forward, here to the last door, where the next
        // chevron hides and a further drag leaves the door unchanged.
        arrastar(v(R.id.chaveImageView), 200f, 50f)
        assertEquals("Depósito", nome())
        assertEquals(View.GONE, v<View>(R.id.proximoImageView).visibility)
        arrastar(v(R.id.chaveImageView), 200f, 50f)
        assertEquals("Depósito", nome())

        val layout = v<View>(R.id.constraintLayout)
        v<View>(R.id.anteriorImageView).performClick()
        // A rightward drag just over a fifth of the layout's width goes back one door: from
        // Garagem, reached with the previous chevron, to Portaria. Repeated at the first door, it
        // changes nothing.
        arrastar(layout, 10f, 10f + layout.width / 5 + 5)
        assertEquals("Portaria", nome())
        arrastar(layout, 10f, 10f + layout.width / 5 + 5)
        assertEquals("Portaria", nome())

        v<View>(R.id.buttonView).performClick()
        arrastar(layout, layout.width - 10f, 10f)
        arrastar(v(R.id.chaveImageView), 200f, 50f)
        assertEquals("Portaria", nome())
    }

    @Test
    fun cameraMostraOsQuadrosEParaAoTrocarDePortaEAoFecharODialog() {
        abrirSheet()
        pararLocalizacao()
        val camera = v<ImageView>(R.id.cameraAbrirPortaView)
        // The frames come from the local server on the camera's own thread, so this waits in wall
        // time; 320 by 240 is the size the controller draws.
        aguardar { camera.drawable != null }
        assertEquals(320, camera.drawable.intrinsicWidth)
        assertEquals(240, camera.drawable.intrinsicHeight)
        assertEquals(View.INVISIBLE, v<View>(R.id.progressView).visibility)
        assertEquals(View.INVISIBLE, v<View>(R.id.cadeadoImageView).visibility)

        v<View>(R.id.proximoImageView).performClick()
        // Real time past the camera thread's 1 s pause lets it get through another loop, and
        // passar(2000) runs anything it posted, so a late frame would show in the asserts.
        Thread.sleep(1500)
        passar(2000)
        assertNull(camera.drawable)
        assertEquals(View.GONE, camera.visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.cadeadoImageView).visibility)

    }

    @Test
    fun abrirAPortaComSucessoMostraOStatusEVolta() {
        abrirSheet()
        pararLocalizacao()
        v<View>(R.id.proximoImageView).performClick()
        val botao = v<TextView>(R.id.buttonView)
        // Right after the click, before the worker thread replies, the button reads Abrindo, and
        // the button, the key and the next chevron are disabled or hidden.
        botao.performClick()
        assertEquals("Abrindo", botao.text.toString())
        assertFalse(botao.isEnabled)
        assertFalse(v<View>(R.id.chaveImageView).isEnabled)
        assertEquals(View.GONE, v<View>(R.id.proximoImageView).visibility)

        // Door 2 is one the controller accepts, so its reply has sucesso true and status ABERTA.
        aguardar { botao.text.toString() == "Aberta" }
        assertEquals(app.getColor(R.color.md_green_500), botao.backgroundTintList!!.defaultColor)
        assertTrue(v<RippleBackground>(R.id.animacaoRipple).isRippleAnimationRunning)
        assertEquals(R.drawable.img_cadeado_porta_aberta, shadowOf(v<ImageView>(R.id.cadeadoImageView).drawable).createdFromResId)
        val status = v<TextView>(R.id.statusPortaTextView)
        assertEquals("Aberta", status.text.toString())
        assertEquals(app.getColor(R.color.md_red_500), status.currentTextColor)

        aguardar { botao.text.toString() == "Abrir" }
        assertEquals(app.getColor(R.color.colorPrimary), botao.backgroundTintList!!.defaultColor)
        assertTrue(botao.isEnabled)
        assertEquals(View.VISIBLE, v<View>(R.id.proximoImageView).visibility)
        assertFalse(v<RippleBackground>(R.id.animacaoRipple).isRippleAnimationRunning)
    }

    @Test
    fun abrirUmaPortaQueAControladoraNaoTemMostraOErroEVolta() {
        abrirSheet()
        pararLocalizacao()
        // Two clicks reach the third door, which the controller was not given, so the message in
        // its 404 body must appear in the alert.
        v<View>(R.id.proximoImageView).performClick()
        v<View>(R.id.proximoImageView).performClick()
        v<View>(R.id.buttonView).performClick()
        aguardar { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Porta 3 não cadastrada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals("Abrir", v<TextView>(R.id.buttonView).text.toString())
        assertTrue(v<View>(R.id.buttonView).isEnabled)
        assertEquals(View.VISIBLE, v<View>(R.id.anteriorImageView).visibility)
        assertEquals(View.GONE, v<View>(R.id.statusPortaTextView).visibility)
    }

    @Test
    fun controladoraForaDoArDaAMensagemDoApp() {
        var resultado: Pair<Boolean, String>? = null
        // Port 1 on localhost normally refuses the connection, so execute ends in its catch and
        // reports the app's erro_controladora string; the empty lambda ignores the location
        // callback.
        AcionamentoViewModel(app) {}.execute(ConfigPorta("http://127.0.0.1:1"), Porta(1, "Portaria", null)) { sucesso, msg ->
            resultado = sucesso to msg
        }
        aguardar { resultado != null }
        assertEquals(false to app.getString(R.string.erro_controladora), resultado)
    }
}
