/*
 * Runs the app's main screen, which has a toolbar whose home button opens a navigation drawer, two
 * tabs that swap a feed fragment or a guide fragment into the frame container, and several
 * dialogs. onCreate wires these up in a fixed order: the action bar, a storage permission check, a
 * first-launch dialog shown once, the drawer and the tabs, and finally the feed fragment as the
 * default content. Drawer items open the contact screen, the store listing or the about screen.
 * The back key is intercepted, and the activity closes only when the user confirms the exit.
 */
package com.cyviria.spm;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    Toolbar tb;
    TabLayout tabLayout;

    /**
     * Assigned in onCreate and used by both the drawer item listener and the home button handler,
     * so neither can run safely before onCreate has set it.
     */
    private DrawerLayout mDrawerLayout;

    /**
     * Request code sent with the storage permission request, so a permission result delivered to
     * this activity carries this value.
     */
    private  int STORAGE_PERMISSION_CODE=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //Toolbar
        tb= findViewById(R.id.toolbar);
        // Must come before any getSupportActionBar call, because without a support action bar that
        // call returns null and setTitle below would throw.
        setSupportActionBar(tb);
        getSupportActionBar().setTitle("Learn Photography");
        ActionBar actionbar = getSupportActionBar();
        // The up arrow is replaced by the menu icon, and its android.R.id.home click opens the
        // drawer in onOptionsItemSelected instead of navigating up.
        actionbar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionbar.setDisplayHomeAsUpEnabled(true);
        // Runs on every creation, including after rotation, but requests the permission only while
        // it is not granted.
        checkStoragePermission();

        //mv Dialog
        Button dn= findViewById(R.id.dn);
        dn.setOnClickListener(new DnClickListener());

        //First Launch Dialog
        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit= pref.edit();
        // The key's presence, not its stored value, marks the dialog as already shown; commit
        // writes it synchronously before the dialog appears.
        if (!pref.contains("first_launch")) {
            edit.putBoolean("first_launch", false).commit();
            showFirstLaunchDialog();
            }

        //Tab & Navigation
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView na=findViewById(R.id.navigation_view);
        na.setNavigationItemSelectedListener(new NavigationListener());


        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Feed"));
        tabLayout.addTab(tabLayout.newTab().setText("Guide"));
        // Adding the first tab selects it before this listener is attached, so no callback fires
        // for it, which is why the feed fragment is loaded directly below.
        tabLayout.setOnTabSelectedListener(new TabListener());

        JsonFeed feed= new JsonFeed();
        FragmentManager manager= getSupportFragmentManager();
        FragmentTransaction transaction= manager.beginTransaction();
        // replace removes whatever fragment the frame already holds, so after recreation the
        // restored fragment is swapped for a fresh feed.
        transaction.replace(R.id.frame,feed);
        transaction.commit();
    }

    /**
     * Each click builds and inflates a new dialog, and its inner button gets its own listener.
     */
    class DnClickListener implements OnClickListener
    {

        public void onClick(View p1)
        {
            final AlertDialog alertd= new AlertDialog.Builder(MainActivity.this).create();
            LayoutInflater li = getLayoutInflater();
            final View arv= li.inflate(R.layout.dn_m,null);
            alertd.setView(arv);
            alertd.show();

            // The button lives in the inflated dialog layout, so it has to be looked up on arv and
            // not on the activity.
            Button dev=arv.findViewById(R.id.dev);
            dev.setOnClickListener(new DevClickListener());

        }
        class DevClickListener implements OnClickListener
        {
            public void onClick(View p1)
            {
                // Starts whatever intent the helper builds from the given app URI and web address.
                startActivity(FacebookProfile.getOpenFacebookIntent(getApplicationContext(),"fb://profile/100000000000000","https://mobile.facebook.com/example.user"));
            }

        }

    }

    /**
     * The dialog ignores outside touches, so it closes only through flButton or the back key; the
     * transparent window background lets the fl layout's own shape show.
     */
    private void showFirstLaunchDialog(){
        final AlertDialog alD= new AlertDialog.Builder(this).create();
        LayoutInflater li= getLayoutInflater();
        View myLayout = li.inflate(R.layout.fl,null);

        Button button= myLayout.findViewById(R.id.flButton);
        button.setOnClickListener(new FlButtonListener(alD));

        alD.setCanceledOnTouchOutside(false);
        alD.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alD.setView(myLayout);
        alD.show();
    }

    /**
     * Holds the dialog because a button inside the dialog's layout has no other handle for
     * dismissing it.
     */
    class FlButtonListener implements OnClickListener
    {
        private final AlertDialog dialog;
        FlButtonListener(AlertDialog alD){
            dialog=alD;
        }
        public void onClick(View v)
        {
            dialog.dismiss();
        }


    }


    private  void checkStoragePermission(){
        if(!isStorageReadable()){
            requestStoragePermission();
        }

    }



    private  void  requestStoragePermission(){
        // The rationale check is true only after an earlier denial, and the toast is shown then;
        // the request itself is made in every case.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            Toast.makeText(getApplicationContext(),"Permission Required to Access Storage",Toast.LENGTH_SHORT).show();
        }
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},STORAGE_PERMISSION_CODE);
    }

    private  boolean isStorageReadable(){
        int result= ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // True only when the write-storage permission is granted.
        return result== PackageManager.PERMISSION_GRANTED;
    }


    class NavigationListener implements NavigationView.OnNavigationItemSelectedListener
    {

        public boolean onNavigationItemSelected(MenuItem item)
        {
            // Closing the drawer first means it is already shut when the user comes back from the
            // opened screen.
            mDrawerLayout.closeDrawers();
            switch (item.getItemId())
            {
                case R.id.contact:
                    startActivity(new Intent(MainActivity.this,Contact.class));
                    break;

                case R.id.rate:
                    // This market-scheme intent is only a fallback, used when nothing can open the
                    // web link in the try block.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT with
                    // MULTIPLE_TASK opens it in a task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        startActivity(intent);
                    }
                    break;

                case R.id.about:
                 startActivity(new Intent(MainActivity.this,About.class));
                 break;

            }
            // Every item is reported as handled, including ids that match no case.
            return true;
        }
    }

    /**
     * super is not called, so the back key alone never closes the activity; only the Yes button
     * calls finish.
     */
    public void onBackPressed(){
        AlertDialog alert= new AlertDialog.Builder(this,R.style.cuD).create();
        alert.setTitle("Exit !");
        alert.setMessage("Do you want to exit?");
        // The window background is set before show so the dialog first appears with the primary
        // dark color.
        alert.getWindow().setBackgroundDrawableResource(R.color.primary_dark);
        alert.setButton(DialogInterface.BUTTON_NEUTRAL,"Rate App",new RateAppListener());
        alert.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new CancelListener(alert));
        alert.setButton(DialogInterface.BUTTON_POSITIVE,"Yes",new YesListener());
        alert.show();

    }
    class RateAppListener implements DialogInterface.OnClickListener{

        public void onClick(DialogInterface p1,int p2)
        {
                    // The order is the reverse of the drawer's rate item: the https link is tried
                    // first and the market scheme is the fallback.
                    try {
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));


                    }
                }
    }

    class CancelListener implements  DialogInterface.OnClickListener{
        private final AlertDialog dialog;
        CancelListener(AlertDialog alert){
            dialog=alert;
        }

        public void onClick(DialogInterface p1,int p2){
            dialog.dismiss();
        }
    }

    class YesListener implements DialogInterface.OnClickListener{

        public void onClick(DialogInterface p1,int p2){
            // finish closes only this activity; other activities in the task are left alone.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The id sent by the home button that onCreate turned into the menu icon.
            case android.R.id.home:
                mDrawerLayout.openDrawer(Gravity.START);
                return true;

            default:
                // All other menu ids go to the superclass, which returns false for items it does
                // not handle.
                return super.onOptionsItemSelected(item);

        }
    }


    class TabListener implements TabLayout.OnTabSelectedListener{

        /**
         * Each selection creates a new fragment, so switching tabs drops the previous fragment and
         * its state.
         */
        public void onTabSelected(TabLayout.Tab tab) {
            int pos=tab.getPosition();
            switch (pos){
                case 0 :
                    JsonFeed feed= new JsonFeed();
                    FragmentManager manager= getSupportFragmentManager();
                    FragmentTransaction transaction= manager.beginTransaction();
                    transaction.replace(R.id.frame,feed);
                    transaction.commit();
                    break;
                case 1 :
                    JsonRule rule= new JsonRule();
                    FragmentManager manager1= getSupportFragmentManager();
                    FragmentTransaction transaction1= manager1.beginTransaction();
                    transaction1.replace(R.id.frame,rule);
                    transaction1.commit();
                    break;

                    default:break;
            }
        }

        /**
         * Selecting the current tab again does nothing; the shown fragment is not reloaded.
         */
        public void onTabReselected(TabLayout.Tab tab)
        {

        }public void onTabUnselected(TabLayout.Tab tab)
        {

        }
    }
}
