/*
 * Maps three area units (meter, feet and yard) to labels holding their localized square-unit
 * strings read from the app resources; a label prints as that string.
 */
package search.summary

import android.content.Context
import com.dravafen.igglo.R
import com.dravafen.igglo.view.searchEditView.AreaUnit

class AreaUnitLabel (unit : AreaUnit,  val localizedUnit : String) {

    /**
     * Prints just the localized text, not the unit.
     */
    override fun toString(): String {
        return localizedUnit
    }

    companion object {
        fun createLabels(context : Context) : Map<AreaUnit, AreaUnitLabel>{
            val meters = AreaUnit.METER;
            val metersString = context.getResources().getString(R.string.generic_area_unit_square_meters)

            val feet = AreaUnit.FEET;
            val feetString = context.getResources().getString(R.string.generic_area_unit_square_feet)

            val yards = AreaUnit.YARD;
            val yardsString = context.getResources().getString(R.string.generic_area_unit_square_yards)

            // Only these three units get an entry, so looking up any other unit returns null.
            return mapOf(
                meters to AreaUnitLabel(meters, metersString),
                feet to AreaUnitLabel(feet, feetString),
                yards to AreaUnitLabel(yards, yardsString),
            );
        }
    }
}
