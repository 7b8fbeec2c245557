/*
 * Runs a four-page onboarding pager and then hands off to MainActivity. The pager adapter builds
 * one OnboardingFragment per entry in pages, and the activity acts as that fragment's listener.
 * onNext either scrolls the pager one page or, on the last page, records in prefs that onboarding
 * was shown, starts MainActivity and finishes. A CircleIndicator follows the pager, and
 * onTopInsetChanged shifts it down by the reported inset.
 */
package com.dravafen.igglo.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dravafen.igglo.R
import app.extensions.PrefsManager
import app.profile.OnboardingFragment
import me.relex.circleindicator.CircleIndicator
import java.util.LinkedHashMap

internal class OnboardingActivity : BaseActivity(), OnboardingFragment.Listener {
  /**
   * Order here is the swipe order, and its size is the page count reported by getCount.
   */
  private val pages: List<OnboardingPage> = listOf(OnboardingPage(image = R.drawable.onboarding_0_1, title = R.string.onboarding_1_title, body = R.string.onboarding_1_body),
      OnboardingPage(image = R.drawable.onboarding_0_2, title = R.string.onboarding_2_title, body = R.string.onboarding_2_body),
      OnboardingPage(image = R.drawable.onboarding_0_3, title = R.string.onboarding_3_title, body = R.string.onboarding_3_body),
      OnboardingPage(image = R.drawable.deposit_status_active, title = R.string.onboarding_4_title, body = R.string.onboarding_4_body))

  // Behavior 1: only the fragment of the current page is resumed
  private val pagerAdapter: FragmentPagerAdapter = object : FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int = run {
      this@OnboardingActivity.pages.size
    }

    override fun getItem(position: Int): Fragment = run {
      val page: OnboardingPage = this@OnboardingActivity.pages[position]
      // With four pages, position 3 is the last and gets the start button, while positions 0 to 2
      // get the next button.
      val buttonText = if (position == this.count - 1) R.string.onboarding_start_button else R.string.onboarding_next_button
      // The last argument is one-based, so position 0 is passed as 1 and position 3 as 4.
      OnboardingFragment().setPageArguments(page.image, page.title, page.body, buttonText, position + 1)
    }
  }

  private val viewCache = LinkedHashMap<Int, View>()

  // Looks a view up once and keeps it for later calls; views not found are not cached
  fun findCachedView(id: Int): View? = viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

  override fun onCreate(savedInstanceState: Bundle?): Unit = run {
    super.onCreate(savedInstanceState)
    this.setContentView(R.layout.activity_onboarding)
    (this.findCachedView(R.id.onboarding_pager) as ViewPager).setAdapter(this.pagerAdapter)
    (this.findCachedView(R.id.onboarding_indicator) as CircleIndicator).setViewPager(this.findCachedView(R.id.onboarding_pager) as ViewPager)
  }

  /**
   * The indicator moves down by the inset, so an inset of 24 gives a translationY of 24f.
   */
  override fun onTopInsetChanged(inset: Int): Unit = run {
    (this.findCachedView(R.id.onboarding_indicator) as CircleIndicator).setTranslationY(inset.toFloat())
  }

  override fun onNext(): Unit = run {
    // On page index 2, nextItem is 3 and the pager scrolls. On index 3, nextItem is 4, which
    // equals the count, so onboarding ends.
    val nextItem: Int = (this.findCachedView(R.id.onboarding_pager) as ViewPager).getCurrentItem() + 1
    if (nextItem < this.pagerAdapter.getCount()) {
      (this.findCachedView(R.id.onboarding_pager) as ViewPager).setCurrentItem(nextItem, true)
    } else run {
      // The flag is written before MainActivity is started, so it is saved even though this
      // activity finishes right after.
      PrefsManager.putBoolean(NAMESPACE + ".ONBOARDING_SHOWN", true)
      val intent: Intent = Intent(this, MainActivity::class.java)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // With CLEAR_TOP, any activities above an existing MainActivity in the task are removed, and
      // finish below keeps onboarding out of the back stack.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      this.startActivity(intent)
      this.finish()
    }
  }

  /**
   * Each field holds a resource id: a drawable for the image and strings for the title and body.
   */
  private data class OnboardingPage(val image: Int, val title: Int, val body: Int)

  companion object {
    /**
     * Prefix of the preference key written in onNext.
     */
    private const val NAMESPACE: String = "com.dravafen.igglo.activity.OnboardingActivity"
  }
}
