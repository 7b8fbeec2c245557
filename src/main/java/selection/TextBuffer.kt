package selection

/**
 * Text being edited together with its selection. Selection indices are in [0, length()].
 */
class TextBuffer(text: CharSequence = "") {
    private val content = StringBuilder(text)

    var selectionStart = 0
        private set
    var selectionEnd = 0
        private set

    fun length(): Int = content.length

    fun select(start: Int, end: Int) {
        selectionStart = start
        selectionEnd = end
    }

    override fun toString(): String = content.toString()
}
