/*
 * Shows the browsing history kept in the SQLite table HistoryTable as a list grouped under date
 * header rows, and lets the user delete all of it, only today's rows, or hand-picked rows.
 * onCreate reads every row once through getHistory into historyItemArrayList, which the adapter
 * displays. Each later deletion removes rows from the database and then edits that same list
 * before notifying the adapter, so the screen is never reloaded from the database. Selection runs
 * in a contextual action mode whose state lives in public static fields, which onDestroyActionMode
 * resets. Up and Back both start MainActivity and finish this activity.
 */
package com.zendavia.d_manager.browser.download.manager.Acti;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavia.d_manager.browser.download.manager.Adapt.HistoryRecyclerViewAdapter;
import com.zendavia.d_manager.browser.download.manager.Dat.HistoryDataBaseHelper;
import com.zendavia.d_manager.browser.download.manager.MOd.HistoryItem;
import com.zendavia.d_manager.browser.download.manager.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HistActivity extends AppCompatActivity implements ActionMode.Callback, View.OnLongClickListener {


    private RecyclerView mHistoryRecyclerView;
     /**
      * Holds history rows and date header rows in display order; it is passed to the adapter in
      * onCreate, and every later edit to it is followed by notifyDataSetChanged.
      */
     ArrayList<HistoryItem> historyItemArrayList;
    HistoryRecyclerViewAdapter historyRecycleViewAdapter;
    RelativeLayout mEmptyViewContainer;
    private ActionMode mActionMode;
    /**
     * Public static, so this selection state belongs to the class and can be reached from other
     * classes without an instance; onDestroyActionMode resets all three fields together.
     */
    public static boolean isInActionMode = false;
    /**
     * Kept equal to selectedItemArrayList.size() by the select-all branch and shown by
     * updateCounterUI as the action mode title.
     */
    public static int totalSelectedCount = 0;
    public static ArrayList<HistoryItem> selectedItemArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        mHistoryRecyclerView = findViewById(R.id.rv_history);
        mEmptyViewContainer = findViewById(R.id.history_empty_view_container);

        //set toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Browsing History");

        mHistoryRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list must be built before the adapter is created, because the adapter is constructed
        // with it.
        historyItemArrayList = getHistory();
        mHistoryRecyclerView.setHasFixedSize(true);
        historyRecycleViewAdapter = new HistoryRecyclerViewAdapter(historyItemArrayList, this);
        mHistoryRecyclerView.setAdapter(historyRecycleViewAdapter);

        // If DatabaseBox is empty then Show Empty View else set GONE
        if (historyItemArrayList.isEmpty() || historyItemArrayList == null) {
            showEmptyBox();
        } else {
            mEmptyViewContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Reads every row of HistoryTable with no filter or ordering clause and walks the cursor from
     * its last row back to its first, so the result is the reverse of the query's row order.
     * Returns an empty list when the table has no rows, because moveToLast then returns false and
     * the loop never runs.
     */
    private ArrayList<HistoryItem> getHistory() {
        ArrayList<HistoryItem> tempList = new ArrayList<>();
        HistoryDataBaseHelper databaseHelper;
        SQLiteDatabase sqLiteDatabase;
        String tableName = "HistoryTable";
        String[] columns = { "_id", "title", "url", "timeInMilliSeconds"};

        databaseHelper = new HistoryDataBaseHelper(this);
        sqLiteDatabase = databaseHelper.getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(tableName, columns, null, null, null, null, null);

        // Column indexes are looked up once, before the loop, and reused for every row.
        int columnIDIndex = cursor.getColumnIndex(columns[0]);
        int columnTitleIndex = cursor.getColumnIndex(columns[1]);
        int columnURLIndex = cursor.getColumnIndex(columns[2]);
        int columnTimeIndex = cursor.getColumnIndex(columns[3]);

        String date = null;
        // The pattern uses the device's default locale and time zone; clear-today formats with the
        // same pattern, so its date strings match the ones stored here.
        SimpleDateFormat formater = new SimpleDateFormat("MMM dd, yyyy");

        // Newest first; a header item is added whenever the date changes
        if (cursor.moveToLast()) {
            do {
                int id = cursor.getInt(columnIDIndex);
                String title = cursor.getString(columnTitleIndex);
                String url = cursor.getString(columnURLIndex);
                String currentItemDate = formater.format(cursor.getLong(columnTimeIndex));

                // Compares only with the previous row's date, so each run of consecutive rows
                // sharing a date gets one header. Example: a walk giving dates A, A, B yields
                // header A, row, row, header B, row.
                if (date == null || !TextUtils.equals(date, currentItemDate)) {

                    date = currentItemDate;
                    // A header is an item with id 0 and the literal title and url "Date"; its date
                    // field holds the heading text, which is also how clear-today finds and
                    // removes it.
                    HistoryItem headerItem = new HistoryItem(0, "Date", "Date", date);
                    tempList.add(headerItem);
                    System.out.println("currentHeaderDate = " + date);
                }
                HistoryItem historyItem = new HistoryItem(id, title, url, currentItemDate);
                tempList.add(historyItem);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return tempList;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.history_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_history_clear_all_history:
                clearAllHistory();
                break;
            case R.id.nav_history_selection_mode:
                prepareActionMode();
                break;
            case R.id.nav_history_clear_today_history:

                // A row is today's when its time lies from this local midnight up to the next,
                // in the device time zone that getHistory() dates the list with.
                SQLiteDatabase database = new HistoryDataBaseHelper(this).getReadableDatabase();

                // Zeroing hour, minute, second and millisecond turns the current time into this
                // local midnight; adding one day then gives the exclusive end, and Calendar rolls
                // month and year over, so the last day of a month still works.
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                String todayStart = String.valueOf(today.getTimeInMillis());
                today.add(Calendar.DAY_OF_MONTH, 1);

                // The bounds go in as placeholder arguments and the range is half-open, so a row
                // stamped exactly at the next midnight is left for tomorrow.
                String whereClause = "timeInMilliSeconds >= ? AND timeInMilliSeconds < ?";
                String[] whereArgs = { todayStart, String.valueOf(today.getTimeInMillis()) };

                int rowAffected = database.delete("HistoryTable", whereClause, whereArgs);

                // delete returns how many rows matched; zero means nothing was stored for today,
                // and the list is left untouched.
                if (rowAffected == 0) {
                    Toast.makeText(HistActivity.this, "No History Today", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(HistActivity.this, "Today's History Cleared", Toast.LENGTH_SHORT).show();
                    // Remove Items from the list, whose dates (headers too) are formatted as in getHistory()
                    String todayItemDate = new SimpleDateFormat("MMM dd, yyyy").format(Calendar.getInstance().getTimeInMillis());
                    // Walks backwards so removing index i never shifts indexes still to be
                    // visited. Example: [header today, a, b, header yesterday, c] removes indexes
                    // 2, 1 and 0, leaving [header yesterday, c].
                    for (int i = historyItemArrayList.size() - 1; i >= 0; i--) {
                        if (TextUtils.equals(historyItemArrayList.get(i).getDate(), todayItemDate))
                            historyItemArrayList.remove(i);
                    }
                    historyRecycleViewAdapter.notifyDataSetChanged();

                    // If DatabaseBox is empty then Show Empty View else set GONE
                    if (historyItemArrayList.isEmpty() || historyItemArrayList == null) {
                        if (!mEmptyViewContainer.isShown())
                            mEmptyViewContainer.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyViewContainer.setVisibility(View.GONE);
                    }
                }

                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Deletes every row through a null where clause, which makes delete return the number of rows
     * removed; only a non-zero count empties the list and refreshes the adapter, after which the
     * empty view is shown.
     */
    private void clearAllHistory() {
        SQLiteDatabase database = new HistoryDataBaseHelper(this).getReadableDatabase();

        int deletedRows = database.delete("HistoryTable", null, null);

        if (deletedRows == 0) {
            Toast.makeText(HistActivity.this, "No History" + deletedRows, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(HistActivity.this, "History Cleared", Toast.LENGTH_SHORT).show();
            historyItemArrayList.clear();
            historyRecycleViewAdapter.notifyDataSetChanged();

            // If DatabaseBox is empty then Show Empty View else set GONE
            if (historyItemArrayList.isEmpty() || historyItemArrayList == null) {
                if (!mEmptyViewContainer.isShown()) {
                    mEmptyViewContainer.setVisibility(View.VISIBLE);
                }
            } else {
                mEmptyViewContainer.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Up starts a fresh MainActivity and finishes this one instead of returning through the back
     * stack; onBackPressed does the same.
     */
    @Override
    public boolean onSupportNavigateUp() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * isShown is checked first, so an already visible container is left as it is.
     */
    public void showEmptyBox() {
        if (!mEmptyViewContainer.isShown())
            mEmptyViewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflates the delete and select-all actions handled in onActionItemClicked.
        mode.getMenuInflater().inflate(R.menu.action_mode_completed_downloads, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu was not changed, since nothing here updates
        // it after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_action_completed_download_delete:
                if (selectedItemArrayList.isEmpty())
                    Toast.makeText(this, "Please, select some items first to delete", Toast.LENGTH_SHORT).show();
                else {
                    // Each selected item is deleted from the table by its _id and then removed
                    // from the list, one database call per item.
                    for (HistoryItem historyItem : selectedItemArrayList) {
                        HistoryDataBaseHelper dataBaseHelper = new HistoryDataBaseHelper(this);
                        SQLiteDatabase database = dataBaseHelper.getReadableDatabase();

                        String whereClause = "_id = ?";
                        String[] whereArgs = { String.valueOf(historyItem.getId()) };

                        database.delete("HistoryTable", whereClause, whereArgs);
                        historyItemArrayList.remove(historyItem);
                    }
                    historyRecycleViewAdapter.notifyDataSetChanged();
                    // finish leads to onDestroyActionMode, which clears selectedItemArrayList and
                    // shows the empty view if the list is now empty, so it must come after the
                    // loop over the selection.
                    actionMode.finish();
                    Toast.makeText(this, "Deleted Successfully", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.nav_action_completed_download_select_all:

                // Acts as a toggle: when the selection already has as many entries as the list it
                // is cleared, otherwise it is refilled with every list entry. Example: 5 entries
                // with 2 selected become 5 selected and the title reads "5 Selected"; pressing
                // again gives 0.
                if (selectedItemArrayList.size() == historyItemArrayList.size()) {
                    selectedItemArrayList.clear();
                    totalSelectedCount = selectedItemArrayList.size();
                    updateCounterUI();
                    historyRecycleViewAdapter.notifyDataSetChanged();
                } else {
                    selectedItemArrayList.clear();
                    selectedItemArrayList.addAll(historyItemArrayList);
                    totalSelectedCount = selectedItemArrayList.size();
                    updateCounterUI();
                    historyRecycleViewAdapter.notifyDataSetChanged();
                }
                break;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Runs when the mode ends, whether through finish or the user closing it, and resets the
        // mode reference and the static selection state before the rows are redrawn.
        mActionMode = null;
        isInActionMode = false;
        selectedItemArrayList.clear();
        totalSelectedCount = 0;
        historyRecycleViewAdapter.notifyDataSetChanged();
        // If DatabaseBox is empty then Show Empty View
        if (historyItemArrayList.isEmpty()) {
            mEmptyViewContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        prepareActionMode();
        return true;
    }

    /**
     * startActionMode calls back into onCreateActionMode with this activity as the callback; the
     * returned mode is kept so updateCounterUI can retitle it, and the adapter is notified so the
     * rows are rebound.
     */
    private void prepareActionMode() {
        mActionMode = startActionMode(this);
        mActionMode.setTitle("0 Selected");
        historyRecycleViewAdapter.notifyDataSetChanged();
        isInActionMode = true;
    }

    /**
     * Does nothing outside action mode, because mActionMode is null before prepareActionMode and
     * after onDestroyActionMode.
     */
    public void updateCounterUI() {
        if (mActionMode != null) {
            mActionMode.setTitle(totalSelectedCount + " Selected");
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
