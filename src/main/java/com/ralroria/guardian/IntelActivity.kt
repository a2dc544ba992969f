package com.ralroria.guardian

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

// Skeleton: the members its callers name; the screen is filled in by its own issue.
class IntelActivity : AppCompatActivity() {
    companion object {
        @JvmStatic fun showAnswer(view: TextView, text: String) {}
    }
}
