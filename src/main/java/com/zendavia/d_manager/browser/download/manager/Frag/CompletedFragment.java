/*
 * Lists downloaded videos from a subfolder of the public Downloads directory, with a search
 * filter, multi-select deletion through a contextual ActionMode, and a banner ad.
 * fetchDownlaodedData rebuilds the full list from the files on disk, keeping only names whose
 * guessed MIME type contains "video" and whose duration can be read. The search box narrows that
 * list into filteredArrayList for the adapter. Long-click or the delete menu item starts the
 * ActionMode, and the selection lives in public static fields that onDestroyActionMode resets. If
 * storage permissions are missing, loading waits until onRequestPermissionsResult reports a grant.
 */
package com.zendavia.d_manager.browser.download.manager.Frag;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavia.d_manager.browser.download.manager.Adapt.CompletedDownlaodsRecyclerVieAdapter;
import com.zendavia.d_manager.browser.download.manager.MOd.CompletedDownlaodsData;
import com.zendavia.d_manager.browser.download.manager.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

public class CompletedFragment extends Fragment implements ActionMode.Callback, View.OnLongClickListener {

    private RelativeLayout mEmptyViewContainer;
    private CompletedDownlaodsRecyclerVieAdapter completedDownlaodsRecyclerVieAdapter;

    /**
     * Request code that onRequestPermissionsResult matches to know the result belongs to the
     * storage request made here.
     */
    private final int WRITE_FILE_CODE = 1001;

    private AdView mAdView;


    /**
     * Static, so the selection is shared by every instance and is cleared only by
     * onDestroyActionMode or by the select-all toggle.
     */
    public static ArrayList<CompletedDownlaodsData> selectedItemArrayList = new ArrayList<>();
    private ActionMode mActionMode;
    /**
     * Set true in prepareActionMode and false in onDestroyActionMode. onDestroy checks it to
     * finish an open mode.
     */
    public static boolean isInActionMode;
    /**
     * Kept equal to selectedItemArrayList.size() by the select-all branch and reset to 0 when the
     * mode ends. updateCounterUI turns it into the title.
     */
    public static int totalSelectedCount = 0;


    /**
     * The full, unfiltered list. The adapter is built with this same object, fetchDownlaodedData
     * clears and refills it, and filter() always searches it.
     */
    ArrayList<CompletedDownlaodsData> mCompletedDownlaodsDataArrayList;

    /**
     * Set to the host activity in onCreateView and used later for Toasts from dialogs and
     * permission callbacks.
     */
    Context context;

    private SearchView searchView;

    /**
     * Holds the list the adapter shows: the last search result, or the whole list once it is
     * refilled. Select all takes its items, and the delete handler also removes items from it, so
     * the filtered view does not keep deleted files.
     */
    ArrayList<CompletedDownlaodsData> filteredArrayList;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Sets up the action bar and options menu before inflating, so the "Downloaded" title
        // shows as soon as the view appears.
        setActionBar();
        View rootView = inflater.inflate(R.layout.fragment_completed, container, false);

        mCompletedDownlaodsDataArrayList = new ArrayList<>();
        // The adapter starts with the empty list and is filled in place by fetchDownlaodedData, so
        // no new adapter is needed after a load.
        completedDownlaodsRecyclerVieAdapter = new CompletedDownlaodsRecyclerVieAdapter(mCompletedDownlaodsDataArrayList,this);

        mEmptyViewContainer = rootView.findViewById(R.id.completed_download_empty_view_container);

        context = getActivity();


        RecyclerView recyclerView = rootView.findViewById(R.id.rv_downlaods_completed);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);



        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(completedDownlaodsRecyclerVieAdapter);
        // Both read and write must already be granted to load now. Otherwise a request is made and
        // the load happens in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            fetchDownlaodedData();
            if (mCompletedDownlaodsDataArrayList.isEmpty()){
                mEmptyViewContainer.setVisibility(View.VISIBLE);
            }
        } else {
            requestStorageReadPermittion();
        }


        // The banner uses the placement id from the fbads string resource at height 50, and
        // onDestroy destroys it.
        mAdView = new AdView(getActivity(),getString(R.string.fbads), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = rootView.findViewById(R.id.banner_container2);
        adContainer.addView(mAdView);
        mAdView.loadAd();

        return rootView;
    }
    /**
     * Public so other classes can call it. It only ever shows the empty view and never hides it,
     * and isShown also considers whether the ancestors are visible.
     */
    public void showEmptyBox(){
        if (!mEmptyViewContainer.isShown()){
            mEmptyViewContainer.setVisibility(View.VISIBLE);
        }
    }


    private void setActionBar() {
        setHasOptionsMenu(true);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
        }
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle("Downloaded");
    }

    public CompletedFragment() {
    }

    public void  fetchDownlaodedData(){
        // The folder is Downloads/<download_dir_name>. If it is missing or holds no files, the
        // list stays empty and the empty view is shown.
        File downlaodsdir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),getResources().getString(R.string.download_dir_name));
        // Cleared first so repeated calls, such as after a permission grant, do not duplicate
        // entries.
        mCompletedDownlaodsDataArrayList.clear();
        if (downlaodsdir.exists()){
            // listFiles returns null when the path is not a readable directory, which the next
            // check treats like an empty folder.
            File[] fileList = downlaodsdir.listFiles();
            if (fileList != null && fileList.length != 0) {
                for (int i = 0;i<fileList.length;i++){
                    CompletedDownlaodsData data = createNewCompletedDownloadDataFromFile(fileList[i], getActivity());
                    if (data != null) {
                        mCompletedDownlaodsDataArrayList.add(data);
                    }
                }
            }
        }
        if (mCompletedDownlaodsDataArrayList == null || mCompletedDownlaodsDataArrayList.size() == 0){
            mEmptyViewContainer.setVisibility(View.VISIBLE);
        }
        // The filtered list now aliases the full list. The delete handler's second remove then
        // finds nothing left to remove, and select-all takes every file.
        filteredArrayList = mCompletedDownlaodsDataArrayList;
        // An empty query shows every file. The adapter keeps the query it is given alongside the
        // list.
        completedDownlaodsRecyclerVieAdapter.setFilter(mCompletedDownlaodsDataArrayList, "");
        completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
    }

    /**
     * Static, so it can build an entry for any file given a Context. It returns null for every
     * file it does not keep, and callers skip those.
     */
    public static CompletedDownlaodsData createNewCompletedDownloadDataFromFile(File file,Context context){
        // The type is guessed from the file name's extension only, not its content. A name guessed
        // as "video/mp4" continues, while "audio/mpeg" or an unknown extension (null) returns
        // null.
        String type = URLConnection.guessContentTypeFromName(file.getName());

        if (type != null) {
            if (type.contains("video")) {
                MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
                try {
                    // Any failure returns null: a file the retriever cannot open, or a missing
                    // duration. extractMetadata then returns null, and Long.parseLong(null) throws
                    // NumberFormatException.
                    metaDataRetriever.setDataSource(context, Uri.fromFile(file));
                    String path = file.getAbsolutePath();
                    String name = file.getName();
                    long size = file.length();
                    long duration = Long.parseLong(metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                    return new CompletedDownlaodsData(file, name, size, path, duration);
                }catch (Exception  e){
                    return null;
                } finally {
                    try {
                        metaDataRetriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                return null;
            }
        }else {
            return null;
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.complete_downloads_fragment_menu, menu);


        final MenuItem searchMenuItem = menu.findItem(R.id.nav_completed_search);
        searchView =  (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting collapses the search box. The delete item ends up enabled only when
                // the submitted query is non-empty.
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                searchMenuItem.collapseActionView();
                if (query.isEmpty() == true){
                    menu.findItem(R.id.nav_completed_delete).setEnabled(false);
                }else {
                    menu.findItem(R.id.nav_completed_delete).setEnabled(true);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // This local shadows the field, but filter() also assigns the field, so the
                // select-all and delete handlers see the same filtered list.
                ArrayList<CompletedDownlaodsData> filteredArrayList = filter(mCompletedDownlaodsDataArrayList, newText);
                completedDownlaodsRecyclerVieAdapter.setFilter(filteredArrayList,newText);
                completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
                return true;
            }
        });


        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Matches case-insensitively by substring on the file name, so "Clip" matches "myclip.mp4",
     * and an empty query keeps every item. It always builds a new list, which ends the aliasing
     * with the full list.
     */
    private ArrayList<CompletedDownlaodsData> filter(ArrayList<CompletedDownlaodsData> completedDownlaodsDataArrayList, String newText) {
        newText = newText.toLowerCase();

        filteredArrayList = new ArrayList<>();

        for (CompletedDownlaodsData completedDownlaodsData: completedDownlaodsDataArrayList){
            if (completedDownlaodsData.getFileName().toLowerCase().contains(newText)){
                filteredArrayList.add(completedDownlaodsData);
            }
        }
        return filteredArrayList;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.nav_completed_delete:
                // An ActionMode is started only when there is at least one downloaded file to
                // select.
                if (mCompletedDownlaodsDataArrayList.isEmpty() != true){
                   prepareActionMode();
                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    private void requestStorageReadPermittion() {
        // If the user denied the permission before, a dialog explains why it is needed first.
        // Either path requests read and write together under WRITE_FILE_CODE.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Read Permittion required")
                    .setMessage("To Load data from internal storge the read permittion should be allowed")
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_FILE_CODE);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_FILE_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_FILE_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchDownlaodedData();
            } else {
                // permission denied
                Toast.makeText(context,"Permittion denied downlaods cannot be loaded",Toast.LENGTH_SHORT).show();
            }
            return;
        }
    }

    @Override
    public void onDestroy() {
        // Finishing the mode runs onDestroyActionMode, which resets the static selection state so
        // it does not carry over to a later instance.
        if (isInActionMode){
            mActionMode.finish();
        }
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater menuInflater = mode.getMenuInflater();
        menuInflater.inflate(R.menu.action_mode_completed_downloads,menu);
        // Returning true is what lets the ActionMode start, with the delete and select-all items.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu needs no refresh when the mode is invalidated.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        switch (item.getItemId()){
            case R.id.nav_action_completed_download_delete:
                // Deletion is confirmed in a dialog and only runs on the positive button. An empty
                // selection just shows a Toast.
                if (!selectedItemArrayList.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    AlertDialog dialog = builder.setTitle("Delete?")
                            .setMessage("Delete File(s) permanatly??")
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A file that is still there after delete keeps its entry.
                                    int notDeleted = 0;
                                    for (CompletedDownlaodsData data : selectedItemArrayList) {

                                        // The boolean result of delete() is not used. Whether the
                                        // file still exists afterwards decides if its entry is
                                        // removed, which also counts a file that was already gone
                                        // as deleted.
                                        data.getFile().delete();
                                        if (data.getFile().exists()) {
                                            notDeleted++;
                                            continue;
                                        }
                                        // remove(Object) drops the first element equal to the
                                        // selected item, from the full list and then from the
                                        // filtered list.
                                        mCompletedDownlaodsDataArrayList.remove(data);
                                        if (filteredArrayList != null && !filteredArrayList.isEmpty()) {
                                            filteredArrayList.remove(data);
                                        }
                                    }
                                    completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
                                    // With 3 selected and 1 undeletable, the Toast reads "1
                                    // file(s) could not be deleted".
                                    Toast.makeText(context, notDeleted == 0 ? "Deleted Successfully" : notDeleted + " file(s) could not be deleted", Toast.LENGTH_SHORT).show();
                                    // Finishing the mode runs onDestroyActionMode, which clears
                                    // the selection and shows the empty view if no files remain.
                                    mode.finish();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                }else {
                    Toast.makeText(context,"Please Select items first to delete",Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.nav_action_completed_download_select_all:
                // Acts as a toggle: when every shown item is already selected it deselects all;
                // otherwise it selects all the shown items. The comparison is by count only.
                if (selectedItemArrayList.size() == filteredArrayList.size()){
                    selectedItemArrayList.clear();
                    totalSelectedCount = selectedItemArrayList.size();
                    updateCounterUI();
                    completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
                }else {
                    selectedItemArrayList.clear();
                    selectedItemArrayList.addAll(filteredArrayList);
                    totalSelectedCount = selectedItemArrayList.size();
                    updateCounterUI();
                    completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
                }
                break;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Resets every piece of selection state at once, so the next mode starts at "0 Selected"
        // with nothing checked.
        mActionMode = null;
        isInActionMode = false;
        selectedItemArrayList.clear();
        totalSelectedCount = 0;
        completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
        if (mCompletedDownlaodsDataArrayList.isEmpty()){
            mEmptyViewContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Any long-click handed to this listener starts a new ActionMode. Returning true consumes
        // the event, so no normal click follows it.
        prepareActionMode();
        return true;
    }
    private void prepareActionMode(){
        // Started on the activity with this fragment as the callback. onCreateActionMode supplies
        // the menu, and onDestroyActionMode cleans up.
        mActionMode = getActivity().startActionMode(this);
        mActionMode.setTitle("0 Selected");
        // Redraws the list so the items can reflect selection mode. isInActionMode is set right
        // after.
        completedDownlaodsRecyclerVieAdapter.notifyDataSetChanged();
        isInActionMode = true;
    }

    /**
     * Public so selection changes outside this class can refresh the title, for example "3
     * Selected". Outside an ActionMode it does nothing.
     */
    public void updateCounterUI(){
        if (mActionMode != null){
            mActionMode.setTitle(totalSelectedCount + " Selected");
        }
    }
}
