/*
 * Handles the result of an HTTP call.
 */
package com.ralroria.guardian

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UploadPrealertCallback : Callback {
    /**
     * A failed call needs no cleanup, so nothing is done.
     */
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        // Closing frees the response's connection; the body is not read.
        response.close()
    }
}
