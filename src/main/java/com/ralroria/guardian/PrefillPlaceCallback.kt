/*
 * OkHttp callback for the place lookup. When the response succeeds and a place can be parsed from
 * its body, it posts that place to the UI thread for the field. Network failures and unusable
 * bodies are dropped silently.
 */
package com.ralroria.guardian

import android.widget.EditText
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PrefillPlaceCallback(private val activity: MainActivity, private val field: EditText) : Callback {
    override fun onFailure(call: Call, e: IOException) {}

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on both paths, including when it failed.
        val body = response.use { if (it.isSuccessful) it.body?.string() else null }
        val place = VisitModel.parsePlace(body) ?: return
        // Never overwrites text typed while the request was in flight (MainActivity.fillField).
        activity.runOnUiThread(DispatchRunnable(field, 6, place))
    }
}
