/*
 * Shows browsing history as a mixed list of entry rows and date header rows, where an item titled
 * "Date" is drawn as a header showing its date. Selection mode is kept in static fields of
 * HistActivity (isInActionMode, selectedItemArrayList, totalSelectedCount), which both binding and
 * the row click handler read and change. In selection mode a tap toggles the row's checkbox and
 * tells the activity to refresh its counter. Otherwise a tap opens the URL in MainActivity and
 * closes the history screen. The delete button removes the entry from HistoryTable by its id and
 * then from the list.
 */
package com.zendavia.d_manager.browser.download.manager.Adapt;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavia.d_manager.browser.download.manager.Acti.HistActivity;
import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Dat.HistoryDataBaseHelper;
import com.zendavia.d_manager.browser.download.manager.MOd.HistoryItem;
import com.zendavia.d_manager.browser.download.manager.R;

import java.util.ArrayList;

public class HistoryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<HistoryItem> historyArrayList;
    private HistActivity histActivity;

    public HistoryRecyclerViewAdapter(ArrayList<HistoryItem> historyArrayList, HistActivity histActivity) {
        this.historyArrayList = historyArrayList;
        this.histActivity = histActivity;
    }

    /**
     * The view type is the layout resource id itself, so onCreateViewHolder can inflate straight
     * from it; for example an item titled "Date" gets the header layout and every other title gets
     * the entry layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (!TextUtils.equals(historyArrayList.get(position).getTitle(), "Date")) {
            return R.layout.history_recycler_view_list_item;
        } else
            return R.layout.history_recycler_view_list_item_date_header;
    }


    @NonNull

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        // Case labels must be compile-time constants, so this switch depends on the R.layout ids
        // being final.
        switch (viewType) {
            case R.layout.history_recycler_view_list_item_date_header:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_recycler_view_list_item_date_header, parent, false);
                return new HistoryHeaderViewHolder(view);
            case R.layout.history_recycler_view_list_item:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_recycler_view_list_item, parent, false);
                return new HistryViewHolder(view);
        }

        // Reached only for a view type other than the two layouts, which getItemViewType never
        // returns.
        return null;
    }


    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        final HistoryItem curruntHistoryItem = historyArrayList.get(position);


        if (holder instanceof HistryViewHolder) {


            // Rows are recycled, so both branches set the checkbox visibility and checked state;
            // otherwise a reused holder could show another item's check or hide the delete button.
            if (HistActivity.isInActionMode) {
                ((HistryViewHolder) holder).checkBox.setVisibility(View.VISIBLE);
                ((HistryViewHolder) holder).deleteItemImageButton.setVisibility(View.GONE);

                // A row shows as checked when the shared selection list's contains finds its item,
                // so the check mark follows the item rather than the recycled holder.
                if (HistActivity.selectedItemArrayList.contains(curruntHistoryItem)) {
                    ((HistryViewHolder) holder).checkBox.setChecked(true);
                } else {
                    ((HistryViewHolder) holder).checkBox.setChecked(false);
                }
            } else {
                ((HistryViewHolder) holder).checkBox.setVisibility(View.GONE);
                ((HistryViewHolder) holder).checkBox.setChecked(false);
                ((HistryViewHolder) holder).deleteItemImageButton.setVisibility(View.VISIBLE);
            }


            ((HistryViewHolder) holder).titleTextView.setText(curruntHistoryItem.getTitle());
            ((HistryViewHolder) holder).urlTextView.setText(curruntHistoryItem.getUrl());
            ((HistryViewHolder) holder).historyItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HistActivity.isInActionMode) {
                        // The checkbox state decides the direction of the toggle, and the count
                        // and the selection list change together so they stay in step with each
                        // other.
                        if (((HistryViewHolder) holder).checkBox.isChecked()) {
                            ((HistryViewHolder) holder).checkBox.setChecked(false);
                            HistActivity.totalSelectedCount--;
                            HistActivity.selectedItemArrayList.remove(curruntHistoryItem);
                            histActivity.updateCounterUI();
                        } else {
                            ((HistryViewHolder) holder).checkBox.setChecked(true);
                            HistActivity.totalSelectedCount++;
                            HistActivity.selectedItemArrayList.add(curruntHistoryItem);
                            histActivity.updateCounterUI();
                        }
                    } else {
                        // Passes the URL with the addNewTab flag, and finish removes the history
                        // screen from the back stack, so Back does not return to it.
                        Intent intent = new Intent(histActivity, MainActivity.class);
                        intent.putExtra("addNewTab", true);
                        intent.putExtra("url", curruntHistoryItem.getUrl());
                        histActivity.startActivity(intent);
                        histActivity.finish();
                    }
                }
            });

            ((HistryViewHolder) holder).historyItemContainer.setOnLongClickListener(histActivity);


            ((HistryViewHolder) holder).deleteItemImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured when this row was bound.
                    removeHistoryItemFromDataBase(position);
                }
            });
        } else if (holder instanceof HistoryHeaderViewHolder) {
            ((HistoryHeaderViewHolder) holder).dateTextView.setText(curruntHistoryItem.getDate());
        }
    }

    @Override
    public int getItemCount() {
        return historyArrayList.size();
    }


    /**
     * Reads the item's id before removing it from the list, because removal would shift a
     * different item into that index. For example, with entries A, B and C, deleting position 1
     * removes B from the table by B's id and leaves A and C at positions 0 and 1.
     */
    private void removeHistoryItemFromDataBase(int pos) {
        HistoryDataBaseHelper dataBaseHelper;
        dataBaseHelper = new HistoryDataBaseHelper(histActivity);
        SQLiteDatabase database = dataBaseHelper.getReadableDatabase();
        // The id is bound to the placeholder as a string argument, so only the row whose _id
        // matches is deleted.
        database.delete("HistoryTable",
                "_id = ?",
                new String[]{String.valueOf(historyArrayList.get(pos).getId())});
        dataBaseHelper.close();

        historyArrayList.remove(pos);
        notifyItemRemoved(pos);
        // Rebinds the rows from pos onward so their click handlers capture their new, shifted
        // positions.
        notifyItemRangeChanged(pos, historyArrayList.size());

    }

    /**
     * Holds the entry row's views, including the checkbox that is shown only in selection mode and
     * the per-row delete button.
     */
    class HistryViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        LinearLayout historyItemContainer;
        TextView titleTextView;
        TextView urlTextView;
        ImageButton deleteItemImageButton;


        public HistryViewHolder(@NonNull View itemView) {
            super(itemView);

            historyItemContainer = itemView.findViewById(R.id.ll_history_list_item_container);
            titleTextView = itemView.findViewById(R.id.tv_history_title);
            urlTextView = itemView.findViewById(R.id.tv_history_url);
            deleteItemImageButton = itemView.findViewById(R.id.ib_history_item_delete);
            checkBox = itemView.findViewById(R.id.history_item_check_box);
        }
    }


    /**
     * Holds the date header row's views; only dateTextView receives data during binding.
     */
    class HistoryHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView dateTextView;
        LinearLayout dateTextViewContainer;

        public HistoryHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            dateTextView = itemView.findViewById(R.id.tv_date_header);
            dateTextViewContainer = itemView.findViewById(R.id.ll_date_header_container);
        }
    }

}
