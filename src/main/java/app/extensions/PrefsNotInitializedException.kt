package app.extensions

/** Thrown when PrefsManager has not yet been initialized. */
class PrefsNotInitializedException : Error() {

}
