/*
 * Robolectric tests of the main schedule screen, driven through the device helper with taps,
 * swipes and menu titles. They cover launching with and without a saved user, a day page's lesson
 * rows and note toggling, and an own day note surviving a reload. They also cover the week strip
 * following the pager, the menu's outward intents and the banner's effect on the day header. Each
 * test that needs the schedule screen saves a user before it launches.
 */
package com.elrovo.lectio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrovo.lectio.res.Colors;
import com.elrovo.lectio.res.Dato;
import com.elrovo.lectio.setskema.SetSkemaActivity;
import com.google.android.gms.ads.AdRequest;

import java.util.Calendar;

import org.junit.Test;

public class LectioActivityTest extends AppTestCase {

	/**
	 * This reads the colour of a view whose background came from setBackgroundColor, which gives a
	 * ColorDrawable; any other background makes the cast throw.
	 */
	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private SkemaDagFragment shownDay(Activity main) {
		// The fragments are kept statically on LectioActivity and looked up by the pager's current
		// position.
		return LectioActivity.fragments.get(((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
	}

	/** Swipes from today to the given weekday (Monday 0) of this week. */
	private void swipeTo(int weekday) {
		// One page is one day, so the difference of weekdays is the number of pages: from Thursday
		// (3) to Tuesday (1) is a swipe of -2.
		device.swipe(weekday - Dato.getDayInt(Calendar.getInstance()));
	}

	@Test
	public void startWithoutAScheduleOpensTheChooser() {
		device.launch();
		assertTrue(device.current() instanceof SetSkemaActivity);
	}

	@Test
	public void startShowsTheActiveUserShortenedInItsColour() {
		saveAnna(0xFF336699);
		Activity main = device.launch();
		assertEquals("Anna B Hansen", ((TextView) main.findViewById(R.id.title)).getText().toString());
		assertEquals(0xFF336699, color(main.findViewById(R.id.top_bar)));
	}

	@Test
	public void dayPageShowsLessonsInTheirStateColoursAndATapShowsTheNote() {
		saveAnna(0);
		Activity main = device.launch();
		swipeTo(1);
		ListView lessons = shownDay(main).getListView();
		// The list has four rows for three lessons, one more than the lessons, which is why the
		// loop reads children from index 1.
		assertEquals(4, lessons.getCount());
		int[] flags = {Skemabrik.ÆNDRET, Skemabrik.AFLYST, Skemabrik.NORMAL};
		String[] subjects = {"1a Engelsk", "1a Fysik", "1a Kemi"};
		for (int i = 0; i < 3; i++) {
			View row = lessons.getChildAt(i + 1);
			assertEquals(subjects[i], ((TextView) row.findViewById(R.id.subject)).getText().toString());
			assertEquals(Colors.getListColor(main, flags[i]), color(row));
			assertEquals(Colors.getSkemaColor(main, flags[i]), color(row.findViewById(R.id.bar)));
		}
		// The start and end times are joined by " - ", as SkemaAdapter.getView writes them.
		assertEquals("8:10 - 9:40", ((TextView) lessons.getChildAt(1).findViewById(R.id.time)).getText().toString());

		device.tap("1a Engelsk");
		// find returns only a shown view with exactly this text, so the identity check proves that
		// this lesson's own note opened.
		assertTrue(lessons.getChildAt(1).findViewById(R.id.note) == device.find("Note:\nFlyttet til lokale 14"));
		device.tap("1a Engelsk");
		assertFalse(lessons.getChildAt(1).findViewById(R.id.note).isShown());
		// A lesson with no note shows none
		device.tap("1a Kemi");
		assertFalse(lessons.getChildAt(3).findViewById(R.id.note).isShown());
	}

	@Test
	public void ownNoteStaysBesideTheSiteNoteWhenTheDayReloads() {
		saveAnna(0);
		Activity main = device.launch();
		swipeTo(2);
		device.menu("Tilføj note");
		device.type("Husk madpakke");
		device.tap("Gem");
		// The note is saved on Wednesday's page (weekday 2); the reload below must keep it beside
		// the site's day note in R.id.info.
		assertFalse(main.findViewById(R.id.keyboard_bar).isShown());

		device.menu("Opdater");
		SkemaDagFragment wednesday = shownDay(main);
		assertEquals("Husk madpakke", wednesday.myInfo.getText().toString());
		assertTrue(wednesday.myInfo.isShown());
		assertEquals("Ekskursion til museet",
				((TextView) wednesday.getView().findViewById(R.id.info)).getText().toString());

		// The note bar opens with the note; saving it empty hides it
		device.menu("Tilføj note");
		assertTrue(main.findViewById(R.id.keyboard_bar).isShown());
		assertEquals("Husk madpakke", ((TextView) main.findViewById(R.id.my_info_edit)).getText().toString());
		((TextView) main.findViewById(R.id.my_info_edit)).setText("");
		device.tap("Gem");
		assertFalse(shownDay(main).myInfo.isShown());
	}

	@Test
	public void weekStripFollowsThePagerIntoAnotherWeekAndBackToToday() {
		saveAnna(0);
		Activity main = device.launch();
		PagerWeekStrip strip = (PagerWeekStrip) main.findViewById(R.id.pagerWeekStrip);
		Calendar day = Calendar.getInstance();
		// Nine days ahead always lies in a later week, so the strip must rewrite its labels, not
		// only move the mark.
		day.add(Calendar.DAY_OF_MONTH, 9);
		int weekday = Dato.getDayInt(day);
		device.swipe(9);

		for (int i = 0; i < 7; i++) {
			TextView label = (TextView) strip.getChildAt(i);
			Calendar shown = (Calendar) day.clone();
			// Each label's day is found by stepping from the shown day back to its Monday and then
			// on by i: for weekday 2, label 0 is two days earlier.
			shown.add(Calendar.DAY_OF_MONTH, i - weekday);
			assertEquals(Dato.getDay(shown.getTimeInMillis()).substring(0, 3) + "\n" + Dato.getShortDate(shown),
					label.getText().toString());
			// Only the label at the shown weekday takes the theme colour; the others stay white,
			// as PagerWeekStrip.mark sets them.
			assertEquals(i == weekday ? Colors.getThemeColor(main) : Color.WHITE, label.getCurrentTextColor());
		}

		device.menu("Gå til i dag");
		TextView today = (TextView) strip.getChildAt(Dato.getDayInt(Calendar.getInstance()));
		assertTrue(today.getText().toString().endsWith("\n" + Dato.getShortDate(Calendar.getInstance())));
		assertEquals(Colors.getThemeColor(main), today.getCurrentTextColor());
	}

	@Test
	public void menuSharesRatesAndChangesTheSchedule() {
		saveAnna(0);
		device.launch();
		device.menu("Del");
		Intent share = device.outside.get(device.outside.size() - 1);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Only the end of the shared text is checked, the store link with the package id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.elrovo.lectio"));
		device.menu("Bedøm");
		assertEquals("market://details?id=com.elrovo.lectio",
				device.outside.get(device.outside.size() - 1).getDataString());
		device.menu("Skift skema");
		assertTrue(device.current() instanceof SetSkemaActivity);
	}

	@Test
	public void bannerLoadResizesTheDayHeaderAndTheHouseAdOpensItsStorePage() {
		saveAnna(0);
		Activity main = device.launch();
		View placeholder = shownDay(main).getView().findViewById(R.id.placeholder);
		// The height is zeroed first, so the check below proves that the banner load set it.
		placeholder.getLayoutParams().height = 0;
		LectioActivity.mAdView.loadAd(new AdRequest.Builder().build());
		device.settle();
		int top = main.findViewById(R.id.scrolltop).getHeight();
		assertTrue(top > 1);
		// The placeholder must end one pixel shorter than the top area.
		assertEquals(top - 1, placeholder.getLayoutParams().height);

		// The banner area holds a tappable ad for another app; the tap leaves the app with a store
		// intent, which the device records in outside.
		device.tap("Afgang");
		assertEquals("market://details?id=com.elrovo.afgang",
				device.outside.get(device.outside.size() - 1).getDataString());
	}
}
