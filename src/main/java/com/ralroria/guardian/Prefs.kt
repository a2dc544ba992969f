/*
 * Keeps the app's settings in one private SharedPreferences file named "guardian". Each property
 * reads its key on every get, using a default when the key is unset, and writes it on every set.
 * Most setters trim text and save with apply(), which does not report whether the write succeeded;
 * the alarm outbox store instead uses commit() and throws when the write fails. Some values are
 * derived rather than simply stored: deviceId and quuppaTagId are generated on first read and then
 * kept, effectiveSmsNumber chooses between two numbers, and triggerPolicy is assembled from the
 * seven trigger settings. Zones are kept as one JSON array string.
 */
package com.ralroria.guardian

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Prefs(private val context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("guardian", Context.MODE_PRIVATE)

    /** Persistence for the alarm outbox (delayed / undelivered sends). */
    internal val alarmOutboxStore: AlarmOutbox.Store = object : AlarmOutbox.Store {
        // Returns null when no outbox has been saved.
        override fun load(): String? = sp.getString("alarm_outbox", null)
        override fun save(json: String?) {
            // Saving null removes the key instead of storing an empty string, so a later load()
            // returns null again.
            val edit = if (json == null) sp.edit().remove("alarm_outbox")
            else sp.edit().putString("alarm_outbox", json)
            if (!edit.commit()) {
                // commit() reports whether the write succeeded, unlike apply().
                throw IOException("alarm outbox not written")
            }
        }
    }

    var serverUrl: String
        get() = sp.getString("serverUrl", "") ?: ""
        set(value) = sp.edit().putString("serverUrl", value.trim()).apply()

    var userName: String
        get() = sp.getString("userName", "") ?: ""
        set(value) = sp.edit().putString("userName", value.trim()).apply()

    /**
     * When never set, the getter returns the literal default string, not an empty one.
     */
    var deviceToken: String
        get() = sp.getString("deviceToken", "change-me-device-token") ?: ""
        set(value) = sp.edit().putString("deviceToken", value.trim()).apply()

    /**
     * Stable identifier for this phone. Generated once on first read
     * and stored. Format `V-<8 hex chars>` (e.g. `V-A4B19C2D`).
     */
    val deviceId: String
        get() {
            // Once stored, the same id is returned on every later read.
            val cached = sp.getString("deviceId", null)
            if (cached != null) return cached
            // The first 8 characters of a UUID string are the hex digits before its first hyphen,
            // so the suffix never contains a dash.
            val suffix = UUID.randomUUID().toString().take(8).uppercase()
            val fresh = "V-$suffix"
            sp.edit().putString("deviceId", fresh).apply()
            return fresh
        }

    // An empty number here means "unconfigured".
    var callNumber: String
        get() = sp.getString("callNumber", "") ?: ""
        set(value) = sp.edit().putString("callNumber", value.trim()).apply()
    var autoCheckinEnabled: Boolean
        get() = sp.getBoolean("autoCheckinEnabled", false)
        set(value) = sp.edit().putBoolean("autoCheckinEnabled", value).apply()
    /**
     * Unset reads give 30, and the setter stores any Int without a range check.
     */
    var zoneMinutes: Int
        get() = sp.getInt("zoneMinutes", 30)
        set(value) = sp.edit().putInt("zoneMinutes", value).apply()

    /**
     * The setters trim their input, so a whitespace-only server URL or user name is stored as
     * empty and leaves this false.
     */
    val configured: Boolean get() = serverUrl.isNotEmpty() && userName.isNotEmpty()

    // Button
    var buttonMac: String
        get() = sp.getString("buttonMac", "") ?: ""
        set(v) = sp.edit().putString("buttonMac", v.trim()).apply()
    var buttonName: String
        get() = sp.getString("buttonName", "") ?: ""
        set(v) = sp.edit().putString("buttonName", v.trim()).apply()

    // Site-sent triggers
    var sitePowerPress: Boolean
        get() = sp.getBoolean("sitePowerPress", true)
        set(v) = sp.edit().putBoolean("sitePowerPress", v).apply()
    /**
     * The getter returns the stored string as is, with "timer" as the default; only the setter
     * passes the value through TriggerPolicy.normaliseShake.
     */
    var siteShake: String
        get() = sp.getString("siteShake", "timer") ?: "timer"
        set(v) = sp.edit().putString("siteShake", TriggerPolicy.normaliseShake(v)).apply()
    var siteHotword: Boolean
        get() = sp.getBoolean("siteHotword", false)
        set(v) = sp.edit().putBoolean("siteHotword", v).apply()
    var siteHotwordPhrase: String
        get() = sp.getString("siteHotwordPhrase", "help me now") ?: "help me now"
        set(v) = sp.edit().putString("siteHotwordPhrase", v.trim()).apply()

    // Local-policy triggers
    var localPowerPress: Boolean
        get() = sp.getBoolean("localPowerPress", true)
        set(v) = sp.edit().putBoolean("localPowerPress", v).apply()
    var localShake: Boolean
        get() = sp.getBoolean("localShake", true)
        set(v) = sp.edit().putBoolean("localShake", v).apply()
    var localHotword: Boolean
        get() = sp.getBoolean("localHotword", false)
        set(v) = sp.edit().putBoolean("localHotword", v).apply()

    // Language tag; empty by default.
    var languageTag: String
        get() = sp.getString("languageTag", "") ?: ""
        set(v) = sp.edit().putString("languageTag", v.trim()).apply()

    var silentMode: Boolean
        get() = sp.getBoolean("silentMode", false)
        set(v) = sp.edit().putBoolean("silentMode", v).apply()

    // Man-down: on by default.
    var manDownEnabled: Boolean
        get() = sp.getBoolean("manDownEnabled", true)
        set(v) = sp.edit().putBoolean("manDownEnabled", v).apply()

    // Tag id for Quuppa: 12 lowercase hex chars, derived once and stored.
    var quuppaTagId: String
        get() {
            var kept = sp.getString("quuppaTagId", null)
            if (kept == null) {
                val androidId = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID,
                )
                // Uses ANDROID_ID when available, otherwise a random UUID with its dashes removed;
                // lowercasing and filtering keep only hex characters.
                val seed = (androidId ?: UUID.randomUUID().toString().replace("-", ""))
                    .lowercase()
                    .filter { it in "0123456789abcdef" }
                // A seed with at least 12 hex characters keeps its last 12, so a 16-character
                // ANDROID_ID keeps its final 12. A shorter seed is padded with 32 random hex
                // characters and cut to its first 12, so the result is always exactly 12
                // characters; the takeLast(12) that follows then changes nothing.
                kept = if (seed.length >= 12) {
                    seed.takeLast(12)
                } else {
                    (seed + UUID.randomUUID().toString().replace("-", ""))
                        .take(12)
                        .takeLast(12)
                }
                // Stored so that later reads reuse this id instead of deriving a new one.
                sp.edit().putString("quuppaTagId", kept).apply()
            }
            return kept
        }
        set(value) {
            // Input is canonicalised first: for example, "AA:BB:CC:DD:EE:FF" becomes
            // "aabbccddeeff".
            val canonical = value
                .trim()
                .lowercase()
                .replace(":", "")
                .replace("-", "")
            // Anything that is not exactly 12 hex characters after canonicalising is silently
            // ignored, and the previous id stays in place.
            if (canonical.length == 12 && canonical.all { it in "0123456789abcdef" }) {
                sp.edit().putString("quuppaTagId", canonical).apply()
            }
        }

    // Quuppa presence: on by default.
    var quuppaEnabled: Boolean
        get() = sp.getBoolean("quuppaEnabled", true)
        set(v) = sp.edit().putBoolean("quuppaEnabled", v).apply()

    // Pre-alert: on by default.
    var prealertEnabled: Boolean
        get() = sp.getBoolean("prealertEnabled", true)
        set(v) = sp.edit().putBoolean("prealertEnabled", v).apply()

    // SMS fallback destination: the locally set fallback wins when it is
    // set; the server's number is used otherwise.
    val effectiveSmsNumber: String
        get() = smsFallbackNumber.ifEmpty { serverSmsNumber }

    var serverSmsNumber: String
        get() = sp.getString("serverSmsNumber", "") ?: ""
        set(v) = sp.edit().putString("serverSmsNumber", v.trim()).apply()

    var smsFallbackNumber: String
        get() = sp.getString("smsFallbackNumber", "") ?: ""
        set(v) = sp.edit().putString("smsFallbackNumber", v.trim()).apply()

    /** Built fresh on every read from the current settings. */
    val triggerPolicy: TriggerPolicy
        get() = TriggerPolicy(
            sitePowerPress, siteShake, siteHotword, siteHotwordPhrase,
            localPowerPress, localShake, localHotword,
        )

    var zones: List<Zone>
        get() {
            val raw = sp.getString("zones", "[]") ?: "[]"
            return try {
                // Each element must have name, lat and lon; radius falls back to 150.0 when it is
                // absent.
                val arr = JSONArray(raw)
                (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    Zone(
                        o.getString("name"),
                        o.getDouble("lat"),
                        o.getDouble("lon"),
                        o.optDouble("radius", 150.0),
                    )
                }
            } catch (_: Exception) {
                // A malformed array or a missing required field discards the whole list, giving an
                // empty list rather than the zones parsed so far.
                emptyList()
            }
        }
        set(value) {
            // The setter rewrites the whole array, so an empty list is stored as "[]", which
            // matches the getter's default.
            val arr = JSONArray()
            value.forEach {
                arr.put(
                    JSONObject()
                        .put("name", it.name)
                        .put("lat", it.lat)
                        .put("lon", it.lon)
                        .put("radius", it.radius)
                )
            }
            sp.edit().putString("zones", arr.toString()).apply()
        }
}
