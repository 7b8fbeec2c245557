// Stand-in for Google Places' Place and TypeFilter (places SDK), which can't be had here.
package com.google.android.libraries.places.api.model

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

/** A found place: its name and position (the fields asked for; others stay null). */
class Place(val name: String?, val latLng: LatLng?, val address: String? = null) : Parcelable {

    enum class Field { ID, NAME, ADDRESS, LAT_LNG }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(address)
        out.writeInt(if (latLng != null) 1 else 0)
        latLng?.let {
            out.writeDouble(it.latitude)
            out.writeDouble(it.longitude)
        }
    }

    override fun toString(): String = "Place{name=$name, latLng=$latLng, address=$address}"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Place> = object : Parcelable.Creator<Place> {
            override fun createFromParcel(parcel: Parcel): Place {
                val name = parcel.readString()
                val address = parcel.readString()
                val latLng = if (parcel.readInt() == 1) LatLng(parcel.readDouble(), parcel.readDouble()) else null
                return Place(name, latLng, address)
            }

            override fun newArray(size: Int): Array<Place?> = arrayOfNulls(size)
        }
    }
}

/** Which kinds of places a search returns. */
enum class TypeFilter { ADDRESS, CITIES, ESTABLISHMENT, GEOCODE, REGIONS }
