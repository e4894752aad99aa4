/*
 * Holds the three outcomes of an Api call: a parsed reply, a failure message, or session expiry.
 */
package net.dalrivik.posnative

import com.google.gson.JsonObject

sealed class ApiResult {
    class Ok(val code: Int, val msg: String, val data: JsonObject?) : ApiResult() {
        override fun toString() = "Ok(code=$code,msg=$msg)"
    }
    class NetError(val message: String) : ApiResult()
    object AuthExpired : ApiResult()
}
