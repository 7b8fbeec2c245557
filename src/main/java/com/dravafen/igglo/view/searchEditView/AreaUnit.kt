package com.dravafen.igglo.view.searchEditView

import com.squareup.moshi.JsonClass

/**
 * Unit of an apartment's area; read and written by constant name (OfferedApartment.area_unit).
 */
@JsonClass(generateAdapter = false)
enum class AreaUnit {
    METER,
    FEET,
    YARD
}
