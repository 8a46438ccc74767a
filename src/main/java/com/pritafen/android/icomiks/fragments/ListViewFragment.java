/*
 * Shows a list that is backed by PublisherListAdapter when the publisher_list option is true.
 * Tapping a row opens SingleGridViewActivity for that publisher's titles, passing its id, name and
 * a banner flag. Options come from the intent extras, or from the fragment arguments when the
 * intent has none. Without the publisher option the list gets no adapter and taps do nothing.
 */
package com.pritafen.android.icomiks.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pritafen.android.icomiks.Constants;
import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.SingleGridViewActivity;
import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.PublisherListAdapter;
import com.pritafen.android.icomiks.widget.ResizableWidthBaseNetworkImageView;

import java.util.ArrayList;

public class ListViewFragment extends Fragment {
	
	ListView mListView;
	private Constants.FetchType mFetchType = Constants.FetchType.FETCH_NONE;
	private PublisherListAdapter mPublisherListAdapter = null;
	/**
	 * The banner header is added only when this is true at the time onCreateView runs.
	 */
	boolean mHasHeader = false;
	private boolean mIsPublisherList = false;
	private String mPublisherID = null;
	
	@SuppressWarnings("unused")
	ArrayList<BookInfoEntry> mEntries = new ArrayList<BookInfoEntry>();
	
	public ListViewFragment() {
		
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
		
		assert getActivity() != null : "FATAL ERROR: getActivity() returns null";

		Intent in = getActivity().getIntent();
		Bundle actArg = null;

		if(in != null) {
			actArg = in.getExtras();
		}

		Bundle frgArg = getArguments();

		// As in the reader fragment, the arguments are consulted only when the intent has no
		// extras at all.
		if(actArg == null)
			actArg = frgArg;

		if(actArg != null) {

			if(actArg.containsKey("fetch_type"))
				mFetchType = (Constants.FetchType) actArg.getSerializable("fetch_type");
			
			if(actArg.containsKey("publisher_list")) {
				mIsPublisherList = 
						actArg.getBoolean("publisher_list");
			}
		}
		
		mListView = (ListView) inflater.inflate(R.layout.fragment_listview, 
				container, false);
		
		// The header is added before setAdapter, because older ListView versions reject
		// addHeaderView once an adapter is set.
		if(mHasHeader) {
			
			View v = View.inflate(
					getActivity().getApplicationContext(), 
					R.layout.listview_header, null);
			
			ResizableWidthBaseNetworkImageView img = 
					(ResizableWidthBaseNetworkImageView) 
					v.findViewById(R.id.header_imageview);
			
			img.setDefaultImageResId(R.drawable.banner_default);
			
			mListView.addHeaderView(v);
			
		}
		
		if(mIsPublisherList) {
			
			mPublisherListAdapter = 
					new PublisherListAdapter(getActivity().getApplicationContext());
					
			mListView.setAdapter(mPublisherListAdapter);
		}
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				if(mIsPublisherList && mPublisherListAdapter != null) {
					
					
					// The adapter item at the tapped position is cast to PublisherInfo, which
					// supplies the id, name and banner resource put into the intent.
					PublisherListAdapter.PublisherInfo pubinfo = 
							(PublisherListAdapter.PublisherInfo) mPublisherListAdapter.getItem(position);					
					
					Intent in = new Intent(getActivity(), SingleGridViewActivity.class);
					in.putExtra("fetch_type", Constants.FetchType.PUBLISHER_TITLES);
					in.putExtra("publisher_id", pubinfo.GetPublisherID());
					in.putExtra("activity_title", pubinfo.GetPublisherName());
					in.putExtra("show_banner_image", true);
					
					// A resource id of 0 means no banner, so the extra is left out and the
					// receiving activity sees no publisher_banner_id key.
					if(pubinfo.GetPublisherBannerImageResID() != 0)
						in.putExtra("publisher_banner_id", 
								pubinfo.GetPublisherBannerImageResID());
					
					startActivity(in);
				}
			}    		
    	});
		
		return mListView;
	}	
	
	@Override
    public void onResume() {
		
		super.onResume();
	}	
}
