/*
 * Applies a stored selection range to a text buffer, clamping both ends into 0..length and
 * ordering them; equality and hashing compare the raw, unclamped ends.
 */
package selection

class SetSelectionCommand(private val start: Int, private val end: Int) : EditorCommand {

    override fun apply(buffer: TextBuffer) {
        // Example: start 12 and end 3 on a length-10 buffer clamp to 10 and 3, then 3..10 is
        // selected.
        val s = start.coerceIn(0, buffer.length())
        val e = end.coerceIn(0, buffer.length())
        // The smaller index is always passed first
        if (s < e) {
            buffer.select(s, e)
        } else {
            buffer.select(e, s)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SetSelectionCommand) return false
        if (start != other.start) return false
        if (end != other.end) return false
        return true
    }

    override fun hashCode(): Int {
        var result = start
        result = 31 * result + end
        return result
    }

    override fun toString(): String {
        return "SetSelectionCommand(start=$start, end=$end)"
    }


}
