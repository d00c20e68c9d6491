/*
 * Fetches and lists the schedule choices for one chosen skole. setSkole stores the skole name,
 * skoleid and an optional afdeling, then refresh runs RetrieveSkema. RetrieveSkema downloads a
 * search page off the main thread and turns its option lists into DataObject rows; each row's data
 * is a query string such as type=elev&elevid=... . onPostExecute puts the rows in a new adapter
 * and asks the host to reapply the current search text. The retrieving flag lets a view created
 * during a download show the loading state. A row tap builds a User and hands it to
 * onUserSelected.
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
import com.elrovo.lectio.User;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Skema extends ListFragment {

	
	public String skole = "";
	public String skoleid = "";
	public String afdeling = "";
	
	OnItemSelectedListener mCallback;
	public ArrayAdapter<DataObject> mAdapter;
	public ArrayList<DataObject> data = new ArrayList<DataObject>();
	private AsyncTask mAsync;
	private TextView emptyText;
	private ImageView spinner;
	private Animation mAnim;
	private boolean retrieving = false;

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

	/**
	 * data holds space-separated ids in the form Skole builds. For example, "12 3" gives skoleid
	 * 12 and afdeling 3. With only "12", ids[1] throws and afdeling becomes empty.
	 */
	public void setSkole(String newSkole, String data) {
		skole = newSkole;
		String[] ids = data.split(" ");
		skoleid = ids[0];
		
		try {
			afdeling = ids[1];
		} catch (Exception e) {
			afdeling = "";
		}

		refresh();
	}

	/**
	 * Cancels the running download before starting a new one. A cancelled AsyncTask does not get
	 * onPostExecute, so only the newest fetch fills the list.
	 */
	public void refresh() {
		if (mAsync != null)
			mAsync.cancel(true);
		mAsync = new RetrieveSkema().execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		DataObject d = ((DataObject) l.getItemAtPosition(position));

		// Arguments in order: the skole name, the row's text, its query data, and skoleid.
		mCallback.onUserSelected(new User(skole, d.text, d.data, skoleid));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_180_acc_indef);

		View v = inflater.inflate(R.layout.list_fragment, container, false);
		emptyText = (TextView) v.findViewById(R.id.emptytext);
		spinner = (ImageView) v.findViewById(R.id.emptyspinner);
		spinner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();

			}
		});
		
		// Shows the loading state again when a download began before this view was created.
		if (retrieving) {
			spinner.startAnimation(mAnim);
			spinner.setVisibility(View.VISIBLE);
			emptyText.setText("HENTER DATA");
			spinner.setClickable(false);
		}		

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAsync != null) {
			mAsync.cancel(true);
			mAsync = null;
		}
	}

	private class RetrieveSkema extends
			AsyncTask<String, Integer, ArrayList<DataObject>> {

		@Override
		protected void onPreExecute() {
			// Removes the old rows while loading. The spinner becomes clickable again only after a
			// failure.
			setListAdapter(null);
			retrieving = true;
			if (spinner != null || emptyText != null) {
				spinner.startAnimation(mAnim);
				spinner.setVisibility(View.VISIBLE);
				emptyText.setText("HENTER DATA");
				spinner.setClickable(false);
			}
		}

		@Override
		protected ArrayList<DataObject> doInBackground(String... s) {

			// A null result, from the early return or from a failed fetch, makes onPostExecute
			// show the error text and keep the old data.
			ArrayList<DataObject> d = null;


			if (skoleid == "")
				return null;

			d = new ArrayList<DataObject>();

			try {

				Document doc = Jsoup
						.connect(
								"http://www.lectio.dk/lectio/" + skoleid
										+ "/FindSkemaAdv.aspx?forcemobile=1&lecafdeling=" + afdeling).timeout(10000)
						.userAgent("mozilla/5.0").get();

				// Blocks are picked by position: 1 gives elev options, 2 laerer, 3 stamklasse and
				// 6 lokale. A page with fewer blocks throws, and the catch treats it as a failure.
				Elements blocks = doc.getElementsByClass("islandinnerContent");

				// Added to every row's query so the chosen afdeling is kept. It stays empty when
				// none was given.
				String afd = afdeling.length() == 0 ? "" : "&lecafdeling="+afdeling;
				
				for (Element elev : blocks.get(1).select("option")) {
					// The regex cuts everything from the first "(" to the last ")" plus the spaces
					// before it, so "Name (x)" becomes "Name". substring(1) drops the first
					// character of the option value.
					d.add(new DataObject(elev.text().replaceAll("\\s*\\(.*\\)", ""),
							"type=elev&elevid="
									+ elev.attr("value").substring(1) + afd));
				}
				for (Element lærer : blocks.get(2).select("option")) {
					d.add(new DataObject(lærer.text(), "type=laerer&laererid="
							+ lærer.attr("value").substring(1) + afd));
				}
				// Class and room values drop two leading characters rather than one.
				for (Element klasse : blocks.get(3).select("option")) {
					d.add(new DataObject(klasse.text(),
							"type=stamklasse&klasseid="
									+ klasse.attr("value").substring(2) + afd));
				}

				for (Element lokale : blocks.get(6).select("option")) {
					d.add(new DataObject(lokale.text(),
							"type=lokale&nosubnav=1&id="
									+ lokale.attr("value").substring(2) + afd));
				}
			} catch (Exception e) {
				Log.w("ET", e);
				d = null;
			}

			return d;
		}

		@Override
		protected void onPostExecute(ArrayList<DataObject> d) {
			// Runs on the UI thread. On success a new adapter is built over the refilled data,
			// which replaces the null adapter set in onPreExecute.
			retrieving = false;
			if (mAnim != null)
				mAnim.cancel();

			if (d != null) {
				data.clear();
				data.addAll(d);
				mAdapter = new ArrayAdapter<DataObject>(getActivity(),
						R.layout.simple_list, data);
				setListAdapter(mAdapter);
				// Applies any search text already typed to the new rows.
				mCallback.updateFilter(mAdapter);
				if (spinner != null || emptyText != null) {
					spinner.setVisibility(View.GONE);
					emptyText.setText("");
				}
			} else {
				if (spinner != null || emptyText != null) {
					emptyText.setText("INGEN FORBINDELSE");
					spinner.setClickable(true);
				}
			}
			
		}
	}
}
