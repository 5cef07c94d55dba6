// Stand-in for Firebase AI Logic's types (com.google.firebase:firebase-ai, not served here): the
// response schema, the generation config and the backend that AiEngine names.
package com.google.firebase.ai.type

class Schema private constructor(
    val type: String,
    val properties: Map<String, Schema> = emptyMap(),
    val enum: List<String> = emptyList(),
    val items: Schema? = null,
) {
    companion object {
        fun obj(properties: Map<String, Schema>) = Schema("object", properties)
        fun enumeration(values: List<String>) = Schema("string", enum = values)
        fun array(items: Schema) = Schema("array", items = items)
        fun str() = Schema("string")
        fun numInt() = Schema("integer")
    }
}

class GenerationConfig {
    var responseMimeType: String? = null
    var responseSchema: Schema? = null
    var temperature: Float? = null
    var maxOutputTokens: Int? = null
}

fun generationConfig(init: GenerationConfig.() -> Unit): GenerationConfig = GenerationConfig().apply(init)

class GenerativeBackend private constructor(val name: String) {
    companion object {
        fun googleAI() = GenerativeBackend("googleAI")
    }
}
