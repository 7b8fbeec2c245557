// Stand-in for Stripe's BillingAddressFields (stripe-android), which can't be had here.
package com.stripe.android.view

/** How much of the billing address a card form asks for. */
enum class BillingAddressFields { None, PostalCode, Full }
