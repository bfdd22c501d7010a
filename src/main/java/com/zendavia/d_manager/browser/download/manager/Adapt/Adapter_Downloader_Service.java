/*
 * Renders one list row per in-progress download from parallel static lists held by
 * Downloader_service (ids, urls, names, sizes, statuses, progress and user-paused flags), all read
 * at the same position. Each time a row is drawn, its stored status is refreshed from PRDownloader
 * and the running downloads are recounted across every row. That count is checked against
 * BrowseFragment.DOWNLOAD_LIMIT, pausing rows past the limit or resuming paused rows the user did
 * not pause. The row buttons pause, resume, restart or cancel a download. Cancel and restart
 * remove the entry from all seven lists at one index, which keeps the lists aligned, then refresh
 * the list through Progress_Fragment.adapter_downloader_service.
 */
package com.zendavia.d_manager.browser.download.manager.Adapt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavia.d_manager.browser.download.manager.Frag.BrowseFragment;
import com.zendavia.d_manager.browser.download.manager.Frag.Progress_Fragment;
import com.zendavia.d_manager.browser.download.manager.R;
import com.zendavia.d_manager.browser.download.manager.Service.Downloader_service;
import com.downloader.PRDownloader;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;

public class Adapter_Downloader_Service extends BaseAdapter {

    /**
     * Used only to inflate rows and show the limit toasts; the dialog and button handlers use the
     * parent view's context instead.
     */
    private Context ctx;

    public Adapter_Downloader_Service(Context c) {

        ctx = c;
    }

    @Override
    public int getCount() {

        // The row count comes from the id list alone, so every other parallel list must be at
        // least as long or the getters below throw IndexOutOfBoundsException.
        return Downloader_service.downloading_file_id.size();
    }

    private Object getItemid(int position) {

        return Downloader_service.downloading_file_id.get(position);
    }

    private Object getItemUrl(int position) {

        return Downloader_service.downloading_file_url.get(position);
    }

    @Override
    public Object getItem(final int position) {

        return Downloader_service.downloading_file_name.get(position);
    }

    private Object getItemDownloadedSize(int position) {

        return Downloader_service.downloading_file_total_size.get(position);
    }

    private Object getItemDownloadStatus(int position) {

        return Downloader_service.downloading_file_status.get(position);
    }

    private Object getItemTotalProgress(int position) {

        return Downloader_service.downloading_file_progress.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {


        // Ids and progress are stored as Integer, and name, url and size as String; an entry of
        // another type fails here with ClassCastException.
        final Integer file_id = (Integer) getItemid(position);
        final String file_name = (String) getItem(position);
        final String file_url = (String) getItemUrl(position);
        final String total_downloaded = (String) getItemDownloadedSize(position);
        final Integer total_progress = (Integer) getItemTotalProgress(position);
        // The status name is compared below against "RUNNING", "PAUSED" and "UNKNOWN".
        final String status = PRDownloader.getStatus(file_id).toString();

        View v;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so any layout_ attributes on the layout's root element are
            // ignored.
            v = inflater.inflate(R.layout.progress_blueprint, null);
        } else {
            v = convertView;
        }


        final TextView name = v.findViewById(R.id.progresss_filename);
        final TextView downloaded = v.findViewById(R.id.progresss_total_downloaded);
        final TextView progress_in_percentage = v.findViewById(R.id.progresss_total_percent_downloaded);
        final CircularProgressBar progressBar = v.findViewById(R.id.progresss_progressBar);
        final ImageButton play_btn = v.findViewById(R.id.play_btn_progress);
        final ImageButton pause_btn = v.findViewById(R.id.pause_btn_progress);
        final ImageButton close = v.findViewById(R.id.close_download_btn);


        // Stored status is refreshed from PRDownloader each time a row is drawn, and the checks
        // below use that same fresh status.
        Downloader_service.downloading_file_status.set(position, status);

        // The running count is rebuilt from the whole status list on every row draw. Rows not yet
        // redrawn contribute the status they were last stored with.
        Downloader_service.no_of_running_downloads = 0;

        for (int i = 0; i < Downloader_service.downloading_file_id.size(); i++) {

            if ((Downloader_service.downloading_file_status.get(i).equals("RUNNING"))) {
                Downloader_service.no_of_running_downloads++;
            }
        }

        // pause downloads beyond the limit
        if (Downloader_service.no_of_running_downloads > BrowseFragment.DOWNLOAD_LIMIT && status.equals("RUNNING") &&  position+1 > BrowseFragment.DOWNLOAD_LIMIT) {

            // Example with DOWNLOAD_LIMIT 2 and three RUNNING rows: only position 2 satisfies
            // position+1 = 3 > 2, so only the third row is paused while rows 0 and 1 keep running.
            PRDownloader.pause(file_id);
            Toast.makeText(ctx, " download paused",Toast.LENGTH_SHORT).show();
            // The status is re-read after the pause so the button block below shows the new state.
            Downloader_service.downloading_file_status.set(position, PRDownloader.getStatus(file_id).toString());
            play_btn.setVisibility(View.VISIBLE);
            pause_btn.setVisibility(View.GONE);
        }

        // resume downloads not paused by the user while below the limit
        if (Downloader_service.no_of_running_downloads < BrowseFragment.DOWNLOAD_LIMIT && status.equals("PAUSED") && Downloader_service.did_user_paused.get(position) == false) {


            // The did_user_paused check keeps a row the user paused by hand from being resumed
            // automatically when a slot frees up.
            PRDownloader.resume(file_id);
            Toast.makeText(ctx, "download resumed",Toast.LENGTH_SHORT).show();
            Downloader_service.downloading_file_status.set(position, PRDownloader.getStatus(file_id).toString());
            play_btn.setVisibility(View.GONE);
            pause_btn.setVisibility(View.VISIBLE);

        }


        // The stored status, as a pause or resume above may have changed it.
        String shownStatus = (String) getItemDownloadStatus(position);
        // Statuses other than these three leave both buttons with whatever visibility the row
        // already had.
        if (shownStatus.equals("RUNNING")) {

            pause_btn.setVisibility(View.VISIBLE);
            play_btn.setVisibility(View.GONE);

        } else if (shownStatus.equals("PAUSED") || shownStatus.equals("UNKNOWN")) {

            play_btn.setVisibility(View.VISIBLE);
            pause_btn.setVisibility(View.GONE);
        }


        name.setText(file_name);
        downloaded.setText(total_downloaded);
        // The same Integer drives both views; for example, 42 is shown as "42%" and sets the
        // circular bar to 42.
        progress_in_percentage.setText(total_progress + "%");
        progressBar.setProgress(total_progress);


        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(parent.getContext(), android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("Stop Downloading")
                        .setMessage("Are you sure ?")
                        .setPositiveButton("STOP", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The download is cancelled, then its entry is removed at the same
                                // index from all seven lists so they stay aligned. position is the
                                // value captured when this row was drawn.
                                PRDownloader.cancel(file_id);

                                Downloader_service.downloading_file_url.remove(position);
                                Downloader_service.downloading_file_id.remove(position);
                                Downloader_service.downloading_file_name.remove(position);
                                Downloader_service.downloading_file_total_size.remove(position);
                                Downloader_service.downloading_file_status.remove(position);
                                Downloader_service.downloading_file_progress.remove(position);
                                Downloader_service.did_user_paused.remove(position);
                                // The static adapter reference is used, so the fragment must have
                                // set it before the dialog is confirmed.
                                Progress_Fragment.adapter_downloader_service.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
            }
        });


        // Resume
        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                ConnectivityManager cm = (ConnectivityManager) parent.getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                // With no active network or a network that is not connected, nothing is resumed
                // and only the connection toast is shown.
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();

                if (isConnected) {


                    // Blocks resuming once the running count has reached the limit.
                    if (Downloader_service.no_of_running_downloads >= BrowseFragment.DOWNLOAD_LIMIT && status.equals("PAUSED")) {

                        // Both values come from the last getView pass: the running count from the
                        // most recent redraw of any row, and status from when this row was drawn.
                        Toast.makeText(parent.getContext(), "No. of Downloads Limit Reached !!!", Toast.LENGTH_LONG).show();

                    } else if (status.equals("UNKNOWN")) {

                        // restart the download from scratch
                        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() +"/DOWNLOADER/" + file_name + ".temp");

                        // The partial file is looked up at Downloads/DOWNLOADER/<name>.temp, built
                        // from the stored name.
                        f.delete();

                        // The old entry is dropped from every list, and the service is then
                        // started again with the same URL in the "key" extra.
                        Downloader_service.downloading_file_url.remove(position);
                        Downloader_service.downloading_file_id.remove(position);
                        Downloader_service.downloading_file_name.remove(position);
                        Downloader_service.downloading_file_total_size.remove(position);
                        Downloader_service.downloading_file_status.remove(position);
                        Downloader_service.downloading_file_progress.remove(position);
                        Downloader_service.did_user_paused.remove(position);
                        Progress_Fragment.adapter_downloader_service.notifyDataSetChanged();


                        parent.getContext().startService(new Intent(parent.getContext(), Downloader_service.class)
                                .putExtra("key", file_url));



                    } else {

                        // Clearing did_user_paused hands the row back to the automatic limit
                        // handling in getView.
                        PRDownloader.resume(file_id);
                        Downloader_service.downloading_file_status.set(position, PRDownloader.getStatus(file_id).toString());
                        Downloader_service.did_user_paused.set(position, false);
                        pause_btn.setVisibility(View.VISIBLE);
                        play_btn.setVisibility(View.GONE);
                    }
                }  else {

                    Toast.makeText(parent.getContext(), "Check Connection !!!", Toast.LENGTH_LONG).show();

                }

            }
        });

        pause_btn.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {

                // Setting did_user_paused to true stops getView from resuming this row
                // automatically when the count drops below the limit.
                PRDownloader.pause(file_id);
                Downloader_service.downloading_file_status.set(position, PRDownloader.getStatus(file_id).toString());
                Downloader_service.did_user_paused.set(position, true);
                play_btn.setVisibility(View.VISIBLE);
                pause_btn.setVisibility(View.GONE);

            }
        });

        return v;

    }
}
