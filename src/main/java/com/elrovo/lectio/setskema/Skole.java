/*
 * Downloads the list of schools each time the fragment starts and shows them. Tapping one passes
 * its name and id string to the host through onSkoleItemSelected. onActivityCreated binds one
 * adapter to the data list, and RetrieveSkoler refills that same list on the UI thread, so the
 * adapter must exist before a fetch finishes. The spinner shows loading, and after a failure it
 * becomes a clickable retry button.
 */
package com.elrovo.lectio.setskema;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrovo.lectio.R;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Skole extends ListFragment {

	/**
	 * The running fetch, kept so that refresh and onDestroy can cancel it.
	 */
	private AsyncTask mAsync;
	OnItemSelectedListener mCallback;
	ArrayAdapter<DataObject> mAdapter;
	private ArrayList<DataObject> data = new ArrayList<DataObject>();
	TextView emptyText;
	ImageView spinner;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure that the Activity implements the interface
		try {
			mCallback = (OnItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.list_fragment, container, false);
		emptyText = (TextView) v.findViewById(R.id.emptytext);
		spinner = (ImageView) v.findViewById(R.id.emptyspinner);
		spinner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();

			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter wraps the data list itself, so refilling data in place and notifying is
		// enough to update the rows.
		mAdapter = new ArrayAdapter<DataObject>(getActivity(),
				R.layout.simple_list, data);
		setListAdapter(mAdapter);
	}

	@Override
	public void onStart() {
		// Fetches again on every start, replacing the earlier rows.
		refresh();
		super.onStart();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		DataObject d = ((DataObject) l.getItemAtPosition(position));
		// d.data is the space-separated id string that Skema.setSkole splits.
		mCallback.onSkoleItemSelected(d.text, d.data);
	}

	public void refresh() {
		if (mAsync != null)
			mAsync.cancel(true);
		mAsync = new RetrieveSkoler().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAsync != null) {
			mAsync.cancel(true);
			mAsync = null;
		}
	}

	private class RetrieveSkoler extends
			AsyncTask<String, Void, ArrayList<DataObject>> {
		
		/**
		 * Each task loads its own animation instance from the attached activity.
		 */
		private Animation mAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.rotate_180_acc_indef);

		@Override
		protected void onPreExecute() {
			// spinner and emptyText are set in onCreateView, so a refresh has to come after the
			// view exists, as it does from onStart and from the spinner click.
			spinner.startAnimation(mAnim);
			spinner.setVisibility(View.VISIBLE);
			emptyText.setText("HENTER DATA");
			spinner.setClickable(false);			
		}

		@Override
		protected ArrayList<DataObject> doInBackground(String... s) {

			ArrayList<DataObject> d = new ArrayList<DataObject>();

			try {

				Document doc = Jsoup
						.connect(
								"http://www.lectio.dk/lectio/login_list.aspx?forcemobile=1")
						.userAgent("mozilla/5.0").get();
				Elements links = doc.select("a");

				// Each link becomes one row: the link text is shown, and the href is reduced to
				// its digit groups. For example, "a12b3" becomes " 12 3", then "12 3" after trim.
				for (Element e : links) {

					// keep only the digit groups of the link as the school's ids
					d.add(new DataObject(e.text(), e.attr("href")
							.replaceAll("\\D+", " ").trim()));

				}
			} catch (Exception e) {
				Log.w("ET", e);
				d = null;
			}
			
			return d;
		}

		@Override
		protected void onPostExecute(ArrayList<DataObject> d) {
			// A repeat count of zero lets the looping spin finish its current turn and stop.
			mAnim.setRepeatCount(0);
			
			// On success the same data list is refilled in place. On failure the old rows stay and
			// the spinner turns into a retry button.
			if (d != null) {
				data.clear();
				data.addAll(d);
				mAdapter.notifyDataSetChanged();
				mAdapter.getFilter().filter("");
				spinner.setVisibility(View.INVISIBLE);
				emptyText.setText("");
			} else {
				emptyText.setText("INGEN FORBINDELSE");
				spinner.setClickable(true);
			}
		}
	}
}
