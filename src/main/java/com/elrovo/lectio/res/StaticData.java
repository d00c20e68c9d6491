/*
 * Holds process-wide state that is created on first use: one open DBAdapter, the dp scale factor,
 * and an in-memory user list whose first entry counts as the active user. getUsers loads the list
 * from the database once, and addUser changes only that in-memory list. updateUserDB writes the
 * list back, so changes reach the database only through that call. retrieveNewData starts the
 * LectioRetriever service for one user and week code.
 */
package com.elrovo.lectio.res;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;

import com.elrovo.lectio.DBAdapter;
import com.elrovo.lectio.LectioRetriever;
import com.elrovo.lectio.User;
import com.elrovo.lectio.setskema.SetSkemaActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class StaticData {

	
	private static DBAdapter db;
	private static float dp;
	private static ArrayList<User> users;

	
	/**
	 * Opens the adapter on the first call and reuses it after that; a call made after closeDB
	 * opens a new one.
	 */
	public static DBAdapter getDB(Context c) {
		if (db == null) {
			db = new DBAdapter(c);
			db.open();
		}
		return db;
	}
	
	public static void closeDB() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	
	/**
	 * Zero means the value is not computed yet. The result is the pixel size of one dip on this
	 * display, for example 2.0 at density 2.
	 */
	public static float getDp(Context context) {
		if (dp == 0) {
			dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
					context.getResources().getDisplayMetrics());
			return dp;
		} else {
			return dp;
		}
	}

	
	/**
	 * With no stored users this returns a placeholder User rather than null.
	 */
	public static User getActiveUser(Context context) {
		getUsers(context);
		if (users.isEmpty()) {
			return new User("", "Vælg Skema", "", "");
		} else {
			return users.get(0);
		}
	}

	
	/**
	 * Loads only once per process, and an empty result also opens SetSkemaActivity. The shared
	 * field itself is returned, so callers that change the list change the cache.
	 */
	public static ArrayList<User> getUsers(Context context) {
		if (users == null) {
			users = StaticData.getDB(context).getUsers();
			if (users.isEmpty()) {
				Intent intent = new Intent(context, SetSkemaActivity.class);
				context.startActivity(intent);
			}
		}
		return users;
	}

	
	/**
	 * Drops entries with the same ID, then inserts newUser at index 0, which makes it the active
	 * user.
	 */
	public static void addUser(Context context, User newUser) {
		getUsers(context);
		for (int i = 0; i < users.size(); i++) {
			if (newUser.equalID(users.get(i)))
				users.remove(i);
		}
		users.add(0, newUser);

	}

	
	/**
	 * Needs users loaded first. The table is cleared, then rows are inserted from last to first,
	 * so the active user at index 0 is inserted last.
	 */
	public static void updateUserDB(Context context) {
		Log.i("ET", "updating user db size = " + users.size());
		StaticData.getDB(context).cleanUserTable();
		
		for (int i = users.size() - 1; i >= 0; i--) {
			User u = users.get(i);
			StaticData.getDB(context).insertUser(u);
		}

	}

	
	/**
	 * A null weekcode falls back to the code Dato gives for the current week.
	 */
	public static void retrieveNewData(Context context, User u, String weekcode) {
		Intent intent = new Intent(context, LectioRetriever.class);
		intent.putExtra("weekcode", (weekcode == null) ? Dato
				.getWeekCode(Calendar.getInstance()) : weekcode);
		intent.putExtra("user", u);
		context.startService(intent);
	}
}
