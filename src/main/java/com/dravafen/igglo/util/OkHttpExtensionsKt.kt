package com.dravafen.igglo.util

/**
 * The body is empty, so calling this has no effect on the receiver.
 */
fun ah.b0_2.a_2.consumeBody() {
}
