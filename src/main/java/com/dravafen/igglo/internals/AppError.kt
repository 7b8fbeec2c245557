/*
 * An error payload for Moshi, holding a code, a description and optional structured data.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class AppError(
    val errorCode: String,
    val description: String,
    val data: AppErrorDataShape?,
)
