package com.obmenia.lenzofleet.ui;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;

import com.obmenia.lenzofleet.R;

/**
 * Screen with the left menu (LeftMenuFragment) and, once setRightMenuFragment is called, a right
 * menu. The subclass's layout is placed in the content of a DrawerLayout.
 */
public class SlidingBaseActivity extends BaseActivity {

	protected SlidingMenu mSlidingMenu;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.sliding_menu_frame);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.fl_content), true);
		mSlidingMenu = new SlidingMenu((DrawerLayout) findViewById(R.id.drawer_layout));
		// The right menu cannot be swiped open until there is one.
		mSlidingMenu.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
		if (getSupportFragmentManager().findFragmentById(R.id.fl_left_menu) == null)
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fl_left_menu, new LeftMenuFragment()).commit();
	}

	/**
	 * Fills the right menu with the layout (which holds the menu's fragment).
	 */
	public void setRightMenuFragment(int layout) {
		getLayoutInflater().inflate(layout, (ViewGroup) findViewById(R.id.fl_right_menu), true);
		mSlidingMenu.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
	}

	/**
	 * The home button shows the menu icon.
	 */
	@Override
	protected void initActionBar(int id, int string_id, boolean centered) {
		super.initActionBar(id, string_id, centered);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu);
	}

	/**
	 * The home button shows the back arrow.
	 */
	protected void initActionBarOnBack() {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showMenu() {
		mSlidingMenu.drawer.openDrawer(GravityCompat.START);
	}

	public void showSecondaryMenu() {
		mSlidingMenu.drawer.openDrawer(GravityCompat.END);
	}

	@Override
	public void onBackPressed() {
		if (mSlidingMenu != null && mSlidingMenu.isMenuShowing())
			mSlidingMenu.toggle();
		else
			super.onBackPressed();
	}

	/**
	 * The two menus of the screen.
	 */
	public static class SlidingMenu {

		private final DrawerLayout drawer;

		SlidingMenu(DrawerLayout drawer) {
			this.drawer = drawer;
		}

		/**
		 * 2: the menus open only from code, not by a swipe; any other mode: by a swipe too.
		 */
		public void setTouchModeAbove(int mode) {
			drawer.setDrawerLockMode(mode == 2 ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
					: DrawerLayout.LOCK_MODE_UNLOCKED);
		}

		public boolean isMenuShowing() {
			return drawer.isDrawerVisible(GravityCompat.START) || drawer.isDrawerVisible(GravityCompat.END);
		}

		/**
		 * Closes the menu that is open, or opens the left menu.
		 */
		public void toggle() {
			if (isMenuShowing())
				drawer.closeDrawers();
			else
				drawer.openDrawer(GravityCompat.START);
		}
	}
}
