/*
 * Shows the download service's progress list in a fragment, along with an empty-state panel and a
 * banner ad. onCreateView sets up the toolbar and menu, builds the shared static adapter, and
 * registers a receiver for the "adapter_downloader_service" action. A "CODE" extra of 1 on that
 * broadcast refreshes the list, and 2 re-checks Downloader_service.total_number_of_downloads to
 * show or hide the empty panel. onDestroyView unregisters that receiver and destroys the ad, so it
 * must stay paired with onCreateView.
 */
package com.zendavia.d_manager.browser.download.manager.Frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zendavia.d_manager.browser.download.manager.Acti.SettActivity;
import com.zendavia.d_manager.browser.download.manager.Adapt.Adapter_Downloader_Service;
import com.zendavia.d_manager.browser.download.manager.R;
import com.zendavia.d_manager.browser.download.manager.Service.Downloader_service;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class Progress_Fragment extends Fragment {

    private ListView listView;
    private AdView mAdView;
    private RelativeLayout mEmptyView;
    private BroadcastReceiver mNotifyDataSetchangedRciever;

    private void setActionBar() {
        //to have options menu inside the fragment to be displayed on the toolbar
        setHasOptionsMenu(true);

        //enable toolbar and set title
        AppCompatActivity myAct = (AppCompatActivity) getActivity();
        // The host must be an AppCompatActivity with a support action bar set; otherwise the cast
        // throws or actionbar is null.
        ActionBar actionbar = myAct.getSupportActionBar();
        actionbar.show();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setDisplayShowCustomEnabled(false);
        actionbar.setTitle("Downloads Progress");
    }

    /**
     * Being static, the adapter is shared across fragment instances and is replaced with a new one
     * each time onCreateView runs.
     */
    public static Adapter_Downloader_Service adapter_downloader_service;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_fragment_activity, container, false);

        setActionBar();

        mEmptyView = view.findViewById(R.id.pr_empty_view_container);
        adapter_downloader_service = new Adapter_Downloader_Service(getActivity());
        listView = view.findViewById(R.id.progress_ly_listview);
        listView.setAdapter(adapter_downloader_service);

        mNotifyDataSetchangedRciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without "CODE" reads as 0, which matches neither branch, so it is
                // ignored.
                int receiverCode = intent.getIntExtra("CODE", 0);
                if (receiverCode == 1) {
                    adapter_downloader_service.notifyDataSetChanged();
                } else if (receiverCode == 2) {
                    if (Downloader_service.total_number_of_downloads == 0) {
                        // isShown is also false when an ancestor is hidden, so this can set
                        // VISIBLE on a view that still isn't on screen.
                        if (!mEmptyView.isShown())
                            mEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                    }
                }
            }
        };
        getActivity().registerReceiver(mNotifyDataSetchangedRciever, new IntentFilter("adapter_downloader_service"));


        // The no-argument Handler posts to the calling thread's looper, here the main thread, so
        // the runnable may touch views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // After 500 ms this only ever shows the panel; hiding it again is left to code-2
                // broadcasts.
                if (Downloader_service.total_number_of_downloads == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        }, 500);

        // Instantiate an AdView view
        mAdView = new AdView(getActivity(), getString(R.string.fbads), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = view.findViewById(R.id.banner_container1);
        // Add the AdView view to your activities layout
        adContainer.addView(mAdView);
        // Request an ad
        mAdView.loadAd();


        return view;
    }

    @Override
    public void onDestroyView() {
        // This must be the same receiver instance that was registered in onCreateView, which
        // registers a new one each time the view is made.
        getActivity().unregisterReceiver(mNotifyDataSetchangedRciever);
        mAdView.destroy();
        super.onDestroyView();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.progress_fragment_new, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens SettActivity but still falls through to super, whose result is
        // returned.
        if (item.getItemId() == R.id.nav_progress_settings_main) {
            Intent intent = new Intent(getActivity(), SettActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
