// Stand-in for Google Places' AutocompleteActivityMode (places SDK), which can't be had here.
package com.google.android.libraries.places.widget.model

enum class AutocompleteActivityMode { FULLSCREEN, OVERLAY }
