/*
 * An EditText that loads its typeface from an asset path given in layout attributes, with a second
 * asset path for the hint. Both attribute constructors read the GrvCustomFontEditText styleable
 * and apply the fonts at once. As text changes, the typeface switches between the text font and
 * the hint font depending on whether the field is empty. A font that fails to load is logged and
 * reported as false rather than thrown.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.logCs

open class CustomFontEditText : AppCompatEditText, TextWatcher {
    private var customFont: String? = null
    private var customHintFont: String? = null

    /**
     * This constructor reads no attributes, so both font paths stay null and onTextChanged returns
     * early.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setCustomFontEdittext(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setCustomFontEdittext(context, attrs)
    }

    /**
     * Sets font for EditText view from the layout attributes.
     */
    private fun setCustomFontEdittext(context: Context,  attrs: AttributeSet) {
        // The styled attributes are recycled only after both font paths have been read and
        // applied.
        val a = context.obtainStyledAttributes(attrs, R.styleable.GrvCustomFontEditText)

        customFont = a.getString(R.styleable.GrvCustomFontEditText_edittextfont)
        customHintFont = a.getString(R.styleable.GrvCustomFontEditText_edittextfontHint)

        setCustomFontEdittext(context, customFont!!)
        setCustomFontEdittextHint(context, customHintFont!!)

        a.recycle()
    }

    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Sets font for hint in EditView. Toggles hints when EditText is not empty.
     *
     */
    override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
        // The super call runs first, so base EditText behaviour is kept before the font swap.
        super.onTextChanged(text, start, lengthBefore, lengthAfter)

        // A swap needs both fonts, so if either attribute is missing the typeface is left as it
        // is.
        if (customFont == null || customHintFont == null) return

        // Example: typing the first character switches to customFont, and deleting back to empty
        // restores customHintFont.
        if (text.isNotEmpty()) setCustomFontEdittextHint(context, customFont!!) else setCustomFontEdittextHint(context, customHintFont!!)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        setCustomFontEdittextHint(context, customHintFont!!)
        hint = hint
    }

    /**
     * Typeface.createFromAsset throws if the asset cannot be loaded; the exception is logged, the
     * current typeface is kept, and false is returned.
     */
    fun setCustomFontEdittext(ctx: Context, asset: String): Boolean {
        try {
            typeface = Typeface.createFromAsset(ctx.assets, asset)
        } catch (e: Exception) {
            e.logCs()
            return false
        }

        return true
    }

    /**
     * Sets the view's whole typeface, the same as the text font setter, so the hint font is only
     * what shows while the field is empty.
     */
    fun setCustomFontEdittextHint(ctx: Context, asset: String): Boolean {
        try {
            typeface = Typeface.createFromAsset(ctx.assets, asset)
        } catch (e: Exception) {
            e.logCs()
            return false
        }

        return true
    }
}
