/*
 * Declares an OkHttpClient.Builder extension whose body is empty.
 */
package com.dravafen.igglo.util

fun okhttp3.OkHttpClient.Builder.consumeBody() {
}
