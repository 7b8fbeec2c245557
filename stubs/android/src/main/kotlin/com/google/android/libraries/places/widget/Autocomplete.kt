// Stand-in for Google Places' Autocomplete widget (places SDK), which can't be had here.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

/** Starts the place search screen and reads the picked place from its result. */
object Autocomplete {
    internal const val EXTRA_PLACE = "com.google.android.libraries.places.widget.place"
    internal const val EXTRA_FIELDS = "com.google.android.libraries.places.widget.fields"
    internal const val EXTRA_COUNTRY = "com.google.android.libraries.places.widget.country"

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place =
        intent.getParcelableExtra(EXTRA_PLACE) ?: throw IllegalArgumentException("Intent holds no place")

    class IntentBuilder(private val mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {
        private var typeFilter: TypeFilter? = null
        private var country: String? = null

        fun setTypeFilter(filter: TypeFilter?): IntentBuilder = apply { typeFilter = filter }
        fun setCountry(country: String?): IntentBuilder = apply { this.country = country }

        // build drops mode and typeFilter, so the screen looks the same in both modes and lists
        // every kind of place, whereas the Places SDK shows an overlay for OVERLAY and limits
        // results to the filter's type.
        fun build(context: Context): Intent = Intent(context, AutocompleteActivity::class.java)
            .putExtra(EXTRA_FIELDS, fields.map { it.name }.toTypedArray())
            .putExtra(EXTRA_COUNTRY, country)
    }
}

/**
 * The place search screen: its list follows the typed text, looked up in the stand-in's place
 * list (PlaceList, limited to the country asked for), and a tapped result is returned with the
 * fields asked for.
 */
class AutocompleteActivity : Activity() {
    private var results: List<KnownPlace> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val country = intent.getStringExtra(Autocomplete.EXTRA_COUNTRY)
        val fields = intent.getStringArrayExtra(Autocomplete.EXTRA_FIELDS)?.toSet() ?: emptySet()
        val input = EditText(this).apply {
            isSingleLine = true
            hint = "Search"
            imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        val list = ListView(this).apply { this.adapter = adapter }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                results = PlaceList.search(s.toString(), country)
                adapter.clear()
                adapter.addAll(results.map { it.address })
            }
        })
        list.setOnItemClickListener { _, _, position, _ ->
            val found = results[position]
            // A place asked for with the ID field still gets no id, since this Place holds none,
            // while the Places SDK fills in the place id.
            val place = Place(
                if (Place.Field.NAME.name in fields) found.name else null,
                if (Place.Field.LAT_LNG.name in fields) found.latLng else null,
                if (Place.Field.ADDRESS.name in fields) found.address else null
            )
            setResult(RESULT_OK, Intent().putExtra(Autocomplete.EXTRA_PLACE, place))
            finish()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(input)
            addView(list)
        })
    }
}
