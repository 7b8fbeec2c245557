/*
 * Reads and writes HistoryItem as a JSON object with eight fixed keys, using Moshi adapters
 * fetched once when the adapter is built. fromJson matches each key against the options table,
 * records in a bit mask which keys appeared, then builds the item either directly or through the
 * defaults constructor, which it looks up by reflection and caches. toJson writes all eight keys
 * in the same order every time, and passes null values to the nullable adapters.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Calendar

class HistoryItemJsonAdapter(moshi: Moshi) : JsonAdapter<HistoryItem>() {
    @Volatile
    private var constructorRef: Constructor<HistoryItem>? = null

    /**
     * A key's position in this list is the index selectName returns and the when branches match,
     * so reordering the list means changing those branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "item_id",
        "from",
        "to",
        "address",
        "city",
        "postal_code",
        "country",
        "region"
    )
    /**
     * This uses the same lookup as stringAdapter; only item_id's result may stay null, while reads
     * through stringAdapter throw on a JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "item_id")
    private val nullableCalendarAdapter: JsonAdapter<Calendar?> =
        moshi.adapter(Calendar::class.java, emptySet(), "from")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "address")

    override fun fromJson(reader: JsonReader): HistoryItem {
        reader.beginObject()
        // Each cleared bit marks a property that was present in the JSON; set bits take their defaults.
        var mask = -1
        var itemId: String? = null
        var from: Calendar? = null
        var to: Calendar? = null
        var address: String? = null
        var city: String? = null
        var postalCode: String? = null
        var country: String? = null
        var region: String? = null
        while (reader.hasNext()) {
            // selectName returns -1 for keys not in options, and those are skipped with their
            // values; a repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                0 -> {
                    itemId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    from = nullableCalendarAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    to = nullableCalendarAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    // A key that is present but holds null fails here rather than falling back to
                    // the empty-string default.
                    address = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("address", "address", reader)
                    mask = mask and 8.inv()
                }
                4 -> {
                    city = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("city", "city", reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    postalCode = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("postal_code", "postal_code", reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    country = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("country", "country", reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    region = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("region", "region", reader)
                    mask = mask and 0x80.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -256 means all eight low bits were cleared, so every key was present and the casts below
        // cannot meet a null. Example: an object missing only city leaves bit 0x10 set, so mask is
        // -240 and the constructor path runs.
        if (mask == -256) {
            return HistoryItem(
                item_id = itemId,
                from = from,
                to = to,
                address = address as String,
                city = city as String,
                postal_code = postalCode as String,
                country = country as String,
                region = region as String
            )
        }
        // Some properties were absent: use the synthetic constructor that applies the defaults.
        val localConstructor: Constructor<HistoryItem> = this.constructorRef
            ?: HistoryItem::class.java.getDeclaredConstructor(
                String::class.java,
                Calendar::class.java,
                Calendar::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The constructor uses each set bit in mask to replace the matching argument with its
        // declared default, and the trailing null fills the marker parameter.
        return localConstructor.newInstance(
            itemId,
            from,
            to,
            address,
            city,
            postalCode,
            country,
            region,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: HistoryItem?) {
        // A null item is rejected here, so a caller that needs null output must wrap the adapter
        // with nullSafe.
        value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("item_id")
        nullableStringAdapter.toJson(writer, value.item_id)
        writer.name("from")
        nullableCalendarAdapter.toJson(writer, value.from)
        writer.name("to")
        nullableCalendarAdapter.toJson(writer, value.to)
        writer.name("address")
        stringAdapter.toJson(writer, value.address)
        writer.name("city")
        stringAdapter.toJson(writer, value.city)
        writer.name("postal_code")
        stringAdapter.toJson(writer, value.postal_code)
        writer.name("country")
        stringAdapter.toJson(writer, value.country)
        writer.name("region")
        stringAdapter.toJson(writer, value.region)
        writer.endObject()
    }

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("HistoryItem").append(')')
    }
}
