/*
 * Shows a progress bar while loading a full-screen interstitial ad, then starts MainActivity and
 * finishes itself. The ad is shown as soon as it loads and MainActivity starts once it is
 * dismissed; if the load fails, MainActivity starts after a three-second delay instead. onDestroy
 * releases the ad.
 */
package com.zendavia.d_manager.browser.download.manager.Acti;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.zendavia.d_manager.browser.download.manager.R;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class Splash extends AppCompatActivity {
    private InterstitialAd interstitialAd;

    Ad adfacebook;
    private final String TAG = Splash.class.getSimpleName();
    ProgressBar prog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        prog=findViewById(R.id.progsplash);
        prog.setVisibility(View.VISIBLE);
        // The ad SDK is initialized before the interstitial is created and loaded.
        AudienceNetworkAds.initialize(this);
        interstitialAd = new InterstitialAd(this, getString(R.string.fbinter));
        interstitialAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                adfacebook = ad;
            }
        });
        // This first load only records the loaded ad in adfacebook; the load with the full
        // listener below is what moves on to MainActivity.
        interstitialAd.loadAd();
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {


                // Leaving happens only after the user closes the ad, not when it is first shown.
                Intent intent=new Intent(Splash.this,MainActivity.class);
                startActivity(intent);
                finish();
                prog.setVisibility(View.GONE);
                Log.e(TAG, "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // After a failed load the splash still stays up for 3000 ms before MainActivity
                // starts and this activity finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent=new Intent(Splash.this,MainActivity.class);
                        startActivity(intent);
                        prog.setVisibility(View.GONE);
                        finish();
                    }
                },3000);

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
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build());
    }

    @Override
    protected void onDestroy() {
        // Releases the interstitial once this activity is being destroyed, which follows the
        // finish call on either path.
        interstitialAd.destroy();
        super.onDestroy();
    }
}
