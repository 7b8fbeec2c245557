/*
 * Holds an optional Profile mapper and updater, set directly or inside a builder lambda.
 */
package app.profile

import com.dravafen.igglo.model.Profile

class ProfileBuilder<T>(
        var mapper: ((Profile) -> T)?,
        var updater: ((Profile) -> Profile)?
        ) {
    constructor(builder: ProfileBuilder<T>.() -> Unit) : this(null, null) {
        builder(this)
    }
}
