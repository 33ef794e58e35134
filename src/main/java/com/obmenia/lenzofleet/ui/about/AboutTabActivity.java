/*
 * Shows the about and terms pages in a ViewPager and keeps it in step with action-bar tabs.
 * Swiping to a page selects the tab at the same index, and selecting a tab moves the pager to that
 * page. The home button toggles the base activity's sliding menu.
 */
package com.obmenia.lenzofleet.ui.about;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.SlidingBaseActivity;
import com.obmenia.lenzofleet.widget.ViewPager;

/**
 * About screen: two tabs, about the app and its terms.
 */
public class AboutTabActivity extends SlidingBaseActivity {

	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_tabs_view);
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new AboutTabAdapter(getSupportFragmentManager(), viewPager));
		// Maps page index straight to tab index, which holds only while the tabs are added in the
		// adapter's page order.
		viewPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getSupportActionBar().setSelectedNavigationItem(position);
			}
		});
		initActionBar(R.id.tvTitle, R.string.lm_about, true);

		// Only selection moves the pager; the unselect and reselect callbacks do nothing because
		// the pager already shows the right page.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				viewPager.setItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		// Same order as the adapter's pages.
		for (int title : new int[]{R.string.about_tab, R.string.terms_tab})
			getSupportActionBar().addTab(getSupportActionBar().newTab().setText(title).setTabListener(tabListener));
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home opens or closes the sliding menu, and the event is still passed to the base class.
		if (item.getItemId() == android.R.id.home)
			toggle();
		return super.onOptionsItemSelected(item);
	}
}
