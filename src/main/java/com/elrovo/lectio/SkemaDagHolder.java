/*
 * Holds one schedule day: its update time, the notes and homework text, and the array of Skemabrik
 * modules that the fragment shows. contract merges adjacent modules and then orders them by start
 * time.
 */
package com.elrovo.lectio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SkemaDagHolder {
	public long update = 0;
	public String note = "";
	public String mynote = "";
	public String homework = "";

	public Skemabrik[] moduler;
	
	
	public SkemaDagHolder(int length) {
		setLength(length);
	}
	
	public SkemaDagHolder(long update, String note, String mynote, String homework) {
		this.update = update;
		// Null text becomes empty so the fragment's length checks work; setDayInfo stores values
		// as given.
		this.note = note == null ? "" : note;
		this.mynote = mynote == null ? "" : mynote;
		this.homework = homework == null ? "" : homework;
	}
	
	public void setDayInfo(long update, String note, String mynote, String homework) {
		this.update = update;
		this.note = note;
		this.mynote = mynote;
		this.homework = homework;
	}
	
	public void setLength(int length){
		moduler = new Skemabrik[length];
	}
	
	public void contract(){
		//joins different modules together if they are more manageable together
		ArrayList<Skemabrik> buffer = new ArrayList<Skemabrik>();
		Skemabrik lastMod = null;
		for (Skemabrik modul : moduler) {
			// A module starts a new entry unless it matches the previous kept one on flag, subject
			// and teacher (a null subject or teacher counts as a match) and begins within 15
			// minutes of that module's end. For example, 8:00–8:45 and 8:55–9:40 become 8:00–9:40.
			if(lastMod == null || 
					(modul.emne != null && !modul.emne.equals(lastMod.emne)) ||
					 Math.abs(modul.startMilli-lastMod.endMilli) > 15*60*1000 ||
					 modul.flag != lastMod.flag ||
					 (modul.lærer != null && !modul.lærer.equals(lastMod.lærer))
					) {
				buffer.add(modul);
				lastMod = modul;
			} else {
				// Merging changes the kept Skemabrik object in place, and the absorbed module is
				// dropped.
				lastMod.endMilli = modul.endMilli;
			}
		}

		//sort the modules

		Collections.sort(buffer, new Comparator<Skemabrik>() {
			public int compare(Skemabrik m1, Skemabrik m2) {
				return Integer.signum((int) (m1.startMilli - m2.startMilli));
			}
		});

		
		// The merged, sorted list replaces the array, so its length can shrink.
		moduler = new Skemabrik[buffer.size()];
		for (int i = 0; i < moduler.length; i++) 
			moduler[i] = buffer.get(i);
	}
}
