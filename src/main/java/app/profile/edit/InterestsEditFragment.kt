/*
 * Edits profile interests as tags: comma-separated text typed into a single-line input becomes
 * tags in a tag cloud when Done is pressed or a save is attempted. The cloud starts from
 * profile.interests, and the profile changes only on dismissal, once the input is empty, by
 * copying the cloud's current items.
 */
package app.profile.edit

import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.annotation.StringRes
import app.extensions.joinApartmentFeatures
import app.extensions.trimWhitespace
import com.dravafen.igglo.R
import com.dravafen.igglo.view.IggloFancyInput
import com.dravafen.igglo.view.TagCloudView
import kotlinx.android.synthetic.main.dialog_edit_profile.*
import kotlinx.android.synthetic.main.view_igglo_fancy_input.view.*

class InterestsEditFragment : BaseEditProfileDialog() {

    @StringRes
    override val labelRes = R.string.profile_interests_label

    @StringRes
    override val headingRes = R.string.profile_edit_interests_heading

    private lateinit var descriptionInput: IggloFancyInput
    private lateinit var tagCloud: TagCloudView


    override fun updateSummary() {
        super.updateSummary()

        context?.let {
            // This runs only while the fragment has a context, and emptyString goes along with it
            // to build the summary.
            setSummaryText(profile.joinApartmentFeatures(it, emptyString))
        }
    }

    override fun setupFields() {
        // The getter and setter do nothing, so this input never writes to the profile; its text
        // only feeds parseTags.
        descriptionInput = addFancyTextInput(
                R.string.profile_edit_interests_label,
                getter = { "" },
                setter = {}
        )

        descriptionInput.text_field.apply {
            imeOptions = EditorInfo.IME_ACTION_DONE
            maxLines = 1
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Parsing adds the tags to the cloud as a side effect; for example "a, ,b"
                    // adds two tags, a and b.
                    val newTags = descriptionInput.text.parseTags()
                    if (newTags.isEmpty()) {
                        //  move focus off the input
                        bottom_container.requestFocus()
                    }

                    descriptionInput.text = ""

                    updateSaveButton()
                    // Returning true consumes the Done action, so the keyboard's default handling
                    // does not run.
                    true
                } else {
                    false
                }
            }
        }

        descriptionInput.inputType = InputType.TYPE_CLASS_TEXT
        descriptionInput.maxLength = 99

        tagCloud = addTagCloud()
        tagCloud.setRemoveListener { updateSaveButton() }

        profile.interests.forEach { tagCloud.addItem(it, animate = false) }

        completionChecks.add {
            // The check passes with at least one tag, or with unparsed text still waiting in the
            // input.
            tagCloud.currentItems.isNotEmpty() ||
                    !descriptionInput.text.isBlank()
        }
    }

    override fun dismissWithResult() {
        // Saving needs a second call once the input is empty; a call with pending text only parses
        // it.
        if (descriptionInput.text.isBlank()) {
            profile = profile.copy(
                    interests = tagCloud.currentItems.toList()
            )
            super.dismissWithResult()
        } else {
            //  pending input is turned into tags instead of closing
            descriptionInput.text.parseTags()
            descriptionInput.text = ""

            bottom_container.requestFocus()
        }
    }

    private fun String.parseTags(): List<String> {
        val result = split(",")
                .map { it.trimWhitespace() }
                .filterNot { it.isBlank() }

        result.forEach { tagCloud.addItem(it, animate = true) }

        scroll_view.smoothScrollTo(0, tagCloud.top)

        return result
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
