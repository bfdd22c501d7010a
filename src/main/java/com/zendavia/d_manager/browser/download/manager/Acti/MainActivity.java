/*
 * Swaps BrowseFragment, Progress_Fragment and CompletedFragment into one container and chooses the
 * first of them from the launch intent. onCreate commits the opening BrowseFragment, then
 * registers the bottom navigation listener, then calls init, which wires three image buttons and
 * an interstitial ad. Every screen change replaces the container's fragment with a new instance,
 * except when the bottom navigation asks for the type already showing. Back first returns to the
 * browser fragment, then hands over to the browser's web view, then falls back to the default
 * behavior.
 */
package com.zendavia.d_manager.browser.download.manager.Acti;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zendavia.d_manager.browser.download.manager.Frag.BrowseFragment;
import com.zendavia.d_manager.browser.download.manager.Frag.CompletedFragment;
import com.zendavia.d_manager.browser.download.manager.Frag.Progress_Fragment;
import com.zendavia.d_manager.browser.download.manager.R;
import com.zendavia.d_manager.browser.download.manager.WebView.MyWebView;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    public static int ACTIVE_WEB_VIEW_NUMBER;
    public static ArrayList<MyWebView> webViewArrayList;
    public BottomNavigationView bottomNavigationView;
    Ad adfacebook;
    Fragment fragment;
    private InterstitialAd interstitialAd;
    ImageView hom, download, dpro;
    private final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNavigationView = findViewById(R.id.bottom_navigation);

        Intent intent = getIntent();

        // An intent carrying the addNewTab extra opens the browser with addNewTab and the url
        // extra passed on as fragment arguments; url is null when the intent has no url extra.
        if (intent.hasExtra("addNewTab")) {
            String url = intent.getStringExtra("url");

            Bundle bundle = new Bundle();
            bundle.putBoolean("addNewTab", true);
            bundle.putString("url", url);

            BrowseFragment browseFragment = new BrowseFragment();
            browseFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().setCustomAnimations(0, 0).replace(R.id.fragment_container, browseFragment).commit();
            bottomNavigationView.setSelectedItemId(0);

        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String url = null;
            if (intent.getData() != null) {

                Uri data = getIntent().getData();
                String scheme = data.getScheme();
                String schemeSpecificPart = data.getEncodedSchemeSpecificPart();

                url = scheme + ":" + schemeSpecificPart;
            }

            System.out.println("url = " + url);
            if (url != null) {
                BrowseFragment browseFragment = new BrowseFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("addNewTab", true);
                bundle.putString("url", url);
                browseFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().setCustomAnimations(0, 0).replace(R.id.fragment_container, browseFragment).commit();
                bottomNavigationView.setSelectedItemId(R.id.nav_browser);

            } else {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(0, 0).replace(R.id.fragment_container, new BrowseFragment()).commit();
                bottomNavigationView.setSelectedItemId(R.id.nav_browser);
            }
        } else {
            // Any other launch opens a BrowseFragment with no arguments.
            getSupportFragmentManager().beginTransaction().setCustomAnimations(0, 0).replace(R.id.fragment_container, new BrowseFragment()).commit();
            bottomNavigationView.setSelectedItemId(R.id.nav_browser);

        }
        // Registered only after the initial selection above, so that setSelectedItemId call does
        // not run this listener and replace the fragment just committed.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                // When the container already holds the chosen type, the listener returns before
                // building a transaction, so reselecting a tab keeps the existing fragment.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                Fragment selectedFragment = null;

                switch (menuItem.getItemId()) {

                    case R.id.nav_browser:
                        if (fragment != null && fragment instanceof BrowseFragment)
                            return true;
                        else {

                            selectedFragment = new BrowseFragment();
                        }
                        break;

                    case R.id.nav_progress:
                        if (fragment != null && fragment instanceof Progress_Fragment)
                            return true;
                        else {

                            selectedFragment = new Progress_Fragment();
                        }
                        break;
                    case R.id.nav_completed:
                        if (fragment != null && fragment instanceof CompletedFragment)
                            return true;
                        else {

                            selectedFragment = new CompletedFragment();

                        }
                        break;
                }
                // A new fragment instance is committed for every real switch; earlier instances
                // are not reused.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(0, 0).replace(R.id.fragment_container, selectedFragment).commit();

                return true;
            }
        });
        init();
    }
    /**
     * Looks up views from activity_main, so it must run after setContentView; it is called at the
     * end of onCreate. It creates the interstitial and starts a first load whose listener only
     * keeps the loaded ad in adfacebook.
     */
    private void init() {
        hom=findViewById(R.id.mhome);
        dpro=findViewById(R.id.dprog);
        download=findViewById(R.id.downloaded);
        interstitialAd = new InterstitialAd(this, getString(R.string.fbinter));
        interstitialAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                adfacebook = ad;
            }
        });
        interstitialAd.loadAd();

        fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // The home and progress buttons replace the container directly and leave the bottom
        // navigation selection as it was.
        hom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, new BrowseFragment());

                transaction.commit();
            }
        });
        dpro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, new Progress_Fragment());

                transaction.commit();
            }
        });
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads an interstitial ad, shows it once loaded, and opens the
                // completed downloads when the ad is dismissed or fails to load.
                InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        Log.e(TAG, "Interstitial ad displayed.");
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, new CompletedFragment());

                        transaction.commit();

                        Log.e(TAG, "Interstitial ad dismissed.");
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, new CompletedFragment());

                        transaction.commit();
                        Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Interstitial ad is loaded and ready to be displayed
                        Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                        // Show the ad
                        interstitialAd.show();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        Log.d(TAG, "Interstitial ad clicked!");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        Log.d(TAG, "Interstitial ad impression logged!");
                    }

                };
                // The listener in the load config handles this load, so the completed screen opens
                // only from onInterstitialDismissed or onError, never straight from the click.
                interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build());
            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Three cases in order: any fragment other than the browser gives way to a new
        // BrowseFragment; on the browser, a web view that can go back is handed to updateUi;
        // otherwise the default back behavior runs.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (!(currentFragment instanceof BrowseFragment)) {
            // commitNow applies the replacement at once, so when setSelectedItemId triggers the
            // navigation listener it already finds a BrowseFragment and returns without a second
            // transaction.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new BrowseFragment()).commitNow();
            bottomNavigationView.setSelectedItemId(R.id.nav_browser);
        } else if (BrowseFragment.currentwebView != null && BrowseFragment.currentwebView.canGoBack()) {
            ((BrowseFragment) currentFragment).updateUi();
        } else {
            super.onBackPressed();
        }
    }
}
