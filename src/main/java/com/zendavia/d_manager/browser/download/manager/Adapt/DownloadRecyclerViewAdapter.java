/*
 * Shows a list of DownloadFileData entries as RecyclerView rows, one row per list element, with
 * the file name and size text of each. The adapter keeps the caller's list reference rather than a
 * copy, and getItemCount and onBindViewHolder read it directly. Any change the caller makes to
 * that list appears only after the caller sends the matching notify call.
 */
package com.zendavia.d_manager.browser.download.manager.Adapt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavia.d_manager.browser.download.manager.MOd.DownloadFileData;
import com.zendavia.d_manager.browser.download.manager.R;

import java.util.ArrayList;

public class DownloadRecyclerViewAdapter extends RecyclerView.Adapter<DownloadRecyclerViewAdapter.MyRecyclerViewHolder> {
    /**
     * Shared with the caller and never changed here, so additions and removals belong to the
     * caller.
     */
    private ArrayList<DownloadFileData> downloadFileDataArrayList;


    public DownloadRecyclerViewAdapter(ArrayList<DownloadFileData> downloadFileDataArrayList) {
        this.downloadFileDataArrayList = downloadFileDataArrayList;

    }

    @Override
    public MyRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Passing the parent with attachToRoot false lets the row's layout params resolve against
        // the RecyclerView while leaving attachment to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.download_recyclerview_list_item, parent, false);

        return new MyRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyRecyclerViewHolder holder, int position) {
        // The position always lies in 0 to getItemCount() - 1, so the get cannot go out of range
        // unless the list shrinks without a notify call.
        DownloadFileData data = downloadFileDataArrayList.get(position);

        holder.fileNameTextView.setText(data.getFilename().toString());
        holder.fileSizePercentageTextView.setText(data.getFileSize());
    }

    @Override
    public int getItemCount() {
        return downloadFileDataArrayList.size();
    }

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row costs no further
     * findViewById searches.
     */
    public class MyRecyclerViewHolder extends RecyclerView.ViewHolder {
        public TextView fileNameTextView;
        public TextView fileSizePercentageTextView;
        public ImageButton downloadCancelImageButton;
        public LinearLayout containerLayout;
        public MyRecyclerViewHolder(View itemView) {
            super(itemView);
            fileNameTextView = itemView.findViewById(R.id.list_item_tv_download_file_name);
            fileSizePercentageTextView = itemView.findViewById(R.id.list_item_tv_download_file_percentage);
            downloadCancelImageButton = itemView.findViewById(R.id.list_item_image_button_cross);
            containerLayout = itemView.findViewById(R.id.ll_download_item);
        }
    }
}
