/*
 * Draws a horizontal row of star polygons on a solid background: rating filled stars, followed by
 * max minus rating empty ones when showAllStar is set. Settings live in a mutable Options object
 * that the init block fills from XML attributes. updateRating and setOption clamp values through
 * clampOptions and invalidate, and setOption also rebuilds the paints. onDraw sizes every star
 * from the view's width, height, star count and starSizeMax, places the row by horzAlign, and
 * hands each star to drawStar, which builds an alternating outer/inner vertex path.
 */
package kr.pe.syyeop.android.util.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kr.pe.syyeop.android.util.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class SyStarRatingView(
    context: Context, attrs: AttributeSet?,
    defStyleAttr: Int, defStyleRes: Int
) : View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Two-argument form used for XML inflation with no default style; init(context) also runs from
     * the init block.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0) {
        init(context)
    }

    /**
     * Fallbacks for missing attributes; the size and border values are in pixels, and horizontal
     * alignment 0 means centered in onDraw.
     */
    companion object {
        private val defaultStarSpacing = 0
        private val defaultHorzAlign = 0
        private val defaultRating = 0
        private val defaultMax = 5
        private val defaultSpikeCount = 5
        private val defaultShowAllStars = true
        private val defaultColor = Color.WHITE
        private val defaultBackgroundColor = Color.BLACK
        private val defaultStarSizeMax = 10
        private val defaultStarBorder = 1
    }

    /**
     * Mutable drawing settings; horzAlign 1 is left, 2 is right, and any other value is centered.
     */
    class Options constructor(
        var max : Int = defaultMax,
        var starSpikeCount : Int = defaultSpikeCount,
        var showAllStar : Boolean = defaultShowAllStars,
        var noneRatingStarColor: Int = defaultColor,
        var noneRatingStarFill: Boolean = false,
        var ratingStarColor: Int = defaultColor,
        var backgroundColor : Int = defaultBackgroundColor,
        var starSizeMax : Int = defaultStarSizeMax,
        var starBorder : Int = defaultStarBorder,
        var starSpacing: Int = defaultStarSpacing,
        var horzAlign: Int = 0
    ) {
        /**
         * Compares every field, so two separately built Options with the same values are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Options) return false
            if (max != other.max) return false
            if (starSpikeCount != other.starSpikeCount) return false
            if (showAllStar != other.showAllStar) return false
            if (noneRatingStarColor != other.noneRatingStarColor) return false
            if (noneRatingStarFill != other.noneRatingStarFill) return false
            if (ratingStarColor != other.ratingStarColor) return false
            if (backgroundColor != other.backgroundColor) return false
            if (starSizeMax != other.starSizeMax) return false
            if (starBorder != other.starBorder) return false
            if (starSpacing != other.starSpacing) return false
            if (horzAlign != other.horzAlign) return false
            return true
        }

        /**
         * Folds every field that equals compares, using multiplier 31, so equal objects hash
         * equally; since all fields are var, the hash changes if an instance is modified while
         * stored in a hashed collection.
         */
        override fun hashCode(): Int {
            var hash = max
            hash = 31*hash + starSpikeCount
            hash = 31*hash + showAllStar.hashCode()
            hash = 31*hash + noneRatingStarColor
            hash = 31*hash + noneRatingStarFill.hashCode()
            hash = 31*hash + ratingStarColor
            hash = 31*hash + backgroundColor
            hash = 31*hash + starSizeMax
            hash = 31*hash +  starBorder
            hash = 31*hash + starSpacing
            hash = 31*hash + horzAlign
            return hash
        }

        override fun toString(): String {
            return "Opt(max=$max, starSpikeCount=$starSpikeCount, isShowAllStar=$showAllStar, " +
                    "noneRatingStarColor=$noneRatingStarColor, noneRatingStarFill=$noneRatingStarFill, ratingStarColor=$ratingStarColor, " +
                    "backgroundColor=$backgroundColor, starSizeMax=$starSizeMax, starBorder=$starBorder, " +
                    "starSpacing=$starSpacing, horzAlign=$horzAlign)"
        }

    }

    /**
     * setOption keeps the passed object itself and the getter exposes it, so field changes made
     * through either reference reach the next draw without clamping.
     */
    var opt : Options = Options()
        private set
    /**
     * Count of filled stars, kept within 0..opt.max by clampOptions.
     */
    var rating: Int = defaultRating
        private set

    /**
     * Declared before the init block, so both exist when it calls init(context) and updatePaints.
     */
    private val ratingPaint = Paint()
    private val emptyPaint = Paint()

    init {
        // Reads through the theme so styles, defStyleAttr and defStyleRes apply; each missing
        // attribute keeps its default.
        val array: TypedArray = context.theme.obtainStyledAttributes(
           attrs, R.styleable.SyStarRatingView,
            defStyleAttr, defStyleRes)
        try {
            rating = array.getInteger(R.styleable.SyStarRatingView_rating, defaultRating)
            opt.max = array.getInteger(R.styleable.SyStarRatingView_max, defaultMax)
            opt.starSpikeCount = array.getInteger(R.styleable.SyStarRatingView_starSpikeCount, defaultSpikeCount)
            opt.showAllStar = array.getBoolean(R.styleable.SyStarRatingView_showAllStar, defaultShowAllStars)
            opt.noneRatingStarColor = array.getColor(R.styleable.SyStarRatingView_noneRatingStarColor, defaultColor)
            opt.noneRatingStarFill = array.getBoolean(R.styleable.SyStarRatingView_noneRatingStarFill, false)
            opt.ratingStarColor = array.getColor(R.styleable.SyStarRatingView_ratingStarColor, defaultColor)
            opt.backgroundColor = array.getColor(R.styleable.SyStarRatingView_backgroundColor, defaultBackgroundColor)
            opt.starSizeMax = array.getDimensionPixelSize(R.styleable.SyStarRatingView_starSizeMax, defaultStarSizeMax)
            opt.starBorder = array.getDimensionPixelSize(R.styleable.SyStarRatingView_starBorder, defaultStarBorder)
            opt.starSpacing = array.getDimensionPixelSize(R.styleable.SyStarRatingView_starSpacing, defaultStarSpacing)
            opt.horzAlign = array.getInteger(R.styleable.SyStarRatingView_horzAlign, defaultHorzAlign)
        } catch (e: Exception) {
            // A failure partway through keeps the values already read and the defaults for the
            // rest.
            e.printStackTrace()
        } finally {
            // The TypedArray must be recycled once read, even after an exception.
            array.recycle()
        }
        init(context)
    }

    /**
     * Negative max becomes 0, a negative size or border falls back to its default, and fewer than
     * 3 spikes becomes 4.
     */
    private fun clampOptions() {
        opt.apply {
            if(max < 0) {
                max = 0
            }
            if(starSizeMax < 0) {
                starSizeMax = defaultStarSizeMax
            }
            if(starBorder < 0) {
                starBorder = defaultStarBorder
            }
            if(starSpikeCount < 3) {
                starSpikeCount = 4
            }

            // Inside opt.apply, rating resolves to the view's property because Options has none;
            // with max 5, rating 7 becomes 5 and -1 becomes 0.
            if(rating < 0) {
                rating = 0
            }
            if(rating > max) {
                rating = max
            }
        }
    }

    /**
     * Starts at the top outer point and adds 2*nSpikes-1 more vertices at steps of PI/nSpikes
     * radians, with step k = 2*nSpikes-i on the outer radius when even and the inner one when odd.
     * With 5 spikes the step is 36 degrees, giving -54 inner and -18 outer, and so on clockwise on
     * screen; close() returns to the top point.
     */
    private fun drawStar(canvas: Canvas, paint: Paint, cX: Float, cY: Float,
                         outRadius: Float, inRadius: Float, nSpikes: Int) {
        val path = Path()
        path.moveTo(cX, cY - outRadius)
        val angle = 2.0*PI/(nSpikes*2)
        for( i in nSpikes*2 - 1 downTo 1) {
            val rad = (-PI/2) + angle*(nSpikes*2 - i)
            path.lineTo(
                if(i%2 == 0) (cX + outRadius * cos(rad)).toFloat() else (cX + inRadius * cos(rad)).toFloat(),
                if(i%2 == 0) (cY + outRadius * sin(rad)).toFloat() else (cY + inRadius * sin(rad)).toFloat())
        }
        path.close()

        canvas.drawPath(path, paint)
    }

    /**
     * Filled stars always use FILL, while empty stars are filled or outlined with starBorder
     * pixels according to noneRatingStarFill.
     */
    private fun updatePaints() {
        ratingPaint.style = Paint.Style.FILL
        ratingPaint.strokeWidth = 1.0f
        ratingPaint.color = opt.ratingStarColor

        emptyPaint.style = if(opt.noneRatingStarFill) Paint.Style.FILL else Paint.Style.STROKE
        emptyPaint.strokeWidth = opt.starBorder.toFloat()
        emptyPaint.color = opt.noneRatingStarColor
    }

    protected fun init(context : Context) {
        updatePaints()
    }

    /**
     * Compares before clamping: with max 5 and rating 5, updateRating(7) stores 7, clamps back to
     * 5 and still invalidates.
     */
    fun updateRating(newRating : Int) {
        if(this.rating==newRating) {
            return
        }
        this.rating = newRating
        clampOptions()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(opt.backgroundColor)

        val cY = height /2.0f

        if(opt.max > 0) {
            // Integer pixel sizing: width 300, height 40, max 5 and starSizeMax 50 give min(60,
            // 40, 50) = 40.
            val starSize = min(min(width / opt.max, height), opt.starSizeMax)
            // The requested starSpacing is capped by the free space shared between gaps:
            // (300-5*40)/4 = 25, so a requested 10 stays 10, and a negative result becomes 0
            // below.
            val starSpacing = if(opt.max > 1) min((width-opt.max*starSize)/(opt.max-1), opt.starSpacing) else 0
            val starSpacing2 = if(starSpacing<0) 0 else starSpacing
            // The row width always counts max stars, even when empty ones are hidden, so filled
            // stars keep their places; with the numbers above, centered placement starts at
            // (300-200-40)/2 = 30.
            val posX = when(opt.horzAlign) {
                0 -> (width-opt.max*starSize-(opt.max-1)*starSpacing2)/2.0f // center
                1 -> 0.0f //left
                2 -> (width-opt.max*starSize-(opt.max-1)*starSpacing2).toFloat()//right
                else -> (width-opt.max*starSize-(opt.max-1)*starSpacing2)/2.0f // center
            }
            val outRadius = starSize/2.0f
            val inRadius = outRadius/2.0f
            // xpos is the center of the current star and advances by one star plus one gap after
            // each.
            var xpos = posX+outRadius

            for( r in 0 until rating ) {
                drawStar(canvas, ratingPaint, xpos, cY, outRadius, inRadius, opt.starSpikeCount)
                xpos += (starSize+starSpacing2).toFloat()
            }

            // Empty stars continue at the xpos left after the filled ones.
            if(opt.showAllStar) {
                val emptyStartCount = opt.max - rating
                for(r in 0 until emptyStartCount) {
                    drawStar(canvas, emptyPaint, xpos, cY, outRadius, inRadius, opt.starSpikeCount)
                    xpos += (starSize+starSpacing2)
                }
            }
        }
    }

    /**
     * Clamping runs before updatePaints, so a negative starBorder is already replaced when it
     * becomes the stroke width.
     */
    fun setOption(newOpt: Options) {
        this.opt = newOpt
        clampOptions()
        updatePaints()
        invalidate()
    }
}
