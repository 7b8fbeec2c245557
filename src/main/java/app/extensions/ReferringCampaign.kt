/*
 * Holds a referring campaign's id with an optional title and text.
 */
package app.extensions

data class ReferringCampaign(val id: String, val title: String?, val text: String?)
