/*
 * Shows a full-screen list of countries the user can narrow by typing and pick from. The list is
 * built once when the view is created: Finland is pinned as a suggested entry, followed by every
 * ISO country code with its display name. Each text change in the filter box rebuilds the
 * adapter's items from that list, and tapping a row hands its code to the parent fragment and
 * closes the dialog.
 */
package app.profile.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.extensions.SortedListAdapter
import app.extensions.trimWhitespace
import com.dravafen.igglo.R
import com.dravafen.igglo.util.LogUtil
import com.jakewharton.rxbinding3.widget.textChanges
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import java.util.Locale

class CountrySelectionDialog : AnalyticsFragment() {

    private val logTag = "CountrySelectionDlg"

    /**
     * Created with the fragment, but only attached to the RecyclerView in onViewCreated;
     * filterCountries may update it before that.
     */
    private val adapter = CountryAdapter()

    /**
     * Assigned in onViewCreated, before the filter subscription starts, so filterCountries always
     * finds it initialized.
     */
    private lateinit var countries: List<Country>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_country_selection, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val locale = Locale("", "FI")

        // Finland therefore appears twice, once flagged suggested and once as a plain ISO entry;
        // the filter relies on the plain copy so the country is still findable.
        countries = listOf(Country(locale.country, locale.displayCountry, true)) +
                Locale.getISOCountries().map { Country(it, Locale("", it).displayCountry, false) }

        adapter.updateItems(countries)

        // RxBinding's textChanges emits the current text on subscribe, so the list is refreshed
        // once right away; trimming plus distinctUntilChanged skips refreshes when only
        // surrounding spaces change. The subscription is disposed when the view lifecycle reaches
        // ON_DESTROY.
        requireView().findViewById<EditText>(R.id.dialog_country_selection_filter_edit_text)
                .textChanges()
                .map { it.trimWhitespace() }
                .distinctUntilChanged()
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                .subscribe(
                        { filterCountries(it) },
                        { onFilterError(it) }
                )

        requireView().findViewById<RecyclerView>(R.id.country_list).run {
            adapter = this@CountrySelectionDialog.adapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun interface OnCountrySelectedListener {
        fun onCountrySelected(countryCode: String)
    }

    /**
     * Only a parent fragment that implements OnCountrySelectedListener is told; otherwise the
     * choice is dropped, but the dialog still closes.
     */
    private fun selectCountry(countryCode: String) {
        hideKeyboard()
        (parentFragment as? OnCountrySelectedListener)?.onCountrySelected(countryCode)
        dismiss()
    }

    /**
     * A non-empty search drops the suggested entry and matches code or name ignoring case; typing
     * "fi" keeps the plain FI row plus any name containing "fi".
     */
    private fun filterCountries(search: CharSequence) {
        if (search.isEmpty()) {
            adapter.updateItems(countries)
        } else {
            adapter.updateItems(countries
                    .filter { !it.suggested }
                    .filter { (code, name) -> code.contains(search, true) || name.contains(search, true) })
        }
    }

    private fun onFilterError(throwable: Throwable) {
        LogUtil.errorWithThrowable(logTag, "textChanges onError", throwable)
    }

    private inner class CountryAdapter : SortedListAdapter<Country, CountryAdapter.CountryViewHolder>(Country::class.java) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
            return CountryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_country, parent, false))
        }

        override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
            holder.bind(sortedList.get(position))
        }

        inner class CountryViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Holders are reused across rows, so bind overwrites this each time and the click
             * listener set once in init always sends the current row's code.
             */
            private var countryCode = ""

            init {
                itemView.setOnClickListener { selectCountry(countryCode) }
            }

            internal fun bind(country: Country) {
                (itemView as? TextView)?.text = country.name
                countryCode = country.code
            }
        }
    }
}
