/*
 * Decides whether a code point belongs to a Unicode block treated as symbols, using android.icu
 * block lookup. The block set depends on the running API level: API 26 and up adds one block to
 * the API 24 list, and older versions report false for everything. For example, U+2192 lies in
 * ARROWS and U+1F600 in EMOTICONS, so both count, while 'A' in BASIC_LATIN does not.
 */
package com.dravafen.igglo.util

import android.annotation.TargetApi
import android.icu.lang.UCharacter
import android.os.Build

fun isSymbolCodePoint(cp: Int): Boolean {
    return when {
        // The O branch is checked first so that API 26+ devices get the larger list; below N,
        // android.icu is not available, so the result is false.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> UCharacter.UnicodeBlock.of(cp) in blocksApi26()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> UCharacter.UnicodeBlock.of(cp) in blocksApi24()
        else -> false
    }
}

/**
 * A new list is built on every call, and membership is a linear scan over it. GENERAL_PUNCTUATION
 * and CJK_SYMBOLS_AND_PUNCTUATION make punctuation count as well.
 */
@TargetApi(24)
private fun blocksApi24() = listOf(
        UCharacter.UnicodeBlock.ALCHEMICAL_SYMBOLS,
        UCharacter.UnicodeBlock.ANCIENT_GREEK_MUSICAL_NOTATION,
        UCharacter.UnicodeBlock.ANCIENT_GREEK_NUMBERS,
        UCharacter.UnicodeBlock.ANCIENT_SYMBOLS,
        UCharacter.UnicodeBlock.ARABIC_MATHEMATICAL_ALPHABETIC_SYMBOLS,
        UCharacter.UnicodeBlock.ARROWS,
        UCharacter.UnicodeBlock.BLOCK_ELEMENTS,
        UCharacter.UnicodeBlock.BOX_DRAWING,
        UCharacter.UnicodeBlock.BRAILLE_PATTERNS,
        UCharacter.UnicodeBlock.BYZANTINE_MUSICAL_SYMBOLS,
        UCharacter.UnicodeBlock.CJK_COMPATIBILITY_FORMS,
        UCharacter.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION,
        UCharacter.UnicodeBlock.COMBINING_MARKS_FOR_SYMBOLS,
        UCharacter.UnicodeBlock.CONTROL_PICTURES,
        UCharacter.UnicodeBlock.CURRENCY_SYMBOLS,
        UCharacter.UnicodeBlock.DINGBATS,
        UCharacter.UnicodeBlock.DOMINO_TILES,
        UCharacter.UnicodeBlock.EMOTICONS,
        UCharacter.UnicodeBlock.ENCLOSED_ALPHANUMERICS,
        UCharacter.UnicodeBlock.ENCLOSED_ALPHANUMERIC_SUPPLEMENT,
        UCharacter.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS,
        UCharacter.UnicodeBlock.ENCLOSED_IDEOGRAPHIC_SUPPLEMENT,
        UCharacter.UnicodeBlock.GENERAL_PUNCTUATION,
        UCharacter.UnicodeBlock.GEOMETRIC_SHAPES,
        UCharacter.UnicodeBlock.GEOMETRIC_SHAPES_EXTENDED,
        UCharacter.UnicodeBlock.LETTERLIKE_SYMBOLS,
        UCharacter.UnicodeBlock.MAHJONG_TILES,
        UCharacter.UnicodeBlock.MATHEMATICAL_ALPHANUMERIC_SYMBOLS,
        UCharacter.UnicodeBlock.MATHEMATICAL_OPERATORS,
        UCharacter.UnicodeBlock.MISCELLANEOUS_MATHEMATICAL_SYMBOLS_A,
        UCharacter.UnicodeBlock.MISCELLANEOUS_MATHEMATICAL_SYMBOLS_B,
        UCharacter.UnicodeBlock.MISCELLANEOUS_SYMBOLS,
        UCharacter.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_ARROWS,
        UCharacter.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_PICTOGRAPHS,
        UCharacter.UnicodeBlock.MISCELLANEOUS_TECHNICAL,
        UCharacter.UnicodeBlock.MUSICAL_SYMBOLS,
        UCharacter.UnicodeBlock.NUMBER_FORMS,
        UCharacter.UnicodeBlock.OPTICAL_CHARACTER_RECOGNITION,
        UCharacter.UnicodeBlock.PLAYING_CARDS,
        UCharacter.UnicodeBlock.RUMI_NUMERAL_SYMBOLS,
        UCharacter.UnicodeBlock.RUNIC,
        UCharacter.UnicodeBlock.SHORTHAND_FORMAT_CONTROLS,
        UCharacter.UnicodeBlock.SPECIALS,
        UCharacter.UnicodeBlock.SUPPLEMENTAL_ARROWS_A,
        UCharacter.UnicodeBlock.SUPPLEMENTAL_ARROWS_B,
        UCharacter.UnicodeBlock.SUPPLEMENTAL_ARROWS_C,
        UCharacter.UnicodeBlock.SUPPLEMENTAL_MATHEMATICAL_OPERATORS,
        UCharacter.UnicodeBlock.SUPPLEMENTAL_PUNCTUATION,
        UCharacter.UnicodeBlock.SUPPLEMENTAL_SYMBOLS_AND_PICTOGRAPHS,
        UCharacter.UnicodeBlock.TAI_XUAN_JING_SYMBOLS,
        UCharacter.UnicodeBlock.TRANSPORT_AND_MAP_SYMBOLS,
        UCharacter.UnicodeBlock.VERTICAL_FORMS,
        UCharacter.UnicodeBlock.YIJING_HEXAGRAM_SYMBOLS
)

/**
 * Referencing IDEOGRAPHIC_SYMBOLS_AND_PUNCTUATION is confined to this API 26 function, which is
 * reached only from the O branch.
 */
@TargetApi(26)
private fun blocksApi26() = blocksApi24() + UCharacter.UnicodeBlock.IDEOGRAPHIC_SYMBOLS_AND_PUNCTUATION
