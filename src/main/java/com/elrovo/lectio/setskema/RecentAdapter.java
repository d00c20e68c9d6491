/*
 * Shows users in a list, each row with its navn, its skole and a color picker, and narrows the
 * rows by a search string. filter builds a new filtered list from the full one, and getCount and
 * getView read only that filtered list. Each row gets a RowListener bound to its user. A color
 * change edits that User object in place, and a tap makes the user active through
 * StaticData.addUser and then closes the host activity.
 */
package com.elrovo.lectio.setskema;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrovo.lectio.R;
import com.elrovo.lectio.User;
import com.elrovo.lectio.res.ColorPicker;
import com.elrovo.lectio.res.StaticData;

import java.util.ArrayList;

public class RecentAdapter extends ArrayAdapter<User> {

	private Context context;
	private int layoutResourceId;
	private ArrayList<User> users;
	private ArrayList<User> filtered = new ArrayList<User>();
	private TextView navn;
	private TextView skole;

	/**
	 * Both lists start out as the same passed-in list, so every user is shown until filter runs.
	 */
	public RecentAdapter(Context context, int resource, ArrayList<User> u) {
		super(context, resource, u);

		users = u;
		filtered = u;
		this.context = context;
		layoutResourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder = null;

		if (convertView == null) {
			// The context must be an Activity, both for this inflater and for finish() in
			// RowListener.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);

			holder = new Holder();

			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			holder.navn = (TextView) convertView.findViewById(R.id.name);
			holder.skole = (TextView) convertView.findViewById(R.id.school);
			holder.mColorPicker = (ColorPicker) convertView.findViewById(R.id.color_picker);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Position indexes the filtered list, whose size getCount reports, so the two stay in
		// step.
		User d = filtered.get(position);

		holder.navn.setText(d.navn);
		holder.skole.setText(d.skole);
		holder.mColorPicker.initColor(d.color);

		// A new listener is made on every bind, so a recycled row acts on the user it shows now
		// and not on the user it was first built for.
		RowListener l = new RowListener(d);
		holder.layout.setOnClickListener(l);
		holder.mColorPicker.setOnColorChangeListener(l);

		return convertView;

	}

	public void filter(CharSequence str) {
		// start off with an empty list
		ArrayList<User> filt = new ArrayList<User>();
		// match case-insensitively, like the other lists
		String query = str == null ? null : str.toString().toLowerCase();
		if (users != null)
			for (User u : users) {
				// add user to user filter if navn or skole contains str
				if (u.navn.toLowerCase().contains(query)
						|| u.skole.toLowerCase().contains(query))
					filt.add(u);
			}

		// set filtered to be filt defined above
		filtered = filt;
		// notify
		this.notifyDataSetChanged();
	}

	/**
	 * Overridden so the list counts filtered rows instead of the list handed to the superclass.
	 */
	@Override
	public int getCount() {
		return filtered.size();
	}
	
	private class RowListener implements
		AdapterView.OnItemSelectedListener, ColorPicker.OnColorChangeListener, View.OnClickListener {

		User u;
		
		public RowListener(User u) {
			this.u = u;
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
		
		/**
		 * Converts the picked HSV to a color int and sets changed. Nothing is saved here.
		 */
		@Override
		public void onColorChange(float[] hsv) {
			u.changed = true;
			u.color = Color.HSVToColor(hsv);
		}
		
		@Override
		public void onClick(View v) {
			StaticData.addUser(context, u);
			((Activity) context).finish();
		}
		
	}

	/**
	 * Keeps a row's child views in the convertView tag, so recycled rows skip findViewById.
	 */
	static class Holder {
		private LinearLayout layout;
		private TextView navn;
		private TextView skole;
		private ColorPicker mColorPicker;
	}

	
}
