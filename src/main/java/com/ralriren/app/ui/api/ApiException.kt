/*
 * Exception that carries a numeric code along with its message.
 */
package com.ralriren.app.ui.api

class ApiException(val code: Int, message: String) : Exception(message) {
    /**
     * True only for code 401, HTTP's Unauthorized status number.
     */
    val isUnauthorized: Boolean get() = code == 401
}
