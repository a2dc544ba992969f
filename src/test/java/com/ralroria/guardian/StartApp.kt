package com.ralroria.guardian

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import controlroom.ControlRoom
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): hosts the app in Robolectric as a phone would. It starts the
 * stand-in control room on loopback, enters its address and a name in Settings and saves, opens
 * the launcher activity, runs GuardianService with every intent the app starts until it has
 * linked, and writes a screenshot of the screen to target/guardian-main.png. Its name matches no
 * test pattern, so only `-Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp {
    private val app get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<GuardianService>? = null

    /** Runs the main looper and hands the service each intent the app started. */
    private fun run() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            if (i.component?.className != GuardianService::class.java.name) continue
            val s = service ?: Robolectric.buildService(GuardianService::class.java, i).create().also { service = it }
            s.withIntent(i).startCommand(0, 1)
        }
    }

    @Test fun start() {
        val room = ControlRoom().start()
        println("Control room stand-in: ${room.url}")

        // Settings are saved first, so the service started by the save already has the room's
        // address.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<EditText>(R.id.serverUrl).setText(room.url)
        // The name comes from -Dname if it is given.
        settings.findViewById<EditText>(R.id.userName).setText(System.getProperty("name") ?: "Sam Lone")
        settings.findViewById<android.view.View>(R.id.saveButton).performClick()
        run()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val screen = Robolectric.buildActivity(cls, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        // Waits at most 10 seconds. If the link does not come up, the run carries on and prints
        // false.
        val end = System.currentTimeMillis() + 10_000
        while (!Bus.state.connected && System.currentTimeMillis() < end) { run(); Thread.sleep(20) }
        Thread.sleep(300); run()    // the recent alerts reply
        println("Linked: ${Bus.state.connected} as ${Prefs(app).deviceId} (${room.linked(Prefs(app).deviceId)} at the room)")

        val view = screen.window.decorView
        // The screenshot is sized to the decor view. Drawing real pixels depends on the NATIVE
        // graphics mode.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val file = File("target/guardian-main.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of ${cls.simpleName}: ${file.absolutePath}")
        // The service is destroyed before the room shuts down.
        service?.destroy()
        room.shutdown()
    }
}
