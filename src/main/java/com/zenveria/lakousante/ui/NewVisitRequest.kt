/*
 * Passes the current form field values to the supplied structure function, stores its result, then
 * clears the busy flag.
 */
package com.zenveria.lakousante.ui

import androidx.compose.runtime.MutableState

import com.zenveria.lakousante.AiEngine

internal suspend fun NewVisitRequest(
    structure: suspend (String, String, String, String, String, Boolean) -> AiEngine.Result,
    note: MutableState<String>,
    name: MutableState<String>,
    lang: MutableState<String>,
    age: MutableState<String>,
    sex: MutableState<String>,
    pregnant: MutableState<Boolean>,
    result: MutableState<AiEngine.Result?>,
    busy: MutableState<Boolean>,
) {
    // Arguments go positionally as note, name, lang, age, sex, pregnant, so the lambda's
    // parameters must follow that order.
    result.value = structure(note.value, name.value, lang.value, age.value, sex.value, pregnant.value)
    // Runs only after structure returns, so busy stays set for the whole call.
    busy.value = false
}
