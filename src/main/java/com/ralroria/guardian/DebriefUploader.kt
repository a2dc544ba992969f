/*
 * Sends debrief recordings, typed text and skip notices to the server, and fetches the device's
 * recent alerts. Each request builds its URL from the saved server URL through DebriefRequests,
 * carries the device token header, runs on OkHttp's threads, and hands its result to the caller's
 * callback on the main thread. Recordings start in a cache directory, keep moves them into a
 * persistent pending directory, and retryPending posts again whatever is still there. The shared
 * inFlight set stops one file from being posted twice at the same time.
 */
package com.ralroria.guardian

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

// Files a post-resolution debrief against the server's HTTP debrief endpoints
// (/api/device/alerts/:id/debrief and .../debrief-skip).
object DebriefUploader {

    /**
     * One client serves every request; the 60-second write timeout limits each stall while a
     * recording body is being sent.
     */
    private val http = OkHttpClient.Builder()
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * OkHttp runs its callbacks on background threads, so every result is posted through this
     * handler and reaches the caller on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the absolute paths of recordings being uploaded. It is added to on the caller's thread
     * and cleared on the main thread, so every access is synchronized.
     */
    private val inFlight = mutableSetOf<String>()

    private fun base(prefs: Prefs) = DebriefRequests.httpBase(prefs.serverUrl)

    // -- submitting ---------------------------------------------------------

    fun uploadRecording(ctx: Context, alertId: Long, file: File, cb: (DebriefOutcome, String?) -> Unit) {
        val prefs = Prefs(ctx)
        // A blank server URL makes httpBase return null, which is reported as RETRY so that any
        // pending file is kept.
        val root = base(prefs) ?: return cb(DebriefOutcome.RETRY, null)
        val key = file.absolutePath
        // Skip a file that is already being uploaded.
        if (!synchronized(inFlight) { inFlight.add(key) }) return
        // The content type comes from the extension, so "debrief-7-123.m4a" gives "audio/mp4". An
        // unknown extension also falls back to "audio/mp4".
        val body = file.asRequestBody(DebriefRequests.contentTypeFor(file.name).toMediaType())
        post(prefs, DebriefRequests.debriefUrl(root, alertId, prefs.deviceId), body) { outcome, msg ->
            synchronized(inFlight) { inFlight.remove(key) }
            // Only a retry should leave the file behind for the next pass.
            if (outcome != DebriefOutcome.RETRY) file.delete()
            cb(outcome, msg)
        }
    }

    fun uploadText(ctx: Context, alertId: Long, text: String, cb: (DebriefOutcome, String?) -> Unit) {
        val prefs = Prefs(ctx)
        val root = base(prefs) ?: return cb(DebriefOutcome.RETRY, null)
        // The text is trimmed and cut to TEXT_MAX characters before it is wrapped in a JSON
        // object.
        val body = JSONObject().put("text", DebriefRequests.cleanText(text))
            .toString().toRequestBody("application/json".toMediaType())
        post(prefs, DebriefRequests.debriefUrl(root, alertId, prefs.deviceId), body, cb)
    }

    fun skip(ctx: Context, alertId: Long, cb: (DebriefOutcome, String?) -> Unit = { _, _ -> }) {
        val prefs = Prefs(ctx)
        val root = base(prefs) ?: return cb(DebriefOutcome.RETRY, null)
        // The skip notice has an empty body. The default cb ignores the result.
        post(prefs, DebriefRequests.skipUrl(root, alertId, prefs.deviceId), ByteArray(0).toRequestBody(), cb)
    }

    private fun post(prefs: Prefs, url: String, body: RequestBody, cb: (DebriefOutcome, String?) -> Unit) {
        val req = Request.Builder()
            .url(url)
            .header("x-device-token", prefs.deviceToken)
            .post(body)
            .build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { cb(DebriefOutcome.RETRY, null) }
            }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response. The message is the JSON "error" field when it is
                // present and non-empty. It is null when that field is empty or missing, and also
                // when the body is not JSON.
                val message = response.use {
                    try { it.body?.string()?.let { s -> JSONObject(s).optString("error", "").ifEmpty { null } } }
                    catch (_: Exception) { null }
                }
                // The outcome depends only on the status code, whether or not a message was
                // parsed.
                val outcome = DebriefOutcome.of(response.code)
                main.post { cb(outcome, message) }
            }
        })
    }

    // -- pending recordings -------------------------------------------------
    //
    // Recordings are kept in a directory of our own until they are uploaded.

    fun newRecordingFile(ctx: Context, alertId: Long): File {
        // New recordings go to the cache directory and only become retryable once keep moves them
        // into pendingDir.
        val dir = File(ctx.cacheDir, "debrief-rec").apply { mkdirs() }
        return File(dir, DebriefRequests.pendingName(alertId, System.currentTimeMillis()))
    }

    fun pendingDir(ctx: Context) = File(ctx.filesDir, "debrief-pending").apply { mkdirs() }

    fun pendingCount(ctx: Context, alertId: Long): Int =
        pendingDir(ctx).listFiles()?.count {
            val k = DebriefRequests.parsePending(it.name)
            // Only our own named, non-empty files for this alert count.
            k != null && k.first == alertId && it.length() > 0L
        } ?: 0

    fun keep(ctx: Context, recorded: File): File {
        val kept = File(pendingDir(ctx), recorded.name)
        // The kept file keeps its name, so parsePending can still read its alert id and recording
        // time.
        if (!recorded.renameTo(kept)) {
            // Renaming can fail across filesystems. Fall back to copying.
            recorded.copyTo(kept, overwrite = true)
            recorded.delete()
        }
        return kept
    }

    // Cheap when there is nothing pending. Unparseable, expired and empty
    // files are deleted.
    fun retryPending(ctx: Context) {
        val now = System.currentTimeMillis()
        // A file named "debrief-7-T" is deleted once now minus T is more than 72 hours.
        for (file in pendingDir(ctx).listFiles() ?: return) {
            val key = DebriefRequests.parsePending(file.name)
            if (key == null || DebriefRequests.expired(key.second, now) || file.length() == 0L) {
                file.delete()
                continue
            }
            // The result is ignored here. uploadRecording deletes the file unless the outcome is
            // RETRY, and a file that is already in flight is skipped.
            uploadRecording(ctx.applicationContext, key.first, file) { _, _ -> }
        }
    }

    // -- reading alerts back ------------------------------------------------

    fun recentAlerts(ctx: Context, cb: (List<RecentAlert>?) -> Unit) {
        val prefs = Prefs(ctx)
        val root = base(prefs) ?: return cb(null)
        val req = Request.Builder()
            .url(DebriefRequests.recentUrl(root, prefs.deviceId))
            .header("x-device-token", prefs.deviceToken)
            .build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { cb(null) }
            }
            override fun onResponse(call: Call, response: Response) {
                // Only a successful status has its body read. Any other status gives a null list.
                val text = response.use {
                    if (it.isSuccessful) it.body?.string() else null
                }
                val alerts = text?.let {
                    // A missing "alerts" array gives an empty list, while a body that is not JSON
                    // gives null, so callers can tell "no alerts" from a failure.
                    try { parseRecent(JSONObject(it).optJSONArray("alerts")) }
                    catch (_: Exception) { null }
                }
                main.post { cb(alerts) }
            }
        })
    }

    // -- posted callbacks ---------------------------------------------------

    /** A failed debrief request: the caller is told to retry. */
    @JvmStatic fun invokeFailureCallback(cb: (DebriefOutcome, String?) -> Unit) = cb(DebriefOutcome.RETRY, null)

    /** A failed recent-alerts request. */
    @JvmStatic fun invokeFailureCallback(cb: (List<RecentAlert>?) -> Unit) = cb(null)

    /** The posted result of recentAlerts: the parsed list, or null. */
    @JvmStatic fun invokeAlertsCallback(cb: (List<RecentAlert>?) -> Unit, alerts: List<RecentAlert>?) = cb(alerts)

    internal fun parseRecent(arr: JSONArray?): List<RecentAlert> {
        if (arr == null) return emptyList()
        // Entries that are not objects are dropped. Missing fields default to 0, "" or false, and
        // resolved_at is null when the key is absent or holds JSON null.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            RecentAlert(
                o.optLong("id"),
                o.optString("type", ""),
                o.optString("status", ""),
                o.optLong("created_at", 0),
                if (o.isNull("resolved_at")) null else o.optLong("resolved_at"),
                o.optInt("debriefs", 0),
                o.optBoolean("skipped", false),
                o.optBoolean("canDebrief", false)
            )
        }
    }
}
