/*
 * Parses a feed whose entries can embed a second JSON document, and keeps only entries titled
 * "SP". Each element of that document's "spm" array becomes a PostItem with name, full image,
 * thumbnail, profile id and type. The feed shows as a grid, and the options menu does nothing.
 */
package com.cyviria.spm;

import android.text.Html;
import android.view.MenuItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonFeed extends FeedActivity {
	@Override
	public void processJson(String json) {
		// Any JSONException is swallowed, so posts keeps whatever was added before the failure. An
		// empty download gives an empty list.
		try {
			posts = new ArrayList<PostItem>();
			// The switch has only a default branch, so parsing is identical whatever currentFont
			// holds.
			switch (currentFont) {
			default:
				JSONTokener tokener = new JSONTokener(json);
				JSONObject finalResult = new JSONObject(tokener);
				JSONObject dataset = finalResult.getJSONObject("feed");
				JSONArray dt = dataset.getJSONArray("entry");

				for (int i = 0; i < dt.length(); i++) {
					JSONObject jo = dt.getJSONObject(i);
					if (jo.getJSONObject("title").getString("$t").equals("SP")) {
						String info = jo.getJSONObject("content").getString(
								"$t");
						// The embedded JSON is stored as HTML-escaped text. fromHtml decodes
						// entities such as &quot; back into quotes so it parses.
						JSONTokener tk = new JSONTokener(Html.fromHtml(info)
								.toString());
						JSONObject fr = new JSONObject(tk);
						JSONArray pr = fr.getJSONArray("spm");
						for (int j = 0; j < pr.length(); j++) {
							PostItem one = new PostItem();
							one.name = pr.getJSONObject(j).getString("name");
							one.img = pr.getJSONObject(j).getString("img");
							one.thumbnailUrl = pr.getJSONObject(j).getString(
									"thum");
							one.fbid = pr.getJSONObject(j).getString("fbid");
							one.ctype = pr.getJSONObject(j).getString("ctype");
							addItem(one);
						}
					}

				}
				break;
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void _Options_Menu_Click(MenuItem item) {
		
	}

	@Override
	public String getFeedAddress() {
		return "https://posts.example/feeds/posts/default?alt=json&start-index=1&max-results=500";
	}

	@Override
	public boolean useGridLayout() {
		return true;
	}
}
