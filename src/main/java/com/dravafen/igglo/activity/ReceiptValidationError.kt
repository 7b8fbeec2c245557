/*
 * Thrown when the server rejects a receipt; it opens the validation-failed dialog.
 */
package com.dravafen.igglo.activity

class ReceiptValidationError: Exception()
