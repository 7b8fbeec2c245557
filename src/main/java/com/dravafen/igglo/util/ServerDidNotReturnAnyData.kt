/*
 * Exception whose message includes the requested Uri and the HTTP response code.
 */
package com.dravafen.igglo.util

import android.net.Uri

class ServerDidNotReturnAnyData(uri: Uri, responseCode: Int): Exception("Server did return any data for the requested URI($uri). Response code: $responseCode")
