/*
 * Passes the note and patient details unchanged to engine.structure.
 */
package com.zenveria.lakousante

suspend fun MainActivity.structure(note: String, name: String, lang: String, ageBand: String, sex: String, pregnant: Boolean): AiEngine.Result {
    return engine.structure(note, name, lang, ageBand, sex, pregnant)
}
