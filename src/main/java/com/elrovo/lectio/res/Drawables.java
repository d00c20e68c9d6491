/*
 * Lazily loads the note drawable once and shares it, with its bounds set to 20 dp square.
 */
package com.elrovo.lectio.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.elrovo.lectio.R;

public class Drawables {

	private static Drawable note;
	private static Drawable ic_sync;
	
	private static float dp = 0;
	
	public static Drawable getNote(Context context) {
		if (note == null) {
			if (dp == 0)
				dp = StaticData.getDp(context);
			
			note = context.getResources().getDrawable(R.drawable.note);
			// The bounds are set here because the drawable is shared.
			note.setBounds(0, 0, (int) (20*dp), (int) (20*dp));
		}
		
		return note;
	}
	
	
	
}
