// The place list of the Google Places stand-in (places SDK), whose place search can't be reached
// here: a few dozen Finnish towns and Helsinki districts with the coordinates of their centres,
// plain geographic facts written for this stand-in, which AutocompleteActivity looks typed text up in.
package com.google.android.libraries.places.widget

import com.google.android.gms.maps.model.LatLng

/** A known place: its name, its address as the search lists it, its country code and its centre. */
internal class KnownPlace(val name: String, val address: String, val country: String, val latLng: LatLng)

internal object PlaceList {
    private fun town(name: String, lat: Double, lng: Double) =
        KnownPlace(name, "$name, Finland", "FI", LatLng(lat, lng))

    private fun helsinki(name: String, lat: Double, lng: Double) =
        KnownPlace(name, "$name, Helsinki, Finland", "FI", LatLng(lat, lng))

    private val places = listOf(
        town("Helsinki", 60.1699, 24.9384),
        town("Espoo", 60.2055, 24.6559),
        town("Vantaa", 60.2934, 25.0378),
        town("Tampere", 61.4978, 23.7610),
        town("Turku", 60.4518, 22.2666),
        town("Oulu", 65.0121, 25.4651),
        town("Jyväskylä", 62.2426, 25.7473),
        town("Lahti", 60.9827, 25.6612),
        town("Kuopio", 62.8924, 27.6770),
        town("Pori", 61.4851, 21.7974),
        town("Joensuu", 62.6010, 29.7636),
        town("Lappeenranta", 61.0587, 28.1887),
        town("Hämeenlinna", 60.9959, 24.4643),
        town("Vaasa", 63.0951, 21.6165),
        town("Rovaniemi", 66.5039, 25.7294),
        town("Seinäjoki", 62.7903, 22.8403),
        town("Kotka", 60.4664, 26.9458),
        town("Mikkeli", 61.6886, 27.2723),
        town("Porvoo", 60.3923, 25.6651),
        town("Kajaani", 64.2222, 27.7278),
        town("Kerava", 60.4034, 25.1050),
        town("Järvenpää", 60.4737, 25.0899),
        town("Hyvinkää", 60.6310, 24.8597),
        town("Salo", 60.3832, 23.1261),
        town("Kokkola", 63.8385, 23.1307),
        town("Rauma", 61.1287, 21.5110),
        helsinki("Kallio", 60.1841, 24.9497),
        helsinki("Hakaniemi", 60.1790, 24.9510),
        helsinki("Sörnäinen", 60.1870, 24.9610),
        helsinki("Kalasatama", 60.1875, 24.9775),
        helsinki("Vallila", 60.1950, 24.9560),
        helsinki("Kumpula", 60.2080, 24.9620),
        helsinki("Käpylä", 60.2150, 24.9490),
        helsinki("Arabianranta", 60.2090, 24.9780),
        helsinki("Kamppi", 60.1687, 24.9316),
        helsinki("Punavuori", 60.1613, 24.9385),
        helsinki("Eira", 60.1565, 24.9385),
        helsinki("Ullanlinna", 60.1590, 24.9490),
        helsinki("Kruununhaka", 60.1722, 24.9555),
        helsinki("Ruoholahti", 60.1630, 24.9150),
        helsinki("Jätkäsaari", 60.1580, 24.9150),
        helsinki("Töölö", 60.1820, 24.9190),
        helsinki("Pasila", 60.1990, 24.9330),
        helsinki("Munkkiniemi", 60.1980, 24.8770),
        helsinki("Lauttasaari", 60.1590, 24.8760),
        helsinki("Oulunkylä", 60.2290, 24.9660),
        helsinki("Pitäjänmäki", 60.2230, 24.8600),
        helsinki("Kannelmäki", 60.2390, 24.8770),
        helsinki("Malmi", 60.2510, 25.0110),
        helsinki("Herttoniemi", 60.1950, 25.0310),
        helsinki("Itäkeskus", 60.2100, 25.0810),
        helsinki("Vuosaari", 60.2090, 25.1440)
    )

    /** The places of the country (any, when null) whose name begins with the text, ignoring case. */
    fun search(text: String, country: String?): List<KnownPlace> {
        val query = text.trim()
        if (query.isEmpty()) return emptyList()
        return places.filter {
            (country == null || it.country.equals(country, ignoreCase = true)) && it.name.startsWith(query, ignoreCase = true)
        }
    }
}
