package selection

/**
 * One editing operation that is applied to a [TextBuffer].
 */
interface EditorCommand {
    fun apply(buffer: TextBuffer)
}
