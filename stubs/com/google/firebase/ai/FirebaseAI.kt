// Stand-in for Firebase AI Logic (com.google.firebase:firebase-ai with its on-device part, not served
// here). It holds no model: the answer is JSON with the schema's keys, built from the prompt it is
// given. The device answers when the mode asks for it first and Gemini Nano is available; otherwise
// the cloud side answers, after fetching an App Check token where a provider is installed.
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.ai.ondevice.FirebaseAIOnDevice
import com.google.firebase.ai.ondevice.OnDeviceModelStatus
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.appcheck.FirebaseAppCheck
import org.json.JSONArray
import org.json.JSONObject

enum class InferenceMode { PREFER_ON_DEVICE, ONLY_ON_DEVICE, PREFER_IN_CLOUD }

enum class InferenceSource { ON_DEVICE, IN_CLOUD }

class OnDeviceConfig(val mode: InferenceMode, val maxOutputTokens: Int? = null, val temperature: Float? = null)

class GenerateContentResponse(val text: String?, val inferenceSource: InferenceSource)

fun Firebase.ai(app: FirebaseApp, backend: GenerativeBackend): FirebaseAI = FirebaseAI(app)

class FirebaseAI internal constructor(private val app: FirebaseApp) {
    fun generativeModel(
        modelName: String,
        generationConfig: GenerationConfig? = null,
        onDeviceConfig: OnDeviceConfig? = null,
    ) = GenerativeModel(app, generationConfig, onDeviceConfig?.mode ?: InferenceMode.PREFER_IN_CLOUD)
}

class GenerativeModel internal constructor(
    private val app: FirebaseApp,
    private val config: GenerationConfig?,
    private val mode: InferenceMode,
) {
    suspend fun generateContent(prompt: String): GenerateContentResponse {
        val onDevice = mode != InferenceMode.PREFER_IN_CLOUD &&
            FirebaseAIOnDevice.checkStatus() == OnDeviceModelStatus.AVAILABLE
        if (!onDevice) {
            check(mode != InferenceMode.ONLY_ON_DEVICE) { "Gemini Nano is not available on this device." }
            FirebaseAppCheck.getInstance(app).getAppCheckToken()
        }
        return GenerateContentResponse(answer(prompt), if (onDevice) InferenceSource.ON_DEVICE else InferenceSource.IN_CLOUD)
    }

    private fun answer(prompt: String): String {
        val lines = prompt.lines()
        val note = lines.dropWhile { it != "\"\"\"" }.drop(1).takeWhile { it != "\"\"\"" }.joinToString(" ")
        val found = lines.firstOrNull { it.startsWith("A checklist already found: ") }
            ?.substringAfter(": ")?.removeSuffix(".")?.split("; ")?.filter { it != "nothing" }.orEmpty()
        val sentences = note.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
        val out = JSONObject()
        config?.responseSchema?.properties?.forEach { (key, schema) ->
            out.put(key, when {
                // The more the checklist found, the more urgent the level.
                schema.enum.isNotEmpty() -> schema.enum[found.size.coerceAtMost(schema.enum.size - 1)]
                schema.type == "array" -> JSONArray(if ("sign" in key) found else sentences.drop(1))
                schema.type == "integer" -> Regex("\\d+").find(note)?.value?.toInt() ?: 0
                else -> sentences.firstOrNull().orEmpty()
            })
        }
        return out.toString()
    }
}
