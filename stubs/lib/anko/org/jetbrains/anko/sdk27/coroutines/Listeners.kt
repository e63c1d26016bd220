// Stand-in for Anko's coroutine listeners (org.jetbrains.anko.sdk27.coroutines): only the members this app calls.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View

/**
 * Sets [handler] as this view's click listener. The handler runs on the main thread when the view
 * is clicked, with the clicked view as its argument.
 */
fun View.onClick(handler: (v: View?) -> Unit) {
    setOnClickListener { v -> handler(v) }
}
