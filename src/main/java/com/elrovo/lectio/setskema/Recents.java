package com.elrovo.lectio.setskema;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrovo.lectio.R;
import com.elrovo.lectio.res.StaticData;

/**
 * Lists the saved users, newest first. A tap makes one active; its slider changes its colour.
 */
public class Recents extends ListFragment {

	RecentAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter works on the shared user list itself, so a tap or a colour change reaches
		// the list that SetSkemaActivity.onPause saves.
		mAdapter = new RecentAdapter(getActivity(), R.layout.recent_item,
				StaticData.getUsers(getActivity()));
		setListAdapter(mAdapter);
	}
}
