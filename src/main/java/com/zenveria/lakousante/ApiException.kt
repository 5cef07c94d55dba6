package com.zenveria.lakousante

/** An error answer from the server: its error code (such as bad_login or signed_out) and message. */
class ApiException(val code: String, override val message: String) : Exception(message)
