/*
 * Drives MainActivity through what the first screen shows, the storage permission request, the
 * one-time welcome dialog, the drawer's entries, the developer link and the exit dialog. Started
 * screens are checked through the intents Robolectric records, taken one at a time with
 * getNextStartedActivity. The Contact and About screens are also built from those intents so their
 * text can be read. Each dialog is the latest one ShadowDialog saw, so each check reads the dialog
 * opened by the step just before it.
 */
package com.cyviria.spm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    @Test
    public void launchShowsTitleTabsAndFeedItems() throws Exception {
        // A single SP entry holding one photo with no thumbnail; the list should show that photo's
        // name, and its ctype should appear in tvc.
        serve("posts.example.json", feed("SP", spm("Aung Min", "", "", "1", "Landscape"), ""));
        launch();

        assertEquals("Learn Photography", activity.getSupportActionBar().getTitle());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(R.drawable.ic_menu, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals("Feed", tabs.getTabAt(0).getText());
        assertEquals("Guide", tabs.getTabAt(1).getText());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof JsonFeed);
        assertEquals(List.of("Aung Min"), items());
        assertEquals("Landscape", ((TextView) list().getChildAt(0).findViewById(R.id.tvc)).getText());
        // Nothing has granted storage here, so launch is expected to ask for it.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedStorageIsNotAskedFor() {
        // Granting before launch leaves the app no reason to ask, so no request is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void firstLaunchDialogShowsOncePerInstall() {
        launch();
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        welcome.findViewById(R.id.flButton).performClick();
        assertFalse(welcome.isShowing());

        // getShownDialogs counts every dialog shown in this test, so a count of one proves the
        // second launch showed none.
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void drawerOpensAndStartsContactAboutAndStorePage() {
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.navigation_view);

        // The toolbar's home button arrives as this item id, and the drawer only counts as open
        // after settle has run its slide.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        navigation.getMenu().performIdentifierAction(R.id.contact, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Each performIdentifierAction starts one activity, so getNextStartedActivity takes them
        // in turn.
        assertEquals(activity.getString(R.string.contact_text), shownText(Contact.class, shadowOf(activity).getNextStartedActivity()));
        navigation.getMenu().performIdentifierAction(R.id.about, 0);
        assertEquals(activity.getString(R.string.about_text), shownText(About.class, shadowOf(activity).getNextStartedActivity()));

        navigation.getMenu().performIdentifierAction(R.id.rate, 0);
        assertEquals("http://play.google.com/store/apps/details?id=com.cyviria.spm",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateFallsBackToMarketWhenNoBrowser() {
        launch();
        // checkActivities makes startActivity throw for intents that no activity resolves. Only
        // the market intent is registered, so the app is expected to fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyviria.spm"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.rate, 0);
        assertEquals(market.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void developerOpensFacebookAppOrWebProfile() {
        launch();
        activity.findViewById(R.id.dn).performClick();
        Dialog developer = ShadowDialog.getLatestDialog();
        // On the first click there is no Facebook package to find, so the web profile opens. After
        // installFacebook, the same button gives the app address.
        developer.findViewById(R.id.dev).performClick();
        assertEquals("https://mobile.facebook.com/example.user", shadowOf(activity).getNextStartedActivity().getDataString());

        installFacebook();
        developer.findViewById(R.id.dev).performClick();
        assertEquals("fb://profile/100000000000000", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Opens the exit dialog with back and checks its title and message before returning it.
     */
    private AlertDialog exitDialog() {
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit !", ((TextView) exit.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertEquals("Do you want to exit?", ((TextView) exit.findViewById(android.R.id.message)).getText());
        return exit;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // idle lets the click's dismissal and any started activity or finish settle before the
        // asserts.
        idle();
    }

    @Test
    public void backAsksBeforeExit() {
        launch();
        // Neutral leads to the store page; the other two buttons are each tried on a fresh dialog
        // below.
        press(exitDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://play.google.com/store/apps/details?id=com.cyviria.spm",
                shadowOf(activity).getNextStartedActivity().getDataString());

        AlertDialog exit = exitDialog();
        press(exit, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        press(exitDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /** Runs the drawer's slide, which Robolectric's windows, never drawn, leave to the test. */
    private static void settle(DrawerLayout drawer) {
        // 50 rounds of computeScroll with 20 ms of looper time each cover 1 s, enough for the
        // drawer to end fully open or shut.
        for (int i = 0; i < 50; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String shownText(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the screen from the recorded intent and reads its content's first child, so each
        // layout's root must be a TextView.
        ViewGroup content = Robolectric.buildActivity(screen, intent).setup().get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
