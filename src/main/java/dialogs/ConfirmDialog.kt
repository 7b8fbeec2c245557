package dialogs

import app.dialog.FullscreenDialog

/**
 * A full-screen dialog asking the user to confirm an action; its primary button confirms.
 */
class ConfirmDialog : FullscreenDialog()
