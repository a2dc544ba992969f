/*
 * When given a location fix, it asks the server for the place at those coordinates, sending the
 * device token as a header. The reply goes to PrefillPlaceCallback for the field. A null fix sends
 * nothing.
 */
package com.ralroria.guardian

import android.location.Location
import android.widget.EditText
import okhttp3.Request

class PrefillPlaceLocation(
    private val base: String,
    private val activity: MainActivity,
    private val field: EditText
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        loc ?: return
        val req = Request.Builder()
            .url("$base/api/visit-place?lat=${loc.latitude}&lon=${loc.longitude}")
            .header("x-device-token", activity.prefs.deviceToken)
            .build()
        activity.http.newCall(req).enqueue(PrefillPlaceCallback(activity, field))
    }
}
