/*
 * Tests of the background fetch of a week. They check the broadcasts it sends, what it stores per
 * lesson and per day, and that a second fetch replaces the week. They also check how requests are
 * queued, notes kept apart per schedule, weeks across New Year, and failures without network or
 * for an unknown schedule. A receiver registered before each test records every broadcast action
 * in order.
 */
package com.elrovo.lectio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.elrovo.lectio.res.Dato;
import com.elrovo.lectio.res.StaticData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class LectioRetrieverTest extends AppTestCase {

	/**
	 * The receiver fills this in arrival order, so tests can compare the exact sequence of
	 * actions.
	 */
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(LectioRetriever.INTENT_FILTER_BEGINNING_RETRIEVAL);
		filter.addAction(LectioRetriever.INTENT_FILTER_NEW_DATA);
		filter.addAction(LectioRetriever.INTENT_FILTER_NO_CONNECTION);
		// Each new Device drops the broadcast manager instance, and JUnit runs the superclass's
		// @Before first, so the receiver lands on the instance the service will use.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	private void fetch(User user, String weekcode) {
		StaticData.retrieveNewData(app, user, weekcode);
		// retrieveNewData only hands the request on; settle runs the started service until it has
		// stopped itself.
		device.settle();
	}

	private SkemaDagHolder day(String weekcode, int weekday) {
		// The week code is turned into its first day's calendar and moved on by weekday days:
		// day("052015", 1) is Tuesday 27 January 2015.
		Calendar date = Dato.getCalendar(weekcode);
		date.add(Calendar.DAY_OF_MONTH, weekday);
		return StaticData.getDB(app).getDay(date.getTimeInMillis(), ANNA, "startmilli");
	}

	@Test
	public void fetchingAWeekStoresItsLessonsWithStatesAndNotesAndItsDayNotes() throws InterruptedException {
		User anna = saveAnna(0);
		// The code is the two-digit ISO week followed by the year: 28 January 2015 falls in week
		// 5, so it is 052015.
		String weekcode = Dato.getWeekCode(Dato.setDate(2015, Calendar.JANUARY, 28));
		fetch(anna, weekcode);

		assertEquals("052015", weekcode);
		assertEquals(List.of(LectioRetriever.INTENT_FILTER_BEGINNING_RETRIEVAL,
				LectioRetriever.INTENT_FILTER_NEW_DATA), broadcasts);
		Skemabrik[] tuesday = day(weekcode, 1).moduler;
		assertEquals(3, tuesday.length);
		assertEquals("1a Engelsk", tuesday[0].emne);
		assertEquals("KD", tuesday[0].lærer);
		assertEquals("Lokale 14", tuesday[0].lokale);
		assertEquals(Skemabrik.ÆNDRET, tuesday[0].flag);
		// The note is stored untrimmed and with its label; SkemaAdapter trims it when shown.
		assertEquals("Note:\nFlyttet til lokale 14\n", tuesday[0].note);
		// A lesson's start is its day's midnight plus the clock time: 8:10 is (8 * 60 + 10) *
		// 60000 = 29,400,000 ms later.
		assertEquals(Dato.setDate(2015, Calendar.JANUARY, 27).getTimeInMillis() + (8 * 60 + 10) * 60000L,
				tuesday[0].startMilli);
		assertEquals("11:30", Dato.getShortTime(tuesday[1].endMilli));
		assertEquals(Skemabrik.AFLYST, tuesday[1].flag);
		assertEquals(Skemabrik.NORMAL, tuesday[2].flag);
		assertEquals(null, tuesday[2].note);
		assertEquals("Ekskursion til museet", day(weekcode, 2).note);
		// The weekend has no lessons, but counts as fetched
		assertEquals(0, day(weekcode, 6).moduler.length);
		// update is above zero once a day is fetched; the last test shows -1 for a day with no
		// fetch.
		assertTrue(day(weekcode, 6).update > 0);

		// Fetching again replaces the week rather than adding to it
		fetch(anna, weekcode);
		assertEquals(3, day(weekcode, 1).moduler.length);

		// The service's worker thread ends with the service
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("IntentService[LectioRetriever]")) {
				t.join(5000);
				assertFalse(t.isAlive());
			}
	}

	@Test
	public void aRequestForAnotherWeekMadeDuringAFetchIsFetchedToo() {
		User anna = saveAnna(0);
		StaticData.retrieveNewData(app, anna, "052015");
		StaticData.retrieveNewData(app, anna, "052015");
		StaticData.retrieveNewData(app, anna, "062015");
		device.settle();

		// The repeated request is dropped; the other week is not
		assertEquals(2, Collections.frequency(broadcasts, LectioRetriever.INTENT_FILTER_BEGINNING_RETRIEVAL));
		assertTrue(day("062015", 1).update > 0);
	}

	@Test
	public void twoSchedulesKeepTheirOwnNotesForTheSameDay() {
		String peter = "type=elev&elevid=1101&lecafdeling=1234";
		fetch(saveAnna(0), "052015");
		fetch(new User("Havnens Handelsskole", "Peter Nørgaard", peter, "680"), "052015");
		// The day key is an int from Dato.getDate; each note is stored under the day, the school
		// id and the schedule id, so the two schedules' notes for that day stay apart.
		int wednesday = Dato.getDate(Dato.setDate(2015, Calendar.JANUARY, 28));
		DBAdapter db = StaticData.getDB(app);
		db.insertInfoNote(0, wednesday, "Husk madpakke", "512", ANNA, DBAdapter.FLAG_MYNOTE);
		db.insertInfoNote(0, wednesday, "Gym", "680", peter, DBAdapter.FLAG_MYNOTE);

		// The site's day note, fetched for the first schedule, is kept beside the own note stored
		// on the same day.
		assertEquals("Ekskursion til museet", day("052015", 2).note);
		assertEquals("Husk madpakke", day("052015", 2).mynote);
		assertEquals("Gym", db.getDayInfo(wednesday, peter).mynote);
	}

	@Test
	public void aWeekAcrossNewYearIsFetchedUnderTheYearItBelongsTo() {
		User anna = saveAnna(0);
		// Late December can lie in the new year's first week, early January in the old year's last
		assertEquals("012026", Dato.getWeekCode(Dato.setDate(2025, Calendar.DECEMBER, 29)));
		// 1 January 2027 is a Friday in ISO week 53 of 2026, and its lesson must be found under
		// the Friday's own date.
		Calendar friday = Dato.setDate(2027, Calendar.JANUARY, 1);
		fetch(anna, Dato.getWeekCode(friday));

		Skemabrik[] lessons = StaticData.getDB(app).getDay(friday.getTimeInMillis(), ANNA, "startmilli").moduler;
		assertEquals(1, lessons.length);
		assertEquals("1a Idræt", lessons[0].emne);
	}

	@Test
	public void withoutNetworkOrFromAnUnknownScheduleNothingIsStored() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// While null is set, the Robolectric shadow reports no active network; the earlier info is
		// kept so it can be put back below.
		shadowOf(cm).setActiveNetworkInfo(null);
		fetch(saveAnna(0), "052015");
		assertEquals(List.of(LectioRetriever.INTENT_FILTER_NO_CONNECTION), broadcasts);
		assertEquals(-1, day("052015", 1).update);

		// The site answers an unknown schedule with an error; the spinner is still stopped
		shadowOf(cm).setActiveNetworkInfo(connected);
		broadcasts.clear();
		User unknown = new User("Byens Gymnasium", "Ingen", "type=elev&elevid=9&lecafdeling=4711", "512");
		fetch(unknown, "052015");
		assertEquals(List.of(LectioRetriever.INTENT_FILTER_BEGINNING_RETRIEVAL,
				LectioRetriever.INTENT_FILTER_NEW_DATA), broadcasts);
		// The failed answer sends the same broadcasts as a success but leaves no update time for
		// that schedule.
		assertEquals(-1, StaticData.getDB(app).getUpdatetime(20150027, "type=elev&elevid=9&lecafdeling=4711"));

		// Its day pages ask the site once, not again at each failed answer
		StaticData.getDB(app).insertUser(unknown);
		device.launch();
		// The count is taken after launch has settled, so any new start in the next settle would
		// mean the pages asked again after the failure.
		int asked = Collections.frequency(broadcasts, LectioRetriever.INTENT_FILTER_BEGINNING_RETRIEVAL);
		device.settle();
		assertEquals(asked, Collections.frequency(broadcasts, LectioRetriever.INTENT_FILTER_BEGINNING_RETRIEVAL));
	}
}
