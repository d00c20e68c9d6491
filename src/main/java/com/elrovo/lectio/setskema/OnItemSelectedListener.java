/*
 * Callbacks from the list fragments to their host: reapply the search filter, choose a skole,
 * choose a user.
 */
package com.elrovo.lectio.setskema;

import android.widget.ArrayAdapter;

import com.elrovo.lectio.User;

public interface OnItemSelectedListener {
	public abstract void updateFilter(ArrayAdapter adapter);
	public abstract void onSkoleItemSelected(String navn, String data);
	public abstract void onUserSelected(User newUser);
}
