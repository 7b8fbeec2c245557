/*
 * Shows the login and sign-up screen: a button to log in with email, a button to create an
 * account, a terms-of-service link and an intro text. Both account buttons start activities under
 * request code 101 and pass along the SIGNING_UP_TO_ADD_CIRCLE flag read from the host activity's
 * intent. onActivityResult then resets a Resettable host on success, or clears its view cache
 * otherwise. The intro text, a redirect notice and the container padding change with that flag, a
 * pending deep link and the host activity type.
 */
package com.dravafen.igglo.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.LoginWithEmailActivity
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.activity.ProfileActivity
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.setVisibleOrInvisible
import app.extensions.DeepLinkHelper
import app.extensions.PendingDeepLinkHandler
import app.extensions.fromHtml
import app.extensions.getAttrDimensionPixelSize
import spans.AlignedImageSpan
import app.profile.BaseListingFragment
import app.profile.Resettable
import app.profile.getThemeColor

class LoginFragment : BaseListingFragment() {

    /**
     * Backing fields for the screenName and category overrides; their setters simply replace these
     * values.
     */
    private var mainScreenName = "Main Screen"
    private var analyticsScreenName = "Login"

    override var screenName: String
        get() = mainScreenName
        set(value) { mainScreenName = value }
    override var category: String
        get() = analyticsScreenName
        set(value) { analyticsScreenName = value }

    /**
     * Click handler for the existing-account button. Its result comes back under request code 101
     * and is handled in onActivityResult.
     */
    private fun openLoginWithEmail(view: View) {
        val launchLoginWithEmail =
            Intent(context, LoginWithEmailActivity::class.java).apply {
                putExtra(
                    "com.dravafen.igglo.activity.SIGNING_UP_TO_ADD_CIRCLE",
                    isSigningUpToAddCircle
                )
            }

        startActivityForResult(launchLoginWithEmail, 101)
    }

    /**
     * Does nothing when the fragment has no context, for example after it is detached.
     */
    private fun openTermsOfService(view: View) {
        context?.run {
            val url = Uri.parse(getString(R.string.terms_of_service_url))
            DeepLinkHelper.openExternalUri(this, url)
        }
    }

    /**
     * Marks the profile screen as part of email registration and forwards the circle flag. It
     * shares request code 101 with the email login flow.
     */
    private fun openProfileEdit(view: View) {
        val launchProfileEdit =
            Intent(activity, ProfileActivity::class.java).apply {
                putExtra("com.dravafen.igglo.ProfileEditActivity.withEmailRegistering", true)
                putExtra("com.dravafen.igglo.activity.SIGNING_UP_TO_ADD_CIRCLE", isSigningUpToAddCircle)
            }

        startActivityForResult(launchProfileEdit, 101)
    }

    /**
     * Read fresh on each access. It is false when the fragment has no activity, the intent lacks
     * the extra, or the extra is false.
     */
    private val isSigningUpToAddCircle: Boolean
        get() = activity?.intent?.getBooleanExtra(
            "com.dravafen.igglo.activity.SIGNING_UP_TO_ADD_CIRCLE",
            false
        )
            ?: false

    /**
     * Both flows use 101, so either result takes the same path. Hosts that are not Resettable are
     * left unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        LogUtil.debug("LoginFragment", "onActivityResult $requestCode $resultCode")
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                (activity as? Resettable)?.run { reset() }
            } else {
                (activity as? Resettable)?.run { clearViewCache() }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The redirect notice is made visible only when a deep link is pending; otherwise the
        // layout's own visibility stays.
        if (PendingDeepLinkHandler.hasLink()) {
            view.findViewById<TextView>(R.id.link_redirect).apply {
                setVisibleOrInvisible(true)
            }
        }

        // Log in with an existing account
        view.findViewById<Button>(R.id.already_have_account_button).run {
            // Builds two differently colored parts joined by an unstyled space.
            // EXCLUSIVE_EXCLUSIVE keeps later appended text from taking on the previous color.
            setText(
                SpannableStringBuilder()
                    .append(
                        getString(R.string.login_view_already_have_account_text),
                        ForegroundColorSpan(this@LoginFragment.getThemeColor(R.color.dusty_lavender)),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    .append(" ")
                    .append(
                        getString(R.string.login_view_log_in_with_existing_account_button),
                        ForegroundColorSpan(this@LoginFragment.getThemeColor(R.color.watermelon)),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    ),
                TextView.BufferType.SPANNABLE
            )

            setOnClickListener(this@LoginFragment::openLoginWithEmail)
        }

        // Terms of service agreement
        view.findViewById<Button>(R.id.terms_of_service_button).run {
            // The terms string resource holds HTML markup, which fromHtml turns into styled text.
            text =
                fromHtml(getString(R.string.login_view_agree_to_tos_text))

            setOnClickListener(this@LoginFragment::openTermsOfService)
        }

        // Create account with email address
        val buttonGlyphDrawable = context
            ?.getDrawable(R.drawable.envelope_outline_padded)
            ?.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            }

        // The leading space is a placeholder that the image span covers over range 0 to 1, putting
        // the envelope glyph before the label.
        SpannableString(" " + getString(R.string.login_view_create_account_button))
            .run {
                setSpan(AlignedImageSpan(buttonGlyphDrawable, 2), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                view.findViewById<Button>(R.id.create_account_button)
                .text = this
            }

        view.findViewById<Button>(R.id.create_account_button).run {
            setOnClickListener(this@LoginFragment::openProfileEdit)
        }


        // Only when hosted in MainActivity: horizontal and bottom padding use the activity margin,
        // and top padding uses the theme's actionBarSize, or 0 if it cannot be resolved.
        if (activity is MainActivity) {
            val padding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)

            view.findViewById<LinearLayout>(R.id.login_container).setPadding(
                padding,
                context
                    ?.theme
                    ?.getAttrDimensionPixelSize(android.R.attr.actionBarSize)
                    ?: 0,
                padding,
                padding
            )
        }

        // Intro text, depending on whether the user signs up to activate a circle
        val accountVerificationMessage =
            if (isSigningUpToAddCircle)
                // Sign-up for a circle gets its own intro text; every other entry shows the
                // default login text.
                R.string.login_view_sign_up_to_activate_circle
            else
                R.string.login_view_text

        view.findViewById<TextView>(R.id.login_text).setText(accountVerificationMessage)
    }

    companion object
}
