// Stand-in for Google Play services' OssLicensesMenuActivity (play-services-oss-licenses), which
// can't be had here.
package com.google.android.gms.oss.licenses

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * Lists the open-source libraries named in the raw resource third_party_license_metadata (one
 * "offset:length name" entry per line, as the licenses build step writes it); the "title" extra
 * is the screen title.
 */
class OssLicensesMenuActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("title")?.let { title = it }
        val names = readLibraryNames()
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(this@OssLicensesMenuActivity, android.R.layout.simple_list_item_1, names)
        })
    }

    private fun readLibraryNames(): List<String> {
        val id = resources.getIdentifier("third_party_license_metadata", "raw", packageName)
        if (id == 0) return emptyList()
        return resources.openRawResource(id).bufferedReader().useLines { lines ->
            lines.mapNotNull { line -> line.substringAfter(' ', "").takeIf { it.isNotBlank() } }
                .sortedBy { it.lowercase() }
                .toList()
        }
    }
}
