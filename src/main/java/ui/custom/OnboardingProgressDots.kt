/*
 * Draws a row of five dots: every dot is drawn first with the faded inactive drawable, then the
 * active drawable is drawn over the one at activeIndex. Drawables, dot size and spacing are read
 * from styled attributes at construction. In the layout editor only fixed sizes are set and
 * nothing is drawn. onMeasure takes the width from the spec and the height from padding plus one
 * dot, and setActivePage turns a page number into a dot index and redraws.
 */
package ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.galrinex.galrinex_android.R
import com.galrinex.sdk.extensions.isLTRLayout

class OnboardingProgressDots(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val pageCount = 5
    private var selectedDrawable: Drawable? = null
    private var unselectedDrawable: Drawable? = null
    private var dotSize = 0f
    private var dotSpacing = 0f
    private var activeIndex = 0

    init {
        if (!isInEditMode) {
            val styledAttributes = context.theme.obtainStyledAttributes(attrs,
                    R.styleable.GrvProgressDots, 0, 0)
            try {
                val dotValue = TypedValue()
                styledAttributes.getValue(R.styleable.GrvProgressDots_dotsActiveDrawable, dotValue)
                selectedDrawable = resources.getDrawable(dotValue.resourceId)

                styledAttributes.getValue(R.styleable.GrvProgressDots_dotsInactiveDrawable, dotValue)
                unselectedDrawable = resources.getDrawable(dotValue.resourceId)
                // Alpha runs from 0 to 255, so 64 leaves inactive dots at about a quarter opacity.
                unselectedDrawable!!.alpha = 64

                dotSize = styledAttributes.getDimensionPixelSize(R.styleable.GrvProgressDots_dotsDotSize, 5).toFloat()
                dotSpacing = styledAttributes.getDimensionPixelSize(R.styleable.GrvProgressDots_dotsSpacing, 10).toFloat()
                activeIndex = styledAttributes.getInteger(R.styleable.GrvProgressDots_dotsActiveIndex, 0)
            } finally {
                // Runs in finally so the attribute array is returned even if a drawable lookup
                // throws.
                styledAttributes.recycle()
            }
            // Starts on the dot that setActivePage(0) would pick: index 0 when isLTRLayout() is
            // false, otherwise the last dot, 4.
            activeIndex = if (!context.isLTRLayout()) 0 else pageCount - 1
        } else {
            dotSize = 5f
            dotSpacing = 10f
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Edit mode leaves both drawables null, so drawing has to stop before the !! dereferences
        // below.
        if (isInEditMode) return

        for (i in 0 until pageCount) {
            // Each slot is dotSize + dotSpacing wide, with half a spacing before the first dot;
            // with no padding, size 5 and spacing 10, dot 2 starts at 5 + 15 * 2 = 35.
            val left = (paddingLeft + dotSpacing / 2 + (dotSize + dotSpacing) * i).toInt()
            unselectedDrawable!!.setBounds(left, paddingTop, (left + dotSize).toInt(), paddingTop + dotSize.toInt())
            unselectedDrawable!!.draw(canvas)
        }

        // Drawn last so it covers the inactive dot at the same position.
        val left = (paddingLeft + dotSpacing / 2 + (dotSize + dotSpacing) * activeIndex).toInt()
        selectedDrawable!!.setBounds(left, paddingTop, (left + dotSize).toInt(), paddingTop + dotSize.toInt())
        selectedDrawable!!.draw(canvas)

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = MeasureSpec.getSize(widthMeasureSpec)
        val desiredHeight = paddingTop + paddingBottom + dotSize.toInt()

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    fun setActivePage(page: Int) {
        // Outside right-to-left layouts the dots are counted from the right
        activeIndex = if (!context.isLTRLayout()) page else pageCount - page - 1
        invalidate()
    }

}
