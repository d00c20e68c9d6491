/*
 * Background service that downloads one week of a school schedule page, parses it with jsoup and
 * writes lessons and day notes to the database. onStartCommand runs on the main thread, takes a
 * wake lock and adds each intent to a shared queue, renaming exact duplicates of queued intents to
 * the action "cancelled". onHandleIntent then runs them one at a time on the worker thread.
 * Intents with any action are dropped; the rest check connectivity, call getSkema and announce
 * start, result or lack of connection by local broadcast.
 */
package com.elrovo.lectio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elrovo.lectio.res.Dato;

import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LectioRetriever extends IntentService {

	public static final String INTENT_FILTER_BEGINNING_RETRIEVAL = "com.elrovo.lectio.BEGINNING_RETRIEVAL";
	public static final String INTENT_FILTER_NEW_DATA = "com.elrovo.lectio.NEW_DATA";
	public static final String INTENT_FILTER_NO_CONNECTION = "com.elrovo.lectio.NO_CONNECTION";

	/**
	 * Line splitter and label patterns for a lesson's title text; TIDPATTERN captures a start and
	 * end time written as "H:MM til H:MM".
	 */
	private static final Pattern ENDPATTERN = Pattern.compile("\\s*\\n"), EMNEPATTERN = Pattern
			.compile("^Hold: ", Pattern.CASE_INSENSITIVE), LOKALEPATTERN = Pattern
			.compile("^Lokale: |^Lokaler: ", Pattern.CASE_INSENSITIVE), LÆRERPATTERN = Pattern
			.compile("^Lærer: |^Lærere: ", Pattern.CASE_INSENSITIVE), NOTEPATTERN = Pattern
			.compile("^Lektier:|^Note:", Pattern.CASE_INSENSITIVE), TIDPATTERN = Pattern
			.compile("(\\d{1,2}:\\d{1,2}) til (\\d{1,2}:\\d{1,2})",
					Pattern.CASE_INSENSITIVE);

	/**
	 * Whether data may be retrieved over wifi
	 */
	private boolean wifiOK = true;

	/**
	 * Whether data may be retrieved over a mobile connection
	 */
	private boolean mobileOK = true;

	/**
	 * Partial wake lock taken in onStartCommand and released after an intent is processed or when
	 * the service is destroyed.
	 */
	private PowerManager.WakeLock wl;
	private DBAdapter db;

	/**
	 * Stored intents. The main thread adds to it while the worker thread removes from it.
	 */
	private List<Intent> queue = new CopyOnWriteArrayList<Intent>();

	public LectioRetriever() {
		super("LectioRetriever");

		// The adapter is built here but only opened and closed around each retrieval in
		// onHandleIntent.
		db = new DBAdapter(this);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A new lock is taken only when none is held, so queued requests share one lock.
		if (wl == null || !wl.isHeld()) {
			wl = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"LECTIO PARTIAL WAKE LOCK");
			wl.acquire();
		}
		
		// Mark duplicates of already queued intents as cancelled
		for (Intent i : queue) {
			// A duplicate has the same action, data, type, class and categories (filterEquals) and
			// equal extras; renaming its action makes onHandleIntent skip it.
			if (intent.filterEquals(i) && equalBundles(intent.getExtras(), i.getExtras())) {
				intent.setAction("cancelled");
				break;
			}
		}
		
		// Added even when cancelled, so onHandleIntent can remove it from the queue.
		queue.add(intent);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent args) {
		Bundle bundle = args.getExtras();
		
		// Requests must be sent without an action; any action, including the "cancelled" marker,
		// skips the work.
		if (args.getAction() != null) {
			Log.i("ET", "BLOCKED");
			queue.remove(args);
		} else {
			
			if (isInternetAvailable()) {
	
				// Broadcast that we're starting retrieving with an intent
				LocalBroadcastManager.getInstance(this).sendBroadcast(
						new Intent(INTENT_FILTER_BEGINNING_RETRIEVAL));
	
				// Requires extras holding a weekcode string and a parcelable User.
				String weekcode = bundle.getString("weekcode");
				User user = bundle.getParcelable("user");
	
				Log.i("ET", user.toString());
				
				// Open database
				db.open();
	
				boolean stored = getSkema(weekcode, user.skoleid, user.skemaid);
	
				// Sent even when getSkema returns false, so the spinner always stops. Only a stored
				// week is named, so the day pages don't reload and ask again after a failure.
				LocalBroadcastManager.getInstance(this).sendBroadcast(
						new Intent(INTENT_FILTER_NEW_DATA).putExtra("weekcode",
								stored ? weekcode : null));
	
				db.close();
	
			} else {
	
				LocalBroadcastManager.getInstance(this).sendBroadcast(
						new Intent(INTENT_FILTER_NO_CONNECTION).putExtra("msg",
								R.string.no_connection));
	
			}

			// Removing the processed intent lets a later identical request run instead of being
			// cancelled.
			queue.remove(args);
			
			if (wl.isHeld()) wl.release();
		}

	}

	@Override
	public void onDestroy() {

		if (wl.isHeld())
			wl.release();

		super.onDestroy();
	}

	/**
	 * Bundles are equal when both are non-null, have the same number of keys, all keys of the
	 * second appear in the first and each value is equal by equals; two null bundles count as
	 * different.
	 */
	public boolean equalBundles(Bundle one, Bundle two) {
		if (one != null && two != null && one.size() == two.size()) {
			Set<String> setOne = one.keySet();
			Set<String> setTwo = two.keySet();
			if (setOne.containsAll(setTwo)) {
				for (String s : setOne) {
					if (!one.get(s).equals(two.get(s))) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Downloads the schedule of the given week and stores it in the database.
	 * 
	 * @return false if the page could not be retrieved, otherwise true
	 */
	public boolean getSkema(String weekcode, String skoleid, String skemaid) {

		Document doc;

		try {
			String target = "http://www.lectio.dk/lectio/" + skoleid
					+ "/SkemaNy.aspx?" + skemaid + "&forcemobile=0&week="
					+ weekcode;

			// Any exception while fetching or parsing returns false before the database is
			// touched.
			doc = Jsoup.connect(target).userAgent("mozilla/5.0")
					.followRedirects(false).get();

			Log.i("ET", target);

		} catch (Exception e) {
			Log.w("ET", e);
			return false;
		}

		long updatetime = Calendar.getInstance().getTimeInMillis();

		// The containers come in two halves: the first holds each day's note spans, the second the
		// lesson links of the same days.
		Elements skemadata = doc.getElementsByClass("s2skemabrikcontainer");
		// Stays 0 unless the header's digits equal the week code with leading zeros stripped.
		// Otherwise it is half the container count rounded up: 13 containers give 7, so days 0 to
		// 5 pair note container i with lesson container i + 7.
		int skemasize = 0;

		// Only use the data if the page shows the requested week
		if (weekcode.replaceFirst("^0+(?!$)", "").matches(
				doc.getElementsByClass("s2weekHeader").text()
						.replaceAll("\\D", "")))
			skemasize = (skemadata.size() + 1) / 2;

		Calendar date = Dato.getCalendar(weekcode);

		// The week is cleared first, even when the header did not match, so old lessons never
		// remain beside new ones.
		db.removeSkemaweek(date.getTimeInMillis(), skemaid);

		for (int i = 0; i < skemasize - 1; i++) {

			for (Element moduldata : skemadata.get(i + skemasize).select("a")) {

				String str = StringEscapeUtils.unescapeHtml4(moduldata
						.attr("title"));

				Skemabrik modul;
				// The link's class chooses the lesson's mode: changed, cancelled or normal.
				if (moduldata.hasClass("s2changed")) {
					modul = harvestModul(date.getTimeInMillis(), str,
							Skemabrik.ÆNDRET);
				} else if (moduldata.hasClass("s2cancelled")) {
					modul = harvestModul(date.getTimeInMillis(), str,
							Skemabrik.AFLYST);
				} else {
					modul = harvestModul(date.getTimeInMillis(), str,
							Skemabrik.NORMAL);
				}

				db.insertSkemabrik(modul, skoleid, skemaid);

			}

			String note = "";
			
			for (Element dagsnote : skemadata.get(i).select("span")) {
				// Empty spans are skipped; each nonempty one becomes one line of the day note.
				if (!dagsnote.html().isEmpty())
					note += dagsnote.html() + "\n";
			}
			
			db.insertInfoNote(updatetime, Dato.getDate(date), note.trim(), skoleid,
					skemaid, DBAdapter.FLAG_NOTE);

			// Advances to the next day, where the filler loop below continues.
			date.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Insert empty days for the days where there isn't school
		for (int i = Math.max(skemasize, 1); i < 8; i++) {

			db.insertInfoNote(updatetime, Dato.getDate(date), "", skoleid, skemaid,
					DBAdapter.FLAG_NOTE);

			date.add(Calendar.DAY_OF_MONTH, 1);
		}

		return true;

	}

	/**
	 * Parses one lesson's title text into a Skemabrik: the first line matching the time pattern
	 * sets the time, and each labeled line fills its field once with the label removed.
	 */
	public static Skemabrik harvestModul(Long dayMilli, String data, int mode) {

		String[] lines = ENDPATTERN.split(data);

		String tid = null, emne = null, lokale = null, lærer = null, lektier = null, note = null;

		for (int i = 0; i < lines.length; i++) {

			Matcher tidM;
			if (tid == null && (tidM = TIDPATTERN.matcher(lines[i])).find()) {

				tid = tidM.group();

			} else {
				if (emne == null) {
					Matcher subjectM = EMNEPATTERN.matcher(lines[i]);
					if (subjectM.find()) {
						emne = subjectM.replaceAll("");

						continue;
					}

				}

				if (lokale == null) {
					Matcher lokaleM = LOKALEPATTERN.matcher(lines[i]);
					if (lokaleM.find()) {
						lokale = lokaleM.replaceAll("");

						continue;
					}
				}

				if (lærer == null) {
					Matcher teacherM = LÆRERPATTERN.matcher(lines[i]);
					if (teacherM.find()) {
						lærer = teacherM.replaceAll("");

						continue;
					}
				}

				// The note consists of this line and all following lines
				if (note == null && NOTEPATTERN.matcher(lines[i]).find()) {
					// The note takes the matching line and every line after it, each ending in a
					// newline; later lines may still also fill other fields.
					note = "";
					for (int j = i, len = lines.length; j < len; j++)
						note += lines[j] + "\n";
				}
			}
		}
		
		long startMilli = dayMilli, endMilli = dayMilli;
		
		try {
			// Offsets assume two-digit fields, as in "08:15 til 09:45": start adds (8×60+15)×60000
			// = 29,700,000 ms and end adds (9×60+45)×60000 = 35,100,000 ms. A missing or shorter
			// time throws, is printed and leaves the times at dayMilli, or only the end there if
			// the start parsed.
			startMilli += (Integer.parseInt(tid.substring(0, 2)) * 60L + Integer
					.parseInt(tid.substring(3, 5))) * 60000;
			endMilli += (Integer.parseInt(tid.substring(10, 12)) * 60L + Integer
					.parseInt(tid.substring(13, 15))) * 60000;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new Skemabrik(startMilli, endMilli, lærer, emne, lokale, lektier,
				note, mode);
	}

	public boolean isInternetAvailable() {

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// A connected Wi-Fi or mobile network returns its flag; no network or any other connection
		// type returns false.
		if (networkInfo != null && networkInfo.isConnected()) {

			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				return wifiOK;

			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				return mobileOK;

		}

		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; work arrives only through onStartCommand.
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
