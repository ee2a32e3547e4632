/*
 * Shows one door from `portas` in a bottom sheet, lets the user move between doors and asks
 * `AcionamentoViewModel` to open the current one. `onViewCreated` hides the widgets and creates
 * the view model. Its callback runs `stopLocation`, which reveals the widgets and wires every
 * listener, so nothing responds to touch before then. `trocarPorta` keeps `index` and `porta` in
 * step and refreshes the label, the chevrons and the camera. `abrirPorta` sets `isAbrindoPorta`,
 * which blocks gestures, and then starts the progress animations. The success or error path ends
 * in `retornar`, which clears the flag again.
 */
package com.talbelia.center.ui.view

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.talbelia.center.R
import com.talbelia.center.databinding.DialogSheetBottonAbrirPortaBinding
import com.talbelia.center.extension.animationsLeft
import com.talbelia.center.extension.animatorLeftToRightSize
import com.talbelia.center.extension.animatorUpdateView
import com.talbelia.center.extension.corPrincipal
import com.talbelia.center.extension.dp
import com.talbelia.center.extension.fadeIn
import com.talbelia.center.extension.isTrue
import com.talbelia.center.extension.resultFalse
import com.talbelia.center.extension.setGone
import com.talbelia.center.extension.setInVisibles
import com.talbelia.center.extension.setVisible
import com.talbelia.center.extension.string
import com.talbelia.center.helper.ScondHelper
import com.talbelia.center.model.ConfigPorta
import com.talbelia.center.model.Porta
import com.talbelia.center.ui.fragment.BaseBindingSheetDialogFragment
import com.talbelia.center.viewModel.AcionamentoViewModel
import com.talbelia.center.viewModel.ButtonCornerRadiusView
import org.apache.commons.lang3.StringUtils
import kotlin.math.abs

class AbrirPortaBottomSheetDialog(private var index: Int,
                                  private val configPorta: ConfigPorta,
                                  private val portas: List<Porta>) : BaseBindingSheetDialogFragment<DialogSheetBottonAbrirPortaBinding>(DialogSheetBottonAbrirPortaBinding::inflate, false) {

    companion object {
        private const val TAG = "AbrirPortaDialog"
        /**
         * A drag starts only after the finger moves more than width / 30 horizontally. This is
         * integer division, so a 1080 px wide layout needs more than 36 px.
         */
        private const val TOUCH_DRAG_INIT_THRESHOLD_DIVISOR = 30

        /**
         * On release the door changes only if the drag passed width / 5, which is 216 px for a
         * 1080 px layout.
         */
        private const val TOUCH_DRAG_SWIPE_THRESHOLD_DIVISOR = 5

        /**
         * Float divisor, so the clamp is a Float: a 1080 px layout can slide at most 360 px to
         * either side.
         */
        private const val TOUCH_DRAG_MAX_TRANSLATION_DIVISOR = 3f

        private const val ANIMATION_RIPPLE_DELAY_MS = 1600L

        private const val ANIMATION_SUCCESS_BUTTON_DELAY_MS = 300L
        private const val ANIMATION_RETURN_SUCCESS_DELAY_MS = 3000L

        private const val ANIMATION_ITEM_DELAY_MS = 100L

        /**
         * Length of the key and bar animations from `preAnimation`. The success or error handler
         * cancels them when the result arrives.
         */
        private const val ANIMATION_PRE_DURATION_MS = 8000L

        /**
         * Subtracted from twice the closed bar's width. With a 400 px bar, the key animates
         * towards 800 - 250 = 550.
         */
        private const val KEY_IMAGE_FINAL_OFFSET = 250

        /**
         * Subtracted from the closed bar's width. With a 400 px bar, the open bar animates towards
         * 400 - 100 = 300.
         */
        private const val PROGRESS_BAR_FINAL_OFFSET = 100

        private const val ANIMATION_RETURN_CENTER_DURATION_MS = 200L

        /**
         * Resting sizes that the error and return paths shrink back to. They are converted with
         * `.dp`.
         */
        private const val KEY_IMAGE_ANIM_TARGET_SIZE_DP = 40
        private const val PROGRESS_ANIM_TARGET_SIZE_DP = 2

        /**
         * Pixel thresholds for a fling on the key image: speed in px/s and distance in px.
         */
        private const val GESTURE_FLING_MIN_VELOCITY = 100
        private const val GESTURE_FLING_MIN_DISTANCE = 100

        private const val FIRST_PORTA_INDEX = 0
    }

    /**
     * Must always equal `portas[index]`. An out-of-range starting index makes `List.get` throw
     * while the dialog is being constructed.
     */
    private var porta: Porta = portas[index]

    /**
     * Created in `onViewCreated`. Until then every `?.` call on it is skipped.
     */
    private var acionamentoViewModel: AcionamentoViewModel? = null

    /**
     * True from `abrirPorta` until `retornar`. While it is set, the fling and drag handlers ignore
     * input.
     */
    private var isAbrindoPorta = false

    /**
     * Lazy, so `requireContext()` runs only on the first touch of the key image, when the fragment
     * is attached.
     */
    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // No door change while an opening is in progress.
                if (!resultFalse(isAbrindoPorta)) return false

                // Without a down event, the distance is measured from 0.
                val diffY = e2.y - (e1?.y ?: 0f)
                val diffX = e2.x - (e1?.x ?: 0f)

                // The fling must be mostly horizontal, longer than 100 px and faster than 100
                // px/s. Example: diffX 150, diffY 20, velocityX 500 passes.
                if (abs(diffX) > abs(diffY) &&
                    abs(diffX) > GESTURE_FLING_MIN_DISTANCE &&
                    abs(velocityX) > GESTURE_FLING_MIN_VELOCITY) {

                    // A rightward fling goes to the previous door. Otherwise diffX is below -100
                    // and the fling goes to the next door. At either end nothing changes, but the
                    // fling is still reported as handled.
                    if (diffX > GESTURE_FLING_MIN_DISTANCE) {
                        if (index != FIRST_PORTA_INDEX) {
                            trocarPorta(binding, index - 1)
                        }
                    } else if (index != portas.lastIndex) {
                        trocarPorta(binding, index + 1)
                    }
                    return true
                }

                return false
            }

        })
    }

    /**
     * Widgets start hidden. The view model callback checks `isAdded`, so a late call does nothing
     * on a detached fragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.nomePortaTextView.text = porta.nomeApresentacao
        setInvisibles(binding)

        acionamentoViewModel = AcionamentoViewModel(requireContext()) {
            if (isAdded) {
                stopLocation(binding)
            } else {
                Log.w(TAG, "onViewCreated callback: View is null or Fragment not added. Skipping stopLocation.")
            }
        }
    }

    override fun onDestroyView() {
        binding.cameraAbrirPortaView.clear()
        super.onDestroyView()
    }

    /**
     * Stops the view model's location work together with the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        acionamentoViewModel?.stopLocation()
        ScondHelper.postDelay { }
    }

    /**
     * Reveals the UI: stops the progress indicator, fades the widgets in, then attaches listeners,
     * loads the camera and fills the label and chevrons. `setOnClickListener` replaces earlier
     * listeners, so repeated calls do not stack handlers.
     */
    private fun stopLocation(binding: DialogSheetBottonAbrirPortaBinding){
        if (!isAdded) {
            Log.w(TAG, "stopLocation: Fragment not added. Aborting.")
            return
        }
        binding.prProgressView.stop()
        setInvisibles(binding, false)
        setupButtons(binding)
        setupCameras(binding)
        setupComponents(binding)
    }

    /**
     * Pass `true` to hide the widgets. Pass `false` to make them visible again, and in that case
     * they also fade in.
     */
    private fun setInvisibles(binding: DialogSheetBottonAbrirPortaBinding, isInvisible: Boolean = true) {
        setInVisibles(
            binding.cadeadoImageView,
            binding.cameraAbrirPortaView,
            binding.progressAbertoImageView,
            binding.progressView,
            binding.proximoImageView,
            binding.anteriorImageView,
            binding.progressFechadoImageView,
            binding.chaveImageView,
            binding.buttonView,
            isInvisible = isInvisible
        )

        if (resultFalse(isInvisible)) {
            fadeIn(
                binding.cadeadoImageView,
                binding.cameraAbrirPortaView,
                binding.progressAbertoImageView,
                binding.progressView,
                binding.proximoImageView,
                binding.anteriorImageView,
                binding.progressFechadoImageView,
                binding.chaveImageView,
                binding.buttonView,
            )
        }
    }

    /**
     * The chevron clicks do not bound-check. `trocarPorta` needs an index inside `portas`, so they
     * rely on `validarChevrons` hiding the chevron at each end.
     */
    private fun setupButtons(binding: DialogSheetBottonAbrirPortaBinding){
        binding.closeImageView.setOnClickListener {
            closeDialog()
        }

        binding.proximoImageView.setOnClickListener {
            trocarPorta(binding, nextIndex = index + 1)
        }
        binding.anteriorImageView.setOnClickListener {
            trocarPorta(binding, nextIndex = index - 1)
        }

        binding.buttonView.setOnClickListener {
            abrirPorta(binding)
        }

        // Every event is consumed so the detector receives the whole down/move/up sequence it
        // needs to recognise a fling.
        binding.chaveImageView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            return@setOnTouchListener true
        }

        touchConstraint(binding)
    }

    // Arrastar o layout na horizontal troca para a porta anterior ou seguinte
    @SuppressLint("ClickableViewAccessibility")
    private fun touchConstraint(binding: DialogSheetBottonAbrirPortaBinding) {
        // The locals below are captured by the listener lambda and keep the drag state between
        // events.
        val constraintLayout = binding.constraintLayout

        var xDown = 0f
        var yDown = 0f
        var isDragging = false

        constraintLayout.setOnTouchListener { v, event ->
            if (!resultFalse(isAbrindoPorta)) return@setOnTouchListener false

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // `rawX`/`rawY` are screen coordinates. Unlike `event.x`, they do not shift as
                    // the layout's `translationX` follows the finger.
                    xDown = event.rawX
                    yDown = event.rawY
                    isDragging = false
                    returnCenter(binding)
                }

                MotionEvent.ACTION_MOVE -> {
                    if (!resultFalse(isAbrindoPorta)) return@setOnTouchListener false

                    val xDiff = event.rawX - xDown
                    val yDiff = event.rawY - yDown
                    // Once dragging has begun it stays on for this gesture, even if the finger
                    // later moves more vertically. Example at width 1080: xDiff 50, yDiff 10
                    // exceeds 36, so dragging starts.
                    if (!isDragging && abs(xDiff) > abs(yDiff) && abs(xDiff) > v.width / TOUCH_DRAG_INIT_THRESHOLD_DIVISOR) {
                        isDragging = true
                    }

                    if (isDragging) {
                        val translationX = xDiff.coerceIn(
                            -v.width / TOUCH_DRAG_MAX_TRANSLATION_DIVISOR,
                            v.width / TOUCH_DRAG_MAX_TRANSLATION_DIVISOR
                        )
                        constraintLayout.translationX = translationX
                    }
                }

                MotionEvent.ACTION_UP -> {
                    if (!resultFalse(isAbrindoPorta)) return@setOnTouchListener false

                    if (isDragging) {
                        val xDiffUp = event.rawX - xDown
                        // At width 1080: xDiffUp 250 goes to the previous door, -250 goes to the
                        // next door, and 100 only springs the layout back to centre.
                        if (xDiffUp > v.width / TOUCH_DRAG_SWIPE_THRESHOLD_DIVISOR) {
                            if (index != FIRST_PORTA_INDEX) {
                                trocarPorta(binding, index - 1)
                            }
                        } else if (xDiffUp < -v.width / TOUCH_DRAG_SWIPE_THRESHOLD_DIVISOR) {
                            if (index != portas.lastIndex) {
                                trocarPorta(binding, index + 1)
                            }
                        }
                    }
                    returnCenter(binding)
                    isDragging = false
                }

                MotionEvent.ACTION_CANCEL -> {
                    returnCenter(binding)
                    isDragging = false
                }
            }
            // Consuming every event keeps `MOVE` and `UP` arriving after `DOWN`.
            return@setOnTouchListener true
        }
    }

    private fun returnCenter(binding: DialogSheetBottonAbrirPortaBinding) {
        // Slides the layout back to no offset over 200 ms.
        binding.constraintLayout.animate().translationX(0f).setDuration(ANIMATION_RETURN_CENTER_DURATION_MS).start()
    }

    /**
     * Reads `porta`, so `porta` must already be updated before this runs.
     */
    private fun setupComponents(binding: DialogSheetBottonAbrirPortaBinding) {
        binding.nomePortaTextView.text = porta.nomeApresentacao
        validarChevrons(binding)
    }

    /**
     * Hides the previous chevron on the first door and the next chevron on the last. With a single
     * door, both are hidden.
     */
    private fun validarChevrons(binding: DialogSheetBottonAbrirPortaBinding){
        binding.anteriorImageView.setVisible(index != FIRST_PORTA_INDEX)
        binding.proximoImageView.setVisible(index != portas.lastIndex)
    }

    /**
     * Moving to a higher index counts as left. Example: from 2 to 3, `isLeft` is true. `index` and
     * `porta` change before the refresh calls, which all read them.
     */
    private fun trocarPorta(binding: DialogSheetBottonAbrirPortaBinding, nextIndex: Int) {
        val isLeft = nextIndex > index
        index = nextIndex
        porta = portas[index]
        setupAnimationItem(binding, isLeft)
        setupComponents(binding)
        setupCameras(binding)
    }

    /**
     * Clears the camera view first so the previous door's camera content does not linger. Without
     * an activity, the padlock and camera are both hidden and nothing is executed.
     */
    private fun setupCameras(binding: DialogSheetBottonAbrirPortaBinding) {
        val activity = activity
        if (!isAdded || activity == null) {
            Log.w(TAG, "setupCameras: Fragment not added or activity is null. Skipping camera setup.")
            binding.cameraAbrirPortaView.clear()
            setVisibleImageViews(binding, false)
            binding.progressView.visibility = View.INVISIBLE
            return
        }

        binding.cameraAbrirPortaView.clear()
        // `isTrue(porta.camera)` decides between the camera view and the padlock image.
        val isCameraActive = isTrue(porta.camera)
        setVisibleImageViews(binding, isCameraActive)
        // Starts invisible. The view is handed to the camera execution below.
        binding.progressView.visibility = View.INVISIBLE

        if (!isCameraActive) return

        porta.camera?.let { camera ->
            if (activity is AppCompatActivity) {
                binding.cameraAbrirPortaView.execute(
                    camera,
                    binding.progressView,
                    activity
                )
            } else {
                Log.e(TAG, "setupCameras: Activity is not an AppCompatActivity. Cannot execute camera.")
                setVisibleImageViews(binding, false)
            }
        }
    }

    /**
     * The padlock and camera are shown alternately: when `isVisible` is true the padlock becomes
     * invisible, and when false the camera is hidden.
     */
    private fun setVisibleImageViews(binding: DialogSheetBottonAbrirPortaBinding, isVisible: Boolean = true) {
        setInVisibles(binding.cadeadoImageView, isInvisible = isVisible)
        binding.cameraAbrirPortaView.setVisible(isVisible)
    }

    /**
     * Hides the layout, then after `ANIMATION_ITEM_DELAY_MS` shows it and slides it in. The
     * direction flag is inverted when passed on.
     */
    private fun setupAnimationItem(binding: DialogSheetBottonAbrirPortaBinding, isLeft: Boolean) {
        inVisibleComponents(binding)

        ScondHelper.postDelay(ANIMATION_ITEM_DELAY_MS) {
            if (isAdded) {
                inVisibleComponents(binding, false)
                requireContext().animationsLeft(
                    binding.constraintLayout,
                    isLeft = !isLeft
                )
            }
        }
    }

    private fun inVisibleComponents(binding: DialogSheetBottonAbrirPortaBinding, isInvisible: Boolean = true) {
        setInVisibles(binding.constraintLayout, isInvisible = isInvisible)
    }

    /**
     * The flag is set before anything else so gestures stop at once. The status listener is
     * registered before `execute` so statuses reported during the call are shown. Both callbacks
     * check `isAdded` and `view` before touching the binding.
     */
    fun abrirPorta(binding: DialogSheetBottonAbrirPortaBinding) {
        if (!isAdded) {
            Log.w(TAG, "abrirPorta: Fragment not added. Aborting.")
            return
        }

        isAbrindoPorta = true

        val animacoes = preAnimation(binding)

        acionamentoViewModel?.setOnStatusPorta { statusPorta ->
            if (isAdded && view != null) {
                setarValorTextoStatusPorta(binding, statusPorta)
            }
        }

        acionamentoViewModel?.execute(configPorta, porta) { sucesso, msg ->
            if (isAdded && view != null) {
                if (!resultFalse(sucesso)) {
                    successAnimation(binding, animacoes)
                } else {
                    errorAnimation(binding, animacoes, msg)
                }
            }
        }
    }

    /**
     * Only the exact values "ABERTA" (red, open text) and "FECHADA" (green, closed text) change
     * the label. Blank or other values leave it as it was.
     */
    private fun setarValorTextoStatusPorta(binding: DialogSheetBottonAbrirPortaBinding, statusPorta: String) {

        if (StringUtils.isBlank(statusPorta)) return
        val context = context ?: return

        if ("ABERTA" == statusPorta) {
            binding.statusPortaTextView.visibility = View.VISIBLE
            binding.statusPortaTextView.text = context.string(R.string.aberta)
            val cor = ContextCompat.getColor(context, R.color.md_red_500)
            binding.statusPortaTextView.setTextColor(cor)

        } else if ("FECHADA" == statusPorta) {
            binding.statusPortaTextView.visibility = View.VISIBLE
            binding.statusPortaTextView.text = context.string(R.string.fechada)
            val cor = ContextCompat.getColor(context, R.color.md_green_500)
            binding.statusPortaTextView.setTextColor(cor)
        }
    }

    /**
     * Target sizes use the closed bar's width at call time. The returned animators let the result
     * handlers cancel them. The method also locks the UI: the button shows the opening text and is
     * disabled, the chevrons are gone and the key is disabled.
     */
    private fun preAnimation(binding: DialogSheetBottonAbrirPortaBinding): Pair<ValueAnimator, ValueAnimator> {

        val chaveLeftToRight: ValueAnimator = animatorLeftToRightSize(
            binding.chaveImageView,
            binding.progressFechadoImageView.width * 2 - KEY_IMAGE_FINAL_OFFSET,
            ANIMATION_PRE_DURATION_MS
        )

        val progressAbertoLeftToRight: ValueAnimator = animatorLeftToRightSize(
            binding.progressAbertoImageView,
            binding.progressFechadoImageView.width - PROGRESS_BAR_FINAL_OFFSET,
            ANIMATION_PRE_DURATION_MS
        )
        binding.buttonView.text = getString(R.string.abrindo)
        binding.proximoImageView.setGone()
        binding.anteriorImageView.setGone()
        binding.buttonView.desativar()
        binding.chaveImageView.isEnabled = false

        return Pair(first = chaveLeftToRight, second = progressAbertoLeftToRight)
    }

    /**
     * Stops the slow animations, shrinks the key to 40 dp and the bar to 2 dp, and restores the
     * controls at once through `retornar` before the alert with `msg` is created.
     */
    private fun errorAnimation(binding: DialogSheetBottonAbrirPortaBinding,
                               pair: Pair<ValueAnimator, ValueAnimator>,
                               msg: String){
        pair.first.cancel()
        pair.second.cancel()

        animatorLeftToRightSize(binding.chaveImageView, KEY_IMAGE_ANIM_TARGET_SIZE_DP.dp)
        animatorLeftToRightSize(binding.progressAbertoImageView, PROGRESS_ANIM_TARGET_SIZE_DP.dp)
        retornar(binding)

        activity?.let { AlertaDialog(it, message = msg, isErro = true) }
            ?: Log.e(TAG, "errorAnimation: Activity is null, cannot show AlertaDialog.")
    }

    /**
     * Timeline: the padlock switches to the open image right away, and the ripple is stopped 1600
     * ms after that switch finishes. At 300 ms the key grows to twice the bar width and the open
     * bar to the full width. At about 600 ms the button turns green. At about 3300 ms
     * `retornarSuccess` starts the return.
     */
    private fun successAnimation(binding: DialogSheetBottonAbrirPortaBinding, pair: Pair<ValueAnimator, ValueAnimator>){
        val isCam = isTrue(porta.camera)
        if (resultFalse(isCam)) {
            binding.animacaoRipple.stopRippleAnimation()
            binding.animacaoRipple.startRippleAnimation()
        }

        binding.cadeadoImageView.animatorUpdateView(R.drawable.img_cadeado_porta_aberta) {
            ScondHelper.postDelay(ANIMATION_RIPPLE_DELAY_MS) {
                if (isAdded && resultFalse(isCam)) {
                    binding.animacaoRipple.stopRippleAnimation()
                }
            }
        }

        ScondHelper.postDelay(ANIMATION_SUCCESS_BUTTON_DELAY_MS) {
            if (!isAdded) return@postDelay

            pair.first.cancel()
            pair.second.cancel()

            animatorLeftToRightSize(binding.chaveImageView, binding.progressFechadoImageView.width * 2)
            animatorLeftToRightSize(binding.progressAbertoImageView, binding.progressFechadoImageView.width)
            setupSuccessButton(binding.buttonView)
            retornarSuccess(binding)
        }
    }

    /**
     * Runs another `ANIMATION_SUCCESS_BUTTON_DELAY_MS` after the step that calls it, so it lands
     * after the key has started growing.
     */
    private fun setupSuccessButton(buttonView: ButtonCornerRadiusView) {
        ScondHelper.postDelay(ANIMATION_SUCCESS_BUTTON_DELAY_MS) {
            if (isAdded) {
                buttonView.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.md_green_500))
                buttonView.text = getString(R.string.aberta)
            }
        }
    }

    /**
     * After 3000 ms the padlock switches back to the closed image and the key and bar shrink.
     * `retornar` runs only once the padlock switch completes.
     */
    private fun retornarSuccess(binding: DialogSheetBottonAbrirPortaBinding){

        ScondHelper.postDelay(ANIMATION_RETURN_SUCCESS_DELAY_MS) {
            if (isAdded) {
                binding.cadeadoImageView.animatorUpdateView(R.drawable.img_cadeado_porta_fechada) {
                    retornar(binding)
                }

                animatorLeftToRightSize(binding.chaveImageView, KEY_IMAGE_ANIM_TARGET_SIZE_DP.dp)
                animatorLeftToRightSize(binding.progressAbertoImageView, PROGRESS_ANIM_TARGET_SIZE_DP.dp)
            }
        }
    }

    /**
     * The common end of the success and error paths. The chevrons are made visible, then
     * `validarChevrons` hides the one at an end. `isAbrindoPorta` is cleared last, which
     * re-enables gestures.
     */
    fun retornar(binding: DialogSheetBottonAbrirPortaBinding) {
        setupRetornoButton(binding.buttonView)

        binding.chaveImageView.isEnabled = true

        binding.proximoImageView.setVisible()
        binding.anteriorImageView.setVisible()
        validarChevrons(binding)

        isAbrindoPorta = false
    }

    /**
     * Restores the idle look: no drawable, the primary colour, the open-action text, and the
     * button re-enabled.
     */
    private fun setupRetornoButton(buttonView: ButtonCornerRadiusView) {
        buttonView.clearDrawable()
        buttonView.backgroundTintList = ColorStateList.valueOf(requireContext().corPrincipal())
        buttonView.text = getString(R.string.abrir)
        buttonView.ativar()
    }
}
