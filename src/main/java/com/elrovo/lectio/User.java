/*
 * A school account identified by a schedule id. It can be passed between Android components as a
 * Parcelable, and it carries a display color. writeToParcel and the Parcel constructor must keep
 * the same field order for a round trip to work.
 */
package com.elrovo.lectio;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

	public String skole;
	public String navn;
	public String skemaid;
	public String skoleid;
	/**
	 * Default color, kept by the four-argument constructor.
	 */
	public int color = -7944705;
	
	/**
	 * This field is not written to the parcel, so a copy rebuilt from a parcel starts as false.
	 */
	public boolean changed = false;
	
	public User(String skole, String navn, String skemaid, String skoleid) {
		this.skole = skole;
		this.navn = navn;
		this.skemaid = skemaid;
		this.skoleid = skoleid;
	}
	
	public User(String skole, String navn, String skemaid, String skoleid, int color) {
		this.skole = skole;
		this.navn = navn;
		this.skemaid = skemaid;
		this.skoleid = skoleid;
		this.color = color;
	}
	
	/**
	 * Reads in the exact order that writeToParcel writes: skole, navn, skemaid, skoleid, then
	 * color.
	 */
	public User(Parcel p) {
		skole = p.readString();
		navn = p.readString();
		skemaid = p.readString();
		skoleid = p.readString();
		color = p.readInt();
	}
	
	public void setUser(String skole, String navn, String skemaid, String skoleid) {
		this.skole = skole;
		this.navn = navn;
		this.skemaid = skemaid;
		this.skoleid = skoleid;
	}
	

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(skole);
		dest.writeString(navn);
		dest.writeString(skemaid);
		dest.writeString(skoleid);
		dest.writeInt(color);
	}
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    }; 

	public String toString(){
		return skole + ", " + navn;
	}
	
	public boolean equalID(User u) {
		// The other user's skemaid is used as a regex pattern that must match the whole of this
		// skemaid; for ids made only of digits this is an exact comparison.
		return skemaid.matches(u.skemaid);
	}
}
