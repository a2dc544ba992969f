/*
 * Turns the current location fix into a new 150 m zone with the given name and appends it to the
 * saved zones. It turns auto check-in on in both the prefs and the switch, shows a confirmation
 * toast and redraws the zone list. With no fix it only shows a toast.
 */
package com.ralroria.guardian

import android.location.Location
import android.widget.Toast

class SetupZonesLocation(
    private val activity: MainActivity,
    private val name: String
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        if (loc == null) {
            Toast.makeText(activity, R.string.no_location_yet, Toast.LENGTH_SHORT).show()
            return
        }
        val p = activity.prefs
        p.zones = p.zones + Zone(name, loc.latitude, loc.longitude, radius = 150.0)
        p.autoCheckinEnabled = true
        activity.autoCheckinSwitch.isChecked = true
        Toast.makeText(activity,
            activity.getString(R.string.zone_saved, name, p.zoneMinutes),
            Toast.LENGTH_LONG).show()
        activity.renderZones()
    }
}
