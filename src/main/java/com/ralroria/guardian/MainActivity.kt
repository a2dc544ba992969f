package com.ralroria.guardian

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.util.Date
import java.util.TimeZone
import kotlin.math.roundToInt
import okhttp3.OkHttpClient

/**
 * The launcher screen: four tabs (home, check-in, map, more) over a tab bar. It follows Bus and
 * CommsStore and drives GuardianService. Alarms are raised and cancelled by holding a button, so
 * a brush against the screen raises nothing.
 */
class MainActivity : AppCompatActivity() {
    val prefs by lazy { Prefs(this) }
    val http = OkHttpClient()
    lateinit var autoCheckinSwitch: CompoundButton

    /** Play services' fused location: the map's fix, the visit place prefill and saved zones. */
    lateinit var fused: FusedLocationProviderClient

    private val handler = Handler(Looper.getMainLooper())
    /** The pending fire of the button being held, if any. */
    private var hold: Runnable? = null
    private var fix: Location? = null

    private val busListener: (Bus.State) -> Unit = { s -> render(s) }
    private val commsListener: () -> Unit = { renderUnread() }

    /** Once a second while the welfare timer or a connected call is running. */
    private val tick = object : Runnable {
        override fun run() {
            val s = Bus.state
            val left = (s.welfareEndsAt - System.currentTimeMillis()).coerceAtLeast(0)
            val ring = findViewById<RingTimerView>(R.id.ringTimer)
            // welfareSeconds is the full length, so the ring empties from full to nothing.
            ring.fraction = if (s.welfareSeconds > 0) left / (s.welfareSeconds * 1000f) else 0f
            // Whole seconds rounded up, so the dial reads 00:00 only once the time is up.
            val secs = (left + 999) / 1000
            ring.timeText = "%02d:%02d".format(secs / 60, secs % 60)
            ring.caption = getString(R.string.until_next_checkin)
            findViewById<TextView>(R.id.callBarStatus).text = CallUi.statusLine(this@MainActivity, s.call)
            if ((s.welfareEndsAt > 0 && left > 0) || s.call.stage == CallStage.CONNECTED) {
                handler.postDelayed(this, 1000)
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(L10n.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        fused = LocationServices.getFusedLocationProviderClient(this)

        listOf(R.id.tabBtnHome, R.id.tabBtnCheckin, R.id.tabBtnMap, R.id.tabBtnMore).forEachIndexed { i, id ->
            findViewById<View>(id).setOnClickListener { showTab(i) }
        }
        showTab(0)
        // The buttons in the order of MainActivityClickListener's actions 0 to 23.
        intArrayOf(
            R.id.shiftEndButton, R.id.welfare60, R.id.welfareCheckin, R.id.welfareExtend,
            R.id.welfareStop, R.id.settingsButton, R.id.intelButton, R.id.testButton,
            R.id.messagesButton, R.id.recentRefresh, R.id.callOfflineButton, R.id.upgradeButton,
            R.id.welfare15, R.id.welfare30, R.id.callBarTel, R.id.saveZoneButton,
            R.id.visitButton, R.id.visitLeftOut, R.id.visitLeftStill, R.id.callButton,
            R.id.callBarAnswer, R.id.callBarHangUp, R.id.callBarMute, R.id.callBarSpeaker
        ).forEachIndexed { action, id ->
            findViewById<View>(id).setOnClickListener(MainActivityClickListener(this, action))
        }

        // Switches take their stored value before their listener, so setting it sends nothing.
        autoCheckinSwitch = findViewById(R.id.autoCheckinSwitch)
        val switches = listOf(
            findViewById<CompoundButton>(R.id.silentSwitch) to prefs.silentMode,
            findViewById<CompoundButton>(R.id.manDownSwitch) to prefs.manDownEnabled,
            findViewById<CompoundButton>(R.id.prealertSwitch) to prefs.prealertEnabled,
            autoCheckinSwitch to prefs.autoCheckinEnabled
        )
        switches.forEachIndexed { action, (sw, on) ->
            sw.isChecked = on
            sw.setOnCheckedChangeListener(MainActivityCheckListener(this, action))
        }

        // Silent mode sends the SILENT action in place of SOS, as on the other screens.
        val sos = { send(this, if (prefs.silentMode) "SILENT" else "SOS") }
        setupHold(findViewById(R.id.sosButton), sos)
        setupHold(findViewById(R.id.callBarAlarm), sos)
        setupHold(findViewById(R.id.silentSosButton)) { send(this, "SILENT") }
        setupHold(findViewById(R.id.assistButton)) { send(this, "ASSIST") }
        setupHold(findViewById(R.id.cancelButton), null)

        renderZones()
        // Without a server and a name there is nothing to link to: settings come first.
        if (!prefs.configured) startActivity(Intent(this, SettingsActivity::class.java))
        else GuardianService.start(this)
        askPermissions()
    }

    override fun onStart() {
        super.onStart()
        Bus.listen(busListener)
        CommsStore.listen(commsListener)
        locate()
        loadRecent()
    }

    override fun onStop() {
        super.onStop()
        Bus.unlisten(busListener)
        CommsStore.unlisten(commsListener)
        handler.removeCallbacks(tick)
    }

    /** Clears a pending hold so it cannot fire after the activity is gone. */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

    private fun askPermissions() {
        // The microphone for the pre-alert buffer and calls, the camera for the stream the control
        // room may ask for.
        val wanted = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted += Manifest.permission.POST_NOTIFICATIONS
        val missing = wanted.filter {
            ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQ_PERMS)
    }

    /** A grant reaches the service, which starts what needed it (the pre-alert buffer). */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_PERMS && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) send(this, "RECONNECT")
    }

    private fun showTab(index: Int) {
        val pages = listOf(R.id.tabHome, R.id.tabCheckin, R.id.tabMap, R.id.tabMore)
        val labels = listOf(R.id.tabLabelHome, R.id.tabLabelCheckin, R.id.tabLabelMap, R.id.tabLabelMore)
        val icons = listOf(R.id.tabIconHome, R.id.tabIconCheckin, R.id.tabIconMap, R.id.tabIconMore)
        for (i in pages.indices) {
            findViewById<View>(pages[i]).visibility = if (i == index) View.VISIBLE else View.GONE
            val color = getColor(if (i == index) R.color.fg else R.color.dim)
            findViewById<TextView>(labels[i]).setTextColor(color)
            findViewById<View>(icons[i]).alpha = if (i == index) 1f else 0.5f
        }
        // The map asks for a fresh fix each time it is opened.
        if (index == 2) locate()
    }

    /**
     * A hold button: the action fires once the finger has stayed down for [HOLD_MS]; lifting
     * earlier withdraws it. A null [fire] is the cancel hold.
     */
    private fun setupHold(btn: Button, fire: (() -> Unit)?) {
        btn.setOnTouchListener { v, ev ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    v.isPressed = true
                    findViewById<TextView>(R.id.sosHint)
                        .setText(if (fire == null) R.string.keep_holding_cancel else R.string.keep_holding)
                    hold?.let { handler.removeCallbacks(it) }
                    hold = if (fire == null) TaskRunnable(4, this) else DispatchRunnable(fire, 5, this)
                    handler.postDelayed(hold!!, HOLD_MS)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    hold?.let { handler.removeCallbacks(it) }
                    hold = null
                    v.isPressed = false
                    render(Bus.state)
                    true
                }
                else -> false
            }
        }
    }

    // ---------------------------------------------------------------- rendering

    private fun render(s: Bus.State) {
        findViewById<TextView>(R.id.statusText).apply {
            setText(if (s.connected) R.string.connected else R.string.offline)
            setBackgroundResource(if (s.connected) R.drawable.banner_green_bg else R.drawable.banner_dim_bg)
        }
        findViewById<TextView>(R.id.homeSubtitle).text =
            s.wearer?.let { getString(R.string.shift_on, it.name) } ?: prefs.userName
        findViewById<View>(R.id.talkbackText).visibility = if (s.talkback) View.VISIBLE else View.GONE
        val sms = SMS_TEXT[s.smsState]
        findViewById<TextView>(R.id.smsStatusText).apply {
            visibility = if (sms != null) View.VISIBLE else View.GONE
            if (sms != null) setText(sms)
        }
        renderAlert(s)
        renderWelfare(s)
        renderVisit(s)
        renderMap(s)
        renderCall(s)
        renderShift(s)
        handler.removeCallbacks(tick)
        tick.run()
    }

    private fun renderAlert(s: Bus.State) {
        val active = s.alertActive
        val assist = s.alertType == "assist"
        findViewById<View>(R.id.alertBanner).visibility = if (active) View.VISIBLE else View.GONE
        // Sending until the server has it, then sent, then acknowledged by an operator.
        findViewById<TextView>(R.id.alertText).text = when {
            s.alertAcked -> if (assist) getString(R.string.assist_acked)
                            else getString(R.string.alert_received) + "\n" + getString(R.string.help_coming)
            s.alertDelivered -> getString(if (assist) R.string.assist_received else R.string.alert_sent)
            else -> getString(if (assist) R.string.assist_sending else R.string.alert_sending)
        }
        // Only an assist or a silent alarm can become a full SOS.
        findViewById<View>(R.id.upgradeButton).visibility =
            if (active && (assist || s.alertType == "silent")) View.VISIBLE else View.GONE
        findViewById<View>(R.id.sosButton).isEnabled = !active
        findViewById<View>(R.id.cancelButton).visibility = if (active) View.VISIBLE else View.GONE
        findViewById<View>(R.id.pillRow).visibility = if (active) View.GONE else View.VISIBLE
        findViewById<View>(R.id.testButton).visibility = if (active) View.GONE else View.VISIBLE
        // A running hold keeps its "keep holding" hint.
        if (hold == null) findViewById<TextView>(R.id.sosHint)
            .setText(if (active) R.string.hold_to_cancel else R.string.emergency_ready)
    }

    private fun renderWelfare(s: Bus.State) {
        val running = s.welfareEndsAt > 0
        findViewById<View>(R.id.welfareIdle).visibility = if (running) View.GONE else View.VISIBLE
        findViewById<View>(R.id.welfareRunning).visibility = if (running) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.autoTimerText).apply {
            visibility = if (s.zoneActive != null) View.VISIBLE else View.GONE
            text = s.zoneActive?.let { getString(R.string.auto_timer_fmt, it) }
        }
    }

    private fun renderVisit(s: Bus.State) {
        val v = s.visit
        findViewById<Button>(R.id.visitButton)
            .setText(if (v == null) R.string.site_check_in else R.string.site_check_out)
        findViewById<TextView>(R.id.visitSub).apply {
            visibility = if (v != null) View.VISIBLE else View.GONE
            text = v?.let { getString(R.string.site_at_since, it.place, VisitModel.since(it, TimeZone.getDefault())) }
        }
        val left = s.visitLeftPlace
        findViewById<View>(R.id.visitScrim).visibility = if (left != null) View.VISIBLE else View.GONE
        if (left != null) findViewById<TextView>(R.id.visitLeftText).text = getString(R.string.site_left_q, left)
    }

    private fun renderMap(s: Bus.State) {
        val visible = s.locationPolicy == "always"
        findViewById<View>(R.id.mapBanner)
            .setBackgroundResource(if (visible) R.drawable.banner_green_bg else R.drawable.banner_dim_bg)
        findViewById<View>(R.id.mapBannerDot).backgroundTintList =
            ColorStateList.valueOf(getColor(if (visible) R.color.green else R.color.faint))
        findViewById<TextView>(R.id.mapBannerText).setText(if (visible) R.string.map_visible else R.string.privacy_private)
        val zone = s.rtlsZone ?: s.zoneActive
        findViewById<TextView>(R.id.mapZoneText).apply {
            visibility = if (zone != null) View.VISIBLE else View.GONE
            text = zone?.let { getString(R.string.map_zone, it) }
        }
        val f = fix
        findViewById<TextView>(R.id.mapAccuracyText).text =
            if (f == null) getString(R.string.map_no_fix) else getString(R.string.map_accuracy, f.accuracy.roundToInt())
        // No site plan is loaded, so the view shows its grid with the hint.
        val plan = findViewById<FloorplanView>(R.id.floorplanView)
        plan.clearFix()
        plan.emptyHint = getString(if (f == null) R.string.map_no_fix else R.string.you_are_located)
    }

    private fun renderCall(s: Bus.State) {
        val c = s.call
        val ringing = c.stage == CallStage.RINGING_IN
        val number = prefs.callNumber
        findViewById<View>(R.id.callBar).visibility = if (c.stage != CallStage.IDLE) View.VISIBLE else View.GONE
        findViewById<View>(R.id.callBarNotice).visibility = if (c.notice) View.VISIBLE else View.GONE
        findViewById<View>(R.id.callBarButtons).visibility = if (c.live) View.VISIBLE else View.GONE
        findViewById<View>(R.id.callBarAnswer).visibility = if (ringing) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.callBarMute).apply {
            visibility = if (c.holdsMic) View.VISIBLE else View.GONE
            setText(if (s.callMuted) R.string.call_unmute else R.string.call_mute)
        }
        findViewById<Button>(R.id.callBarSpeaker).apply {
            visibility = if (c.live && !ringing) View.VISIBLE else View.GONE
            setText(if (s.callSpeaker) R.string.call_speaker_off else R.string.call_speaker)
        }
        findViewById<Button>(R.id.callBarHangUp).setText(if (ringing) R.string.call_decline else R.string.call_hang_up)
        // A call that failed or dropped offers the alarm and, with a number set, the phone.
        findViewById<View>(R.id.callBarAlarm).visibility = if (c.offersHelp) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.callBarTel).apply {
            visibility = if (c.offersHelp && number.isNotEmpty()) View.VISIBLE else View.GONE
            text = getString(R.string.call_offline_dial, number)
        }
        findViewById<View>(R.id.callButton).visibility = if (s.connected && !c.live) View.VISIBLE else View.GONE
        // Offline, the control room can still be reached by phone.
        val offline = if (!s.connected && number.isNotEmpty()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.callOfflineHint).visibility = offline
        findViewById<Button>(R.id.callOfflineButton).apply {
            visibility = offline
            text = getString(R.string.call_offline_dial, number)
        }
    }

    private fun renderShift(s: Bus.State) {
        findViewById<TextView>(R.id.shiftWho).apply {
            visibility = if (s.sharedDevices) View.VISIBLE else View.GONE
            text = s.wearer?.let { getString(R.string.shift_on, it.name) } ?: getString(R.string.shift_none)
        }
        findViewById<View>(R.id.shiftEndButton).visibility = if (s.wearer != null) View.VISIBLE else View.GONE
    }

    private fun renderUnread() {
        val n = CommsStore.thread.unreadCount()
        findViewById<Button>(R.id.messagesButton).text =
            if (n > 0) getString(R.string.msg_button_unread, n) else getString(R.string.msg_button)
        findViewById<TextView>(R.id.tabBadgeMore).apply {
            visibility = if (n > 0) View.VISIBLE else View.GONE
            text = n.toString()
        }
    }

    fun renderZones() {
        val zones = prefs.zones
        findViewById<TextView>(R.id.zoneInfo).text = getString(R.string.zones_count, zones.size) +
            zones.joinToString(", ", prefix = if (zones.isEmpty()) "" else ": ") { it.name }
    }

    // ---------------------------------------------------------------- recent alerts

    private fun loadRecent() {
        val list = findViewById<LinearLayout>(R.id.recentList)
        list.removeAllViews()
        list.addView(line(getString(R.string.recent_loading)))
        DebriefUploader.recentAlerts(this) { renderRecent(it) }
    }

    private fun renderRecent(all: List<RecentAlert>?) {
        if (isDestroyed) return
        val list = findViewById<LinearLayout>(R.id.recentList)
        list.removeAllViews()
        // Null means the server could not be asked.
        val shown = all?.let { RecentAlerts.visible(it) }
        if (shown.isNullOrEmpty()) {
            list.addView(line(getString(if (shown == null) R.string.recent_offline else R.string.recent_none)))
            return
        }
        for (alert in shown) {
            val status = when {
                DebriefUploader.pendingCount(this, alert.id) > 0 -> R.string.recent_pending
                alert.debriefs > 0 -> R.string.recent_has_account
                alert.skipped -> R.string.recent_skipped
                else -> R.string.recent_no_account
            }
            // The server may count in seconds or in milliseconds.
            val at = if (alert.createdAt in 1 until 100_000_000_000L) alert.createdAt * 1000 else alert.createdAt
            var text = DebriefActivity.typeLabel(alert.type).uppercase() + "  " +
                DateFormat.getDateFormat(this).format(Date(at)) + " " +
                DateFormat.getTimeFormat(this).format(Date(at)) + "\n" + getString(status)
            if (alert.canDebrief) {
                text += "  ·  " + getString(if (alert.debriefs > 0) R.string.recent_add_more else R.string.recent_add)
            }
            val row = line(text)
            row.setBackgroundResource(R.drawable.card_bg)
            if (alert.canDebrief) row.setOnClickListener(ActionClickListener(this, 0, alert))
            list.addView(row)
        }
    }

    private fun line(text: String): TextView {
        val pad = (10 * resources.displayMetrics.density).toInt()
        return TextView(this).apply {
            this.text = text
            setTextColor(getColor(R.color.fg))
            textSize = 14f
            setPadding(pad, pad, pad, pad)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = pad / 2 }
        }
    }

    // ---------------------------------------------------------------- location

    /** The map's fix: the last known location, redrawn on arrival. */
    private fun locate() = lastFix(0) { loc -> fix = loc; renderMap(Bus.state) }

    /**
     * Hands the last known location (or null) to [cb] through MainActivityCallback, the success
     * listener of Play services' task. Without the permission there is no fix.
     */
    fun lastFix(action: Int, cb: (Location?) -> Unit) {
        try {
            fused.lastLocation.addOnSuccessListener(MainActivityCallback(cb, action))
        } catch (_: SecurityException) {
            cb(null)
        }
    }

    // ---------------------------------------------------------------- sheets and dialogs

    /** The site check-in sheet: place, what the visit is for, and a timer. */
    private fun showCheckInSheet() {
        val pad = (20 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0) }
        val input = EditText(this).apply { setHint(R.string.site_place_hint); setSingleLine() }
        val activity = EditText(this).apply { id = R.id.activityInput; setHint(R.string.activity_hint); setSingleLine() }
        val group = RadioGroup(this)
        val options = ArrayList(VisitModel.TIMERS)
        listOf(R.string.site_timer_none, R.string.site_timer_30, R.string.site_timer_60, R.string.site_timer_120)
            .forEach { group.addView(RadioButton(this).apply { id = View.generateViewId(); setText(it) }) }
        group.check(group.getChildAt(0).id)
        box.addView(TextView(this).apply { setText(R.string.site_place_label) })
        box.addView(input)
        box.addView(activity)
        box.addView(TextView(this).apply { setText(R.string.site_timer_q); setPadding(0, pad / 2, 0, 0) })
        box.addView(group)
        // The confirm button is wired once shown, so a missing place keeps the sheet open.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.site_check_in)
            .setView(box)
            .setPositiveButton(R.string.site_check_in, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener(MainDialogShowListener(dialog, input, this, options, group))
        dialog.show()
    }

    /** Asks for the zone's name, then saves the current spot under it. */
    private fun askZoneName() {
        val input = EditText(this).apply { setSingleLine() }
        AlertDialog.Builder(this)
            .setTitle(R.string.set_zone_here)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = input.text.toString().trim()
                if (name.isEmpty()) Toast.makeText(this, R.string.zone_name_missing, Toast.LENGTH_SHORT).show()
                else lastFix(1, SetupZonesLocation(this, name))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun dialNumber() {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + prefs.callNumber)))
    }

    companion object {
        private const val REQ_PERMS = 1
        /** How long a hold button must be held down. */
        const val HOLD_MS = 1200L

        /** Bus.State.smsState to its line on the home tab. */
        private val SMS_TEXT = mapOf(
            "sending" to R.string.sms_sending, "sent" to R.string.sms_sent,
            "failed" to R.string.sms_failed, "no_sim" to R.string.sms_no_sim,
            "no_perm" to R.string.sms_no_perm
        )

        /** Hands the service one of its actions, named without the prefix. */
        private fun send(a: MainActivity, action: String) = GuardianService.start(a, GuardianService.ACTION + action)

        private fun send(a: MainActivity, action: String, minutes: Int) =
            GuardianService.start(a, GuardianService.intent(a, GuardianService.ACTION + action).putExtra("minutes", minutes))

        /** Shift end: asks first. */
        @JvmStatic fun onShiftEndClick(a: MainActivity, v: View) {
            AlertDialog.Builder(a)
                .setMessage(R.string.shift_end_confirm)
                .setPositiveButton(R.string.shift_end_yes, MainDialogClickListener(a))
                .setNegativeButton(R.string.shift_end_no, MainDialogClickListener(a))
                .show()
        }

        /** Both buttons of the shift-end dialog; only the positive one ends the shift. */
        @JvmStatic fun onEndShiftConfirmed(a: MainActivity, d: DialogInterface, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) send(a, "SHIFT_END")
        }

        @JvmStatic fun onWelfare15Click(a: MainActivity, v: View) = send(a, "WELFARE_START", 15)
        @JvmStatic fun onWelfare30Click(a: MainActivity, v: View) = send(a, "WELFARE_START", 30)
        @JvmStatic fun onWelfare60Click(a: MainActivity, v: View) = send(a, "WELFARE_START", 60)
        @JvmStatic fun onWelfareCheckinClick(a: MainActivity, v: View) = send(a, "WELFARE_CHECKIN")
        @JvmStatic fun onWelfareExtendClick(a: MainActivity, v: View) = send(a, "WELFARE_EXTEND", 15)
        @JvmStatic fun onWelfareStopClick(a: MainActivity, v: View) = send(a, "WELFARE_STOP")

        @JvmStatic fun onSettingsClick(a: MainActivity, v: View) =
            a.startActivity(Intent(a, SettingsActivity::class.java))
        @JvmStatic fun onIntelClick(a: MainActivity, v: View) =
            a.startActivity(Intent(a, IntelActivity::class.java))
        @JvmStatic fun onMessagesClick(a: MainActivity, v: View) =
            a.startActivity(Intent(a, MessagesActivity::class.java))

        @JvmStatic fun onTestClick(a: MainActivity, v: View) = send(a, "TEST")

        @JvmStatic fun onUpgradeClick(a: MainActivity, v: View) = send(a, "UPGRADE")

        @JvmStatic fun onRecentRefreshClick(a: MainActivity, v: View) = a.loadRecent()

        /** A recent alert: opens its debrief. */
        @JvmStatic fun onRecentAlertClick(a: MainActivity, alert: RecentAlert, v: View) =
            a.startActivity(DebriefActivity.intent(a, alert.id, alert.type))

        @JvmStatic fun onSaveZoneClick(a: MainActivity, v: View) = a.askZoneName()

        /** Checks in to a site, or out of the current one. */
        @JvmStatic fun onVisitToggleClick(a: MainActivity, v: View) {
            if (Bus.state.visit == null) a.showCheckInSheet() else send(a, "VISIT_OUT")
        }

        @JvmStatic fun onVisitOutClick(a: MainActivity, v: View) = send(a, "VISIT_OUT")
        @JvmStatic fun onVisitStillClick(a: MainActivity, v: View) = send(a, "VISIT_STILL")

        /** The phone numbers: offline on the more tab, and after a failed call in the call bar. */
        @JvmStatic fun onCallNumberClick(a: MainActivity, v: View) = a.dialNumber()
        @JvmStatic fun onCallDialClick(a: MainActivity, v: View) = a.dialNumber()

        /** A call to the control room over the link. */
        @JvmStatic fun onDialClick(a: MainActivity, v: View) = send(a, "CALL_DIAL")
        /** Answering opens the call screen, as the notification's answer does. */
        @JvmStatic fun onAnswerClick(a: MainActivity, v: View) =
            a.startActivity(IncomingCallActivity.intent(a, true))
        @JvmStatic fun onHangUpClick(a: MainActivity, v: View) =
            send(a, if (Bus.state.call.stage == CallStage.RINGING_IN) "CALL_DECLINE" else "CALL_HANGUP")
        @JvmStatic fun onCallMuteClick(a: MainActivity, v: View) = send(a, "CALL_MUTE")
        @JvmStatic fun onSpeakerClick(a: MainActivity, v: View) = send(a, "CALL_SPEAKER")

        @JvmStatic fun onSilentModeChanged(a: MainActivity, b: CompoundButton, checked: Boolean) {
            a.prefs.silentMode = checked
        }

        @JvmStatic fun onManDownChanged(a: MainActivity, b: CompoundButton, checked: Boolean) {
            a.prefs.manDownEnabled = checked
            send(a, "RECONNECT")
        }

        @JvmStatic fun onPrealertChanged(a: MainActivity, b: CompoundButton, checked: Boolean) {
            a.prefs.prealertEnabled = checked
            send(a, "RECONNECT")
        }

        @JvmStatic fun onAutoCheckinChanged(a: MainActivity, b: CompoundButton, checked: Boolean) {
            a.prefs.autoCheckinEnabled = checked
            send(a, "RECONNECT")
        }

        /** Wires the check-in sheet's confirm button and prefills the place from the last fix. */
        @JvmStatic fun onCheckInSheetShow(dialog: AlertDialog, input: EditText, a: MainActivity,
                                          options: ArrayList<Int>, group: RadioGroup, d: DialogInterface) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(FormClickListener(input, a, options, group, dialog, 0))
            DebriefRequests.httpBase(a.prefs.serverUrl)?.let { a.lastFix(1, PrefillPlaceLocation(it, a, input)) }
        }

        /** The sheet's confirm: a place is required; the timer is the checked option. */
        @JvmStatic fun onCheckInConfirm(input: EditText, a: MainActivity, options: List<Int>,
                                        group: RadioGroup, dialog: AlertDialog, v: View) {
            val place = VisitModel.cleanPlace(input.text.toString())
            if (place.isEmpty()) { input.error = a.getString(R.string.site_place_missing); return }
            val checked = group.indexOfChild(group.findViewById(group.checkedRadioButtonId))
            val note = dialog.findViewById<EditText>(R.id.activityInput)?.text?.toString()?.trim().orEmpty()
            GuardianService.start(a, GuardianService.intent(a, GuardianService.ACTION + "VISIT_IN")
                .putExtra("place", place)
                .putExtra("timerSeconds", options.getOrElse(checked) { 0 })
                .putExtra("activity", note))
            dialog.dismiss()
        }

        /** The map's fix arriving from Play services. */
        @JvmStatic fun onAlertsReceived(cb: (Location?) -> Unit, result: Any?) = cb(result as Location?)

        /** A fix for the place prefill or a zone arriving from Play services. */
        @JvmStatic fun invokeOnPlace(cb: (Location?) -> Unit, result: Any?) = cb(result as Location?)

        /** A hold that lasted: fires its action. */
        @JvmStatic fun runHoldFire(fire: () -> Unit, a: MainActivity) {
            a.hold = null
            a.window.decorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            fire()
        }

        /** The main-thread half of the place prefill: never overwrites what was typed meanwhile. */
        @JvmStatic fun fillField(field: EditText, text: String) {
            if (field.text.isNullOrEmpty()) { field.setText(text); field.setSelection(field.text.length) }
        }

        /** The cancel hold that lasted: ends the alarm. */
        @JvmStatic fun cancelAlert(a: MainActivity) {
            a.hold = null
            a.window.decorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            send(a, "CANCEL")
        }
    }
}
