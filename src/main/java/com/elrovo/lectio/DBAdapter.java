/*
 * Stores schedule entries, users and per-day notes in one SQLite database, with each table keyed
 * by the schedule id text. Every query or write method first reopens the database through the
 * static DBHelper if no connection is open, so callers can skip open(). getDay joins the two read
 * paths: getDayInfo supplies a day's notes and getSkemaday supplies that day's entries, sorted by
 * a caller-chosen column. Inserts into the user and info tables first try an update and only
 * insert when no row matched.
 */
package com.elrovo.lectio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elrovo.lectio.res.Dato;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class DBAdapter {
	
	public static final String DATABASE_NAME = "LectioDB";
	/**
	 * Raising this makes DBHelper.onUpgrade drop and recreate every table, erasing all stored
	 * data.
	 */
	public static final int DATABASE_VERSION = 100;
	/**
	 * Static, so every DBAdapter and DBHelper.getInstance share the last helper assigned here.
	 */
	private static DBHelper mDBHelper;
	
	//tables
	public static final String USER_TABLE = "users";
	public static final String SKEMABRIK_TABLE = "skemabrik";
	public static final String INFO_TABLE = "info";
	
	//keys
	public static final int FLAG_NOTE = 0x00000001;
	public static final int FLAG_MYNOTE = 0x00000002;
	public static final int FLAG_HOMEWORK = 0x00000003;
	
	public static final String _ID = "_id";
	public static final String FLAG = "mode";
	public static final String SKOLE = "skole";
	public static final String SKOLEID = "skoleid";
	public static final String SKEMAID = "skemaid";
	public static final String NAVN = "navn";
	public static final String TEACHER = "teacher";
	public static final String SUBJECT = "subject";
	public static final String ROOM = "room";
	public static final String HOMEWORK = "homework";
	public static final String NOTE = "note";
	public static final String STARTMILLI = "startmilli";
	public static final String ENDMILLI = "endmilli";
	public static final String UPDATETIME = "updatetime";
	public static final String DATESTAMP = "datestamp";
	public static final String COLOR = "color";
	public static final String NOTIFY_AT = "notify_at";
	public static final String REPEAT = "repeat";
	
	
	private static final String SKEMABRIK_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS "+SKEMABRIK_TABLE+" ("
				+_ID+" INTEGER primary key autoincrement,"
				+FLAG+" INTEGER,"
				+SKOLEID+" TEXT,"
				+SKEMAID+" TEXT,"
				+TEACHER+" TEXT,"
				+SUBJECT+" TEXT,"
				+ROOM+" TEXT,"
				+HOMEWORK+" TEXT,"
				+NOTE+" TEXT,"
				+STARTMILLI+" INTEGER,"
				+ENDMILLI+" INTEGER);";

	private static final String USER_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS "+USER_TABLE+" ("
				+_ID+" INTEGER primary key autoincrement,"
				+SKOLE+" TEXT,"
				+NAVN+" TEXT,"
				+SKOLEID+" TEXT,"
				+SKEMAID+" TEXT,"
				+COLOR+" INTEGER);";
	
	private static final String INFO_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS "+INFO_TABLE+" ("
				+_ID+" INTEGER primary key autoincrement,"
				+UPDATETIME+" INTEGER,"
				+DATESTAMP+" INTEGER not null,"
				+SKOLEID+" TEXT,"
				+SKEMAID+" TEXT,"
				+NOTE+" TEXT,"
				+FLAG+" INTEGER);"; 

	private Context context;
	private SQLiteDatabase db;
	/**
	 * Counts open() calls on this instance so that close() only really closes on the last matching
	 * call.
	 */
	private int connections;

	public DBAdapter(Context ctx){ 
		this.context = ctx; 
		mDBHelper = new DBHelper(context);
		connections = 0;
	}
	public DBAdapter open() throws SQLException{
		db = mDBHelper.getWritableDatabase();
		connections++;
		return this;
	}

	/**
	 * With two or more opens this only decrements; at one or zero it closes the database and
	 * resets the count to 0.
	 */
	public void close() {
		if(connections<=1){ 
			db.close();
			connections = 0;
		}else{ connections--;}
	}

	public void cleanSkemaTable(){
		if(db==null||!db.isOpen()){open();}
		db.delete(SKEMABRIK_TABLE, null, null);
	}
	public void cleanUserTable(){
		if(db==null||!db.isOpen()){open();}
		db.delete(USER_TABLE, null, null);
	}
	public void cleanInfoTable(){
		if(db==null||!db.isOpen()){open();}
		db.delete(INFO_TABLE, null, null);
	}
	/**
	 * Acts as an upsert keyed on skemaid: any rows with the same schedule id are overwritten,
	 * otherwise one new row is added.
	 */
	public void insertUser(User u) {
		if(db==null||!db.isOpen()){open();}
		ContentValues cv = new ContentValues();
		cv.put(SKOLE, u.skole);
		cv.put(NAVN, u.navn);
		cv.put(SKOLEID, u.skoleid);
		cv.put(SKEMAID, u.skemaid);
		cv.put(COLOR, u.color);
		Log.i("ET", "inserting user");
		if(db.update(USER_TABLE, cv, SKEMAID+" = ?", new String[]{u.skemaid})==0){
			db.insert(USER_TABLE, null, cv);
			Log.i("ET", " This was a new user");
		}
	}
	/**
	 * Returns the first row matching the schedule id, or null when none match; the cursor is
	 * closed on both paths.
	 */
	public User getUser(String id) {
		if(db==null||!db.isOpen()){open();}
		Cursor c = db.query(USER_TABLE, null, SKEMAID +" = ?", new String[]{id}, null, null, null);
		c.moveToFirst();
		if(!c.isAfterLast()){
			// The User constructor takes skemaid before skoleid, the reverse of the column order
			// in the table.
			User u = new User(c.getString(c.getColumnIndex(SKOLE)), c.getString(c.getColumnIndex(NAVN)),c.getString(c.getColumnIndex(SKEMAID)),c.getString(c.getColumnIndex(SKOLEID)),c.getInt(c.getColumnIndex(COLOR)));
			c.close();
			return u;
		} 
		c.close();
		return null;

	}
	public ArrayList<User> getUsers(){
		if(db==null||!db.isOpen()){open();}

		// Ordered by _id descending, so the most recently inserted user comes first; an empty
		// table gives an empty list.
		Cursor c =  db.query(USER_TABLE,null,null,null,null,null,_ID+" DESC");
		ArrayList<User> u = new ArrayList<User>();
		while (c.moveToNext()){
			u.add(new User(
					c.getString(c.getColumnIndex(SKOLE)),
					c.getString(c.getColumnIndex(NAVN)),
					c.getString(c.getColumnIndex(SKEMAID)),
					c.getString(c.getColumnIndex(SKOLEID)),
					c.getInt(c.getColumnIndex(COLOR))));
		}
		c.close();

		return u;
	}

	/**
	 * BETWEEN is inclusive, so for ms = 0 the range is 0 to 86400000 and an entry starting exactly
	 * at the next midnight is also returned. The caller owns and must close the returned cursor;
	 * sort is pasted in as a column name.
	 */
	public Cursor getSkemaday(long ms,String skemaid, String sort){
		if(db==null||!db.isOpen()){open();}
		
		// one day in milliseconds
		return db.query(SKEMABRIK_TABLE, null, STARTMILLI+" Between ? and ? and "+SKEMAID+" = ?", 
				new String[]{""+(ms),""+(ms + 86400000L),skemaid}, null, null, sort+" ASC");
	}

	public SkemaDagHolder getDay(long ms,String skemaid, String sort){
		if(db==null||!db.isOpen()){open();}
		
		
		// Truncating to the start of the day makes the info lookup and the entry range match
		// stored day values.
		ms = Dato.removeTimeOfDay(ms);
		String e = "";
		SkemaDagHolder mSkemaDagHolder = getDayInfo(Dato.getDate(ms), skemaid);
				
		// A day with no info rows still gets a holder, marked with -1 instead of the 0 that
		// getDayInfo uses.
		if(mSkemaDagHolder ==null){
			mSkemaDagHolder = new SkemaDagHolder(-1,e,e,e);
		}

		Cursor c = getSkemaday(ms,skemaid,sort);
		mSkemaDagHolder.setLength(c.getCount());
		c.moveToFirst();
		// The loop reads as many rows as moduler holds, and setLength was given the cursor's row
		// count.
		for(int i=0;i<mSkemaDagHolder.moduler.length;i++){
			mSkemaDagHolder.moduler[i] = new Skemabrik(c.getLong(c.getColumnIndex(STARTMILLI)),c.getLong(c.getColumnIndex(ENDMILLI)),
					c.getString(c.getColumnIndex(TEACHER)),c.getString(c.getColumnIndex(SUBJECT)),
					c.getString(c.getColumnIndex(ROOM)),c.getString(c.getColumnIndex(HOMEWORK)),
					c.getString(c.getColumnIndex(NOTE)),c.getInt(c.getColumnIndex(FLAG)));
			c.moveToNext();
		}
		c.close();
		return mSkemaDagHolder;

	}

	public long insertSkemabrik(Skemabrik skemabrik, String skoleid,String skemaid){
		if(db==null||!db.isOpen()){open();}
		ContentValues cv = new ContentValues();
		
		cv.put(FLAG, skemabrik.flag);
		cv.put(SKOLEID, skoleid);
		cv.put(SKEMAID, skemaid);
		cv.put(TEACHER, skemabrik.lærer);
		cv.put(SUBJECT, skemabrik.emne);
		cv.put(ROOM, skemabrik.lokale);
		cv.put(HOMEWORK, skemabrik.lektier);
		cv.put(NOTE, skemabrik.note);
		cv.put(STARTMILLI, skemabrik.startMilli);
		cv.put(ENDMILLI, skemabrik.endMilli);
		
		// Returns the new row id, or -1 if SQLite rejects the insert.
		return db.insert(SKEMABRIK_TABLE, null, cv);
	}
	public void removeSkemabrik(long id){
		if(db==null||!db.isOpen()){open();}
		db.delete(SKEMABRIK_TABLE, _ID+" = "+id, null);
	}

	public void removeSkemabrik(long startms, long endms, String skemaid){
		if(db==null||!db.isOpen()){open();}
		db.delete(SKEMABRIK_TABLE, STARTMILLI+" Between ? and ? AND "+SKEMAID+" = ?", new String[]{""+startms,""+endms,skemaid});
	}

	public void removeSkemaday(long ms, String skemaid){
		// 86400000 ms is 24 × 60 × 60 × 1000, one day from ms, both ends inclusive.
		removeSkemabrik(ms,ms+86400000L,skemaid);
	}

	public void removeSkemaweek(long ms, String skemaid){
		// 604800000 ms is seven days.
		removeSkemabrik(ms,ms+604800000L,skemaid);
	}

	public void insertInfoNote(long updatetime,int datestamp, String note, String skoleid,String skemaid, int flag){
		if(db==null||!db.isOpen()){open();}
		ContentValues cv = new ContentValues();
		cv.put(SKOLEID, skoleid);
		cv.put(SKEMAID, skemaid); 
		cv.put(FLAG, flag);
		cv.put(UPDATETIME, updatetime);
		cv.put(DATESTAMP, datestamp);
		cv.put(NOTE, note);
		// An existing row of the same schedule is matched on datestamp and flag.
		if(db.update(INFO_TABLE, cv, DATESTAMP+" = ? AND "+DBAdapter.FLAG+" =? AND "+SKEMAID+" = ?", new String[]{""+datestamp,""+flag,skemaid})==0){
			db.insert(INFO_TABLE, null, cv);
		}
	}

	/**
	 * Returns null when the date has no info row for this schedule, so callers such as getDay must
	 * check before use.
	 */
	public SkemaDagHolder getDayInfo(int date, String skemaid){
		if(db==null||!db.isOpen()){open();}
		SkemaDagHolder mSkemaDagHolder = null;	
		Cursor c = db.query(INFO_TABLE, new String[]{FLAG,NOTE,UPDATETIME}, DATESTAMP+"= ? AND "+SKEMAID+"= ?", new String[]{""+date,skemaid}, null, null, null, null);
		c.moveToFirst();
		// Each row lands by its flag: the site's note (1) gives note and update, the user's own
		// note (2) gives mynote. Homework stays empty.
		if(c.getCount()>=1){
			mSkemaDagHolder = new SkemaDagHolder(0,"","","");
		}
		for(;!c.isAfterLast();c.moveToNext()){
			if(c.getInt(c.getColumnIndex(FLAG))==FLAG_NOTE){
				mSkemaDagHolder.update = c.getLong(c.getColumnIndex(UPDATETIME));
				mSkemaDagHolder.note = c.getString(c.getColumnIndex(NOTE));
			}else if(c.getInt(c.getColumnIndex(FLAG))==FLAG_MYNOTE){
				mSkemaDagHolder.mynote = c.getString(c.getColumnIndex(NOTE));
			}
		}
		c.close();

		return mSkemaDagHolder;
	}
	
	/**
	 * Reads only the site-note row (FLAG_NOTE) for the date and returns -1 when there is none.
	 */
	public long getUpdatetime(int date, String skemaid){
		if(db==null||!db.isOpen()){open();}
		Cursor c = db.query(INFO_TABLE, new String[]{UPDATETIME}, DATESTAMP+"= ? AND "+SKEMAID+"= ? AND "+FLAG+"= ?", new String[]{""+date,skemaid,""+FLAG_NOTE}, null, null, null, null);
		c.moveToFirst();
		if(c.isAfterLast()){
			c.close();
			return -1;
		}else{
			long update = c.getLong(0);
			c.close();
			return update;
		}
	}
	
	public static class DBHelper extends SQLiteOpenHelper  {

		/**
		 * Private, so outside code gets a helper through getInstance or the DBAdapter constructor.
		 */
		private DBHelper(Context ctx) {super(ctx, DATABASE_NAME, null, DATABASE_VERSION);}

		/**
		 * Creates the helper lazily on the first call, then returns the same shared instance.
		 */
		public static DBHelper getInstance(Context ctx) {

			// Use the application context, which will ensure that you 
			// don't accidentally leak an Activity's context.
			if (mDBHelper == null) {
				mDBHelper = new DBHelper(ctx.getApplicationContext());
			}
			return mDBHelper;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Exceptions are only printed, so a failed CREATE leaves later tables possibly missing
			// without stopping the app.
			try {
				db.execSQL(SKEMABRIK_TABLE_CREATE);
				db.execSQL(USER_TABLE_CREATE);
				db.execSQL(INFO_TABLE_CREATE);	
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			Log.w("DBHelper", "REMOVING DB FOR UPGRADE");
            // Every table is dropped whatever the old and new versions are, then onCreate rebuilds
            // them empty.
            db.execSQL("DROP TABLE IF EXISTS "+SKEMABRIK_TABLE);
            db.execSQL("DROP TABLE IF EXISTS "+INFO_TABLE);	
            db.execSQL("DROP TABLE IF EXISTS "+USER_TABLE);

            onCreate(db);
		}
	}
}
