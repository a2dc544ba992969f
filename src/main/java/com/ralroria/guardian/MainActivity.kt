package com.ralroria.guardian

import android.content.DialogInterface
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import okhttp3.OkHttpClient

// Skeleton: the members its callers name; the launcher screen itself is filled in by its own issue.
class MainActivity : AppCompatActivity() {
    val prefs by lazy { Prefs(this) }
    val http = OkHttpClient()
    lateinit var autoCheckinSwitch: CompoundButton

    fun renderZones() {}

    companion object {
        @JvmStatic fun onShiftEndClick(a: MainActivity, v: View) {}
        @JvmStatic fun onWelfare60Click(a: MainActivity, v: View) {}
        @JvmStatic fun onWelfareCheckinClick(a: MainActivity, v: View) {}
        @JvmStatic fun onWelfareExtendClick(a: MainActivity, v: View) {}
        @JvmStatic fun onWelfareStopClick(a: MainActivity, v: View) {}
        @JvmStatic fun onSettingsClick(a: MainActivity, v: View) {}
        @JvmStatic fun onIntelClick(a: MainActivity, v: View) {}
        @JvmStatic fun onTestClick(a: MainActivity, v: View) {}
        @JvmStatic fun onMessagesClick(a: MainActivity, v: View) {}
        @JvmStatic fun onRecentRefreshClick(a: MainActivity, v: View) {}
        @JvmStatic fun onCallNumberClick(a: MainActivity, v: View) {}
        @JvmStatic fun onUpgradeClick(a: MainActivity, v: View) {}
        @JvmStatic fun onWelfare15Click(a: MainActivity, v: View) {}
        @JvmStatic fun onWelfare30Click(a: MainActivity, v: View) {}
        @JvmStatic fun onCallDialClick(a: MainActivity, v: View) {}
        @JvmStatic fun onSaveZoneClick(a: MainActivity, v: View) {}
        @JvmStatic fun onVisitToggleClick(a: MainActivity, v: View) {}
        @JvmStatic fun onVisitOutClick(a: MainActivity, v: View) {}
        @JvmStatic fun onVisitStillClick(a: MainActivity, v: View) {}
        @JvmStatic fun onDialClick(a: MainActivity, v: View) {}
        @JvmStatic fun onAnswerClick(a: MainActivity, v: View) {}
        @JvmStatic fun onHangUpClick(a: MainActivity, v: View) {}
        @JvmStatic fun onCallMuteClick(a: MainActivity, v: View) {}
        @JvmStatic fun onSpeakerClick(a: MainActivity, v: View) {}
        @JvmStatic fun onSilentModeChanged(a: MainActivity, b: CompoundButton, checked: Boolean) {}
        @JvmStatic fun onManDownChanged(a: MainActivity, b: CompoundButton, checked: Boolean) {}
        @JvmStatic fun onPrealertChanged(a: MainActivity, b: CompoundButton, checked: Boolean) {}
        @JvmStatic fun onAutoCheckinChanged(a: MainActivity, b: CompoundButton, checked: Boolean) {}
        @JvmStatic fun onEndShiftConfirmed(a: MainActivity, d: DialogInterface, which: Int) {}
        @JvmStatic fun onCheckInSheetShow(dialog: AlertDialog, input: EditText, a: MainActivity, options: ArrayList<*>, group: RadioGroup, d: DialogInterface) {}
        @JvmStatic fun onCheckInConfirm(input: EditText, a: MainActivity, options: List<*>, group: RadioGroup, dialog: AlertDialog, v: View) {}
        @JvmStatic fun onRecentAlertClick(a: MainActivity, alert: RecentAlert, v: View) {}
        @JvmStatic fun onAlertsReceived(cb: (Any?) -> Unit, result: Any?) {}
        @JvmStatic fun invokeOnPlace(cb: (Any?) -> Unit, result: Any?) {}
        @JvmStatic fun runHoldFire(fire: () -> Unit, a: MainActivity) {}
        @JvmStatic fun fillField(field: EditText, text: String) {}
        @JvmStatic fun cancelAlert(a: MainActivity) {}
    }
}
