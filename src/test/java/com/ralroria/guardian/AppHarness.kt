package com.ralroria.guardian

import android.app.Application
import android.content.Intent
import android.os.Looper
import controlroom.ControlRoom
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Base for tests that run the app against the stand-in control room: starts [room], points the
 * server setting at it, and hosts GuardianService as the system would, handing it every intent
 * the app starts (Robolectric starts no service by itself).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    lateinit var room: ControlRoom
    lateinit var app: Application
    lateinit var prefs: Prefs
    /**
     * Null until the first intent for GuardianService arrives, and set back to null when the
     * service is stopped, so the next start builds a fresh service.
     */
    private var host: ServiceController<GuardianService>? = null
    /**
     * Each startCommand gets a new, rising start id, as the system numbers them.
     */
    private var starts = 0
    /**
     * Throws until some intent has been handed over, since the service is only created in pump.
     */
    val service: GuardianService get() = host!!.get()

    @Before fun startRoom() {
        app = RuntimeEnvironment.getApplication()
        room = ControlRoom().start()
        prefs = Prefs(app)
        prefs.serverUrl = room.url
        prefs.userName = "Sam Lone"
        // Bus and CommsStore outlive each test instance, so their state is reset here or one
        // test's call, alert or visit would leak into the next.
        Bus.update { Bus.State() }
        CommsStore.visitPrompt = null
        CommsStore.visitStatus = ""
    }

    @After fun stopRoom() {
        // Null when the test never started the service.
        host?.destroy()
        room.shutdown()
    }

    /** Starts the service as the screens do (action without its prefix, extras), then hands it over. */
    fun start(action: String? = null, extras: Intent.() -> Unit = {}) {
        if (action == null) GuardianService.start(app)
        else GuardianService.start(app, GuardianService.intent(app, GuardianService.ACTION + action).apply(extras))
        pump()
    }

    /** The next screen the app opened, waiting for it. */
    fun opened(): Intent {
        var i: Intent? = null
        until { i = shadowOf(app).nextStartedActivity; i != null }
        return i!!
    }

    /** Hands every intent the app started to the service, creating it on the first. */
    fun pump() {
        val sa = shadowOf(app)
        // A stop request is read before new starts, so stop-then-start within one pump ends with a
        // new service, not the destroyed one.
        if (sa.nextStoppedService?.component?.className == GuardianService::class.java.name) { host?.destroy(); host = null }
        while (true) {
            val i = sa.nextStartedService ?: break
            // Intents for any other service are taken off the queue and dropped.
            if (i.component?.className != GuardianService::class.java.name) continue
            val h = host ?: Robolectric.buildService(GuardianService::class.java, i).create().also { host = it }
            h.withIntent(i).startCommand(0, ++starts)
        }
    }

    /** Runs the main looper until [cond] holds (the link runs on real threads, so this polls). */
    fun until(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            // Runs posted main-thread work first, so results the link already delivered are
            // applied before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            pump()
            if (cond()) return
            // Checked after the condition, so a condition met on the last poll still passes.
            check(System.currentTimeMillis() < end) { "condition not met within $ms ms" }
            Thread.sleep(10)
        }
    }

    /** The next frame of type [t] the control room received, running the app meanwhile. */
    fun frame(t: String): JSONObject {
        var f: JSONObject? = null
        // With a zero wait, awaitFrame throws AssertionError when no such frame has arrived yet,
        // which counts as "not yet".
        until { f = try { room.awaitFrame(t, 0) } catch (_: AssertionError) { null }; f != null }
        return f!!
    }

    /** Destroys the service, as the system does when it stops it. */
    fun stopService() { host?.destroy(); host = null }

    /** Starts the service and waits for hello_ok. */
    fun linked() { start(); until { Bus.state.connected } }

    /** Moves the app's clock (Handler timers, CountDownTimers) on by [ms]. */
    fun later(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); pump() }
}
