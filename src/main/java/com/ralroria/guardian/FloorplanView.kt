/*
 * Renders a position fix over a floorplan image. setFix stores the bitmap, the optional source
 * rectangle, the dot in full-image pixels, the ring radius and the label, then invalidate
 * schedules onDraw to read them. onDraw derives one uniform scale and centring offset from the
 * source rectangle and applies it to both the bitmap and the dot, so the two stay aligned.
 */
package com.ralroria.guardian

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Draws a floorplan bitmap with a position dot, an accuracy ring and an optional zone label.
 *
 * When [crop] is set only that part of the plan is drawn (scaled to fit) and the dot is mapped
 * into it; otherwise the whole plan is fit-centered. Without a plan or dot, a grid and
 * [emptyHint] are shown.
 */
class FloorplanView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var plan: Bitmap? = null
    private var crop: Rect? = null
    /**
     * A negative dotX means no dot, and onDraw tests only dotX for this, not dotY.
     */
    private var dotX = -1f
    private var dotY = -1f
    /**
     * Accuracy radius in image pixels; onDraw multiplies it by the draw scale.
     */
    private var ringPx = 0f
    private var zoneLabel: String? = null

    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF22303F.toInt(); strokeWidth = 1f
    }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF7A879A.toInt(); textAlign = Paint.Align.CENTER
    }
    private val ringFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x1F4B9CE6
    }
    private val ringEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0x734B9CE6; strokeWidth = 2.5f
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF4B9CE6.toInt() }
    private val dotEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF0C1420.toInt(); strokeWidth = 4f
    }
    private val dotCore = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val zonePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF4B9CE6.toInt(); isFakeBoldText = true
    }

    var emptyHint: String = ""
        set(v) { field = v; invalidate() }

    fun setFix(plan: Bitmap?, crop: Rect?, dotX: Float, dotY: Float, ringPx: Float, zoneLabel: String?) {
        this.plan = plan
        this.crop = crop
        this.dotX = dotX
        this.dotY = dotY
        this.ringPx = ringPx
        this.zoneLabel = zoneLabel
        invalidate()
    }

    fun clearFix() {
        // Leaves crop and ringPx as they were; the next setFix sets all six fields again.
        plan = null; dotX = -1f; zoneLabel = null; invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val b = plan
        if (b == null || dotX < 0f) {
            var x = 0f; while (x < w) { canvas.drawLine(x, 0f, x, h, gridPaint); x += w / 8f }
            var y = 0f; while (y < h) { canvas.drawLine(0f, y, w, y, gridPaint); y += w / 8f }
            // Hint size follows view width, e.g. 4.2% of a 1000 px view is 42 px.
            hintPaint.textSize = w * 0.042f
            canvas.drawText(emptyHint, w / 2f, h / 2f, hintPaint)
            return
        }
        val source = crop ?: Rect(0, 0, b.width, b.height)
        // The smaller ratio fits the whole source inside the view: a 400x200 crop in a 1000x800
        // view gives min(2.5, 4) = 2.5, drawn at 1000x500 with a top offset of 150.
        val scale = minOf(w / source.width(), h / source.height())
        val drawW = source.width() * scale; val drawH = source.height() * scale
        val left = (w - drawW) / 2f; val top = (h - drawH) / 2f
        srcRect.set(source); dstRect.set(left, top, left + drawW, top + drawH)
        canvas.drawBitmap(b, srcRect, dstRect, null)

        // Dot: full-image pixel → crop-relative → view pixel (same scale/offset as the bitmap).
        val cx = left + (dotX - source.left) * scale
        val cy = top + (dotY - source.top) * scale
        // The ring is capped at a quarter of the drawn plan's shorter side: with that 1000x500
        // drawing, ringPx 300 scales to 750 but is limited to 125.
        val ring = minOf(ringPx * scale, minOf(drawW, drawH) * 0.25f)
        // Rings of 8 px or less are skipped, as the 13 px dot would cover them.
        if (ring > 8f) {
            canvas.drawCircle(cx, cy, ring, ringFill)
            canvas.drawCircle(cx, cy, ring, ringEdge)
        }
        canvas.drawCircle(cx, cy, 13f, dot)
        canvas.drawCircle(cx, cy, 13f, dotEdge)
        canvas.drawCircle(cx, cy, 5f, dotCore)
        zoneLabel?.let {
            zonePaint.textSize = w * 0.04f
            // The label sits 20 px right of and above the dot centre and is not clamped to the
            // view edges.
            canvas.drawText(it, cx + 20f, cy - 20f, zonePaint)
        }
    }

    /**
     * Reset on each draw rather than allocated per frame; a new full-image Rect is still created
     * whenever crop is null.
     */
    private val srcRect = Rect()
    private val dstRect = RectF()
}
