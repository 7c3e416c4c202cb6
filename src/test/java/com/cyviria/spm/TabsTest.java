/*
 * Checks the two tabs. The Feed tab is a photo grid drawn from the SP entry of one feed, and the
 * Guide tab is a one-column post list from another. Tests switch tabs with select, cut the network
 * with offline and refresh by calling the pull listener directly, then read the list through
 * items. They cover offline use, including the Guide's copy kept in preferences, bad feeds, item
 * clicks and the Guide adapter's filter.
 */
package com.cyviria.spm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class TabsTest extends AppTest {
    private static final String PHOTO = "https://posts.example/photo.png";

    private void select(int tab) throws InterruptedException {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        idle();
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app is expected to see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private void rulesFeed() throws Exception {
        // Two guide posts: the first has a thumbnail and the second has none.
        serve("rules.example.json", feed("Rule of Thirds", "<p>Thirds</p>", PHOTO, "Leading Lines", "<p>Lines</p>", ""));
    }

    @Test
    public void tabsSwapFeedAndGuide() throws Exception {
        rulesFeed();
        launch();
        Fragment feed = shown();
        select(1);
        assertTrue(shown() instanceof JsonRule);
        assertEquals(List.of("Rule of Thirds", "Leading Lines"), items());
        select(0);
        assertTrue(shown() instanceof JsonFeed);
        // Coming back to Feed gives a new fragment, not the earlier one.
        assertNotSame(feed, shown());

        // The Guide is left before its download ends.
        PausedExecutorService downloads = new PausedExecutorService();
        // From here, AsyncTasks wait in downloads until runAll, so the Guide's fetch ends only
        // after Feed is shown again, and Feed must stay shown.
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        select(1);
        select(0);
        downloads.runAll();
        idle();
        assertTrue(shown() instanceof JsonFeed);
    }

    @Test
    public void feedShowsSpPhotosInTwoColumnsAndRefreshes() throws Exception {
        // Only the SP entry's two photos should be listed, never the News entry's; the second
        // photo has no thumbnail.
        serve("posts.example.json", feed("SP", spm("Aung Min", PHOTO, PHOTO, "1", "Landscape",
                "Hla Hla", PHOTO, "", "2", "Portrait"), "", "News", spm("Not Shown", PHOTO, "", "3", "News"), ""));
        launch();
        assertEquals(List.of("Aung Min", "Hla Hla"), items());
        assertEquals(2, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        assertEquals("Portrait", ((TextView) list().getChildAt(1).findViewById(R.id.tvc)).getText());
        ImageView placeholder = list().getChildAt(1).findViewById(R.id.ivItemImage);
        // An empty thum leaves the launcher icon as the item's image.
        assertEquals(R.drawable.ic_launcher, shadowOf(placeholder.getDrawable()).getCreatedFromResId());

        // Replacing the file changes what the next fetch returns. After the refresh only the new
        // photo is listed, so the old items are dropped, not kept.
        serve("posts.example.json", feed("SP", spm("Ko Ko", PHOTO, "", "4", "Street"), ""));
        pullToRefresh();
        assertEquals(List.of("Ko Ko"), items());
    }

    private void pullToRefresh() {
        // SwipeRefreshLayout offers no getter for its listener, so the private mListener field is
        // read and called as a pull would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(shown().getView(), "mListener").onRefresh();
    }

    @Test
    public void feedOfflineSaysSoOnLoadAndRefresh() throws Exception {
        offline();
        launch();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // Clearing the toast first proves that the refresh raised its own.
        ShadowToast.reset();
        pullToRefresh();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // The refresh indicator must be cleared even though nothing loaded.
        assertFalse(((SwipeRefreshLayout) shown().getView()).isRefreshing());
    }

    @Test
    public void feedItemShowsPhotoAndOpensPhotographerProfile() throws Exception {
        serve("posts.example.json", feed("SP", spm("Aung Min", PHOTO, "", "42", "Landscape"), ""));
        launch();
        items();
        list().getChildAt(0).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        Button profile = viewer.findViewById(R.id.pf);
        assertEquals("Aung Min", profile.getText());
        profile.performClick();
        // fbid 42 becomes the id in the web profile address, and in the app address once Facebook
        // is installed.
        assertEquals("https://mobile.facebook.com/profile.php?id=42", shadowOf(activity).getNextStartedActivity().getDataString());

        installFacebook();
        profile.performClick();
        assertEquals("fb://profile/42", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void guideListsPostsInOneColumnAndKeepsFeedForOffline() throws Exception {
        rulesFeed();
        launch();
        select(1);
        assertEquals(List.of("Rule of Thirds", "Leading Lines"), items());
        assertEquals(1, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        String kept = activity.getSharedPreferences("MyData", Context.MODE_PRIVATE).getString("lastData", "");
        // The kept text is the downloaded body, which ends in a newline from line-by-line reading,
        // hence the trim.
        assertEquals(feed("Rule of Thirds", "<p>Thirds</p>", PHOTO, "Leading Lines", "<p>Lines</p>", ""), kept.trim());

        offline();
        // Leaving and reopening the Guide makes it load again, now offline: it warns and falls
        // back to the kept feed.
        select(0);
        select(1);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Rule of Thirds", "Leading Lines"), items());
    }

    @Test
    public void guideOfflineWithNothingKeptIsEmpty() throws Exception {
        offline();
        launch();
        select(1);
        // With nothing kept the list is empty, and items still returns once refreshing stops.
        assertEquals(List.of(), items());
    }

    @Test
    public void feedThatIsNotJsonGivesEmptyList() throws Exception {
        serve("posts.example.json", "<html>not a feed</html>");
        launch();
        // A body that does not parse leaves the list empty rather than breaking the launch.
        assertEquals(List.of(), items());
    }

    @Test
    public void guideItemOpensViewerWithItsPost() throws Exception {
        rulesFeed();
        launch();
        select(1);
        items();
        list().getChildAt(1).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Leading Lines", viewer.getStringExtra("title"));
        assertEquals("<p>Lines</p>", viewer.getStringExtra("content"));
    }

    @Test
    public void guideAdapterFiltersResetsAndGivesItems() throws Exception {
        rulesFeed();
        launch();
        select(1);
        items();
        RuleActivity.FeedAdapter adapter = ((JsonRule) shown()).adapter;
        // Uppercase LINES still matches Leading Lines, so matching ignores case.
        adapter.filter("LINES");
        assertEquals(1, adapter.getItemCount());
        assertEquals("Leading Lines", adapter.getItem(0).title);
        // An empty filter restores both posts in feed order, and reset then removes them all.
        adapter.filter("");
        assertEquals("Rule of Thirds", adapter.getItem(0).title);
        assertEquals(2, adapter.getItemCount());
        adapter.reset();
        assertEquals(0, adapter.getItemCount());
    }
}
