/*
 * Builds the settings screen that edits the values kept in Prefs and tells GuardianService to pick
 * them up, mostly through a RECONNECT action and through a stop and start when the language
 * changes. onCreate fills the fields from Prefs and wires the listeners, and the save button
 * writes most fields back before finishing the activity. The switches, the enroll button and the
 * BLE pairing take effect as soon as they are used. Status lines for the wearable button and the
 * RTLS tag are redrawn from Bus.State, both at setup and through busListener, which is registered
 * only between onStart and onStop. Runtime permission requests for Bluetooth, SMS and the
 * microphone come back through onRequestPermissionsResult, keyed by the REQ_ codes.
 */
package com.ralroria.guardian

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Settings:
 *  - Server URL and enrolment with an enroll key
 *  - Wearable alarm button: scan for / pair / forget the BLE button this phone carries
 *  - Quuppa tag settings and RTLS self-test
 *  - Per-site trigger toggles and notes on why a trigger is off or cannot run
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    /**
     * A single OkHttp client shared by every enroll request made from this activity.
     */
    private val http = OkHttpClient()

    // Wearable alarm-button pairing state
    private lateinit var buttonStatus: TextView
    private lateinit var scanButton: Button
    private lateinit var forgetButton: Button
    private lateinit var showAllSwitch: SwitchCompat
    private lateinit var scanResults: LinearLayout
    /**
     * Runs on the main looper, so the scan timeout posted by startScan calls stopScan on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Device addresses already listed during the current scan, so each device gets one row no
     * matter how many advertisements it sends.
     */
    private val seen = mutableSetOf<String>()
    /**
     * Guards stopScan so it is a no-op unless a scan actually started, and lets the scan button
     * act as a toggle.
     */
    private var scanning = false

    override fun attachBaseContext(newBase: Context) {
        // The base context is swapped for the one L10n.wrap returns before anything else uses it,
        // so every string this activity loads comes through that context.
        super.attachBaseContext(L10n.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Show which build is installed.
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists from API 28 (P); older releases only have the deprecated int
            // versionCode, which is widened to Long so both branches give the same type.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            // If the package lookup throws, the catch leaves the version line with whatever text
            // the layout had.
            findViewById<TextView>(R.id.versionText).text = "Acme Safety ${pi.versionName} ($code)"
        } catch (e: Exception) { /* cosmetic only */ }

        prefs = Prefs(this)
        val serverUrl = findViewById<EditText>(R.id.serverUrl)
        val enrollKey = findViewById<EditText>(R.id.enrollKey)
        val deviceToken = findViewById<EditText>(R.id.deviceToken)
        val userName = findViewById<EditText>(R.id.userName)

        // Only the stored server URL, token and name are loaded back; the enroll key field always
        // starts empty.
        serverUrl.setText(prefs.serverUrl)
        deviceToken.setText(prefs.deviceToken)
        userName.setText(prefs.userName)
        findViewById<TextView>(R.id.deviceIdText).text = getString(R.string.device_id_fmt, prefs.deviceId)

        // ---- SMS fallback ----------------------------------------------
        val smsFallback = findViewById<EditText>(R.id.smsFallbackNumber)
        smsFallback.setText(prefs.smsFallbackNumber)
        renderSmsStatus()

        // ---- Enroll -----------------------------------------------------
        findViewById<Button>(R.id.enrollButton).setOnClickListener(
            FormClickListener(serverUrl, enrollKey, this, userName, deviceToken, 1))

        // ---- Quuppa -----------------------------------------------------
        val quuppaSwitch = findViewById<SwitchCompat>(R.id.quuppaSwitch)
        // The checked state is set before the listener is attached, so restoring the saved value
        // does not fire the toggle handler or send a RECONNECT.
        quuppaSwitch.isChecked = prefs.quuppaEnabled
        findViewById<EditText>(R.id.quuppaTagId).setText(prefs.quuppaTagId)
        renderQuuppaState(Bus.state)
        quuppaSwitch.setOnCheckedChangeListener(SettingsCheckListener(this, 0))
        findViewById<Button>(R.id.quuppaSelftestButton).setOnClickListener(SettingsClickListener(this, 2))

        // LANGUAGE -- "" sentinel for device default + one entry per explicitly supported tag.
        val spinner = findViewById<Spinner>(R.id.languageSpinner)
        val labels = listOf(getString(R.string.language_device_default)) +
            L10n.LANGUAGES.map { it.second }
        spinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, labels)
        // Example: if prefs.languageTag equals LANGUAGES[2].first, currentIdx is 2 and the spinner
        // selects position 3, because position 0 is the device-default entry. An empty or unknown
        // tag gives -1 and selects 0.
        val currentIdx = L10n.LANGUAGES.indexOfFirst { it.first == prefs.languageTag }
        spinner.setSelection(if (currentIdx >= 0) currentIdx + 1 else 0)

        findViewById<Button>(R.id.saveButton).setOnClickListener {
            prefs.serverUrl = serverUrl.text.toString()
            prefs.deviceToken = deviceToken.text.toString()
            prefs.userName = userName.text.toString()
            // Every character except digits and '+' is dropped, so "+41 (0) 79-123" is stored as
            // "+41079123".
            prefs.smsFallbackNumber = smsFallback.text.toString().filter { it.isDigit() || it == '+' }
            // A changed tag id must be 12 hex digits once ':' and '-' are removed.
            val tagId = findViewById<EditText>(R.id.quuppaTagId).text.toString().trim()
                .lowercase(Locale.ROOT).replace(":", "").replace("-", "")
            // Validation runs only when the tag id differs from the stored one. Example:
            // "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", which is 12 hex characters and is
            // accepted.
            if (tagId != prefs.quuppaTagId) {
                if (tagId.length == 12 && tagId.all { it in "0123456789abcdef" }) {
                    prefs.quuppaTagId = tagId
                } else {
                    Toast.makeText(this, R.string.quuppa_tag_invalid, Toast.LENGTH_LONG).show()
                    // By this point the server URL, token, name and SMS number have already been
                    // written. The early return skips only the language, the service restart and
                    // finish(), so the screen stays open for the tag to be corrected.
                    return@setOnClickListener
                }
            }
            // languageSpinner's options are L10n.LANGUAGES' names plus one
            // "device default" entry up front -- selecting it stores "",
            // anything else maps back by index into LANGUAGES.
            val selectedTag = if (spinner.selectedItemPosition > 0) L10n.LANGUAGES[spinner.selectedItemPosition - 1].first
                             else ""
            val languageChanged = selectedTag != prefs.languageTag
            prefs.languageTag = selectedTag
            // A language change restarts the service; otherwise it just reconnects.
            if (languageChanged) {
                // stopService is called before start, so the service is started again from scratch
                // instead of getting the RECONNECT action.
                stopService(Intent(this, GuardianService::class.java))
                GuardianService.start(this)
            } else {
                GuardianService.start(this, "com.ralroria.guardian.action.RECONNECT")
            }
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()
            // With an SMS number set but no permission yet, ask first; the result
            // callback below finishes the activity.
            if (prefs.effectiveSmsNumber.isNotEmpty() && !SmsFallback.permitted(this)
                    && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                // The SMS request is skipped on devices without the telephony feature, so those
                // devices finish straight away.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), REQ_SMS)
            } else {
                finish()
            }
        }

        setupWearableButton()
        setupTriggers()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQ_BT -> {
                // An empty grantResults array, which a cancelled dialog gives, counts as a denial.
                // The scan restarts only if both Bluetooth permissions were granted.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    startScan()
                } else {
                    Toast.makeText(this, R.string.bt_perm_needed, Toast.LENGTH_LONG).show()
                }
            }
            REQ_SMS -> {
                // The activity finishes whether or not the SMS permission was granted, because the
                // save itself has already happened.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.sms_fallback_no_perm, Toast.LENGTH_LONG).show()
                }
                finish()
            }
            REQ_MIC -> {
                // The trigger notes are redrawn and the service told to reconnect whatever the
                // microphone answer was, so the voice note shows the no-mic text if it was
                // refused.
                renderTriggerNotes()
                GuardianService.start(this, "com.ralroria.guardian.action.RECONNECT")
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The button and tag status views are bound in onCreate, which always runs before onStart
        // registers the listener that redraws them.
        Bus.listen(busListener)
    }

    override fun onStop() {
        super.onStop()
        Bus.unlisten(busListener)
        // Any scan still running is stopped, so the BLE scanner does not keep running while the
        // screen is not visible.
        stopScan()
    }

    /** Explains whether the SMS fallback is off, unavailable or which number it uses. */
    private fun renderSmsStatus() {
        val line = findViewById<TextView>(R.id.smsFallbackStatus) ?: return
        val number = prefs.effectiveSmsNumber
        val unavailable = SmsFallback.unavailableReason(this)
        // The branches are checked in order. A missing SIM or permission is reported only when
        // some number is in effect, and the server text is used when effectiveSmsNumber is
        // non-empty while no local number was typed in.
        line.text = when {
            number.isEmpty() -> getString(R.string.sms_fallback_off)
            unavailable == "no_sim" -> getString(R.string.sms_fallback_no_sim)
            unavailable == "no_perm" -> getString(R.string.sms_fallback_no_perm)
            prefs.smsFallbackNumber.isEmpty() -> getString(R.string.sms_fallback_server, number)
            else -> getString(R.string.sms_fallback_on, number)
        }
    }

    private fun durationText(ms: Long): String {
        // A negative duration prints "?".
        if (ms < 0) return "?"
        val s = ms / 1000
        // Whole units only, rounded down. Example: 90000 ms is 90 s and prints "1m", and 3725000
        // ms is 3725 s and prints "1h 2m" (3725 / 3600 = 1, 3725 % 3600 = 125, 125 / 60 = 2).
        return when {
            s < 60 -> "${s}s"
            s < 3600 -> "${s / 60}m"
            else -> "${s / 3600}h ${(s % 3600) / 60}m"
        }
    }

    private fun renderQuuppaState(state: Bus.State) {
        val statusText = findViewById<TextView>(R.id.quuppaStatus) ?: return
        // A disabled tag shows the off text whatever the Bus state holds. When active, the uptime
        // is added only if a start time is known (quuppaStartedAt > 0).
        statusText.text = when {
            !prefs.quuppaEnabled -> getString(R.string.quuppa_state_off)
            state.quuppaActive -> getString(R.string.quuppa_state_on) +
                if (state.quuppaStartedAt > 0) "\n" + getString(R.string.rtls_advertiser_uptime,
                    durationText(System.currentTimeMillis() - state.quuppaStartedAt)) else ""
            state.quuppaError.isNotEmpty() -> getString(R.string.quuppa_state_error, state.quuppaError)
            else -> getString(R.string.quuppa_state_starting)
        }

        val serverLine = findViewById<TextView>(R.id.quuppaServerStatus)
        val selftestBtn = findViewById<Button>(R.id.quuppaSelftestButton)
        val selftestResult = findViewById<TextView>(R.id.quuppaSelftestResult)
        // With the tag disabled, the server line and the self-test views are hidden and nothing
        // more is drawn.
        if (!prefs.quuppaEnabled) {
            serverLine?.visibility = View.GONE
            selftestBtn?.visibility = View.GONE
            selftestResult?.visibility = View.GONE
            return
        }
        serverLine?.visibility = View.VISIBLE
        selftestBtn?.visibility = View.VISIBLE

        if (serverLine != null) {
            // Any rtlsHealth value other than the four listed, including an empty one, shows the
            // waiting text in the dim colour.
            serverLine.text = when (state.rtlsHealth) {
                "covered" -> getString(R.string.rtls_server_covered,
                    if (state.rtlsZone.isNullOrEmpty()) "" else getString(R.string.rtls_server_covered_zone, state.rtlsZone))
                "stale" -> getString(R.string.rtls_server_stale, durationText(state.rtlsHeardAgeMs))
                "never" -> getString(R.string.rtls_server_never)
                "error" -> getString(R.string.rtls_server_error)
                else -> getString(R.string.rtls_server_waiting)
            }
            serverLine.setTextColor(getColor(
                when (state.rtlsHealth) {
                    "covered" -> R.color.green
                    "stale", "never", "error" -> R.color.red
                    else -> R.color.dim
                }))
        }

        // The button is disabled while a self-test runs, so only one is started at a time from
        // this screen.
        selftestBtn?.isEnabled = !state.rtlsSelftestRunning
        selftestBtn?.text = if (state.rtlsSelftestRunning) getString(R.string.rtls_selftest_running)
                            else getString(R.string.rtls_selftest_button)
        if (state.rtlsSelftestResult.isNotEmpty()) {
            selftestResult?.visibility = View.VISIBLE
            selftestResult?.text = state.rtlsSelftestResult
            // A result that starts with the U+2713 character is shown in green, and any other text
            // in red.
            selftestResult?.setTextColor(getColor(
                if (state.rtlsSelftestResult.startsWith("\u2713")) R.color.green else R.color.red))
        } else {
            selftestResult?.visibility = View.GONE
        }
    }

    // ---- triggers ----------------------------------------------------------

    /**
     * Explains for each alert trigger whether the site has it off, or why it
     * cannot run on this phone.
     */
    private fun renderTriggerNotes() {
        // Each note is read from the current triggerPolicy, so it is called again after every
        // trigger switch change and after the microphone permission result.
        val policy = prefs.triggerPolicy
        findViewById<TextView>(R.id.powerPressNote).text =
            if (!policy.sitePowerPress) getString(R.string.trigger_site_off)
            else getString(R.string.trigger_power_note)
        findViewById<TextView>(R.id.shakeNote).text = when {
            // normaliseShake turns siteShake into one of the modes compared here; any value other
            // than "off" or "always" falls through to the timer note.
            TriggerPolicy.normaliseShake(policy.siteShake) == "off" ->
                getString(R.string.trigger_site_off)
            TriggerPolicy.normaliseShake(policy.siteShake) == "always" ->
                getString(R.string.trigger_shake_always)
            else -> getString(R.string.trigger_shake_timer)
        }
        findViewById<TextView>(R.id.voiceNote).text = when {
            // A site that turns the hotword off takes priority. The missing-microphone and
            // unavailable notes appear only when hotwordOn is true, and otherwise the configured
            // phrase is shown.
            !policy.siteHotword -> getString(R.string.trigger_voice_site_off)
            policy.hotwordOn && !VoiceTrigger.hasMicPermission(this) ->
                getString(R.string.voice_trigger_no_mic)
            policy.hotwordOn && !VoiceTrigger.available(this) ->
                getString(R.string.voice_trigger_unavailable)
            else -> getString(R.string.trigger_voice_phrase, policy.phrase)
        }
    }

    private fun setupTriggers() {
        val policy = prefs.triggerPolicy

        val powerSwitch = findViewById<SwitchCompat>(R.id.powerPressSwitch)
        // A switch the site turns off is disabled but still shows the local choice. Each checked
        // state is set before its listener is attached, so setup does not trigger a save or a
        // reconnect.
        powerSwitch.isEnabled = policy.sitePowerPress
        powerSwitch.isChecked = policy.powerPressOn
        powerSwitch.setOnCheckedChangeListener(SettingsCheckListener(this, 1))

        val shakeSwitch = findViewById<SwitchCompat>(R.id.shakeSwitch)
        shakeSwitch.isEnabled = TriggerPolicy.normaliseShake(policy.siteShake) != "off"
        shakeSwitch.isChecked = policy.shakeMode != "off"
        shakeSwitch.setOnCheckedChangeListener(SettingsCheckListener(this, 2))

        val voiceSwitch = findViewById<SwitchCompat>(R.id.voiceSwitch)
        voiceSwitch.isEnabled = policy.siteHotword
        voiceSwitch.isChecked = policy.hotwordOn
        voiceSwitch.setOnCheckedChangeListener(SettingsCheckListener(this, 3))

        // The notes are drawn once here; after that the toggle handlers and the microphone result
        // redraw them.
        renderTriggerNotes()
    }

    // ---- wearable alarm button ---------------------------------------------

    private val busListener: (Bus.State) -> Unit = { st ->
        renderButtonState(st)
        renderQuuppaState(st)
    }

    /**
     * All five views are bound here; renderButtonState and the scan methods rely on these lateinit
     * fields.
     */
    private fun setupWearableButton() {
        buttonStatus = findViewById(R.id.buttonStatus)
        scanButton = findViewById(R.id.scanButton)
        forgetButton = findViewById(R.id.forgetButton)
        showAllSwitch = findViewById(R.id.showAllSwitch)
        scanResults = findViewById(R.id.scanResults)

        scanButton.setOnClickListener(SettingsClickListener(this, 0))
        forgetButton.setOnClickListener(SettingsClickListener(this, 1))
        renderButtonState(Bus.state)
    }

    @SuppressLint("MissingPermission")
    private fun startScan() {
        // When permissions are missing, ensureBtPermissions asks for them and returns false. The
        // REQ_BT result then calls startScan again.
        if (!ensureBtPermissions()) return
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (adapter == null || !adapter.isEnabled) {
            Toast.makeText(this, R.string.bt_off, Toast.LENGTH_SHORT).show(); return
        }
        // With no LE scanner the method returns silently, leaving scanning false.
        val leScanner = adapter.bluetoothLeScanner ?: return
        // Clearing seen along with the list lets devices from an earlier scan be listed again.
        seen.clear(); scanResults.removeAllViews()
        // A null filter list means no filtering, so "show all" lists every advertiser. Otherwise
        // only devices advertising ButtonLink.SERVICE_UUID are reported.
        val filters = if (showAllSwitch.isChecked) null else
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(ButtonLink.SERVICE_UUID)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // If startScan throws, the method returns before scanning is set, so no timeout is posted
        // and stopScan stays a no-op.
        try { leScanner.startScan(filters, settings, scanCallback) } catch (e: Exception) { return }
        scanning = true; scanButton.setText(R.string.button_scanning)
        // The scan stops itself after 12 seconds. stopScan cancels this pending callback if the
        // scan ends sooner.
        handler.postDelayed({ stopScan() }, 12_000)
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        if (!scanning) return
        // removeCallbacksAndMessages(null) clears everything on this handler, and the only thing
        // posted to it is the scan timeout.
        scanning = false; handler.removeCallbacksAndMessages(null)
        try {
            (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: Exception) {}
        scanButton.setText(R.string.button_scan)
    }

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val addr = result.device.address ?: return
            // Set.add returns false for an address already seen, which drops repeat advertisements
            // from the same device.
            if (!seen.add(addr)) return
            // The name comes from the scan record first, then from device.name, which can throw
            // SecurityException without the connect permission, and finally from the unnamed
            // placeholder.
            val name = result.scanRecord?.deviceName ?: try { result.device.name } catch (_: SecurityException) { null }
                ?: getString(R.string.button_unnamed)
            // Views are created and added only through runOnUiThread.
            runOnUiThread {
                val tv = Button(this@SettingsActivity)
                tv.text = "$name\n$addr"; tv.isAllCaps = false
                tv.setTextColor(getColor(R.color.fg))
                scanResults.addView(tv, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                // Tapping a row pairs with the address and name that were captured for that row.
                tv.setOnClickListener { pair(addr, name) }
            }
        }
    }

    /** Stores the chosen button locally and makes the service reconnect to it. */
    private fun pair(addr: String, name: String) {
        // The scan is stopped before the list is cleared, so no more results are added after a
        // device has been chosen.
        stopScan(); scanResults.removeAllViews()
        prefs.buttonMac = addr; prefs.buttonName = name
        // Only the MAC address and name are stored here; the connection itself is left to the
        // service after RECONNECT.
        GuardianService.start(this, "com.ralroria.guardian.action.RECONNECT")
        Toast.makeText(this, getString(R.string.button_paired_toast, name), Toast.LENGTH_LONG).show()
        renderButtonState(Bus.state)
    }

    private fun renderButtonState(st: Bus.State) {
        val mac = prefs.buttonMac
        buttonStatus.text = when {
            mac.isEmpty() -> getString(R.string.button_not_paired)
            else -> {
                // With no stored name the MAC stands in, so the status reads like
                // "AA:BB:CC:DD:EE:FF (AA:BB:CC:DD:EE:FF)".
                val who = prefs.buttonName.ifEmpty { mac }
                if (st.buttonConnected) getString(R.string.button_state_connected, "$who ($mac)")
                else getString(R.string.button_state_disconnected, "$who ($mac)")
            }
        }
        // The forget button is shown only while a MAC address is stored.
        forgetButton.visibility = if (mac.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun ensureBtPermissions(): Boolean {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12 (S),
        // so older releases skip the check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        // Only the permissions not yet granted are requested, and the caller treats any request as
        // "not yet".
        val need = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (need.isEmpty()) return true
        ActivityCompat.requestPermissions(this, need.toTypedArray(), REQ_BT)
        return false
    }

    /**
     * Sends the message to the UI thread, so it can be called from OkHttp callback threads.
     */
    private fun toast(msg: String) = runOnUiThread(DispatchRunnable(this, 8, msg))

    companion object {
        // Request codes that onRequestPermissionsResult uses to tell the Bluetooth, SMS and
        // microphone results apart.
        private const val REQ_BT = 2
        private const val REQ_SMS = 3
        private const val REQ_MIC = 4

        /**
         * The enroll button: posts the enroll key to the server and, on success, stores the
         * returned token with the server URL and name.
         */
        @JvmStatic fun onEnrollClick(serverUrl: EditText, enrollKey: EditText, a: SettingsActivity,
                                     userName: EditText, deviceToken: EditText, v: View) {
            val base = serverUrl.text.toString().trim().removeSuffix("/")
                .replace("ws://", "http://").replace("wss://", "https://")
            val key = enrollKey.text.toString().trim()
            // Both the server URL and the enroll key are required; the name falls back to the
            // device id below.
            if (base.isEmpty() || key.isEmpty()) {
                Toast.makeText(a, R.string.enroll_need_fields, Toast.LENGTH_SHORT).show(); return
            }
            val body = JSONObject()
                .put("enrollKey", key)
                .put("deviceId", a.prefs.deviceId)
                .put("name", userName.text.toString().trim().ifEmpty { a.prefs.deviceId })
                .toString().toRequestBody("application/json".toMediaType())

            // enqueue runs the request off the main thread, and both callbacks run on OkHttp's
            // threads, so all UI work goes through toast or runOnUiThread.
            a.http.newCall(Request.Builder().url("$base/api/enroll").post(body).build())
                .enqueue(object : Callback {
                    // Network errors show the exception message inside the enroll-failed text.
                    override fun onFailure(call: Call, e: IOException) = a.toast(a.getString(R.string.enroll_failed, e.message))
                    override fun onResponse(call: Call, response: Response) {
                        // use closes the response on every path, including the early return for
                        // non-2xx codes.
                        response.use {
                            if (!it.isSuccessful) { a.toast(a.getString(R.string.enroll_failed, "HTTP ${it.code}")); return }
                            // The token is read from the "token" field of the JSON response body.
                            val token = JSONObject(it.body!!.string()).getString("token")
                            a.runOnUiThread {
                                deviceToken.setText(token)
                                // Enrolment saves these values itself, without the save button. It
                                // stores the server URL field as typed, not the normalised base
                                // used for the request.
                                a.prefs.serverUrl = serverUrl.text.toString()
                                a.prefs.deviceToken = token
                                a.prefs.userName = userName.text.toString()
                                GuardianService.start(a, "com.ralroria.guardian.action.RECONNECT")
                                Toast.makeText(a, R.string.enrolled_ok, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                })
        }

        /** The Quuppa switch. */
        @JvmStatic fun onQuuppaToggled(a: SettingsActivity, b: CompoundButton, checked: Boolean) {
            // The choice is stored and sent to the service right away, without waiting for the
            // save button.
            a.prefs.quuppaEnabled = checked
            GuardianService.start(a, "com.ralroria.guardian.action.RECONNECT")
            a.renderQuuppaState(Bus.state)
        }

        /** The RTLS self-test button. */
        @JvmStatic fun onSelftestClick(a: SettingsActivity, v: View) {
            // Mark the self-test as running and clear the previous result before the service runs it.
            Bus.update { it.copy(rtlsSelftestRunning = true, rtlsSelftestResult = "") }
            // The service is asked to run the test, and its result is expected back through
            // Bus.State, which renderQuuppaState draws.
            GuardianService.start(a, "com.ralroria.guardian.action.RTLS_SELFTEST")
        }

        /** The power-press trigger switch. */
        @JvmStatic fun onPowerPressToggled(a: SettingsActivity, b: CompoundButton, checked: Boolean) {
            // Each trigger switch stores its local choice right away, redraws the notes and
            // reconnects the service.
            a.prefs.localPowerPress = checked
            a.renderTriggerNotes()
            GuardianService.start(a, "com.ralroria.guardian.action.RECONNECT")
        }

        /** The shake trigger switch. */
        @JvmStatic fun onShakeToggled(a: SettingsActivity, b: CompoundButton, checked: Boolean) {
            a.prefs.localShake = checked
            a.renderTriggerNotes()
            GuardianService.start(a, "com.ralroria.guardian.action.RECONNECT")
        }

        /** The voice trigger switch; turning it on asks for the microphone if needed. */
        @JvmStatic fun onVoiceToggled(a: SettingsActivity, b: CompoundButton, checked: Boolean) {
            a.prefs.localHotword = checked
            a.renderTriggerNotes()
            // Ask for the microphone as soon as the voice trigger is turned on.
            if (checked && !VoiceTrigger.hasMicPermission(a)) {
                // The answer comes back in onRequestPermissionsResult under REQ_MIC. The RECONNECT
                // below is sent without waiting for it, and the result handler sends another.
                ActivityCompat.requestPermissions(a, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
            }
            GuardianService.start(a, "com.ralroria.guardian.action.RECONNECT")
        }

        /** The scan button: stops a running scan, otherwise starts one. */
        @JvmStatic fun onScanButtonClick(a: SettingsActivity, v: View) {
            // The scanning flag decides which way the single scan button acts.
            if (a.scanning) a.stopScan() else a.startScan()
        }

        /** The forget button: drops the paired wearable button. */
        @JvmStatic fun onForgetClick(a: SettingsActivity, v: View) {
            // Both fields are cleared, so renderButtonState shows "not paired" and hides the
            // forget button.
            a.prefs.buttonMac = ""; a.prefs.buttonName = ""
            GuardianService.start(a, "com.ralroria.guardian.action.RECONNECT")
            a.renderButtonState(Bus.state)
        }

        /** The 12-second scan timeout. */
        @JvmStatic fun stopScanTask(a: SettingsActivity) = a.stopScan()

        /** The main-thread half of toast(). */
        @JvmStatic fun showMessage(a: SettingsActivity, msg: String) {
            // Shown with LENGTH_LONG.
            Toast.makeText(a, msg, Toast.LENGTH_LONG).show()
        }
    }
}
