/*
 * View helpers that bind EditText callbacks, toggle visibility and find the hosting activity. Text
 * changes and the IME Go action go to lambdas or an Rx Observable; visibility switches only
 * between VISIBLE and GONE.
 */
package app.deeplink

import android.content.ContextWrapper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.base.BaseActivity as RxActivity
import rx.Observable

fun View.bindTextChanges(viewId: Int, action: (text: String) -> Unit) =
    findViewById<EditText>(viewId).addTextChangedListener(object : TextWatcher {
        // The action receives the full text after each edit.
        override fun afterTextChanged(text: Editable) = action(text.toString())
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(text: CharSequence, start: Int, count: Int, after: Int) = Unit
    })

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * An INVISIBLE or GONE view counts as not visible.
 */
fun View.isVisible(): Boolean = visibility == View.VISIBLE

fun View.setHiddenIf(value: Boolean) {
    if (value) hide()
    else show()
}

fun View.setVisibleIf(value: Boolean) {
    if (value) show()
    else hide()
}

private fun View.setEditorActionListener(editTextViewId: Int, actionId: Int, action: () -> Unit) {
    // Returning true consumes only the matching action; any other action falls through to default
    // handling.
    findViewById<EditText>(editTextViewId).setOnEditorActionListener { v, id, event ->
        if (id == actionId) {
            action()
            true
        } else {
            false
        }
    }
}

/**
 * Each subscription installs a new listener that replaces the previous one, and the Observable
 * never completes.
 */
fun View.onEditorActionGoEvent(editTextViewId: Int): Observable<Unit> = Observable.create { emitter ->
    setEditorActionListener(editTextViewId, EditorInfo.IME_ACTION_GO) { emitter.onNext(Unit) }
}

/**
 * Handles a context that is the activity or wraps it one level deep; any other context throws
 * ClassCastException.
 */
fun View.getRxActivity(): RxActivity = when (context) {
    is RxActivity -> context as RxActivity
    else -> (context as ContextWrapper).baseContext as RxActivity
}

fun View.getStringById(id: Int) = resources.getString(id)
