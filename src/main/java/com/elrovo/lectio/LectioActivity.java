/*
 * Shows a day-by-day schedule in a ViewPager whose pages are days counted out from an anchor date,
 * together with a week strip, an ad banner and an editor for a personal note on the shown day.
 * Each onResume builds a fresh SkemaDagAdapter anchored at recreateAtMs and registers a local
 * broadcast receiver. Each onPause saves the shown day into recreateAtMs, unregisters the receiver
 * and drops the adapter, so the pager reopens on the same day. The static fragments map, keyed by
 * pager position, is filled by the adapter and read by the note editor to reach the shown page's
 * views. Retrieval broadcasts drive the update button's spinner and the week-strip refresh.
 */
package com.elrovo.lectio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elrovo.lectio.res.Colors;
import com.elrovo.lectio.res.Dato;
import com.elrovo.lectio.res.StaticData;
import com.elrovo.lectio.setskema.SetSkemaActivity;

import java.util.Calendar;

/*
 Basic hierarki:

 onCreate
 onResume
 onPause
 onDestroy
 */

public class LectioActivity extends FragmentActivity {
	/**
	 * Pixels per density-independent pixel for this display, computed in onCreate; static so other
	 * classes can scale sizes by it, and 1 until the first onCreate runs.
	 */
	public static float dp = 1f;
	/**
	 * Live day fragments keyed by pager position. The adapter adds them in getItem and
	 * instantiateItem and removes them in destroyItem, and the map is cleared whenever the adapter
	 * is rebuilt or dropped. insertMyNote and showInfoEdit expect an entry for the current
	 * position.
	 */
	public static SparseArray<SkemaDagFragment> fragments = new SparseArray<SkemaDagFragment>();
	public static LinearLayout scrolltop;

	private Context context;
	private RetrieverMessageReceiver mRetrieverMessageReceiver;
	private PagerWeekStrip mPagerWeekStrip;
	private EditText mInfoEdit;
	private ViewPager mViewPager;
	private SkemaDagAdapter mSkemaDagAdapter;
	private LinearLayout mInfoEditContainer;
	private TextView mInfoEditShadow;
	private ImageView mUpdateButton;
	private TextView title;

	public static AdView mAdView;

	// The day at which the viewpager is recreated (after calling a new
	// activity).
	private long recreateAtMs = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lectio);

		dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics());

		context = getApplicationContext();

		mAdView = (AdView) findViewById(R.id.adView);

		title = (TextView) findViewById(R.id.title);

		mInfoEdit = (EditText) findViewById(R.id.my_info_edit);
		mInfoEditShadow = (TextView) findViewById(R.id.input_shadow);
		mInfoEditContainer = (LinearLayout) findViewById(R.id.keyboard_bar);
		mUpdateButton = (ImageView) findViewById(R.id.update_button);
		scrolltop = (LinearLayout) findViewById(R.id.scrolltop);

		// The anchor starts at the beginning of today, so the first adapter opens on today's page.
		recreateAtMs = Dato.removeTimeOfDay(Calendar.getInstance())
				.getTimeInMillis();

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mPagerWeekStrip = (PagerWeekStrip) findViewById(R.id.pagerWeekStrip);

		String skemaid = getIntent().getStringExtra("skemaid");

		// The emulator and the listed test device receive test ads.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("TEST_DEVICE_ID").build();
		mAdView.loadAd(adRequest);
		// When an ad loads, a NEW_DATA broadcast with updateHeader is sent; the receiver treats it
		// like fresh data, ending the spinner's repeat and updating the week strip.
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						new Intent(LectioRetriever.INTENT_FILTER_NEW_DATA)
								.putExtra("updateHeader", true));
			}
		});

	}

	/**
	 * Stores the color through Colors and repaints the top bar, the scrolltop bar and the week
	 * strip; onResume calls it with the active user's color.
	 */
	public void changeThemeColor(int color) {
		Colors.setThemeColor(color);
		findViewById(R.id.top_bar).setBackgroundColor(color);
		findViewById(R.id.scrolltop).setBackgroundColor(color);
		mPagerWeekStrip.setThemeColor(color);

	}

	public void onResume() {
		super.onResume();

		// Stops any spinner left running from before the pause, since the receiver that would have
		// ended it was unregistered.
		mUpdateButton.clearAnimation();

		// Remove all fragments
		LectioActivity.fragments.clear();

		// Create a new adapter
		mSkemaDagAdapter = new SkemaDagAdapter(getSupportFragmentManager());
		// With one shown page, getPageWidth returns 1/1, so each page is full width.
		mSkemaDagAdapter.setShownPages(1);
		mViewPager.setAdapter(mSkemaDagAdapter);
		// Position OFFSET maps to msAtOffset, which the constructor copied from recreateAtMs, so
		// this opens on the saved day.
		mViewPager.setCurrentItem(mSkemaDagAdapter.OFFSET);

		// Keeps three pages on each side alive, so their fragments stay in the fragments map.
		mViewPager.setOffscreenPageLimit(3);

		mPagerWeekStrip.setViewPager(mViewPager);

		User user = StaticData.getActiveUser(this);

		changeThemeColor(StaticData.getActiveUser(this).color);

		// Shorten long names to first name, middle initials and last name
		if (user.navn.length() > 10 && user.navn.contains(" ")) {
			// For the name "Aaaa Bbbb Cccc Dddd" (18 chars), names[0] grows to "Aaaa B C" and the
			// title becomes "Aaaa B C Dddd"; a two-word name skips the loop and shows first and
			// last word.
			String[] names = user.navn.split(" ");

			for (int i = 1; i < names.length-1; i++) {
				names[0] += " " + names[i].charAt(0);
			}

			title.setText(names[0] + " " + names[names.length-1]);
		} else
			title.setText(user.navn);

		// Create a new broadcast receiver
		IntentFilter mFilter = new IntentFilter(
				LectioRetriever.INTENT_FILTER_BEGINNING_RETRIEVAL);
		mFilter.addAction(LectioRetriever.INTENT_FILTER_NEW_DATA);
		mFilter.addAction(LectioRetriever.INTENT_FILTER_NO_CONNECTION);
		// A new receiver is made on each resume, and onPause unregisters exactly this instance, so
		// the two steps must stay paired.
		mRetrieverMessageReceiver = new RetrieverMessageReceiver();
		LocalBroadcastManager.getInstance(context).registerReceiver(
				mRetrieverMessageReceiver, mFilter);

		// Refreshes the week strip for the opening page once the adapter and receiver are set.
		mPagerWeekStrip.update(mViewPager.getCurrentItem(), mSkemaDagAdapter, true);
	}

	public void onPause() {

		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				mRetrieverMessageReceiver);

		// Must run before the adapter is nulled below: it saves the shown day so the next onResume
		// anchors on it.
		recreateAtMs = mSkemaDagAdapter.getMs(mViewPager.getCurrentItem());

		// Remove fragments
		mViewPager.setAdapter(null);
		// Cleared after detaching so no entries from the old adapter remain.
		fragments.clear();

		// Destroy Adapter
		mSkemaDagAdapter = null;

		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		// Closes the shared database held by StaticData.
		StaticData.closeDB();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lectio, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every listed item reports handled; only unknown ids fall through to the superclass.
		boolean methodForKeyHandled = true;
		switch (item.getItemId()) {
		case R.id.action_changeskema:
			changeSkema(null);
			break;

		case R.id.action_update:
			fetchData(null);
			break;

		case R.id.action_add_daynote:
			showInfoEdit(null);
			break;

		case R.id.action_goto_today:
			// getPosition turns the current time into a page index relative to the adapter's
			// anchor.
			mViewPager.setCurrentItem(mSkemaDagAdapter.getPosition(Calendar
					.getInstance().getTimeInMillis()));
			break;

		case R.id.action_rate:
			// Exceptions such as no app able to open the store link are swallowed, so the item
			// then does nothing.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://details?id=com.elrovo.lectio"));

				startActivity(intent);
			} catch (Exception e) {
			}
			break;

		case R.id.action_del:
			// Shares the store page link as plain text; failures are ignored the same way.
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(
						Intent.EXTRA_TEXT,
						"https://play.google.com/store/apps/details?id=com.elrovo.lectio");
				startActivity(intent);
			} catch (Exception e) {
			}
			break;

		default:
			methodForKeyHandled = super.onOptionsItemSelected(item);
			break;
		}
		return methodForKeyHandled;
	}

	public void openMenu(View v) {
		openOptionsMenu();
	}

	/*
	 * View-specific
	 */

	public void changeSkema(View v) {
		// A negative request code means no result comes back, so this acts like startActivity; the
		// new schedule is picked up by onResume on return.
		Intent intent = new Intent(this, SetSkemaActivity.class);
		this.startActivityForResult(intent, -1);
	}

	/**
	 * Opens the advertised app if it is installed, otherwise its store listing.
	 */
	public void clickAd(View v) {
		PackageManager manager = getPackageManager();
		try {
			Intent i = manager.getLaunchIntentForPackage("com.elrovo.afgang");
			// A null launch intent is turned into NameNotFoundException so both cases reach the
			// store fallback.
			if (i == null) {
				throw new PackageManager.NameNotFoundException();
			}
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(i);
		} catch (PackageManager.NameNotFoundException e) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.elrovo.afgang"));
			startActivity(intent);
		}
	}

	public void fetchData(View v) {
		// Asks StaticData to retrieve the week containing the shown day for the active user;
		// progress and results come back as broadcasts to RetrieverMessageReceiver.
		StaticData.retrieveNewData(context,
				StaticData.getActiveUser(context), Dato.getWeekCode(mSkemaDagAdapter
						.getMs(mViewPager.getCurrentItem())));
	}

	public void insertMyNote(View v) {
		// Trimmed, so whitespace-only input becomes an empty note that hides the note view.
		String s = mInfoEdit.getText().toString().trim();

		// Stores the note against the shown page's date with FLAG_MYNOTE and 0 as first argument,
		// where the retriever passes its update time.
		StaticData.getDB(context).insertInfoNote(
				0,
				Dato.getDate(mSkemaDagAdapter.getMs(mViewPager
						.getCurrentItem())), s,
				StaticData.getActiveUser(this).skoleid,
				StaticData.getActiveUser(this).skemaid,
				DBAdapter.FLAG_MYNOTE);

		// Updates the visible page directly instead of reloading it from the database.
		TextView myInfo = LectioActivity.fragments
				.get(mViewPager.getCurrentItem()).myInfo;
		myInfo.setText(s);
		myInfo.setVisibility(s.length() == 0 ? View.GONE
				: View.VISIBLE);

		// Cleared so the next showInfoEdit refills it from the page.
		mInfoEdit.setText("");

		hideInfoEdit();
	}

	public void showInfoEdit(View v) {

		mInfoEdit.requestFocus();

		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open; hideInfoEdit closes it again using the edit field's
		// window token.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_NOT_ALWAYS);

		// Prefills the editor with the shown page's note and puts the cursor at its end.
		mInfoEdit
				.setText(LectioActivity.fragments
						.get(mViewPager.getCurrentItem()).myInfo
						.getText());
		mInfoEdit.setSelection(mInfoEdit.getText().length());

		mInfoEditContainer.setVisibility(View.VISIBLE);
		mInfoEditShadow.setVisibility(View.VISIBLE);

	}

	public void hideInfoEdit() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mInfoEdit.getWindowToken(), 0);

		mInfoEditContainer.setVisibility(View.GONE);
		mInfoEditShadow.setVisibility(View.GONE);
	}

	/**
	 * Used for updating the UI
	 */
	private class RetrieverMessageReceiver extends BroadcastReceiver {

		/**
		 * Loaded once per receiver; the broadcasts below switch its repeat count.
		 */
		private Animation mAnim = AnimationUtils.loadAnimation(
				LectioActivity.this.context, R.anim.rotate_180_acc_indef);

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Retrieval started: show the spinner icon and rotate it until a NEW_DATA broadcast
			// arrives.
			if (action.matches(LectioRetriever.INTENT_FILTER_BEGINNING_RETRIEVAL)) {
				// Start update animation
				mUpdateButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_spinner));
				mAnim.setRepeatCount(Animation.INFINITE);
				mUpdateButton.startAnimation(mAnim);

			} else if (action.matches(LectioRetriever.INTENT_FILTER_NEW_DATA)) {
				// Let the update animation end after the current cycle
				mAnim.setRepeatCount(0);

				// Both retriever results and ad loads end up here.
				mPagerWeekStrip.update(mViewPager.getCurrentItem(), mSkemaDagAdapter, true);

			} else if (action.matches(LectioRetriever.INTENT_FILTER_NO_CONNECTION)) {

				// No connection: the trouble icon replaces the spinner image, while the
				// animation's repeat count is left unchanged.
				mUpdateButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_trouble));
			}

		}
	}

	/**
	 * Maps pager positions to days: position OFFSET is the day at msAtOffset and each step is 24
	 * hours.
	 */
	public class SkemaDagAdapter extends FragmentStatePagerAdapter {

		/**
		 * With 100000 pages and OFFSET 10000, the pager reaches 10000 days before the anchor and
		 * 89999 after it.
		 */
		public static final int OFFSET = 10000;
		public long msAtOffset = 0;
		private float shownPages = 1f;

		public SkemaDagAdapter(FragmentManager fm) {
			super(fm);
			msAtOffset = recreateAtMs;
		}

		@Override
		public Fragment getItem(int position) {

			// Reuses the fragment already stored for this position; otherwise creates one carrying
			// its position and the day's timestamp as arguments.
			Fragment f = LectioActivity.fragments.get(position);

			if (f == null) {
				f = new SkemaDagFragment();

				Bundle args = new Bundle();
				args.putInt("position", position);
				args.putLong("timestamp", getMs(position));
				f.setArguments(args);
				LectioActivity.fragments
						.put(position, (SkemaDagFragment) f);
			}
			return f;

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The state adapter may return a restored fragment without calling getItem, so the map
			// is updated with whatever comes back.
			SkemaDagFragment fragment = (SkemaDagFragment) super
					.instantiateItem(container, position);
			LectioActivity.fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removed before the superclass destroys it, so the map only holds live pages.
			LectioActivity.fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public float getPageWidth(int position) {
			return 1f / shownPages;
		}

		public void setShownPages(int n) {
			shownPages = n;
			mViewPager.invalidate();
		}

		public long getMs(int position) {
			// Position 10003 gives msAtOffset + 3 × 86,400,000 ms; position 9999 gives one day
			// before the anchor.
			return (msAtOffset + (position - OFFSET) * 86400000L);
		}

		public int getPosition(long ms) {
			// Inverse of getMs. Division truncates toward zero, so a negative difference takes one
			// off: one hour before the anchor gives 0 + 10000 - 1 = 9999, while 25 hours after
			// gives 1 + 10000 = 10001.
			long diff = ms - msAtOffset;
			return (int) ((ms - msAtOffset) / 86400000L + OFFSET)
					- (diff < 0 ? 1 : 0);
		}

		@Override
		public int getCount() {
			return 100000;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			long ms = getMs(position);
			// The title is the day name and short date of the page's day, both from Dato.
			return Dato.getDay(ms) + " " + Dato.getShortDate(ms);
		}
	}

}
