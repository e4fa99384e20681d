/*
 * An exception carrying an API error code, a retry flag, a missing dependency and an HTTP status
 * that defaults to 200.
 */
package com.dalbedex.uragases

class RemoteApiException(
    val errorCode: String = "",
    val retryable: Boolean = false,
    val missingDependency: String = "",
    val httpCode: Int = 200,
    message: String,
) : Exception(message)
