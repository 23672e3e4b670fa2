/*
 * Shows a dimmed, translucent dialog with three buttons for choosing the standard, satellite or
 * hybrid map, and keeps the choice in mapType as a MapType ordinal. onCreate draws the rounded
 * title, the bottom panel and the segmented button backgrounds in code. It then marks the button
 * that matches the mapType given to the constructor. A click only changes the selection. Closing
 * is reported to closeListener from both the close icon and the back key, and the caller reads
 * mapType there.
 */
package kr.co.solrerio.android.solrerio.ui.shop_search

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import app.base2.SingleInstanceDialog
import kr.co.solrerio.android.solrerio.R
import net.daum.mf.map.api.MapView.MapType

class MapTypeDialog(context: Context, mapType: Int, closeListener: OnCloseListener) :
    SingleInstanceDialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
    var mapType = 0
        private set
    private val closeListener: OnCloseListener
    private var normalMapButton: Button? = null
    private var satelliteMapButton: Button? = null
    private var hybridMapButton: Button? = null
    private val clickListener = View.OnClickListener { view -> onMapTypeClicked(view) }
    override fun isSingleInstance(): Boolean {
        return true
    }

    override fun getDialogId(): Int {
        return 65281
    }

    /**
     * Lets the base class handle back first, then notifies the listener, so back and the close
     * icon both reach onClose.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        closeListener.onClose(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh LayoutParams replaces the window's attributes rather than editing them, setting
        // only the dim flag and its amount.
        val params = WindowManager.LayoutParams()
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        params.dimAmount = 0.8f
        window!!.attributes = params
        setContentView(R.layout.find_shop_fm__map_mode_dialog)
        val metrics: DisplayMetrics = getContext().getResources().getDisplayMetrics()
        // Corner radius in pixels, e.g. 5dp at density 3.0 gives 15 px.
        val cornerRadius = cornerRadiusDp * metrics.density

        var btn_off = GradientDrawable()
        btn_off.setShape(GradientDrawable.RECTANGLE)
        btn_off.setColor(-0xb090b)
        // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the title's top corners are rounded.
        btn_off.setCornerRadii(
            floatArrayOf(
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                0f,
                0f,
                0f,
                0f
            )
        )
        var vg = findViewById<ViewGroup>(R.id.find_shop_fm__vg_map_mode_title)
        vg.setBackgroundDrawable(btn_off)
        btn_off = GradientDrawable()
        btn_off.setShape(GradientDrawable.RECTANGLE)
        btn_off.setColor(-0x1)
        // Mirrors the title: only the bottom panel's bottom corners are rounded.
        btn_off.setCornerRadii(
            floatArrayOf(
                0f,
                0f,
                0f,
                0f,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius
            )
        )
        vg = findViewById(R.id.find_shop_fm__vg_view_mode_bottom)
        vg.setBackgroundDrawable(btn_off)
        val iv = findViewById<ImageView>(R.id.find_shop_fm__iv_close_map_mode_dialog)
        iv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                closeListener.onClose(this@MapTypeDialog)
            }
        })
        // Frame of the button group: a 1dp border with all four corners rounded.
        vg = findViewById(R.id.find_shop_fm__vg_map_view_mode)
        val disable = GradientDrawable()
        disable.setShape(GradientDrawable.RECTANGLE)
        disable.setColor(-0x9090a)
        disable.setStroke((1 * metrics.density).toInt(), -0x282626)
        disable.setCornerRadius(cornerRadius)
        vg.setBackgroundDrawable(disable)
        val borderSize = (1 * metrics.density).toInt()
        // backgrounds of the left, middle and right button when selected or pressed
        val selected = arrayOf<GradientDrawable?>(GradientDrawable(), GradientDrawable(), GradientDrawable())
        selected[0]!!.setShape(GradientDrawable.RECTANGLE)
        selected[0]!!.setColor(-0xbc7604)
        selected[0]!!.setStroke(borderSize, -0xbb7401)
        // The left button rounds only its left corners, the middle one stays square and the right
        // one rounds only its right side, so together they form one segmented bar.
        selected[0]!!.setCornerRadii(
            floatArrayOf(
                cornerRadius,
                cornerRadius,
                0f,
                0f,
                0f,
                0f,
                cornerRadius,
                cornerRadius
            )
        )
        selected[1]!!.setShape(GradientDrawable.RECTANGLE)
        selected[1]!!.setColor(-0xbc7604)
        selected[1]!!.setStroke(borderSize, -0xbb7401)
        selected[2]!!.setShape(GradientDrawable.RECTANGLE)
        selected[2]!!.setColor(-0xbc7604)
        selected[2]!!.setStroke(borderSize, -0xbb7401)
        selected[2]!!.setCornerRadii(
            floatArrayOf(
                0f,
                0f,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                0f,
                0f
            )
        )
        normalMapButton = findViewById(R.id.find_shop_fm__btn_normal_map_mode)
        satelliteMapButton = findViewById(R.id.find_shop_fm__btn_satellite_map_mode)
        hybridMapButton = findViewById(R.id.find_shop_fm__btn_hybrid_map_mode)
        // Order must match selected: index 0 gets the left background, 1 the middle and 2 the
        // right.
        val buttons = arrayOf(normalMapButton, satelliteMapButton, hybridMapButton)
        for (i in buttons.indices) {
            val button = buttons[i]
            if (button != null) {
                button.setOnClickListener(clickListener)
                val background = StateListDrawable()
                // States are matched in the order added, so selected or pressed shows the
                // highlight, and the empty state set catches everything else with a transparent
                // background.
                background.addState(intArrayOf(android.R.attr.state_selected), selected[i])
                background.addState(intArrayOf(android.R.attr.state_pressed), selected[i])
                background.addState(IntArray(0), ColorDrawable(0))
                button.setBackgroundDrawable(background)
                // Selected and pressed share the first text color; any other enabled button uses
                // the third.
                val color = ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_selected),
                        intArrayOf(android.R.attr.state_pressed),
                        intArrayOf(android.R.attr.state_enabled)
                    ), intArrayOf(-0x1,-0x01,-0xc7c1b1)
                )
                button.setTextColor(color)
            }
        }
        // Applies the constructor's mapType once the buttons have been found; before this point
        // they are null.
        updateMapTypeSelection()
    }

    /**
     * Sets mapType and keeps exactly one button selected; a view that is none of the three changes
     * nothing.
     */
    private fun onMapTypeClicked(view: View) {
        if (view === normalMapButton) {
            mapType = MapType.Standard.ordinal
            normalMapButton?.setSelected(true)
            satelliteMapButton?.setSelected(false)
            hybridMapButton?.setSelected(false)
        } else if (view === satelliteMapButton) {
            mapType = MapType.Satellite.ordinal
            satelliteMapButton?.setSelected(true)
            normalMapButton?.setSelected(false)
            hybridMapButton?.setSelected(false)
        } else if (view === hybridMapButton) {
            mapType = MapType.Hybrid.ordinal
            hybridMapButton?.setSelected(true)
            normalMapButton?.setSelected(false)
            satelliteMapButton?.setSelected(false)
        }
    }

    /**
     * A mapType matching none of the three ordinals leaves every button unselected.
     */
    private fun updateMapTypeSelection() {
        if (mapType == MapType.Standard.ordinal) {
            normalMapButton?.setSelected(true)
            satelliteMapButton?.setSelected(false)
            hybridMapButton?.setSelected(false)
        } else if (mapType == MapType.Satellite.ordinal) {
            normalMapButton?.setSelected(false)
            satelliteMapButton?.setSelected(true)
            hybridMapButton?.setSelected(false)
        } else if (mapType == MapType.Hybrid.ordinal) {
            normalMapButton?.setSelected(false)
            satelliteMapButton?.setSelected(false)
            hybridMapButton?.setSelected(true)
        }
    }

    interface OnCloseListener {
        fun onClose(dialog: MapTypeDialog?)
    }

    companion object {
        private const val cornerRadiusDp = 5
    }

    init {
        // Runs after the property initializers, so the constructor's mapType overwrites the
        // default 0 and closeListener gets its only assignment.
        this.mapType = mapType
        this.closeListener = closeListener
    }
}
