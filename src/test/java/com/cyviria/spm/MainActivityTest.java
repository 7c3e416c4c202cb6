package com.cyviria.spm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private RecyclerView list(MainActivity activity) throws InterruptedException {
        waitFor(() -> {
            RecyclerView rv = activity.findViewById(R.id.recyclerview);
            return rv != null && rv.getAdapter() != null && rv.getChildCount() == rv.getAdapter().getItemCount();
        });
        return activity.findViewById(R.id.recyclerview);
    }

    @Test
    public void launchShowsTitleTabsAndFeedItems() throws Exception {
        serve("posts.example.json", feed("SP", spm("Aung Min", "", "", "1", "Landscape"), ""));
        MainActivity activity = launch();

        assertEquals("Learn Photography", activity.getSupportActionBar().getTitle());
        assertEquals(R.drawable.ic_menu, shadowOf(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar))
                .getNavigationIcon()).getCreatedFromResId());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals("Feed", tabs.getTabAt(0).getText());
        assertEquals("Guide", tabs.getTabAt(1).getText());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof JsonFeed);
        RecyclerView rv = list(activity);
        assertEquals(1, rv.getChildCount());
        assertEquals("Aung Min", ((TextView) rv.getChildAt(0).findViewById(R.id.tvItemText)).getText());
        assertEquals("Landscape", ((TextView) rv.getChildAt(0).findViewById(R.id.tvc)).getText());
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedStorageIsNotAskedFor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void firstLaunchDialogShowsOncePerInstall() {
        launch();
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        welcome.findViewById(R.id.flButton).performClick();
        assertFalse(welcome.isShowing());

        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void drawerOpensAndStartsContactAboutAndStorePage() {
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.navigation_view);

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        navigation.getMenu().performIdentifierAction(R.id.contact, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(activity.getString(R.string.contact_text), shownText(Contact.class, shadowOf(activity).getNextStartedActivity()));
        navigation.getMenu().performIdentifierAction(R.id.about, 0);
        assertEquals(activity.getString(R.string.about_text), shownText(About.class, shadowOf(activity).getNextStartedActivity()));

        navigation.getMenu().performIdentifierAction(R.id.rate, 0);
        assertEquals("http://play.google.com/store/apps/details?id=com.cyviria.spm",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateFallsBackToMarketWhenNoBrowser() {
        MainActivity activity = launch();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.cyviria.spm"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new android.content.pm.ResolveInfo());
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.rate, 0);
        assertEquals(market.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void developerOpensFacebookAppOrWebProfile() {
        MainActivity activity = launch();
        activity.findViewById(R.id.dn).performClick();
        Dialog developer = ShadowDialog.getLatestDialog();
        developer.findViewById(R.id.dev).performClick();
        assertEquals("https://mobile.facebook.com/example.user", shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        developer.findViewById(R.id.dev).performClick();
        assertEquals("fb://profile/100000000000000", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static AlertDialog exitDialog(MainActivity activity) {
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit !", ((TextView) exit.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertEquals("Do you want to exit?", ((TextView) exit.findViewById(android.R.id.message)).getText());
        return exit;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void backAsksBeforeExit() {
        MainActivity activity = launch();
        press(exitDialog(activity), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://play.google.com/store/apps/details?id=com.cyviria.spm",
                shadowOf(activity).getNextStartedActivity().getDataString());

        AlertDialog exit = exitDialog(activity);
        press(exit, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        press(exitDialog(activity), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /** Runs the drawer's slide, which Robolectric's windows, never drawn, leave to the test. */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 50; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String shownText(Class<? extends android.app.Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        android.view.ViewGroup content = Robolectric.buildActivity(screen, intent).setup().get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
