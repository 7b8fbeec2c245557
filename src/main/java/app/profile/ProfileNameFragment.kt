/*
 * Handles the name-and-photo step of profile editing on top of ProfileFragment's helpers. The name
 * field is bound with Selector to read profile.name and an updater to copy in the typed text, and
 * the submit button and focus tracking are wired from the same base. The photo button opens
 * CropImage's picker. The chosen Uri comes back through the hosting activity's UriProvider stream,
 * is shown, and is saved into the profile. Form validity is checked once at the end of setup.
 */
package app.profile

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Profile
import com.theartofdev.edmodo.cropper.CropImage
import com.uber.autodispose.android.lifecycle.autoDispose
import kotlinx.android.synthetic.main.fragment_profile_name_and_photo.*

class ProfileNameFragment : ProfileFragment() {

    override var screenName: String = "Profile"

    override var category: String = "Name And Photo"


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_name_and_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        attachFocusTracker(profileRoot)

        // The picked image comes back only when the activity implements UriProvider, and that
        // stream is disposed when the view is destroyed.
        profilePhotoButton.setOnClickListener(::onPhotoClicked)

        (activity as? UriProvider)
                ?.observeUri
                ?.autoDispose(this@ProfileNameFragment.viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
                ?.subscribe { onPhotoSelected(it) }

        bindTextInput(name_field) {
            mapper = Selector
            updater = { it.copy(name = name_field.text) }
        }

        bindSubmitButton(next_screen_button)

        // Runs once after the bindings, so the form state reflects the loaded profile before any
        // input.
        updateFormValid()
    }

    fun onPhotoClicked(view: View) {
        activity?.run { CropImage.startPickImageActivity(this) }
    }

    fun onPhotoSelected(uri: Uri) {
        profilePhoto?.setImageURI(uri, context)
        // Saves a copy of the current profile in which only the image is replaced.
        saveProfile(getProfile().copy(image = uri))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private object Selector : (Profile) -> String {

        override fun invoke(profile: Profile): String {
            return profile.name
        }
    }
}
