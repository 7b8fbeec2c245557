/*
 * Hosts a SearchEntryFragment in a container under a toolbar. On create it looks the fragment up
 * by tag, and it builds and adds a new one only when none is found, so a recreated activity reuses
 * the restored fragment. An optional search id intent extra is passed to the new fragment as an
 * argument under the same key. The toolbar's back button defers to onBackPressed, and
 * setToolbarTitle lets callers change the toolbar title.
 */
package com.dravafen.igglo.activity

import android.os.Bundle
import android.widget.ImageButton
import com.dravafen.igglo.R
import com.dravafen.igglo.view.IggloToolbar
import app.extensions.canonicalClassName
import app.profile.SearchEntryFragment

class SearchEntryActivity : BaseActivity()
{
  companion object
  {
    // Serves as both the intent extra key and the fragment argument key.
    const val SEARCH_ID_KEY = "com.dravafen.igglo.SearchEntryActivity.search_id"
  }

  override fun getScreenCategory() = parentTitle
  override fun getScreenName() = title
  private var title = "Search Entry"
  private var parentTitle = "Main"
  /**
   * notificationPopupsEnabled is never reassigned in this class, so popups stay enabled.
   */
  override fun isNotificationPopupsEnabled(): Boolean
  {
    return notificationPopupsEnabled
  }

  private var notificationPopupsEnabled = true

  fun setToolbarTitle(title: String)
  {
    val toolbar = findViewById<IggloToolbar>(R.id.toolbar)
    toolbar.updateTitle(title)
  }

  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_search_entry)

    // Finds a fragment restored by the fragment manager after recreation; null on first creation.
    val searchEntry = supportFragmentManager.findFragmentByTag(
      SearchEntryFragment::class.java.getCanonicalName())

    var searchEntryFragment = searchEntry as? SearchEntryFragment
    if(searchEntryFragment == null)
    {
      searchEntryFragment = SearchEntryFragment()

      // Pass the search id if available
      val tokenExtra = intent.getStringExtra(SEARCH_ID_KEY)
      // Without the extra the fragment gets no arguments bundle at all.
      if(tokenExtra != null)
      {
        val args = Bundle()
        args.putString(SEARCH_ID_KEY, tokenExtra)
        searchEntryFragment.setArguments(args)
      }

      // Add the search entry fragment
      val transaction = supportFragmentManager.beginTransaction()
      transaction.add(R.id.search_entry_fragment_container
        , searchEntryFragment, searchEntryFragment.canonicalClassName)
      // commit schedules the add, so the fragment is attached after this call returns rather than
      // at once.
      transaction.commit()
    }

    val toolbar = findViewById<IggloToolbar>(R.id.toolbar)
    toolbar.findViewById<ImageButton>(R.id.button_back)
      .setOnClickListener { onBackPressed() }
  }
}
