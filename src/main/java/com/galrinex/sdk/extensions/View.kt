package com.galrinex.sdk.extensions

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText

import rx.Observable

/**
 * The id must name an EditText inside this view, or the lookup fails. Every call adds another
 * watcher to the field, and nothing here removes it.
 */
private fun View.afterTextChanged(textViewId: Int, action: (String) -> Unit) {
  findViewById<EditText>(textViewId)!!.addTextChangedListener(
      object : TextWatcher {
        // Only the final text after each edit is forwarded, as a full string rather than the
        // changed range.
        override fun afterTextChanged(text: Editable) {
          action(text.toString())
        }

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) { }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) { }
      }
  )
}

/**
 * Each subscriber registers its own watcher and receives the field's whole text after every
 * change.
 */
fun View.afterTextChangedEvent(textViewId: Int) = Observable.create<String> { subscriber ->
  afterTextChanged(textViewId) {
    subscriber.onNext(it)
  }
}

// Handy alias for setVisibility(View.VISIBLE)
fun View.beVisible() {
  visibility = View.VISIBLE
}

// Handy alias for setVisibility(View.GONE)
fun View.beGone() {
  visibility = View.GONE
}

// Handy alias for setVisibility(View.INVISIBLE)
fun View.beInvisible() {
  visibility = View.INVISIBLE
}

// Shows the view when true, otherwise sets it to GONE
fun View.beVisibleIf(beVisible: Boolean) = if (beVisible) beVisible() else beGone()

// Sets the view to GONE when true, otherwise shows it
fun View.beGoneIf(beGone: Boolean) = beVisibleIf(!beGone)

// Sets the view to INVISIBLE when true, otherwise shows it
fun View.beInvisibleIf(beInvisible: Boolean) = if (beInvisible) beInvisible() else beVisible()

// Fade in the view
fun View.fadeIn() {
  // The view is made visible first so the alpha animation can be seen.
  beVisible()
  animate().alpha(1.0f)
}

// Fade out the view, then make it invisible
fun View.fadeOut() {
  // The end action runs only if the fade completes without being cancelled. The view ends
  // INVISIBLE, so it keeps its layout space.
  animate()
      .alpha(0.0f)
      .withEndAction {
        beInvisible()
      }
}

// Fade in or out depending on the boolean value
fun View.fadeInIf(fadeIn: Boolean) {
  if (fadeIn) fadeIn() else fadeOut()
}

fun View.beOpaqueIf(beOpaque: Boolean) {
  // Dims the view to a quarter opacity instead of hiding it. Visibility is left as it is.
  this.alpha = if (beOpaque) 1.0f else 0.25f
}

fun View.isVisible() = visibility == View.VISIBLE

/**
 * Returns if the the views' visibility is set to GONE
 *
 * @return if the views' visiblity is set to GONE
 */
fun View.isGone() = visibility == View.GONE

fun View.px(dimen: Int) = context.px(dimen)

/**
 * getString throws Resources.NotFoundException for an unknown id.
 */
fun View.string(id: Int) = resources.getString(id)

/**
 * Keeps each word label inside this view in step with the control it names. A label is a view
 * whose android:labelFor names a control; it shows, hides and fades with that control, and a tap
 * on it taps the control, so a word never stands alone where the code hides or fades an icon-only
 * control. The check runs before every frame while this view is attached; the nearest control
 * with that id is used, so rows of a list each follow their own control.
 */
fun View.keepLabelsWithControls() {
  val root = this
  // A changed visibility cancels this frame, so the next one is laid out with it.
  val sync = ViewTreeObserver.OnPreDrawListener { !syncLabels(root) }
  addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = v.viewTreeObserver.addOnPreDrawListener(sync)
    override fun onViewDetachedFromWindow(v: View) = v.viewTreeObserver.removeOnPreDrawListener(sync)
  })
  if (isAttachedToWindow) viewTreeObserver.addOnPreDrawListener(sync)
}

// Returns true when a label's visibility changed.
private fun syncLabels(view: View): Boolean {
  var changed = false
  if (view.labelFor != View.NO_ID) {
    labelledControl(view)?.let { control ->
      // A tap on the word is a tap on its control, not on the row around it.
      if (!view.hasOnClickListeners()) view.setOnClickListener { control.performClick() }
      if (view.visibility != control.visibility) {
        view.visibility = control.visibility
        changed = true
      }
      if (view.alpha != control.alpha) view.alpha = control.alpha
    }
  }
  if (view is ViewGroup) {
    for (i in 0 until view.childCount) {
      if (syncLabels(view.getChildAt(i))) changed = true
    }
  }
  return changed
}

private fun labelledControl(label: View): View? {
  var parent = label.parent
  while (parent is View) {
    parent.findViewById<View>(label.labelFor)?.let { return it }
    parent = parent.parent
  }
  return null
}
