/*
 * Looks up every child view of dialog_sheet_botton_abrir_porta once, when the binding is built:
 * inflate inflates the layout and hands its root to the private constructor, whose property
 * initialisers run findViewById in declaration order. Callers then reach the views only through
 * these properties and root, so the layout must keep each listed id.
 */
package com.talbelia.center.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import com.skyfishjy.library.RippleBackground
import com.talbelia.center.R
import com.talbelia.center.ui.view.CameraAbrirPortaView
import com.talbelia.center.ui.view.ProgressView
import com.talbelia.center.viewModel.ButtonCornerRadiusView

/** Written by hand in place of the class that view binding generates from dialog_sheet_botton_abrir_porta.xml (no Gradle here). */
class DialogSheetBottonAbrirPortaBinding private constructor(override val root: View) : ViewBinding {
    /**
     * Each !! turns an id the layout lacks into a NullPointerException at construction, not at the
     * first use of the property.
     */
    val constraintLayout: ConstraintLayout = root.findViewById(R.id.constraintLayout)!!
    val nomePortaTextView: TextView = root.findViewById(R.id.nomePortaTextView)!!
    val statusPortaTextView: TextView = root.findViewById(R.id.statusPortaTextView)!!
    val closeImageView: ImageView = root.findViewById(R.id.closeImageView)!!
    val cadeadoImageView: ImageView = root.findViewById(R.id.cadeadoImageView)!!
    val cameraAbrirPortaView: CameraAbrirPortaView = root.findViewById(R.id.cameraAbrirPortaView)!!
    val progressView: ProgressBar = root.findViewById(R.id.progressView)!!
    val prProgressView: ProgressView = root.findViewById(R.id.prProgressView)!!
    val animacaoRipple: RippleBackground = root.findViewById(R.id.animacaoRipple)!!
    val progressFechadoImageView: ImageView = root.findViewById(R.id.progressFechadoImageView)!!
    val progressAbertoImageView: ImageView = root.findViewById(R.id.progressAbertoImageView)!!
    val chaveImageView: ImageView = root.findViewById(R.id.chaveImageView)!!
    val proximoImageView: ImageView = root.findViewById(R.id.proximoImageView)!!
    val anteriorImageView: ImageView = root.findViewById(R.id.anteriorImageView)!!
    val buttonView: ButtonCornerRadiusView = root.findViewById(R.id.buttonView)!!

    companion object {
        /**
         * The arguments pass straight to LayoutInflater.inflate, which returns parent instead of
         * the inflated view when attachToParent is true and parent is set, so the lookups would
         * then search from the parent; BaseBindingSheetDialogFragment passes false.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            DialogSheetBottonAbrirPortaBinding(inflater.inflate(R.layout.dialog_sheet_botton_abrir_porta, parent, attachToParent))
    }
}
