package com.dravafen.igglo.internals

/**
 * Exception thrown when the user canceled retrying an unsuccessful network operation.
 * */
class NetworkOperationCanceled(originalCause: Throwable) : Exception(
    "User canceled retrying of an unsuccessful network operation",
    originalCause
)
