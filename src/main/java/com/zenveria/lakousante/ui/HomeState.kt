/*
 * Immutable home-screen snapshot; downloadPct and message are the only fields that may be null.
 */
package com.zenveria.lakousante.ui

data class HomeState(
    val user: String,
    val zone: String,
    val modelStatus: String,
    val downloadPct: Int?,
    val online: Boolean,
    val syncing: Boolean,
    val lastSync: String,
    val message: String?,
)
