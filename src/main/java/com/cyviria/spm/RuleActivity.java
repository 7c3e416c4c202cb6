/*
 * Abstract fragment that lists entries from a remote JSON feed in a RecyclerView with
 * pull-to-refresh. Subclasses supply the feed address and the parser, and the adapter copies posts
 * right after processJson returns, so parsed entries must be in posts through addItem by then.
 * When online, DownloadTask fetches the text off the main thread, then parses it, caches the raw
 * string under "lastData" in the "MyData" preferences and rebuilds the adapter. When offline, the
 * cached string is parsed instead, and the online flag makes rows show the launcher icon instead
 * of thumbnails.
 */
package com.cyviria.spm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public abstract class RuleActivity extends Fragment {
    private SwipeRefreshLayout mSwipeLayout;
    List<PostItem> posts;
    /**
     * The list the adapter shows; each new FeedAdapter replaces it with a copy of posts, and
     * filter narrows it.
     */
    List<PostItem> filteredposts;
    RecyclerView rv;
    FeedAdapter adapter;
    /**
     * Written by refresh and read in onBindViewHolder to decide whether thumbnails are loaded from
     * the network.
     */
    boolean online=true;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View myLayout=inflater.inflate(R.layout.rule_layout,container,false);
        mSwipeLayout = myLayout.findViewById(R.id.swipeRefreshLayout);
        mSwipeLayout.setOnRefreshListener(new RefreshListener());
        mSwipeLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);


        // Created before refresh runs, because the offline branch calls processJson synchronously
        // inside that call.
        posts=new ArrayList<>();
        filteredposts= new ArrayList<>();


        rv= myLayout.findViewById(R.id.recyclerview);
        if(useGridLayout()) {
            // A grid with a span count of 1 lays out one item per row, like the linear manager.
            rv.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        }
        else {
            rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        }

        rv.addOnScrollListener(new ScrollListener());
        // Called on every view creation, so returning to the fragment reloads its content.
        refresh();

        return myLayout;
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener{

        public void onRefresh(){
            if(isOnline())
                refresh();

            else {
                // No DownloadTask will clear the spinner, so it is stopped here; unlike refresh,
                // this path does not reload the cached text.
                mSwipeLayout.setRefreshing(false);
                Toast.makeText(getActivity(),"No internet connection", Toast.LENGTH_SHORT).show();


            }
        }
    }

    private void refresh(){

        if(isOnline()) {
            online=true;
            new DownloadTask().execute(getFeedAddress());
        }else{
            online=false;
            Toast.makeText(getActivity().getApplicationContext(),"No internet connection",Toast.LENGTH_SHORT).show();
            SharedPreferences load= getActivity().getSharedPreferences("MyData",Context.MODE_PRIVATE);
            // The cached text is whatever the last successful download stored.
            String bigString=load.getString("lastData","");

            processJson(bigString);

            // posts list to filtered posts
            try {
                // The new adapter copies posts as parsed from the cache.
                adapter=new FeedAdapter();
                rv.setAdapter(adapter);}
                catch (Exception e){
                    Toast.makeText(getActivity(),e.toString(),Toast.LENGTH_SHORT).show(); }

        }

    }



    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null network means no active connection; isConnectedOrConnecting is also true while a
        // link is still coming up.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * Address handed to the background download.
     */
    public abstract String getFeedAddress();

    public abstract void processJson(String bigString);

    /**
     * Chooses the layout manager when the view is created.
     */
    public abstract boolean useGridLayout();

    public abstract void _Options_Menu_Click(MenuItem item);

    public abstract void _FAB_Click(View view);



    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, which runs on a
     * worker thread.
     */
    private class DownloadTask extends AsyncTask<String,Void,String> {

        protected void onPreExecute() {
            mSwipeLayout.setRefreshing(true);
        }

        protected String doInBackground(String[] p1) {
            // Only the first argument is used, and the downloader's result goes unchanged to
            // onPostExecute.
            return JSONDownloader.download(p1[0]);
        }

        public void onPostExecute(String bigstring) {
            // Runs on the main thread, so processJson may touch views.
            // A fragment left while downloading (tab switch, rotation) has no activity to keep it in.
            if (getActivity() == null) return;
            processJson(bigstring);

            // The raw text is cached after parsing, so a later offline refresh replays exactly
            // this response.
            SharedPreferences pref1= getActivity().getSharedPreferences("MyData",Context.MODE_PRIVATE);
            SharedPreferences.Editor ed= pref1.edit();
            ed.putString("lastData",bigstring);
            ed.commit();


            mSwipeLayout.setRefreshing(false);

            // A new adapter, not a change notice, because the constructor is what copies posts
            // into the displayed list.
            adapter = new FeedAdapter();
            rv.setAdapter(adapter);

        }

    }

    /**
     * Appends to posts only; the entry becomes visible when the next adapter is built or filter
     * runs.
     */
    public void addItem(PostItem obj) {

        posts.add(obj);
    }


    class ScrollListener extends RecyclerView.OnScrollListener {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }
    }

    //RecyclerView Adapter
    public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

        /**
         * Replaces the fragment's filteredposts field, so the adapter and the fragment share the
         * same list from here on.
         */
        public FeedAdapter() {
            filteredposts = new ArrayList<>();
            filteredposts.addAll(posts);


        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = getActivity().getLayoutInflater().inflate(R.layout.rule_item_layout, parent, false);
            return new ViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {

            // When the branch falls to the launcher icon, a recycled row that showed a thumbnail
            // also loses it.
            if (filteredposts.get(i).thumbnailUrl.length() > 0 && online) {
                // fromHtml decodes HTML entities in the stored URL (for example &amp; to &) before
                // Picasso loads it.
                Picasso.with(getActivity().getApplicationContext()).load(Html.fromHtml(filteredposts.get(i).thumbnailUrl).toString()).into(viewHolder.iv);
            } else {

                viewHolder.iv.setImageResource(R.drawable.ic_launcher);

            }

            viewHolder.tv.setText(filteredposts.get(i).title);

        }

        public PostItem getItem(int position) {
            return filteredposts.get(position);
        }

        /**
         * Clears both lists, so later filter calls have nothing to restore until items are added
         * again.
         */
        public void reset()
        {
            posts.clear();
            filteredposts.clear();
            notifyDataSetChanged();
        }

        /**
         * Case-insensitive substring match on title: "Light" becomes "light" and matches "Low
         * Light Tips", while an empty query restores every post.
         */
        public void filter(String q){
            q=q.toLowerCase();
            filteredposts.clear();
            if(q.length()==0){
                filteredposts.addAll(posts);
            }else{
                for (PostItem pi: posts) {
                    if(pi.title.toLowerCase().contains(q))
                    {
                        filteredposts.add(pi);
                    }}
            }
            notifyDataSetChanged();

        }

        @Override
        public int getItemCount() {
            return filteredposts.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView iv;
            TextView tv;

            public ViewHolder(View itemView) {
                super(itemView);
                iv = itemView.findViewById(R.id.ivItemImage);
                tv = itemView.findViewById(R.id.tvItemText);
                itemView.setOnClickListener(this);
            }

            //Start Viewer Activity Intent
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), ViewerActivity.class);
                // NO_POSITION occurs when the row was removed or the adapter replaced before
                // layout, and returning avoids indexing with -1.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Indexes filteredposts, the displayed list, so a click after filtering opens the
                // entry the user saw.
                PostItem item = filteredposts.get(getAdapterPosition());
                intent.putExtra("title", item.title);
                intent.putExtra("content", item.content);
                startActivity(intent);

            }

        }
    }


}
