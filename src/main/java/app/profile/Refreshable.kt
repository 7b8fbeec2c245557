/*
 * Declares a contract with one no-argument method, run, returning nothing.
 */
package app.profile

public interface Refreshable {
    fun run()
}
