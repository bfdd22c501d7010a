/*
 * Runs the in-app browser screen: it keeps the tab WebViews in the shared
 * MainActivity.webViewArrayList, puts the active one into webViewContainer, and switches between a
 * home page layout and the web view, with about:blank marking a tab that should show the home
 * layout. MyWebView reports page starts, progress, finished loads, loaded resources and download
 * requests back through WebViewCallBacks. These callbacks find video URLs, by MIME type or by a
 * numeric Vimeo path, and store them in the static URL_TO_DOWNLOAD while a shaking download button
 * is shown. Pressing the button either resolves Vimeo qualities in VimeoAsyncTask or asks for a
 * file name; tweet links take a separate Volley request to an external resolver. Every download
 * path ends in enqueueDownload, which checks storage permission and already-running downloads
 * before starting Downloader_service.
 */
package com.zendavia.d_manager.browser.download.manager.Frag;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zendavia.d_manager.browser.download.manager.Acti.HistActivity;
import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Acti.SettActivity;
import com.zendavia.d_manager.browser.download.manager.MOd.VimeoDownloadFileData;
import com.zendavia.d_manager.browser.download.manager.MOd.VimeoDownloadFileSubData;
import com.zendavia.d_manager.browser.download.manager.R;
import com.zendavia.d_manager.browser.download.manager.Service.Downloader_service;
import com.zendavia.d_manager.browser.download.manager.Util.NetworkUtils;
import com.zendavia.d_manager.browser.download.manager.WebView.MyWebView;
import com.zendavia.d_manager.browser.download.manager.inter.WebViewCallBacks;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, WebViewCallBacks {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so both
     * places must use this same value.
     */
    private static final int WRITE_FILE_CODE = 1000;
    private static final int WRITE_EXTERNAL_STORAGE_PERMITTION_CODE = 2;
    /**
     * Static, so it holds whatever the downloadLimitKey preference was when a BrowseFragment last
     * ran onCreateView; it is not refreshed when that preference changes later.
     */
    public static int DOWNLOAD_LIMIT = 1;
    /**
     * onPrepareOptionsMenu compares the web view's current agent with this exact string to tick
     * the desktop item, so the toggle must set this same constant for the tick to be restored.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1";
    /**
     * Static handle to the tab now on screen, shared with the rest of the app; onDestroy sets it
     * to null, while the tab list in MainActivity keeps the views themselves.
     */
    public static MyWebView currentwebView;
    /**
     * Starts from the HomePageKey preference in onCreateView and is then kept current by
     * onSharedPreferenceChanged.
     */
    public static String HOME_PAGE = "https://www.google.com";
    /**
     * Static candidate for the download button; null means nothing to download. enqueueDownload,
     * pageLoadingStarted, onDestroy and VimeoAsyncTask reset it to null.
     */
    public static String URL_TO_DOWNLOAD;
    /**
     * Cleared together with URL_TO_DOWNLOAD each time the download button is hidden.
     */
    public static boolean isDownloadButtonShown;
    private AdView mAdView;
    private EditText searchUrlEditText;
    private ProgressBar loadPageProgressBar;
    /**
     * One button with two roles: while a page loads it shows a cross and stops the load, and once
     * the page has loaded it shows the refresh icon and reloads.
     */
    private ImageButton refreshCancelClearImageButton;
    /**
     * Visible wrapper of the download arrow; pageLoadingStarted uses its visibility to decide
     * whether a stale candidate must be dropped.
     */
    private RelativeLayout downloadButtonBackground;
    private ImageButton downloadButton;
    private FrameLayout webViewContainer;
    private LinearLayout homePageLinearLayout;
    private MenuItem tabsMenuItem;
    /**
     * Custom action bar view inflated by setActionBar; bindAndInitializeData looks up the URL
     * field and the refresh button inside it, so it must exist before binding.
     */
    private View mCustomView;
    private Context context;
    String ul;String urlmain;
    String ggu;
    String url;
    String url2;
    String url4;
    /**
     * Load state set by pageLoadingStarted and pageLoadingFinished; while both are false the
     * refresh button's click does nothing.
     */
    private boolean pageIsLoading = false, pageIsLoaded = false;
    private boolean stateRestored = false;
    /**
     * Holds the URL of a download that waited on the permission prompt, so
     * onRequestPermissionsResult can start it after a grant; the chosen file name is not kept.
     */
    String URL_FOR_PENDING_DOWNLOAD_DUE_TO_PERMITTION_REQUEST = null;

    /**
     * Only the tab on screen is paused; tabs kept in the list but not attached are left as they
     * are.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (currentwebView != null) {
            currentwebView.onPause();
        }
    }

    /**
     * Resumes only the tab on screen, the counterpart of onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (currentwebView != null) {
            currentwebView.onResume();
        }
    }

    /**
     * Builds the screen in a fixed order: preferences, action bar, view binding, listeners, ad
     * banner, then one of four tab setups chosen from the state of the shared tab list and the
     * arguments, and last the download button handler. Cold start creates the first tab; an empty
     * list gets a fresh tab on the home layout; an addNewTab argument appends a tab, loading url
     * if given; otherwise the tab at ACTIVE_WEB_VIEW_NUMBER is reattached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String limit = preferences.getString("downloadLimitKey", "1");
        if (limit != null) {
            // A stored value that is not a whole number makes parseInt throw NumberFormatException
            // here, before the view is inflated.
            DOWNLOAD_LIMIT = Integer.parseInt(limit);
        }
        HOME_PAGE = preferences.getString("HomePageKey", "https://www.google.com");
        // Unregistered in onDestroy, so the listener lives as long as this fragment.
        preferences.registerOnSharedPreferenceChangeListener(this);
        View view = inflater.inflate(R.layout.fragment_browse, container, false);
        Bundle args = getArguments();
        // Must run before bindAndInitializeData, because the URL field and the refresh button are
        // found in the custom view inflated here.
        setActionBar();
        bindAndInitializeData(view);
        attachListeners();

        // Banner from the com.facebook.ads library, added to banner_container; onDestroy calls
        // destroy on it.
        mAdView = new AdView(getActivity(), getString(R.string.fbads), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = view.findViewById(R.id.banner_container);
        adContainer.addView(mAdView);
        mAdView.loadAd();

        // A null list means no tab exists yet in this process, so the list is created and
        // initialize builds the first tab on the home layout.
        if (MainActivity.webViewArrayList == null) {
            MainActivity.webViewArrayList = new ArrayList<>();
            initialize();
            // A link opened on a cold start goes to this first tab.
            if (args != null && args.containsKey("url")) {
                hideHomePageAndloadUrl(args.getString("url"));
            }
        } else {
            // The list exists but holds no tabs, so a fresh tab is made and shown on the home
            // layout.
            if (MainActivity.webViewArrayList.size() == 0) {
                // The old view leaves the container before the new one takes its slot, so only one
                // web view sits at index 0.
                webViewContainer.removeView(currentwebView);
                currentwebView = createNewWebView();
                MainActivity.webViewArrayList.add(currentwebView);
                // The new view was just appended, so indexOf finds it at the last index: with
                // three tabs already present it returns 3.
                MainActivity.ACTIVE_WEB_VIEW_NUMBER = MainActivity.webViewArrayList.indexOf(currentwebView);
                webViewContainer.addView(currentwebView, 0);
                webViewContainer.setVisibility(View.GONE);
                homePageLinearLayout.setVisibility(View.VISIBLE);
                initHomepage();
            } else if (args != null && args.containsKey("addNewTab") && args.getBoolean("addNewTab", false)) {
                webViewContainer.removeView(currentwebView);
                currentwebView = createNewWebView();
                MainActivity.webViewArrayList.add(currentwebView);
                MainActivity.ACTIVE_WEB_VIEW_NUMBER = MainActivity.webViewArrayList.indexOf(currentwebView);
                webViewContainer.addView(currentwebView, 0);
                currentwebView.requestFocus();
                if (args.containsKey("url")) {
                    currentwebView.loadUrl(args.getString("url"));
                } else {
                    webViewContainer.setVisibility(View.GONE);
                    homePageLinearLayout.setVisibility(View.VISIBLE);
                    initHomepage();
                }
            } else {
                // Reattaches the remembered tab; a view can have only one parent, so it is first
                // detached from any container it still belongs to, or addView would throw
                // IllegalStateException.
                currentwebView = MainActivity.webViewArrayList.get(MainActivity.ACTIVE_WEB_VIEW_NUMBER);
                if (currentwebView.getParent() != null) {
                    ((ViewGroup) currentwebView.getParent()).removeView(currentwebView);
                }
                // A reattached tab is treated as fully loaded, so the button shows refresh and a
                // click reloads.
                refreshCancelClearImageButton.setImageResource(R.drawable.ic_refresh_black_24dp);
                pageIsLoading = false;
                pageIsLoaded = true;
                webViewContainer.addView(currentwebView, 0);
                // about:blank is the marker for a tab on the home page, so the home layout is
                // shown instead of the web view.
                if (currentwebView.getOriginalUrl().equals("about:blank")) {
                    webViewContainer.setVisibility(View.GONE);
                    homePageLinearLayout.setVisibility(View.VISIBLE);
                    initHomepage();
                } else
                    searchUrlEditText.setText(currentwebView.getUrl());
            }
        }

        // Needs an active connection; a Vimeo URL goes to VimeoAsyncTask, any other candidate to a
        // dialog that asks for the file name.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();

                if (isConnected) {
                    if (URL_TO_DOWNLOAD != null) {
                        // Text after the last slash, for example "987654" for a path ending in
                        // /987654.
                        String lastSegment = URL_TO_DOWNLOAD.substring(URL_TO_DOWNLOAD.lastIndexOf("/") + 1);
                        if (URL_TO_DOWNLOAD.contains("vimeo.com")) {
                            // Only an all-digit last segment counts as a Vimeo video id; other
                            // Vimeo URLs do nothing here.
                            if (lastSegment.matches("\\d+")) {
                                VimeoAsyncTask vimeoAsyncTask = new VimeoAsyncTask();
                                vimeoAsyncTask.execute(URL_TO_DOWNLOAD);
                            }
                        }

                        else {
                            // Full-screen dialog on a transparent background from R.color.tran,
                            // holding the name field and the download icon.
                            final Dialog dialog = new Dialog(getActivity());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.ddialog);
                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                            dialog.getWindow().setAttributes(lp);
                            dialog.getWindow().setBackgroundDrawableResource(R.color.tran);
                            dialog.setCancelable(true);
                            dialog.show();
                            final EditText editText = dialog.findViewById(R.id.down_edit);
                            ImageView popdownbtn = dialog.findViewById(R.id.pop_download_btn);

                            editText.setMaxLines(1);
                            editText.setSingleLine();
                            editText.setHorizontallyScrolling(true);
                            // guessFileName builds a name from the URL and its extension, for
                            // example clip.mp4 for a path ending in clip.mp4.
                            String vidurlname =
                                    URLUtil.guessFileName(URL_TO_DOWNLOAD, null, MimeTypeMap.getFileExtensionFromUrl(URL_TO_DOWNLOAD));

                            // Shows the name without its extension: clip.mp4 becomes clip.
                            editText.setText(vidurlname.subSequence(0, vidurlname.lastIndexOf(".")));

                            popdownbtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String nameoffile = editText.getText().toString().trim();
                                    if (nameoffile != null && !TextUtils.isEmpty(nameoffile)) {
                                        // Dots become dashes, so "my.video" is passed on as
                                        // "my-video".
                                        String valuename = nameoffile.replace(".", "-");
                                        enqueueDownload(URL_TO_DOWNLOAD, valuename);
                                    } else {
                                        // An empty name still downloads: enqueueDownload gets ""
                                        // and then starts the service without a videoName extra.
                                        Toast.makeText(context, "Empty name cannot be Applied", Toast.LENGTH_SHORT).show();
                                        enqueueDownload(URL_TO_DOWNLOAD, "");
                                    }

                                    dialog.dismiss();
                                }
                            });
                         }

                    } else {
                        Toast.makeText(context, "Something went Wrong Try again", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }


            }
        });
        // Runs after whichever branch above chose currentwebView, so the tab on screen reports
        // back to this fragment instance.
        currentwebView.setCurruntInstanceOfBrowserFragment(this);
        return view;
    }

    /**
     * Wires the action bar controls; the editor listener reacts only to IME_ACTION_GO.
     */
    private void attachListeners() {
        refreshCancelClearImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentwebView != null) {
                    // Loaded pages reload; a page still loading is stopped and the state is set to
                    // loaded by hand, because no finish callback is relied on after stopLoading.
                    if (pageIsLoaded)
                        currentwebView.reload();
                    else if (pageIsLoading) {
                        currentwebView.stopLoading();
                        pageIsLoaded = true;
                        pageIsLoading = false;
                        refreshCancelClearImageButton.setImageResource(R.drawable.ic_refresh_black_24dp);
                    }
                }
            }
        });
        searchUrlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    ConnectivityManager cm =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnected();

                    if (isConnected) {
                        // Empty or blank input gets a toast and loads nothing.
                        if (TextUtils.isEmpty(searchUrlEditText.getText().toString().trim())) {
                            Toast.makeText(context, "please put the  URL first", Toast.LENGTH_SHORT).show();
                        } else {
                            String url = searchUrlEditText.getText().toString().trim();
                            // buildUrl turns the text into a URL or a search query, as traced at
                            // that method.
                            String urlToLoad = buildUrl(url);
                            currentwebView.loadUrl(urlToLoad);
                            // A first load from the action bar while the home layout is visible
                            // swaps the home layout for the web view and brings back the action
                            // bar.
                            if (!webViewContainer.isShown()) {
                                webViewContainer.setVisibility(View.VISIBLE);
                            }
                            if (homePageLinearLayout.isShown()) {
                                homePageLinearLayout.setVisibility(View.GONE);
                                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                                currentwebView.requestFocus();
                            }

                        }
                    } else {
                        Snackbar.make(textView, "No Internet Connection", Snackbar.LENGTH_SHORT).show();
                    }
                    // The keyboard is hidden and focus dropped whether or not a load started, even
                    // with no connection.
                    hideKeyBoardEdt(searchUrlEditText);
                    searchUrlEditText.clearFocus();
                    // Returning true consumes GO; any other action returns false so default editor
                    // handling still runs.
                    return true;
                }

                return false;
            }

        });

    }

    /**
     * Stores the activity as context, which later toasts, dialogs and system service lookups use;
     * the URL field and refresh button come from mCustomView, not from the fragment view.
     */
    private void bindAndInitializeData(View view) {
        context = getActivity();
        searchUrlEditText = mCustomView.findViewById(R.id.et_url_to_load);
        webViewContainer = view.findViewById(R.id.web_view_container);
        loadPageProgressBar = view.findViewById(R.id.pb_page_loading);
        refreshCancelClearImageButton = mCustomView.findViewById(R.id.ib_browse_search_stop_refresh_clear);
        downloadButtonBackground = view.findViewById(R.id.download_btn);
        downloadButton = view.findViewById(R.id.download_btn_arrow);
        homePageLinearLayout = view.findViewById(R.id.layout_browser_home_page);
    }

    /**
     * Clears the static browser state so a later fragment does not show a stale download button;
     * the tab list in MainActivity is left intact, so tabs survive a recreation.
     */
    @Override
    public void onDestroy() {
        currentwebView = null;
        isDownloadButtonShown = false;
        downloadButtonBackground.setVisibility(View.GONE);
        URL_TO_DOWNLOAD = null;
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        mAdView.destroy();
        super.onDestroy();
    }

    /**
     * Replaces the action bar title with the search layout and turns on this fragment's options
     * menu.
     */
    private void setActionBar() {
        setHasOptionsMenu(true);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        supportActionBar.setDisplayShowHomeEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(getActivity());
        mCustomView = inflator.inflate(R.layout.search_layout_in_action_bar, null);
        supportActionBar.setCustomView(mCustomView);
        supportActionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_options_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Ticks the desktop item when the tab uses the desktop agent, makes overflow icons visible,
     * and refreshes the tab count icon.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (currentwebView != null) {
            // This only ticks the item; the menu state loaded from XML decides the unticked case.
            if (DESKTOP_USER_AGENT.equals(currentwebView.getSettings().getUserAgentString())) {
                menu.findItem(R.id.nav_browser_desktop_version).setChecked(true);
            }
        }
        if (menu != null) {
            // MenuBuilder is the framework's menu class; its hidden setOptionalIconsVisible is
            // called by reflection so icons show in the overflow, and any failure is only logged.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }
        tabsMenuItem = menu.findItem(R.id.nav_switch_tab);
        // Needs tabsMenuItem set on the line before, since setTabsChooserBackGround writes to it.
        setTabsChooserBackGround();

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the tab count to an icon: 0 gives the blank icon, 1 to 9 their numbered icons, and
     * anything from 10 up the 9plus icon; a null list leaves the icon unchanged.
     */
    private void setTabsChooserBackGround() {
        if (MainActivity.webViewArrayList == null)
            return;
        switch (MainActivity.webViewArrayList.size()) {
            case 0: {
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_blank_black_24dp));
                break;
            }
            case 1: {
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_1));
                break;
            }
            case 2: {
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_2));
                break;
            }
            case 3: {
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_3));
                break;
            }
            case 4: {
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_4));
                break;
            }
            case 5: {
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_5));
                break;
            }
            case 6: {
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_6));
                break;
            }
            case 7: {
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_7));
                break;
            }
            case 8: {
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_8));
                break;
            }
            case 9: {
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_9));
                break;
            }
            default: {
                tabsMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_9plus));
                break;
            }
        }
    }


    /**
     * Handles the action bar menu; every case falls through to super, except Home while already on
     * about:blank, which returns true at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_browser_forward: {

                if (currentwebView != null && currentwebView.canGoForward()) {
                    currentwebView.goForward();
                } else {
                    Toast.makeText(context, "Already on last page", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.nav_browser_add_new_tab: {
                // Same new-tab steps as in onCreateView, but the new tab always opens on the home
                // layout.
                webViewContainer.removeView(currentwebView);
                currentwebView = createNewWebView();
                MainActivity.webViewArrayList.add(currentwebView);
                MainActivity.ACTIVE_WEB_VIEW_NUMBER = MainActivity.webViewArrayList.indexOf(currentwebView);
                webViewContainer.addView(currentwebView, 0);
                currentwebView.requestFocus();
                webViewContainer.setVisibility(View.GONE);
                homePageLinearLayout.setVisibility(View.VISIBLE);
                initHomepage();
                // Makes onPrepareOptionsMenu run again so the tab icon shows the new count.
                getActivity().invalidateOptionsMenu();
                break;
            }
            case R.id.nav_browser_Home_page: {
                if (currentwebView != null) {
                    // Already on the home marker, so nothing is redrawn.
                    if (currentwebView.getOriginalUrl().equals("about:blank")) {
                        return true;
                    }
                    webViewContainer.setVisibility(View.GONE);
                    homePageLinearLayout.setVisibility(View.VISIBLE);
                    initHomepage();
                    searchUrlEditText.setText("");
                } else {
                    Toast.makeText(context, "Something went Wrong Reload the page", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.nav_browser_history: {
                // Opening history also finishes the host activity, so this screen is not kept
                // underneath.
                startActivity(new Intent(context, HistActivity.class));
                getActivity().finish();

                break;
            }
            case R.id.nav_browser_desktop_version: {
                // A ticked item means desktop mode is on, so the mobile agent is restored;
                // otherwise the desktop agent is set. The reload fetches the page again with the
                // new agent.
                if (item.isChecked()) {
                    item.setChecked(false);
                    currentwebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; Nexus 5 Build/LPX13D) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.102 Mobile Safari/537.36");
                    currentwebView.reload();
                } else {
                    item.setChecked(true);
                    currentwebView.getSettings().setUserAgentString(DESKTOP_USER_AGENT);
                    currentwebView.reload();
                }
                break;
            }
            case R.id.nav_switch_tab: {
                // Replaces this fragment with the tab chooser, which destroys this view; the tabs
                // stay in the shared list.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ChooseTabsFragment()).commit();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the first tab. The list was just created empty in onCreateView, so get(0) returns the
     * view that was just added.
     */
    private void initialize() {
        currentwebView = createNewWebView();
        MainActivity.webViewArrayList.add(currentwebView);
        currentwebView = MainActivity.webViewArrayList.get(0);
        webViewContainer.addView(currentwebView, 0);
        webViewContainer.setVisibility(View.GONE);
        homePageLinearLayout.setVisibility(View.VISIBLE);
        initHomepage();

    }

    /**
     * Puts the current tab into the home state and rewires every home page control; it runs each
     * time the home layout is shown, so listeners are set again on each call.
     */
    private void initHomepage() {
        // A fresh web view has no original URL yet, so null also triggers the about:blank load.
        if (currentwebView.getOriginalUrl() == null || !currentwebView.getOriginalUrl().equals("about:blank")) {
            currentwebView.loadUrl("about:blank");
        }
        loadPageProgressBar.setVisibility(View.GONE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        ImageButton homePageTabChooserButton = homePageLinearLayout.findViewById(R.id.ib_home_page_tabs);
        setHomePageTab(homePageTabChooserButton);
        homePageTabChooserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ChooseTabsFragment()).commit();
            }
        });
        ImageButton homePageSettingButton = homePageLinearLayout.findViewById(R.id.ib_home_page_settings);
        homePageSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SettActivity.class));
            }
        });

        ImageButton homePageMenuButton = homePageLinearLayout.findViewById(R.id.ib_home_page_menu);
        homePageMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view);

            }
        });

        final EditText searchHomePageUrlEditText = homePageLinearLayout.findViewById(R.id.et_home_page_seach);
        searchHomePageUrlEditText.setText("");
        // Home search: same connectivity and empty checks as the action bar field, and then
        // hideHomePageAndloadUrl swaps to the web view.
        searchHomePageUrlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    ConnectivityManager cm =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnected();

                    if (isConnected) {
                        if (TextUtils.isEmpty(searchHomePageUrlEditText.getText().toString().trim())) {
                            Toast.makeText(context, "please put the  URL first", Toast.LENGTH_SHORT).show();
                        } else {
                            String url = searchHomePageUrlEditText.getText().toString().trim();
                            hideHomePageAndloadUrl(buildUrl(url));
                            // hideHomePageAndloadUrl has already set both visibilities, so these
                            // two checks repeat that swap.
                            if (!webViewContainer.isShown()) {
                                webViewContainer.setVisibility(View.VISIBLE);
                            }
                            if (homePageLinearLayout.isShown()) {
                                homePageLinearLayout.setVisibility(View.GONE);
                                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                                currentwebView.requestFocus();
                            }

                        }
                    } else {
                        Snackbar.make(textView, "No Internet Connection", Snackbar.LENGTH_SHORT).show();
                    }
                    hideKeyBoardEdt(searchHomePageUrlEditText);
                    searchHomePageUrlEditText.clearFocus();
                    return true;
                }

                return false;
            }

        });
        // Clears the action bar field so it does not keep the last page's URL while home is shown.
        searchUrlEditText.setText("");

        // Shortcut buttons load fixed site addresses through the same path as a typed URL.
        homePageLinearLayout.findViewById(R.id.fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHomePageAndloadUrl("https://www.facebook.com/");
            }
        });
        homePageLinearLayout.findViewById(R.id.insta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHomePageAndloadUrl("https://www.instagram.com/");
            }
        });


        homePageLinearLayout.findViewById(R.id.vimeo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHomePageAndloadUrl("https://vimeo.com/");
            }
        });
        // Asks for a pasted tweet link; only text containing twitter.com goes to getvideodownlink,
        // anything else closes the dialog with a toast.
        homePageLinearLayout.findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_copy);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawableResource(R.color.tran);
                dialog.setCancelable(true);
                dialog.show();
                final EditText editText = dialog.findViewById(R.id.down_editt);
                ImageView popdownbtnn = dialog.findViewById(R.id.pop_download_btnn);
                editText.setMaxLines(1);
                editText.setSingleLine();
                editText.setHorizontallyScrolling(true);


                popdownbtnn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url=editText.getText().toString();

                        if (url != null&&url.contains("twitter.com")) {
                            getvideodownlink(url);
                            dialog.dismiss();

                        }
                        else {
                            dialog.dismiss();
                            Toast.makeText(context, "Empty video link or invalid video link", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


            }
        });




    }

    /**
     * Same count-to-icon mapping as setTabsChooserBackGround, but set on the home page's tab
     * button; a null list leaves the icon unchanged.
     */
    private void setHomePageTab(ImageButton ib) {
        if (MainActivity.webViewArrayList == null)
            return;
        switch (MainActivity.webViewArrayList.size()) {
            case 0: {
                ib.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_blank_black_24dp));
                break;
            }
            case 1: {
                ib.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_1));
                break;
            }
            case 2: {
                ib.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_2));
                break;
            }
            case 3: {
                ib.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_3));
                break;
            }
            case 4: {
                ib.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_4));
                break;
            }
            case 5: {
                ib.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_5));
                break;
            }
            case 6: {
                ib.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_6));
                break;
            }
            case 7: {
                ib.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_7));
                break;
            }
            case 8: {
                ib.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_8));
                break;
            }
            case 9: {
                ib.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_9));
                break;
            }
            default: {
                ib.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_9plus));
                break;
            }
        }
    }

    /**
     * Offers the same actions as the options menu from the home page's menu button. Unlike
     * onOptionsItemSelected, Home redraws even when already on about:blank, and every click
     * returns true.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.browser_options_menu, popup.getMenu());
        // The listener is attached after show, which is fine because no click can happen before
        // this method returns.
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_browser_forward: {

                        if (currentwebView != null && currentwebView.canGoForward()) {
                            currentwebView.goForward();
                        } else {
                            Toast.makeText(context, "Already on last page", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case R.id.nav_browser_add_new_tab: {
                        webViewContainer.removeView(currentwebView);
                        currentwebView = createNewWebView();
                        MainActivity.webViewArrayList.add(currentwebView);
                        MainActivity.ACTIVE_WEB_VIEW_NUMBER = MainActivity.webViewArrayList.indexOf(currentwebView);
                        webViewContainer.addView(currentwebView, 0);
                        currentwebView.requestFocus();
                        webViewContainer.setVisibility(View.GONE);
                        homePageLinearLayout.setVisibility(View.VISIBLE);
                        initHomepage();
                        getActivity().invalidateOptionsMenu();
                        break;
                    }
                    case R.id.nav_browser_Home_page: {
                        if (currentwebView != null) {
                            webViewContainer.setVisibility(View.GONE);
                            homePageLinearLayout.setVisibility(View.VISIBLE);
                            initHomepage();
                            searchUrlEditText.setText("");
                        } else {
                            Toast.makeText(context, "Something went Wrong Reload the page", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case R.id.nav_browser_history: {
                        startActivity(new Intent(context, HistActivity.class));
                        getActivity().finish();

                        break;
                    }
                    case R.id.nav_browser_desktop_version: {
                        if (item.isChecked()) {
                            item.setChecked(false);
                            currentwebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; Nexus 5 Build/LPX13D) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.102 Mobile Safari/537.36");
                            currentwebView.reload();
                        } else {
                            item.setChecked(true);
                            currentwebView.getSettings().setUserAgentString(DESKTOP_USER_AGENT);
                            currentwebView.reload();
                        }
                        break;
                    }
                    case R.id.nav_switch_tab: {
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ChooseTabsFragment()).commit();
                        break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Loads url in the current tab and swaps from the home layout to the web view; progress starts
     * at 10 so the bar is visible before the first updateProgress call.
     */
    private void hideHomePageAndloadUrl(String url) {
        currentwebView.loadUrl(url);
        currentwebView.requestFocus();
        searchUrlEditText.setText(url);
        loadPageProgressBar.setVisibility(View.VISIBLE);
        loadPageProgressBar.setProgress(10);
        homePageLinearLayout.setVisibility(View.GONE);
        webViewContainer.setVisibility(View.VISIBLE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

    }

    /**
     * Maps the URL's file extension to a MIME type: a path ending in clip.mp4 gives mp4 and then
     * video/mp4. A URL without a known extension gives null, and callers treat null as "not a
     * video".
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private String buildUrl(String url) {
        String URL;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            URL = "http://".concat(url);
        } else {
            URL = url;
        }
        if (!Patterns.WEB_URL.matcher(URL).matches()) {

            URL = "https://www.google.com/search?q=" + Uri.encode(url);
        }

        return URL;
    }

    /**
     * With no window token the view is not attached and there is no keyboard to hide, so the call
     * is skipped.
     */
    public void hideKeyBoardEdt(EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editText.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Starts Downloader_service with the URL under "key" and, when videoName is not empty, the
     * name under "videoName". A URL already in the service's static list is only announced by a
     * toast. Without write permission the URL is parked and the permission is requested. In every
     * case the candidate is cleared and the download button hidden afterwards.
     */
    private void enqueueDownload(String url, String videoName) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            boolean fileIsNotInListOfDownlaoding = true;

            if (Downloader_service.downloading_file_url != null) {
                for (String str : Downloader_service.downloading_file_url) {
                    // Duplicates are matched by exact string, so the same file behind a different
                    // query string counts as a new download.
                    if (TextUtils.equals(str, url)) {
                        fileIsNotInListOfDownlaoding = false;
                        Toast.makeText(context, "this file is Already downlaoding", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
            if (fileIsNotInListOfDownlaoding) {
                Intent service_file = new Intent(getActivity(), Downloader_service.class);
                if (!videoName.isEmpty()) {
                    service_file.putExtra("videoName", videoName);
                }
                service_file.putExtra("key", url);
                getActivity().startService(service_file);
                Toast.makeText(context, "Downloading...", Toast.LENGTH_SHORT).show();
            }
        } else {
            // The file name is not kept, so a download resumed after the grant goes out with an
            // empty name.
            URL_FOR_PENDING_DOWNLOAD_DUE_TO_PERMITTION_REQUEST = url;
            requestStorageWritePermittion();
        }
        URL_TO_DOWNLOAD = null;
        isDownloadButtonShown = false;
        downloadButtonBackground.setVisibility(View.GONE);
    }

    /**
     * Shows a rationale dialog first when the platform says the user was already asked; otherwise
     * asks at once. Both paths use WRITE_FILE_CODE, and cancel just closes the dialog.
     */
    private void requestStorageWritePermittion() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle("Write Permittion required")
                    .setMessage("To write downlaoded Video in storage we need write permittions")
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    WRITE_FILE_CODE);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();

        } else {

            requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_FILE_CODE);
        }
    }

    /**
     * Only WRITE_FILE_CODE results with at least one entry are handled; grantResults[0] answers
     * the first permission asked for, which is READ_EXTERNAL_STORAGE. After a grant the parked URL
     * is enqueued again with an empty name.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == WRITE_FILE_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (URL_FOR_PENDING_DOWNLOAD_DUE_TO_PERMITTION_REQUEST != null) {
                    enqueueDownload(URL_FOR_PENDING_DOWNLOAD_DUE_TO_PERMITTION_REQUEST, "");
                }
            } else
                Toast.makeText(context, "Permition Denied", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Each new tab gets this fragment as its callback target.
     */
    private MyWebView createNewWebView() {
        return new MyWebView(getActivity(), this);
    }


    /**
     * The icon becomes the cross only while pageIsLoading is set; the bar takes the raw progress
     * value.
     */
    @Override
    public void updateProgress(int progress) {
        if (pageIsLoading) {
            refreshCancelClearImageButton.setImageResource(R.drawable.ic_cross_loading_clear_text);

        }
        loadPageProgressBar.setProgress(progress);
    }

    /**
     * Only URLs whose extension maps to a video MIME type are taken. Both branches do the same
     * work, so each new video URL replaces the candidate and restarts the shake animation.
     */
    @Override
    public void downLoadListenerCalled(String url, String userAgent, long contentLength) {
        String mimeType = getMimeType(url);

        if (mimeType != null) {
            if (mimeType.contains("video")) {
                if (URL_TO_DOWNLOAD == null) {
                    URL_TO_DOWNLOAD = url;
                    downloadButtonBackground.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    downloadButtonBackground.setBackgroundResource(R.drawable.browser_download_btn_bg_green);
                    downloadButtonBackground.startAnimation(animation);
                } else if (URL_TO_DOWNLOAD != null) {
                    URL_TO_DOWNLOAD = url;
                    downloadButtonBackground.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    downloadButtonBackground.setBackgroundResource(R.drawable.browser_download_btn_bg_green);
                    downloadButtonBackground.startAnimation(animation);
                }
            }
        }

    }

    /**
     * Pages on Vimeo or Twitter, and Vimeo resources, are skipped, since those go through the
     * config lookup or the tweet resolver instead. Any other resource whose MIME type contains
     * "video" becomes the candidate, the latest one replacing the earlier.
     */
    @Override
    public void onLoadResourceCalled(WebView view, String url) {
        if (!(view.getUrl().toString().contains("vimeo.com") || url.contains("vimeo.com") || view.getUrl().toString().contains("twitter.com"))) {
            String mimeType = getMimeType(url);
            System.out.println("MIME TYPe = " + mimeType);
            if (mimeType != null) {
                if (mimeType.contains("video")) {
                    if (URL_TO_DOWNLOAD == null) {
                        URL_TO_DOWNLOAD = url;
                        downloadButtonBackground.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                        downloadButtonBackground.setBackgroundResource(R.drawable.browser_download_btn_bg_green);
                        downloadButtonBackground.startAnimation(animation);
                    } else if (URL_TO_DOWNLOAD != null) {
                        URL_TO_DOWNLOAD = url;
                        downloadButtonBackground.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                        downloadButtonBackground.setBackgroundResource(R.drawable.browser_download_btn_bg_green);
                        downloadButtonBackground.startAnimation(animation);
                    }
                }
            }
        }

    }

    /**
     * A numeric Vimeo page in the current tab makes its URL the candidate. The load state, URL
     * field and progress bar are then reset for any web view, including tabs not on screen.
     */
    @Override
    public void pageLoadingFinished(WebView view, String url) {
        if (currentwebView != null) {

            if (view.equals(currentwebView)) {
                if (view.getUrl().contains("vimeo.com/")) {
                    String number = view.getUrl().substring(view.getUrl().lastIndexOf("/") + 1);
                    // Same rule as the download button: the last path segment must be all digits,
                    // so a path ending in /123456 qualifies and a channel name does not.
                    if (number.matches("\\d+")) {
                        if (URL_TO_DOWNLOAD == null) {
                            URL_TO_DOWNLOAD = url;
                            downloadButtonBackground.setVisibility(View.VISIBLE);
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                            downloadButtonBackground.setBackgroundResource(R.drawable.browser_download_btn_bg_green);
                            downloadButtonBackground.startAnimation(animation);
                        } else if (URL_TO_DOWNLOAD != null && URL_TO_DOWNLOAD != url) {
                            URL_TO_DOWNLOAD = url;
                            downloadButtonBackground.setVisibility(View.VISIBLE);
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                            downloadButtonBackground.setBackgroundResource(R.drawable.browser_download_btn_bg_green);
                            downloadButtonBackground.startAnimation(animation);
                        }
                    }
                }
            }
        }

        // These lines run for every finished load, whichever web view reported it.
        pageIsLoading = false;
        refreshCancelClearImageButton.setImageResource(R.drawable.ic_refresh_black_24dp);
        pageIsLoaded = true;
        searchUrlEditText.setText(url);
        if (loadPageProgressBar.isShown()) {
            loadPageProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the tweet link to an external resolver and expects JSON with All_Video_Data.url and
     * All_Video_Data.ext. A missing key throws JSONException, which is caught and told to the user,
     * and then nothing is downloaded.
     */
    private void getvideodownlink( final String videoUrl) {
        // Dialog shown until Volley answers; both the success and the error listener dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait a while...");
        progressDialog.show();


        String resolverUrl = "https://cdn.video4est.com/video?url=" + videoUrl;

        // A StringRequest without a method is a GET, and Volley delivers both listeners on the
        // main thread, so toasts and dialogs are safe to touch there.
        StringRequest request = new StringRequest(resolverUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response)  {
                progressDialog.dismiss();

                try {
                    //Parsing the full json response
                    JSONObject json = new JSONObject(response);

                    //getting all data object info
                    JSONObject AllVideoData = json.getJSONObject("All_Video_Data");
                    //get url (video link )
                    String videoLink = AllVideoData.getString("url");
                    //requires the Type (Mp4) to be present
                    AllVideoData.getString("ext");

                    Toast.makeText(context, "Loading Video", Toast.LENGTH_LONG).show();
                    // The file name, extension included, comes from the resolved link and is
                    // passed as the download name.
                    String videoName = URLUtil.guessFileName(videoLink, null, MimeTypeMap.getFileExtensionFromUrl(videoLink));
                    enqueueDownload(videoLink, videoName);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Something went wrong please Try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On any network or HTTP error a new BrowseFragment replaces this one, added to
                // the back stack so Back returns to the current screen.
                progressDialog.dismiss();
                BrowseFragment fragment = new BrowseFragment();

                Bundle bundle = new Bundle();
                bundle.putString("key", ul);


                fragment.setArguments(bundle);
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(

                                "Some string").commit();

                  Toast.makeText(context, "Loading Video Page", Toast.LENGTH_LONG).show();

            }
        });

        RequestQueue queue = Volley.newRequestQueue(context);
        // Each attempt waits up to 10000 ms, with Volley's default retry count and backoff
        // multiplier.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        queue.add(request);


    }


    /**
     * A new load drops any download candidate left from the previous page, but only while the
     * button is visible, and resets progress to 0.
     */
    @Override
    public void pageLoadingStarted(String url, Bitmap favicon) {
        pageIsLoading = true;
        refreshCancelClearImageButton.setImageResource(R.drawable.ic_cross_loading_clear_text);

        pageIsLoaded = false;
        loadPageProgressBar.setVisibility(View.VISIBLE);
        loadPageProgressBar.setProgress(0);
        searchUrlEditText.setText(url);
        if (downloadButtonBackground.isShown()) {
            isDownloadButtonShown = false;
            downloadButtonBackground.setVisibility(View.GONE);
            URL_TO_DOWNLOAD = null;
        }
    }


    /**
     * Resolves a Vimeo video id into a list of qualities and shows one row per quality with its
     * size. onPreExecute and onPostExecute run on the main thread; doInBackground does the network
     * fetch.
     */
    private class VimeoAsyncTask extends AsyncTask<String, Void, VimeoDownloadFileData> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user waits for the lookup to finish.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Processing...");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected VimeoDownloadFileData doInBackground(String... strings) {
            // Takes the text after the last slash as the id, so an id of 123456 gives a player
            // path of /video/123456/config.
            String url = "https://player.vimeo.com/video/" + strings[0].substring(strings[0].lastIndexOf("/") + 1) + "/config";
            VimeoDownloadFileData vimeoDownloadablelist = null;
            try {
                // An IOException leaves the result null, and onPostExecute answers null with a
                // toast.
                vimeoDownloadablelist = NetworkUtils.getVimeoDownloadablelist(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return vimeoDownloadablelist;
        }

        @Override
        protected void onPostExecute(final VimeoDownloadFileData vimeoDownloadFileData) {
            dialog.dismiss();
            if (vimeoDownloadFileData != null) {
                final Dialog qualityDialog = new Dialog(getActivity());
                final String videoName = vimeoDownloadFileData.getFileanme();
                qualityDialog.setTitle(videoName);
                ViewGroup rootView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.vimeo_alert_dialogue_layout, null);
                qualityDialog.setContentView(rootView);
                // One row per quality; each row starts its own size lookup, so rows fill in their
                // sizes independently.
                for (int i = 0; i < vimeoDownloadFileData.getVimeoDownloadFileSubDataList().size(); i++) {
                    final LinearLayout vimeo_dialogue = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.vimeo_dialogue_list_item, null);
                    final VimeoDownloadFileSubData currentVimeoDownloadFileSubData = vimeoDownloadFileData.getVimeoDownloadFileSubDataList().get(i);
                    AsyncTask<String, Void, Long> fetchfileSizeAsyncTask = new AsyncTask<String, Void, Long>() {
                        @Override
                        protected Long doInBackground(String... strings) {
                            Long videoSize = null;
                            try {
                                videoSize = NetworkUtils.fetchfileSize(strings[0]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return videoSize;
                        }

                        @Override
                        protected void onPostExecute(Long videoSize) {
                            // A null or zero size leaves the row showing "fetching file size..".
                            if (videoSize == null || videoSize == 0) {
                                return;
                            }
                            // Bytes are shown as megabytes with at least two integer digits:
                            // 5242880 bytes gives 5.0, formatted as 05.00MB.
                            DecimalFormat df2 = new DecimalFormat("00.00");
                            double value = videoSize;
                            String filesize = df2.format(value / (1024 * 1024));
                            ((TextView) vimeo_dialogue.findViewById(R.id.tv_video_size)).setText(filesize + "MB");
                            super.onPostExecute(videoSize);

                        }
                    };
                    fetchfileSizeAsyncTask.execute(currentVimeoDownloadFileSubData.getUrl());
                    ((TextView) vimeo_dialogue.findViewById(R.id.tv_pixel_quality)).setText(currentVimeoDownloadFileSubData.getResolution());
                    ((TextView) vimeo_dialogue.findViewById(R.id.tv_video_size)).setText("fetching file size..");
                    vimeo_dialogue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Every quality downloads under the same name, the file name from the
                            // config data.
                            enqueueDownload(currentVimeoDownloadFileSubData.getUrl(), videoName);
                            qualityDialog.dismiss();
                        }
                    });
                    // The inner icon is made non-clickable so taps reach the row's listener.
                    vimeo_dialogue.findViewById(R.id.ib_download_video).setClickable(false);
                    rootView.addView(vimeo_dialogue);
                }

                qualityDialog.show();
                // setLayout comes after show so the dialog window fills the width.
                qualityDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            } else {
                Toast.makeText(context, "Something went wrong please Try again.", Toast.LENGTH_SHORT).show();
            }
            // The candidate is cleared whether or not the lookup returned data, so a failed lookup
            // also hides the button.
            URL_TO_DOWNLOAD = null;
            isDownloadButtonShown = false;
            downloadButtonBackground.setVisibility(View.GONE);

            super.onPostExecute(vimeoDownloadFileData);
        }
    }

    /**
     * Only HomePageKey is followed; DOWNLOAD_LIMIT is read again only in onCreateView.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("HomePageKey")) {
            HOME_PAGE = sharedPreferences.getString("HomePageKey", HOME_PAGE);
        }
    }

    /**
     * Handles Back for the current tab. On the about:blank home marker, going back returns to the
     * previous page and shows the web view again; on a normal page, going back and reaching
     * about:blank brings the home layout back.
     */
    public void updateUi() {
        if (currentwebView.getOriginalUrl().equals("about:blank")) {
            currentwebView.goBack();


            homePageLinearLayout.setVisibility(View.GONE);
            webViewContainer.setVisibility(View.VISIBLE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        } else {
            currentwebView.goBack();
            if (currentwebView.getOriginalUrl().equals("about:blank")) {
                homePageLinearLayout.setVisibility(View.VISIBLE);
                webViewContainer.setVisibility(View.GONE);
                initHomepage();
            }
        }

    }

    @Override
    public void onStart() {
        // Opens the down_pref preferences file by its resource name before the normal start.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.down_pref), Context.MODE_PRIVATE);
        sharedPreferences.contains(getString(R.string.tips_seen_key));
        super.onStart();
    }

    /**
     * Warns that YouTube videos cannot be downloaded; pressing ok records tips_seen_key as true in
     * the same down_pref file that onStart reads.
     */
    private void showYoutubeAlert() {
        new android.app.AlertDialog.Builder(context)
                .setTitle("WARNING !")
                .setMessage("Due to some legal restrictions the youtube videos can not be downloaded.")
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.down_pref), Context.MODE_PRIVATE);
                        sharedPreferences.edit().putBoolean(getResources().getString(R.string.tips_seen_key), true).apply();
                    }
                }).show();
    }

}
