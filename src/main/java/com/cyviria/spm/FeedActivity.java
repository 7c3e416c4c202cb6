/*
 * Abstract fragment that downloads a feed, lets a subclass parse it into posts, and shows them in
 * a pull-to-refresh grid or list. onCreateView builds the view and calls refresh, which checks
 * connectivity and starts a DownloadTask. The task fetches the subclass's address in the
 * background, then hands the JSON to processJson on the UI thread. Items are added through
 * addItem, and a new FeedAdapter copies posts into filteredposts. The adapter binds filteredposts,
 * and tapping an item opens a dialog with its image and a profile button.
 */
package com.cyviria.spm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public abstract class FeedActivity extends Fragment {
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * All parsed items. processJson fills this through addItem.
	 */
	List<PostItem> posts;
	/**
	 * The list the adapter actually displays. The adapter constructor and filter rebuild it from
	 * posts.
	 */
	List<PostItem> filteredposts;
	FeedAdapter adapter;
	RecyclerView rv;
	ImageView ivCtl;
	/**
	 * Set by refresh. When false, onBindViewHolder shows the launcher icon instead of loading
	 * thumbnails.
	 */
	boolean online = true;
	
	public abstract String getFeedAddress();
	public abstract void processJson(String json);
	public abstract void _Options_Menu_Click(MenuItem item);
	public abstract boolean useGridLayout();
	

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.feed_layout, container, false);
		mSwipeLayout = view.findViewById(R.id.swipeRefreshLayout);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A swipe re-checks connectivity. When offline, the spinner must be
						// cleared here because no DownloadTask will run to clear it.
						if (isOnline()){
							refresh();
						}else{
							mSwipeLayout.setRefreshing(false);
							Toast.makeText(getActivity().getApplicationContext(), "No internet connection", Toast.LENGTH_SHORT).show();		
						}
					}
					
				});
		mSwipeLayout.setColorSchemeResources(R.color.refresh_progress_1,
		        R.color.refresh_progress_2, R.color.refresh_progress_3);
		
		// Both lists are created before refresh so that addItem and the adapter constructor never
		// see null.
		posts = new ArrayList<PostItem>();
		filteredposts=new ArrayList<PostItem>();

		rv = view.findViewById(R.id.recyclerview);
		// The grid uses two columns.
		if (useGridLayout())
			rv.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		else 
			rv.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The first load starts as soon as the view exists. Results arrive later, in
		// DownloadTask.onPostExecute.
		refresh();

		return view;
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	public class FeedAdapter extends
			RecyclerView.Adapter<FeedAdapter.ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.feed_item_layout, parent,
					false);
			return new ViewHolder(view);
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			ImageView iv;
			TextView tv,tvc;
			
			public ViewHolder(View itemView) {
				super(itemView);
				iv = itemView.findViewById(R.id.ivItemImage);
				tv = itemView.findViewById(R.id.tvItemText);
				tvc = itemView.findViewById(R.id.tvc);
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				final PostItem item;
				// NO_POSITION occurs while the adapter is updating, so the click is ignored.
				if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
				// The index goes into filteredposts, not posts, because adapter positions follow
				// the filtered list.
				item = filteredposts.get(getAdapterPosition());
				AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
				View popup = getActivity().getLayoutInflater().inflate(R.layout.feed_viewer, null);
				ImageView img=popup.findViewById(R.id.feed_img);
				Picasso.with(getActivity().getApplicationContext()).load(item.img).into(img);
				Button pf=popup.findViewById(R.id.pf);
				pf.setText(item.name);
				pf.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes both an app-scheme address and a mobile web address, each built
						// from item.fbid.
						getActivity().startActivity(FacebookProfile.getOpenFacebookIntent(getActivity(), "fb://profile/"+item.fbid, "https://mobile.facebook.com/profile.php?id="+item.fbid));
					}
				});
				dialog.setCanceledOnTouchOutside(true);
				// A transparent window background means only the popup layout is visible.
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.setView(popup);
				dialog.show();
			}
		}

		@Override
		public void onBindViewHolder(ViewHolder arg0, int arg1) {
			// Uses the placeholder when the thumbnail URL is empty or the device was offline at
			// the last refresh. For example, thumbnailUrl "" gives the launcher icon.
			if (!(filteredposts.get(arg1).thumbnailUrl.length() > 0 && online)){
			arg0.iv.setImageResource(R.drawable.ic_launcher);
			}else{
				Picasso.with(getActivity().getApplicationContext())
				.load(Html.fromHtml(filteredposts.get(arg1).thumbnailUrl).toString()).into(arg0.iv);
			}
			arg0.tv.setText(filteredposts.get(arg1).name);
			arg0.tvc.setText(filteredposts.get(arg1).ctype);
		}

		@Override
		public int getItemCount() {
			return filteredposts.size();
		}

		public PostItem getItem(int position) {
			return filteredposts.get(position);
		}
		
		
		 
	    public void filter(String charText) {
	        // Matching is a case-insensitive substring test on title. An empty query restores
	        // every post.
	        charText = charText.toLowerCase();
	        filteredposts.clear();
	        if (charText.length() == 0) {
	            filteredposts.addAll(posts);
	        } 
	        else
	        {
	            for (PostItem wp : posts)
	            {
	                if (wp.title.toLowerCase().contains(charText))
	                {
	                    filteredposts.add(wp);
	                }
	            }
	        }
	        notifyDataSetChanged();
	    }

		
		
		public void reset() {
			posts.clear();
			filteredposts.clear();
			this.notifyDataSetChanged();
		}
		/**
		 * Snapshots posts at construction, so items added later stay hidden until a new adapter is
		 * built or filter runs.
		 */
		public FeedAdapter()
		  	{
				FeedActivity.this.filteredposts = new ArrayList<PostItem>();
			    FeedActivity.this.filteredposts.addAll(posts);
		  	}
	}

	private class DownloadTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the download starts.
			mSwipeLayout.setRefreshing(true);
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread. params[0] is currentLink from refresh.
			return FeedDownloader.download(params[0]);
		}

		@Override
		public void onPostExecute(String json) {
			// Parsing must finish before the adapter is created, because the constructor copies
			// posts at that moment.
			processJson(json);
			mSwipeLayout.setRefreshing(false);
			adapter = new FeedAdapter();
			rv.setAdapter(adapter);
		}

	}

	
	
	/**
	 * currentFont starts at FONT_NONE. Subclasses may switch on it while parsing.
	 */
	final int FONT_ZAWGYI = 1, FONT_UNI = 2, FONT_NONE = 0;
	int currentFont = FONT_NONE;

	String currentLink="";
	
	
	public void refresh(){
		// The address is read again on every refresh, so a subclass can change it between loads.
		currentLink=getFeedAddress();
		if (isOnline()) {
			online=true;
			new DownloadTask().execute(currentLink);
		} else {
			online=false;
			Toast.makeText(getActivity().getApplicationContext(), "No internet connection", Toast.LENGTH_SHORT).show();

		}
	}
	
	protected boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Counts a network that is still connecting as online.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	
	/**
	 * Appends only to posts. Nothing is shown until the adapter is rebuilt.
	 */
	public void addItem(PostItem newItem) {
		posts.add(newItem);
	}
}
