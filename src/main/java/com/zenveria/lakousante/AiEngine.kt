/*
 * Turns a free-text visit note into a structured health answer. `structure` runs the danger-sign
 * checklist, redacts the note, checks Firebase setup, Gemini Nano status and connectivity, then
 * picks an inference mode and asks the model for JSON that matches `schema`. The checklist urgency
 * is applied on top of the model's answer, and `rulesOnly` builds a checklist-only answer whenever
 * setup, connectivity or generation fails. Firebase settings are read from `store.configJson` on
 * each call, and `ensureInit` (reached through `ready`) must succeed before `app` is used.
 */
package com.zenveria.lakousante

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.ai.InferenceMode
import com.google.firebase.ai.InferenceSource
import com.google.firebase.ai.OnDeviceConfig
import com.google.firebase.ai.ai
import com.google.firebase.ai.ondevice.DownloadStatus
import com.google.firebase.ai.ondevice.FirebaseAIOnDevice
import com.google.firebase.ai.ondevice.OnDeviceModelStatus
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.appcheck.AppCheckProvider
import com.google.firebase.appcheck.AppCheckToken
import com.google.firebase.appcheck.FirebaseAppCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Structures a visit note with Gemini Nano on the phone when it can, otherwise with
 * the cloud model through Firebase AI Logic. The note is redacted before any AI call,
 * and the danger-sign checklist sets a floor the answer cannot go below.
 */
class AiEngine(private val context: Context, private val store: Store, val api: LsApi) {

    /**
     * Used only to run App Check token fetches; the SupervisorJob keeps one failed child from
     * cancelling the scope.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stays null until `ensureInit` succeeds, then never changes; `structure` relies on it being
     * non-null once `ready()` has returned true.
     */
    private var app: FirebaseApp? = null

    /**
     * Forces the model's reply into one JSON object with these five fields, with urgency limited
     * to the values in `Health.URGENCY_ORDER`.
     */
    private val schema: Schema = Schema.obj(
        mapOf(
            "urgency" to Schema.enumeration(Health.URGENCY_ORDER),
            "danger_signs" to Schema.array(Schema.str()),
            "symptoms" to Schema.array(Schema.str()),
            "summary" to Schema.str(),
            "follow_up_days" to Schema.numInt()
        )
    )

    /**
     * Turns the suspending `api.appCheckToken()` call into the Task that App Check expects.
     * `getToken` returns a pending task at once and completes it later from the `io` scope.
     */
    private inner class ServerProvider : AppCheckProvider {
        override fun getToken(): Task<AppCheckToken> {
            val source = TaskCompletionSource<AppCheckToken>()
            io.launch {
                try {
                    val j = api.appCheckToken()
                    val tok = j.getString("token")
                    // `getString` and `getLong` throw if a field is missing; the catch below turns
                    // that into a failed Task instead of a crash.
                    val exp = j.getLong("expireTimeMillis")
                    source.setResult(object : AppCheckToken() {
                        override fun getToken() = tok
                        override fun getExpireTimeMillis() = exp
                    })
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            return source.task
        }
    }

    /**
     * Parsed fresh on every call, so a changed `configJson` takes effect without a restart;
     * invalid JSON throws `JSONException` to the caller.
     */
    private fun config(): JSONObject = JSONObject(store.configJson)

    val cloudModel: String get() = config().optString("cloudModel", "gemini-3.5-flash-lite")

    fun getDeviceLanguages(): List<String> {
        // Falls back to `["en"]` when the key is absent or the array is empty; for example
        // `{"deviceLanguages":["en","fr"]}` gives `[en, fr]`.
        val a = config().optJSONArray("deviceLanguages") ?: return listOf("en")
        val out = (0 until a.length()).map { a.optString(it) }
        return out.ifEmpty { listOf("en") }
    }

    /**
     * Synchronized so that concurrent callers cannot both initialise. Returns false when the
     * config has no "android" object; a missing appId, apiKey or projectId throws from
     * `getString`, while senderId is optional.
     */
    @Synchronized
    fun ensureInit(): Boolean {
        if (app != null) return true
        val android = config().optJSONObject("android") ?: return false
        val options = FirebaseOptions.Builder()
            .setApplicationId(android.getString("appId"))
            .setApiKey(android.getString("apiKey"))
            .setProjectId(android.getString("projectId"))
            .setGcmSenderId(android.optString("senderId"))
            .build()
        // Reuse an existing [DEFAULT] app instead of initialising it twice.
        // If a [DEFAULT] app already exists, the options built above are not applied to it.
        val a = FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
            ?: FirebaseApp.initializeApp(context, options)
        // The server-backed App Check provider is installed only when the config says "custom".
        if (config().optString("appCheck") == "custom") {
            FirebaseAppCheck.getInstance(a).installAppCheckProviderFactory { ServerProvider() }
        }
        app = a
        return true
    }

    /**
     * Turns any exception from `ensureInit`, such as a missing key or bad JSON, into false.
     */
    fun ready(): Boolean = runCatching { ensureInit() }.getOrDefault(false)

    /**
     * `structure` compares these strings, mainly "available"; any failed status check counts as
     * unavailable.
     */
    suspend fun modelStatus(): String = try {
        when (FirebaseAIOnDevice.checkStatus()) {
            OnDeviceModelStatus.AVAILABLE -> "available"
            OnDeviceModelStatus.DOWNLOADABLE -> "downloadable"
            OnDeviceModelStatus.DOWNLOADING -> "downloading"
            else -> "unavailable"
        }
    } catch (e: Throwable) { "unavailable" }

    fun download(): Flow<DownloadStatus> = FirebaseAIOnDevice.download()

    /**
     * A network that is connected but not validated counts as offline.
     */
    fun online(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * `ms` is the time elapsed since `structure` started, `redacted` is how many items redaction
     * removed, and `trace` holds readable steps for display.
     */
    data class Result(
        val answer: Health.Answer,
        val source: String,        // on_device | in_cloud | manual
        val ms: Long,
        val redacted: Int,
        val trace: List<String>
    )

    suspend fun structure(
        note: String,
        name: String,
        lang: String,
        ageBand: String,
        sex: String,
        pregnant: Boolean
    ): Result {
        val t0 = System.currentTimeMillis()
        val trace = mutableListOf<String>()

        // 1. The deterministic floor. No model, no network.
        val signs = Health.checkSigns(note)
        val floor = if (signs.isEmpty()) "nothing found"
                    else signs.joinToString(", ") { it.label }
        trace += "Danger-sign checklist on the phone: " + floor + "."

        // 2. Redact before anything could leave the device.
        val red = Health.redact(note, name)
        trace += "Removed ${red.count} name(s), phone number(s) or ID(s) on the phone before any AI call."

        /**
         * Starts at "home_care" and raises it for each sign; with no signs it stays "home_care".
         */
        val floorUrgency = signs.fold("home_care") { acc, s -> Health.maxUrgency(acc, s.level) }
        val connected = online()
        /**
         * The on-device status is queried only after Firebase setup succeeds; otherwise the trace
         * says "off".
         */
        val nano = if (ready()) modelStatus() else "off"
        trace += "Gemini Nano on this phone: $nano. Network: ${if (connected) "online" else "offline"}."

        if (!ready()) return rulesOnly(trace, signs, floorUrgency, t0, red,
            "Firebase keys are not set on the server yet, so only the checklist ran.")

        // 3. Mode selection.
        val mode: InferenceMode?
        if (lang !in getDeviceLanguages()) {
            mode = InferenceMode.PREFER_IN_CLOUD
            // Any non-device language other than "ht" is labelled French in the trace.
            trace += "Gemini Nano is validated for English only, so this " +
                (if (lang == "ht") "Kreyòl" else "French") + " note goes to the cloud with names removed (PREFER_IN_CLOUD)."
        } else {
            mode = InferenceMode.PREFER_ON_DEVICE
            trace += if (nano == "available")
                "English note: PREFER_ON_DEVICE, Gemini Nano answers here."
                else "English note, but Gemini Nano is not on this phone yet: the SDK falls back to the cloud (names removed)."
        }
        /**
         * Online means the mode chosen above; offline with Nano means ONLY_ON_DEVICE even for a
         * French note; offline without Nano means null, which leads to `rulesOnly`.
         */
        val chosen = if (connected) mode
            else if (nano == "available") { trace += "Offline: ONLY_ON_DEVICE."; InferenceMode.ONLY_ON_DEVICE }
            else null
        if (chosen == null) return rulesOnly(trace, signs, floorUrgency, t0, red,
            "Offline and no on-device model: only the checklist ran. The visit is saved and will sync later.")

        // 4. Generate, 90s cap.
        return try {
            // `app` is non-null here because `ready()` returned true above.
            val ai = Firebase.ai(app!!, backend = GenerativeBackend.googleAI())
            val model = ai.generativeModel(
                modelName = cloudModel,
                generationConfig = generationConfig {
                    responseMimeType = "application/json"
                    responseSchema = schema
                    temperature = 0.2f
                    maxOutputTokens = 400
                },
                onDeviceConfig = OnDeviceConfig(mode = chosen, maxOutputTokens = 256, temperature = 0.2f)
            )
            val prompt = Health.buildPrompt(red.text, ageBand, sex, pregnant, signs)
            // After 90,000 ms `withTimeout` throws, and the catch below returns the checklist-only
            // result.
            val resp = withTimeout(90_000) { model.generateContent(prompt) }
            // A null response text is parsed as an empty string.
            var a = Health.parse(resp.text ?: "")
            val source = if (resp.inferenceSource == InferenceSource.ON_DEVICE) "on_device" else "in_cloud"
            trace += if (source == "on_device") "Answered by Gemini Nano on this phone. Nothing left the phone."
                     else "Answered by $cloudModel in the cloud via Firebase AI Logic."

            // 5. The floor: the deterministic checklist can raise, never lower.
            val enforced = Health.maxUrgency(a.urgency, if (signs.isEmpty()) null else floorUrgency)
            if (enforced != a.urgency) {
                trace += "The checklist found \"${signs.first().label}\", so urgency was raised to " +
                    Health.URGENCY_TEXT[enforced]!!.first + ". The AI can never lower it."
                a = a.copy(urgency = enforced, followUpDays = if (enforced == "refer_now") 0 else a.followUpDays)
            }
            // When the model lists fewer than two danger signs, the checklist labels are appended,
            // duplicates are dropped ignoring case, and the list is capped at six. For example,
            // ["Fever"] plus ["fever", "Stiff neck"] gives ["Fever", "Stiff neck"].
            if (a.dangerSigns.size < 2) {
                val merged = (a.dangerSigns + signs.map { it.label })
                    .distinctBy { it.lowercase() }.take(6)
                a = a.copy(dangerSigns = merged)
            }
            Result(a, source, System.currentTimeMillis() - t0, red.count, trace)
        } catch (e: Throwable) {
            // Any failure in setup, generation or parsing ends here, with the exception message or
            // class name added to the trace.
            rulesOnly(trace, signs, floorUrgency, t0, red,
                "The AI did not answer (" + (e.message ?: e.javaClass.simpleName) + "). The checklist result is shown instead.")
        }
    }

    /**
     * Builds the answer from the checklist alone, with source "manual". With no signs the urgency
     * is "follow_up" rather than the "home_care" floor, and follow-up is in 2 days; "refer_now"
     * gets 0 days.
     */
    private fun rulesOnly(
        trace: MutableList<String>,
        signs: List<Health.Sign>,
        floorUrgency: String,
        t0: Long,
        red: Health.Redacted,
        why: String
    ): Result {
        trace += why
        val a = Health.Answer(
            urgency = if (signs.isEmpty()) "follow_up" else floorUrgency,
            dangerSigns = signs.map { it.label },
            symptoms = emptyList(),
            summary = "Recorded with the danger-sign checklist only. The full note is on the agent's phone.",
            followUpDays = if (floorUrgency == "refer_now") 0 else 2
        )
        return Result(a, "manual", System.currentTimeMillis() - t0, red.count, trace)
    }
}
