package com.ralroria.guardian

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat

/**
 * Voice trigger: keeps the platform speech recognizer listening and calls [onPhrase] when
 * [PhraseMatcher] finds [phrase] among what was heard. Every result or error starts the next
 * listening round, until [stop].
 */
class VoiceTrigger(
    private val context: Context,
    private val phrase: String,
    private val onPhrase: () -> Unit,
) : RecognitionListener {
    private val handler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    var running = false
        private set

    /** Opens the microphone; a no-op without the permission or a recognizer on the phone. */
    fun start() {
        // A second start while running would open a second recognizer; it returns instead.
        if (running || !hasMicPermission(context) || !available(context)) return
        // SpeechRecognizer must be created and driven from the main thread, where start is
        // expected to run.
        recognizer = SpeechRecognizer.createSpeechRecognizer(context).also { it.setRecognitionListener(this) }
        running = true
        listenNow(this)
    }

    /** Closes the microphone, so another user (a recording, a call) can have it. */
    fun stop() {
        running = false
        // Withdraws any pending relisten round, so none starts after stop.
        handler.removeCallbacksAndMessages(null)
        try { recognizer?.destroy() } catch (_: Exception) {}
        recognizer = null
    }

    private fun listenAgain() {
        // The 500 ms pause keeps a recognizer that errors at once from restarting in a tight loop.
        if (running) handler.postDelayed(TaskRunnable(9, this), RELISTEN_MS)
    }

    override fun onResults(results: Bundle?) {
        val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        // heard is null when the bundle carries no results; it is passed on as is.
        if (PhraseMatcher.anyMatches(heard, phrase)) onPhrase()
        listenAgain()
    }

    // No speech, no match and timeouts all end a round the same way: listen again.
    override fun onError(error: Int) = listenAgain()

    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}

    companion object {
        private const val RELISTEN_MS = 500L

        fun hasMicPermission(ctx: Context): Boolean =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

        fun available(ctx: Context): Boolean = SpeechRecognizer.isRecognitionAvailable(ctx)

        /** One listening round (posted as TaskRunnable action 9). */
        @JvmStatic fun listenNow(trigger: VoiceTrigger) {
            val r = trigger.recognizer ?: return
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            // A failed start schedules another round rather than ending the loop.
            try { r.startListening(intent) } catch (_: Exception) { trigger.listenAgain() }
        }
    }
}
