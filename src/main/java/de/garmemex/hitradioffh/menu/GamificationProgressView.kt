/*
 * Draws a round gauge with a gap at the bottom: a background arc, a progress arc whose length
 * follows a percentage, and a points number centred inside. The init block reads the colours from
 * XML attributes and builds all four paints once. onDraw then recomputes the arc bounds from the
 * current size on every frame. Callers pass new values through setGamificationState, which
 * triggers a redraw.
 */
package de.garmemex.hitradioffh.menu

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import androidx.core.content.res.ResourcesCompat
import de.garmemex.hitradioffh.R

class GamificationProgressView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : View(context, attrs, defStyleAttr) {
	constructor(context: Context) : this(context, null)
	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

	private var sizeWidth: Float? = null
	private var sizeHeight: Float? = null

	private val STROKE_WIDTH = 6.dpToPx()
	private var circleRect: RectF? = RectF()
	private var progressColor: Int = Color.GREEN
	private var circleColor: Int = Color.GRAY
	private var pointTextColor: Int = Color.RED

	// Higher = Gap on the bottom is larger, lower = smaller
	private val OPEN_ANGLE = 50f
	/**
	 * Android angles run clockwise from 3 o'clock, so with a 50° opening the arc starts at 115°
	 * and a 310° sweep ends at 65°, leaving the 50° gap centred on the bottom.
	 */
	private val START_ANGLE = 90f + OPEN_ANGLE / 2
	private val SWEEP_ANGLE = 360f - OPEN_ANGLE

	private var progressPaint: Paint? = null
	private var circlePaint: Paint? = null
	private var textPaintLessThanFourDigits: Paint? = null
	private var textPaintFourDigits: Paint? = null

	// 0-100% (Displayed as progress bar)
	private var progressInPercent: Int = 0

	// Points text (centered in the circle)
	private var progressInPoints: Int = 0

	init {
		attrs?.let {
			// Without attributes the default colours stay, and the typed array must be recycled
			// once it has been read.
			val typedArray = context.obtainStyledAttributes(it, R.styleable.GamificationProgressView, 0, 0)
			circleColor = typedArray.getColor(R.styleable.GamificationProgressView_circleColor, circleColor)
			progressColor = typedArray.getColor(R.styleable.GamificationProgressView_progressColor, progressColor)
			pointTextColor = typedArray.getColor(R.styleable.GamificationProgressView_textColor, pointTextColor)
			typedArray.recycle()
		}

		progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			color = progressColor
			style = Paint.Style.STROKE
			strokeWidth = STROKE_WIDTH
		}

		circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			color = circleColor
			style = Paint.Style.STROKE
			strokeWidth = STROKE_WIDTH
		}

		// Text paints use the font family of the font_points style
		val fontAttrs = context.obtainStyledAttributes(R.style.font_points, com.google.android.material.R.styleable.TextAppearance)
		val font = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			fontAttrs.getFont(com.google.android.material.R.styleable.TextAppearance_android_fontFamily)
		} else {
			// Below API 26 the font is resolved by resource id instead, and the id is -1 when the
			// style has no fontFamily.
			ResourcesCompat.getFont(context, fontAttrs.getResourceId(com.google.android.material.R.styleable.TextAppearance_android_fontFamily, -1))
		}
		fontAttrs.recycle()
		// The sizes are in sp, so they scale with the user's font size setting.
		val textSizeFourDigits = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, this.context.resources.displayMetrics)
		val textSizeLessThanFourDigits = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32f, this.context.resources.displayMetrics)
		this.textPaintFourDigits = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			color = pointTextColor
			typeface = font
			textSize = textSizeFourDigits
			textAlign = Paint.Align.CENTER
		}
		this.textPaintLessThanFourDigits = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			color = pointTextColor
			typeface = font
			textSize = textSizeLessThanFourDigits
			textAlign = Paint.Align.CENTER
		}
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		sizeWidth = w.toFloat()
		sizeHeight = h.toFloat()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		// Path size (takes in account the stroke size)
		val offset = STROKE_WIDTH / 2
		// The rect is inset by half the stroke width so the stroke is not clipped at the view
		// edges. It uses width and height directly rather than sizeWidth and sizeHeight.
		circleRect?.set(offset, offset, width.toFloat() - offset, height.toFloat() - offset)

		// Background circle
		canvas.drawArc(circleRect!!, START_ANGLE, SWEEP_ANGLE, false, circlePaint!!)

		// Progress arc
		val progress = SWEEP_ANGLE * (progressInPercent / 100f)
		canvas.drawArc(circleRect!!, START_ANGLE, progress, false, progressPaint!!)

		// Points
		// Different textsize for numbers of four and more digits
		val textPaint = if (progressInPoints.toString().length >= 4) textPaintFourDigits else this.textPaintLessThanFourDigits
		// The x and y positions are the center of the text
		val xPos = width / 2f
		// Vertically center the text around the baseline
		val yPos = (height / 2f) - ((textPaint!!.descent() + textPaint.ascent()) / 2)
		// Draw the text on the canvas
		canvas.drawText(progressInPoints.toString(), xPos, yPos, textPaint)
	}

	/**
	 * The percent is expected in 0–100. invalidate schedules onDraw to run with the new values.
	 */
	fun setGamificationState(points: Int, percent: Int) {
		this.progressInPercent = percent
		this.progressInPoints = points
		this.invalidate()
	}
}

/**
 * This uses the system display density rather than the view's resources, so at density 2 a value
 * of 6 gives 12px.
 */
fun Number.dpToPx(metrics: DisplayMetrics = Resources.getSystem().displayMetrics): Float = this.toFloat() * metrics.density
fun Number.pxToDp(metrics: DisplayMetrics = Resources.getSystem().displayMetrics): Float = this.toFloat() / metrics.density
