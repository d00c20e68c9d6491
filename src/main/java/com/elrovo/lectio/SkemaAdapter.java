/*
 * Turns each lesson into one list row: it reuses a recycled row when the list hands one over,
 * fills in the time range, subject, teacher and room, and tints the row and its side bar by the
 * lesson's flag. It also writes the note text into the row but always leaves it hidden.
 */
package com.elrovo.lectio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrovo.lectio.res.Colors;
import com.elrovo.lectio.res.Dato;
import com.elrovo.lectio.res.Drawables;

/**
 * One row per lesson: time, subject, teacher and room, coloured by its flag. The note is hidden
 * until SkemaDagFragment toggles it; rows that have one carry the note mark.
 */
public class SkemaAdapter extends ArrayAdapter<Skemabrik> {

	private Context context;
	private int layoutResourceId;

	public SkemaAdapter(Context context, int resource, Skemabrik[] moduler) {
		super(context, resource, moduler);
		this.context = context;
		layoutResourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The ListView hands back rows for reuse, so the layout is inflated only when none is
		// given; attachToRoot is false because the list adds the row itself.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);

		Skemabrik modul = getItem(position);
		// A note of only whitespace counts as none, so that row gets no note mark and an empty
		// note text.
		boolean hasNote = modul.note != null && modul.note.trim().length() != 0;

		convertView.setBackgroundColor(Colors.getListColor(context, modul.flag));
		convertView.findViewById(R.id.bar).setBackgroundColor(Colors.getSkemaColor(context, modul.flag));

		((TextView) convertView.findViewById(R.id.time)).setText(Dato.getShortTime(modul.startMilli)
				+ " - " + Dato.getShortTime(modul.endMilli));
		TextView emne = (TextView) convertView.findViewById(R.id.subject);
		emne.setText(modul.emne);
		emne.setCompoundDrawables(null, null, hasNote ? Drawables.getNote(context) : null, null);
		((TextView) convertView.findViewById(R.id.teacher)).setText(modul.lærer);
		((TextView) convertView.findViewById(R.id.room)).setText(modul.lokale);

		TextView note = (TextView) convertView.findViewById(R.id.note);
		note.setText(hasNote ? modul.note.trim() : "");
		// This is set on every bind, so a recycled row whose note was open comes back closed for
		// its new lesson.
		note.setVisibility(View.GONE);

		return convertView;
	}
}
