package com.elrovo.lectio.setskema;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.elrovo.lectio.R;
import com.elrovo.lectio.User;
import com.elrovo.lectio.res.Colors;
import com.elrovo.lectio.res.StaticData;

/**
 * Pages are recents (0), schools (1) and the chosen school's schedules (2). Page 2 only exists
 * after a school is picked.
 */
public class SetSkemaActivity extends FragmentActivity implements OnItemSelectedListener {

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
	 * will keep every loaded fragment in memory.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;
	/**
	 * The query in this field is applied to every list, including adapters built later through
	 * updateFilter.
	 */
	public static EditText search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragment manager restores no pages, so getItem hands out the adapter's own
		// fragments, which filter and onSkoleItemSelected reach, also after a rotation.
		super.onCreate(null);
		setContentView(R.layout.activity_set_skema);

		// Create the adapter that will return a fragment for each section.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// With at most three pages, this keeps every page alive, so filter can reach each
		// fragment's adapter.
		mViewPager.setOffscreenPageLimit(3);
		// Opens on the school list without animating.
		mViewPager.setCurrentItem(1, false);

		mViewPager.getChildAt(0).setBackgroundColor(Colors.getThemeColor(this));

		// typing in the search field filters all lists
		search = (EditText) findViewById(R.id.search);

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {				
			}
		});
	}

	/**
	 * Each list gets its own try, so a page with no adapter yet does not stop the others from
	 * filtering.
	 */
	public void filter(CharSequence s) {
		// filter recents, skole and skema

		try {
			mSectionsPagerAdapter.recents.mAdapter.filter(s);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mSectionsPagerAdapter.skole.mAdapter.getFilter().filter(s);
		} catch (Exception e) {
		}

		try {
			mSectionsPagerAdapter.skema.mAdapter.getFilter().filter(s);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the user list whenever the activity leaves the foreground, including after a row
		// click finishes it.
		StaticData.updateUserDB(this);

	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Hides the schedule page until onSkoleItemSelected sets this.
		 */
		private boolean skemaActive = false;
		Recents recents = new Recents();
		Skole skole = new Skole();
		Skema skema = new Skema();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			// The same three fragment instances are returned for their positions. Any other
			// position gets recents.
			switch (position) {
			case 0:
				f = recents;
				break;
			case 1:
				f = skole;

				break;
			case 2:
				f = skema;
				break;
			default:
				f = recents;
				break;
			}

			return f;
		}

		@Override
		public int getCount() {
			if (skemaActive) {
				return 3;
			} else {
				return 2;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;

			switch (position) {
			case 0:
				title = getString(R.string.chooser_recent).toUpperCase();
				break;
			case 1:
				title = getString(R.string.chooser_skole).toUpperCase();
				break;
			case 2:
				// The third page is titled with the chosen school's name.
				title = skema.skole.toUpperCase();
				break;
			}

			return title;
		}
	}

	@Override
	public void onSkoleItemSelected(String navn, String data) {
		// if a skole is selected
		mSectionsPagerAdapter.skema.setSkole(navn, data);
		// The page count must become 3 and be notified before moving to page 2.
		mSectionsPagerAdapter.skemaActive = true;
		mSectionsPagerAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(2, true);

		// Clears the old query so the new school's list starts unfiltered.
		search.setText("");
		filter("");
	}

	@Override
	public void onUserSelected(User newUser) {
		StaticData.addUser(this, newUser);
		// Writes at once because finish follows immediately.
		StaticData.updateUserDB(this);
		finish();
	}

	@Override
	public void updateFilter(ArrayAdapter adapter) {
		// Applies the current trimmed search text to a newly built adapter.
		if (adapter != null)
			adapter.getFilter().filter(search.getText().toString().trim());
	}
}
