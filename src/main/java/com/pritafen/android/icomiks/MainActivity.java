/*
 * Builds the main screen: a ViewPager whose SectionsPagerAdapter makes one page for each entry of
 * PAGE_TITLES, plus an options menu that opens the account, feedback and settings screens or the
 * promotion code dialog. Page fragments learn what to load from the arguments set in getItem. The
 * free and local grids get a FetchType under "fetch_type", the publisher list gets the
 * "publisher_list" flag, and the featured and purchase history pages get none. getCount and
 * getPageTitle both read PAGE_TITLES, so that array and the switch in getItem must change
 * together.
 */
package com.pritafen.android.icomiks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.pritafen.android.icomiks.commerce.CommerceManager;
import com.pritafen.android.icomiks.fragments.BookPurchaseHistoryFragment;
import com.pritafen.android.icomiks.fragments.HeaderGridViewFragment;
import com.pritafen.android.icomiks.fragments.ListViewFragment;
import com.pritafen.android.icomiks.fragments.MainFeaturedFragment;
import com.pritafen.android.icomiks.menu_activity.MenuSendFeedbackActivity;
import com.pritafen.android.icomiks.menu_activity.MenuSettingsActivity;
import com.pritafen.android.icomiks.menu_activity.UserAccountActivity;

/**
 * The launcher: a pager of the store's sections (featured, free, publishers) and the user's
 * books (local books, purchase history), and the options menu to the account, promotion code,
 * feedback and settings screens.
 */
public class MainActivity extends FragmentActivity {

	// Page titles in page order
	private static final int[] PAGE_TITLES = {
		R.string.main_section_featured,
		R.string.main_section_free,
		R.string.main_section_publisher,
		R.string.book_section_local_books,
		R.string.book_section_purchase_history
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Every page keeps its view: a grid page adds its suffix to the activity title each time it makes one
		pager.setOffscreenPageLimit(PAGE_TITLES.length - 1);
		// FragmentPagerAdapter looks up page fragments in the support fragment manager, which
		// keeps them across recreation, so getItem is asked only for pages it does not already
		// hold.
		pager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each matched case leaves this true, so only the default case asks the base class.
		boolean itemHandled = true;

		switch (item.getItemId()) {
		case R.id.action_account:
			startActivity(new Intent(this, UserAccountActivity.class));
			break;
		case R.id.action_promotion:
			// Opens a dialog over this activity rather than starting a new screen.
			CommerceManager.PromptPromotionInputDialog(this);
			break;
		case R.id.action_send_feedback:
			startActivity(new Intent(this, MenuSendFeedbackActivity.class));
			break;
		case R.id.action_settings:
			startActivity(new Intent(this, MenuSettingsActivity.class));
			break;
		default:
			itemHandled = super.onOptionsItemSelected(item);
			break;
		}

		return itemHandled;
	}

	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			Bundle args = new Bundle();

			switch (position) {
			case 0:
				// Returned at once because this page takes no arguments, so it skips setArguments
				// below.
				return new MainFeaturedFragment();
			case 1:
				fragment = new HeaderGridViewFragment();
				args.putSerializable("fetch_type", Constants.FetchType.FEATURED_FREE_BOOKS);
				break;
			case 2:
				fragment = new ListViewFragment();
				args.putBoolean("publisher_list", true);
				break;
			case 3:
				fragment = new HeaderGridViewFragment();
				args.putSerializable("fetch_type", Constants.FetchType.LOCAL_SERIES);
				break;
			// Position 4, the last page of PAGE_TITLES; any position past the cases above gets the
			// purchase history page.
			default:
				return new BookPurchaseHistoryFragment();
			}

			// Only the free, publisher and local pages reach this, each with the one key its case
			// put in args.
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Five pages, so getItem's switch must give a page for every position from 0 to 4.
			return PAGE_TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(PAGE_TITLES[position]);
		}
	}
}
