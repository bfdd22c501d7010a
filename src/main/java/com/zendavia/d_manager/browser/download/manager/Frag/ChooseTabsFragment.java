/*
 * Shows the open browser tabs as a two-column grid so the user can pick one, working on the tab
 * list and active index held as statics on MainActivity. Each options menu action rewrites that
 * list and index and then replaces this fragment with a BrowseFragment in fragment_container. A
 * receiver registered in onCreateView for the "tabChoosed" action does the same swap back to
 * browsing, and onDestroy unregisters it. setMenuBackground, when called, installs an inflater
 * factory that restyles one kind of menu item view.
 */
package com.zendavia.d_manager.browser.download.manager.Frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Adapt.TabsChooserRecyclerViewAdapter;
import com.zendavia.d_manager.browser.download.manager.R;
import com.zendavia.d_manager.browser.download.manager.WebView.MyWebView;

public class ChooseTabsFragment extends Fragment {

    private RecyclerView mTabsChooserRecyclerView;
    /**
     * Created and registered on the host activity in onCreateView and unregistered in onDestroy,
     * so it receives broadcasts only while this fragment exists.
     */
    private BroadcastReceiver mTabsChoosingBroadcaseReciever;


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.choose_tabs_options_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.nav_choose_tabs_add_close_all:
                // Close all empties the shared tab list and resets the active index to 0. The new
                // BrowseFragment gets no arguments, unlike the new-tab branch.
                MainActivity.webViewArrayList.clear();
                MainActivity.ACTIVE_WEB_VIEW_NUMBER = 0;
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new BrowseFragment()).commit();
                break;

            case R.id.nav_choose_tabs_add_new_tab:
                // The only branch that passes arguments: addNewTab=true in the bundle tells the
                // new BrowseFragment that this path was taken.
                BrowseFragment browseFragment = new BrowseFragment();
                Bundle b = new Bundle();
                b.putBoolean("addNewTab",true);
                browseFragment.setArguments(b);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,browseFragment).commit();
                break;

            case R.id.nav_choose_tabs_add_close_all_except_current:
                // The current tab is read before the clear, because clear() would drop the only
                // reference to it. It then becomes the sole element, so index 0 points at it. This
                // requires ACTIVE_WEB_VIEW_NUMBER to be within the list, or get throws
                // IndexOutOfBoundsException.
                MyWebView currentTab = MainActivity.webViewArrayList.get(MainActivity.ACTIVE_WEB_VIEW_NUMBER);
                MainActivity.webViewArrayList.clear();
                MainActivity.webViewArrayList.add(currentTab);
                MainActivity.ACTIVE_WEB_VIEW_NUMBER = 0;
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new BrowseFragment()).commit();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public ChooseTabsFragment(){

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_tabs, container,false);
        setHasOptionsMenu(true);

        showTabsSelectionActionBar();


        mTabsChooserRecyclerView = rootView.findViewById(R.id.rv_tab_chooser);

        // Two columns: with 5 tabs the grid shows three rows, and the last row holds one card.
        GridLayoutManager layoutMmanager = new GridLayoutManager(getActivity(),2);

        mTabsChooserRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mTabsChooserRecyclerView.setLayoutManager(layoutMmanager);
        // The adapter gets the shared static list itself, so the grid reflects the same tabs that
        // the menu actions clear and refill.
        TabsChooserRecyclerViewAdapter adapter = new TabsChooserRecyclerViewAdapter(MainActivity.webViewArrayList);

        mTabsChooserRecyclerView.setAdapter(adapter);

        // Scrolls so the active tab is in view when the chooser opens.
        mTabsChooserRecyclerView.smoothScrollToPosition(MainActivity.ACTIVE_WEB_VIEW_NUMBER);

        // Any broadcast matching the "tabChoosed" filter returns to browsing. The intent's
        // contents are ignored here, so the tab choice has to be stored elsewhere before the
        // broadcast is sent.
        mTabsChoosingBroadcaseReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new BrowseFragment()).commit();
            }
        };
        // Registered on the activity rather than on the fragment, which is why onDestroy must
        // unregister it through the same activity.
        getActivity().registerReceiver(mTabsChoosingBroadcaseReciever,new IntentFilter("tabChoosed"));
        return rootView;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mTabsChoosingBroadcaseReciever);
        super.onDestroy();
    }

    /**
     * Shows the action bar if it is hidden and replaces the custom view and home icon with the
     * plain title "Choose Tab".
     */
    private void showTabsSelectionActionBar(){
        setHasOptionsMenu(true);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
        }
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle("Choose Tab");
    }

    /**
     * Installs a LayoutInflater.Factory that intercepts one internal menu item view class. For
     * every other name it returns null, which lets the inflater fall back to its normal creation.
     */
    protected void setMenuBackground(){

        getLayoutInflater().setFactory(new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ) {
                    try { // Ask our inflater to create the view
                        final LayoutInflater f = getLayoutInflater();
                        final View view = f.createView( name, null, attrs );
                        // The styling is posted to the main looper, so it runs after the inflater
                        // has returned the view and finished applying its own attributes.
                        new Handler().post( new Runnable() {
                            public void run () {
                 /* sets the background color of the background of the item */
                                view.setBackgroundResource( R.color.top_bar );

                 /* sets the text color of item */
                                ((TextView) view).setTextColor( Color.BLACK);
                                ((TextView) view).setTextSize(18);
                            }
                        } );
                        return view;
                    }
                    catch ( InflateException e ) {  }
                    catch ( ClassNotFoundException e ) {  }
                }
                // Returning null also covers the swallowed InflateException and
                // ClassNotFoundException, so a failed custom creation falls back to default
                // inflation.
                return null;
            }
        });
    }
}
