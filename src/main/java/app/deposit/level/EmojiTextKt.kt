package app.deposit.level

import android.icu.lang.UCharacter
import android.os.Build

import com.dravafen.igglo.util.CodePointSequence
import com.dravafen.igglo.util.isSymbolCodePoint

import fe.e_2

import app.extensions.trimString

// Code point checks rely on android.icu, available from API 24
fun isEmojiOnly(str: String) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    // An empty or whitespace-only string counts as emoji-only, because all() is true for empty
    // input.
    CodePointSequence(str).all { isSymbolCodePoint(it) || UCharacter.isUWhiteSpace(it) }
} else {
    e_2.e(str).trimString().isBlank()
}
