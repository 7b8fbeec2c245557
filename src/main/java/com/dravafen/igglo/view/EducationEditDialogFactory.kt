/*
 * Builds a new EducationEditDialog on every call; no instance is reused.
 */
package com.dravafen.igglo.view

import app.profile.edit.EducationEditDialog

internal object EducationEditDialogFactory : () -> EducationEditDialog {
    override fun invoke(): EducationEditDialog = EducationEditDialog()
}
