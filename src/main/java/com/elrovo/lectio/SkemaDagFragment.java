/*
 * Shows one day of the schedule as a list, with a header holding the day's notes. onCreate reads
 * the day's timestamp from the arguments. onStart registers for new-data broadcasts and either
 * binds the day it already holds or loads it from the database on a background LoadData task.
 * LoadData hands the result to newDataSet, which fills the header and adapter and asks StaticData
 * for fresh data when the day is missing or stale. The receiver reloads when a broadcast names
 * this week, and onStop cancels the task, drops the day and adapter, and unregisters.
 */
package com.elrovo.lectio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrovo.lectio.res.Dato;
import com.elrovo.lectio.res.StaticData;

import java.util.Calendar;

public class SkemaDagFragment extends ListFragment {

	public TextView myInfo;
	private TextView sInfo;
	private View header;
	private View emptyView;

	private int position;
	private long timestamp;
	private Context context;

	private SkemaDagHolder mDay;
	private LoadData mLoadData;
	/**
	 * True only between onStart and onStop; newDataSet touches the views only while it is set.
	 */
	private boolean fragmentReady = false;

	/**
	 * Update time of the last bound day, copied from mDay.update in newDataSet.
	 */
	public long updatetime;

	private SkemaAdapter adapter;
	private UpdateReceiver mUpdateReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		position = getArguments().getInt("position");
		timestamp = getArguments().getLong("timestamp");
		context = getActivity().getApplicationContext();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.skema_list_fragment, container, false);

		emptyView = v.findViewById(R.id.empty);
		header = inflater.inflate(R.layout.skema_header, null);
		myInfo = (TextView) header.findViewById(R.id.my_info);
		sInfo = (TextView) header.findViewById(R.id.info);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The header is added only while no adapter is set yet, so the list takes its header
		// before newDataSet attaches an adapter.
		if (header != null && getListAdapter() == null)
			getListView().addHeaderView(header);

		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {};

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				//update position of the scrolltop view
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) LectioActivity.scrolltop.getLayoutParams();
				// By default the shared top bar is pushed up so that only 20 dp of it stays
				// visible; for example a 100 px bar at dp 1 gives a top margin of -80.
				int top = -(int) ((LectioActivity.scrolltop.getHeight() - 20*LectioActivity.dp));
				// While the header row is first, the bar follows the header's top if that is
				// lower: a header top of -30 gives -30 rather than -80.
				if(firstVisibleItem == 0 ){
					
					View firstVisible = ((ListView) view).getChildAt(firstVisibleItem); 

					if(firstVisible != null) {
						int buf = firstVisible.getTop() ;


						if(top < buf){
							top = buf;
						}
					} else {
						// With no child laid out yet, the bar is shown fully.
						top = 0;
					}
				} 
				lp.setMargins(0, top, 0, 0);
				LectioActivity.scrolltop.setLayoutParams(lp);
			}
		});

		mUpdateReceiver = new UpdateReceiver();
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		fragmentReady = true;
	    // Registering before the load starts means a broadcast that arrives during the load still
	    // triggers a reload.
	    LocalBroadcastManager.getInstance(context).registerReceiver(
	            mUpdateReceiver,  
	            new IntentFilter(LectioRetriever.INTENT_FILTER_NEW_DATA));
		// onStop clears mDay, so after a stop and restart this always reloads from the database.
		if (mDay == null)
			reloadListView();
		else
			newDataSet();
		super.onStart();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		updatePlaceholder();
	}

	public void reloadListView() {
		if (mLoadData != null)
			mLoadData.cancel(true);
		mLoadData = (LoadData) new LoadData().execute();
	}
	
	public void newDataSet() {
		if (mDay != null && fragmentReady) {
			sInfo.setText(mDay.note);
			myInfo.setText(mDay.mynote);
			
			updatetime = mDay.update;

			if (sInfo.length() == 0)
				sInfo.setVisibility(View.GONE);
			else
				sInfo.setVisibility(View.VISIBLE);
	
			if (myInfo.length() == 0)
				myInfo.setVisibility(View.GONE);
			else
				myInfo.setVisibility(View.VISIBLE);
				
			getListView().setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			
			adapter = new SkemaAdapter(getActivity(), R.layout.skema_skemabrik,
					mDay.moduler);
			this.setListAdapter(adapter);
		} 
		// Runs even when nothing was bound: a null day, or one updated more than 600000 ms ago,
		// triggers a fetch for the week that contains timestamp.
		if (mDay == null || Calendar.getInstance().getTimeInMillis() - mDay.update > 10 * 60 *1000) {
			//if data is more than 10 min old, fetch new
			StaticData.retrieveNewData(context, StaticData.getActiveUser(context), Dato.getWeekCode(timestamp));
		}
	}

	public void setInfo(String str) {
		sInfo.setText(str);
	}
	

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// findViewById returns the view itself when its own id matches, so the toggle runs only
		// when the clicked row's root view has the id state.
		if (v == v.findViewById(R.id.state)) {
			//check is it is note popup
			TextView note = (TextView) v.findViewById(R.id.note);
			// Shows a hidden note only if it has text; a visible or empty note is hidden.
			if (note.getVisibility() == View.GONE && note.getText().length() != 0)
				note.setVisibility(View.VISIBLE);
			else
				note.setVisibility(View.GONE);

		}
	}

	@Override
	public void onStop() {
		fragmentReady = false;
		if (mLoadData != null) {
			mLoadData.cancel(true);
			mLoadData = null;
		}
		// Dropping the day and adapter makes the next onStart load fresh data.
		mDay = null;
		this.setListAdapter(null);

	    LocalBroadcastManager.getInstance(context).unregisterReceiver(
	            mUpdateReceiver);
		super.onStop();
	}
	
	private void updatePlaceholder() {
		//update placeholder view in header to be the same height as the topbar
		
		FrameLayout placeholder = (FrameLayout) header.findViewById(R.id.placeholder);
		// Keeps the header placeholder one pixel shorter than the top bar, so the first row starts
		// just below the bar.
		placeholder.getLayoutParams().height = LectioActivity.scrolltop.getHeight() - 1;
		placeholder.requestLayout();
	}
	
	private class UpdateReceiver extends BroadcastReceiver { 
	    @Override
	    public void onReceive(Context context, Intent intent) { 
	        try{
	        	// The week code is used as a regex pattern. A missing extra causes a null
	        	// dereference, which the catch swallows, and control then falls through to the
	        	// header check.
	        	if(    intent.getStringExtra("weekcode").matches(Dato.getWeekCode(timestamp)) ||
	        		   intent.getStringExtra("weekcode").matches("all")) {
	        		reloadListView();
	        		// A matching broadcast only reloads; the header flag is not checked in that
	        		// case.
	        		return;
		        }
	        } catch (Exception e) {}
	        
	        try{
	        	if(intent.getBooleanExtra("updateHeader", false)) {
	        		updatePlaceholder();
	        	}
	        }catch (Exception e) {}
	    }
	}
	
	private class LoadData extends AsyncTask<Void, Void, SkemaDagHolder> {

		@Override
		protected SkemaDagHolder doInBackground(Void... params) {
			// Runs off the main thread: reads the day starting at timestamp for the active user's
			// schedule id.
			return StaticData.getDB(context).getDay(timestamp, StaticData
					.getActiveUser(context).skemaid,
					DBAdapter.STARTMILLI);
		}

		@Override
		protected void onPostExecute(SkemaDagHolder dag) {
			// The result may be null; newDataSet then skips binding and only requests new data.
			mDay = dag;
			newDataSet();
		}
	}

	


}
