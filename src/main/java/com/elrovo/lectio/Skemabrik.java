/*
 * A plain record for one schedule module: its start and end in epoch milliseconds, teacher,
 * subject, room, homework, note, and a state flag.
 */
package com.elrovo.lectio;

public class Skemabrik {
	public long startMilli;
	public long endMilli;
	public String lærer;
	public String emne;
	public String lokale;
	public String lektier;
	public String note;
	public int flag;
	
	/**
	 * These are the flag values 1 to 3 that Colors.getSkemaColor and getListColor switch on.
	 */
	public static int NORMAL = 1;
	public static int ÆNDRET = 2;
	public static int AFLYST = 3;
	
	public Skemabrik(long start, long end, String lærer, String emne, String lokale, String lektier, String note, int flag) {
		this.startMilli = start;
		this.endMilli = end;
		this.lærer = lærer;
		this.emne = emne;
		this.lokale = lokale;
		this.lektier = lektier;
		this.note = note;
		this.flag = flag;
	}
	
	public String toString() {
		// Joins the fields with commas; lektier is left out.
		String n = ",";
		return lærer + n + emne + n + lokale + n + note + n + flag + n + startMilli + n + endMilli;
	}
	
}
