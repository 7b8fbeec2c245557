package app.deposit.level

import android.icu.lang.UCharacter
import android.os.Build

import com.dravafen.igglo.util.CodePointSequence
import com.dravafen.igglo.util.isSymbolCodePoint

// Code point checks rely on android.icu, available from API 24
fun isEmojiOnly(str: String) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    // An empty or whitespace-only string counts as emoji-only, because all() is true for empty
    // input.
    CodePointSequence(str).all { isSymbolCodePoint(it) || UCharacter.isUWhiteSpace(it) }
} else {
    // Without android.icu, the emoji are stripped by the symbol blocks and what remains must be
    // blank.
    CodePointSequence(str).all { isSymbolCodePoint(it) || Character.isWhitespace(it) }
}
