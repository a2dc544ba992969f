package com.ralroria.guardian

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * A circular countdown dial: a ring that empties as the time runs down, a big mm:ss in the
 * middle, and a small caption under it. The caller sets [fraction] (0..1 remaining), [timeText]
 * and [caption]; the view invalidates itself.
 */
class RingTimerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var fraction = 1f // 1 = full circle (plenty of time) … 0 = empty (time up)
        set(v) { field = if (v < 0f) 0f else if (v > 1f) 1f else v; invalidate() }
    var timeText = "--:--"
        set(v) { field = v; invalidate() }
    var caption = ""
        set(v) { field = v; invalidate() }

    // Ring width and arc stroke are derived in onDraw from the view size so the dial looks the
    // same whatever size the layout sizes it to.
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF212E3D.toInt() }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF25B268.toInt(); strokeCap = Paint.Cap.ROUND }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF16222F.toInt() }
    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE7ECF2.toInt(); textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF9AA8B8.toInt(); textAlign = Paint.Align.CENTER }
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Every size here scales with the shorter side, so a 400 × 600 view gets a 22 px stroke,
        // an 84 px time and a 22 px caption.
        val stroke = min(w, h) * 0.055f
        track.strokeWidth = stroke; arc.strokeWidth = stroke
        // Half the stroke lies outside the radius, so subtracting the stroke plus a 2 px margin
        // keeps the ring from being clipped at the edge.
        val r = (min(w, h) - stroke) / 2f - 2f
        val cx = w / 2f; val cy = h / 2f
        canvas.drawCircle(cx, cy, r, fill)
        canvas.drawCircle(cx, cy, r, track)
        bounds.set(cx - r, cy - r, cx + r, cy + r)
        // The arc starts at -90 degrees, which is 12 o'clock, and sweeps clockwise in proportion
        // to fraction.
        canvas.drawArc(bounds, -90f, fraction * 360f, false, arc)
        big.textSize = min(w, h) * 0.21f
        small.textSize = min(w, h) * 0.055f
        // The time's baseline sits slightly below centre so the large digits look vertically
        // centred.
        canvas.drawText(timeText, cx, cy + big.textSize * 0.15f, big)
        canvas.drawText(caption, cx, cy + big.textSize * 0.72f, small)
    }
}
