// Stand-in for the SlidingMenu library's SlidingActivity, in the form the app was built with: a
// pellarix.cityapp.CommonActivity whose window holds a SlidingMenu with the content set by
// setContentView(int) and the menu set by setBehindContentView(int) or SlidingMenu.setMenu.
// setContentView(int) goes through setContentView(View, LayoutParams), not through
// CommonActivity.setContentView(int); the subclass runs initTitleLayout() after it.
package com.slidingmenu.lib.app;

import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

import pellarix.cityapp.CommonActivity;

public class SlidingActivity extends CommonActivity {
	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	/**
	 * Optional in this stub; the SlidingMenu library throws unless this is called during onCreate.
	 */
	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(int layoutResID) {
		SlidingMenu menu = getSlidingMenu();
		menu.setContent(getLayoutInflater().inflate(layoutResID, null));
		setContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}
}
