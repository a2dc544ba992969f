package com.ralroria.guardian

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat

// Skeleton: the members its callers name; the trigger is filled in by its own issue.
class VoiceTrigger {
    companion object {
        fun hasMicPermission(ctx: Context): Boolean =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

        fun available(ctx: Context): Boolean = SpeechRecognizer.isRecognitionAvailable(ctx)

        @JvmStatic fun listenNow(trigger: VoiceTrigger) {}
    }
}
