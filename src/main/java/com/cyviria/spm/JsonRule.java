/*
 * Turns each entry of a downloaded feed into one PostItem holding its title, content and, when
 * present, thumbnail URL. Results are shown in a grid, and the menu and button handlers do
 * nothing.
 */
package com.cyviria.spm;

import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonRule extends RuleActivity {
	/**
	 * Appended to the feed address as the max-results query value, so it caps how many entries one
	 * load returns.
	 */
	int maxResults=500;

	@Override
	public void processJson(String json) {
		// A malformed document ends parsing silently, leaving the items read so far.
		try {
			posts = new ArrayList<PostItem>();

			JSONTokener tokener = new JSONTokener(json);
			JSONObject finalResult = new JSONObject(tokener);
			JSONObject dataset = finalResult.getJSONObject("feed");
			JSONArray dt = dataset.getJSONArray("entry");

			for (int i = 0; i < dt.length(); i++) {
				PostItem one = new PostItem();
				JSONObject jo = dt.getJSONObject(i);
				one.title = jo.getJSONObject("title").getString("$t");
				one.content = jo.getJSONObject("content").getString("$t");
				addItem(one);
				// The thumbnail is optional. The inner catch lets an entry without one stay in the
				// list without stopping the loop.
				try {
					one.thumbnailUrl = jo.getJSONObject("media$thumbnail")
							.getString("url");
				} catch (Exception e) {
				}
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public boolean useGridLayout() {
		return true;
	}
	@Override
	public void _Options_Menu_Click(MenuItem v) {
		
	}

	@Override
	public void _FAB_Click(View v) {
		
	}

	@Override
	public String getFeedAddress() {
		return "https://rules.example/feeds/posts/default?alt=json&start-index=1&max-results="+ maxResults;
	}
}
