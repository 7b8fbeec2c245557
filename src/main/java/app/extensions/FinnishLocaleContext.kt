/*
 * Wraps a context in one whose resources resolve with a copied configuration set to the Finnish
 * locale, leaving the base untouched.
 */
package app.extensions

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object FinnishLocaleContext {
	fun wrapContext(baseContext: Context): Context {
		val oldConfig = baseContext.resources.configuration
		val config = Configuration(oldConfig)

		config.setLocale(Locale("FI", "FI"))
		return baseContext.createConfigurationContext(config)
	}
}
