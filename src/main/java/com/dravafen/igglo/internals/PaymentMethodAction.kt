/*
 * Actions on a payment method; the only one is changing it.
 */
package com.dravafen.igglo.internals

enum class PaymentMethodAction { CHANGE_PAYMENT_METHOD }
