package com.zenveria.lakousante

suspend fun MainActivity.structure(model: String, healthPost: String, malaria: String, date: String, comment: String, has: Boolean): AiEngine.Result {
    // All arguments go to engine unchanged, in the same order.
    return engine.structure(model, healthPost, malaria, date, comment, has)
}
