package com.ralroria.guardian

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Ask: sends a question to the server's ask endpoint and shows its answer, or the failure text.
 */
class IntelActivity : AppCompatActivity() {
    private val http = OkHttpClient()
    private lateinit var input: EditText
    private lateinit var answer: TextView

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(L10n.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intel)
        input = findViewById(R.id.questionInput)
        answer = findViewById(R.id.answerText)
        findViewById<Button>(R.id.askButton).setOnClickListener { ask() }
    }

    private fun ask() {
        val question = input.text.toString().trim()
        if (question.isEmpty()) return
        val prefs = Prefs(this)
        val failed = getString(R.string.ask_failed)
        val base = DebriefRequests.httpBase(prefs.serverUrl) ?: run { answer.text = failed; return }
        answer.setText(R.string.asking)
        val body = JSONObject().put("question", question).toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("$base/api/device/ask?deviceId=" + URLEncoder.encode(prefs.deviceId, "UTF-8"))
            .header("x-device-token", prefs.deviceToken).post(body).build()
        // The answer comes back on OkHttp's thread and is posted to the view.
        val view = answer
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                view.post(DispatchRunnable(view, 4, failed))
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-success reply, a body that is not JSON or an empty answer all show the
                // failure text.
                val text = response.use {
                    try { if (it.isSuccessful) it.body?.string()?.let { s -> JSONObject(s).optString("answer", "").ifEmpty { null } } else null }
                    catch (_: Exception) { null }
                }
                view.post(DispatchRunnable(view, 4, text ?: failed))
            }
        })
    }

    companion object {
        @JvmStatic fun showAnswer(view: TextView, text: String) { view.text = text }
    }
}
