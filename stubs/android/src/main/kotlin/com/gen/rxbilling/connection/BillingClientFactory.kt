// Stand-in for RxBilling's BillingClientFactory (com.gen.rxbilling), which can't be had here.
package com.gen.rxbilling.connection

import android.content.Context

/** Where RxBillingImpl gets the application context from. */
class BillingClientFactory(val context: Context)
