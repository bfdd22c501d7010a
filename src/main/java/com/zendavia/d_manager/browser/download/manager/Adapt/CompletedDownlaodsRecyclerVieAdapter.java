/*
 * Shows completed downloads from a list of CompletedDownlaodsData in a RecyclerView. Each row
 * shows the name, a duration as mm:ss, the size in MB and a Glide thumbnail. Selection mode is
 * shared with CompletedFragment through its static isInActionMode, selectedItemArrayList and
 * totalSelectedCount. In that mode a tap toggles a row, and otherwise it opens the file in a
 * chooser; long presses go to the fragment. The overflow menu shares, deletes or renames a file.
 * setFilter swaps in a filtered list and the search text used to highlight names in green.
 */
package com.zendavia.d_manager.browser.download.manager.Adapt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zendavia.d_manager.browser.download.manager.Frag.CompletedFragment;
import com.zendavia.d_manager.browser.download.manager.MOd.CompletedDownlaodsData;
import com.zendavia.d_manager.browser.download.manager.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CompletedDownlaodsRecyclerVieAdapter extends RecyclerView.Adapter<CompletedDownlaodsRecyclerVieAdapter.MyViewHolder> {
    /**
     * Replaced wholesale by setFilter; deletions remove from whichever list is held at that
     * moment.
     */
    private ArrayList<CompletedDownlaodsData> completedDownlaodsDataArrayList;
    /**
     * Set only in onCreateViewHolder, so the popup, dialogs and file opening need at least one row
     * to have been created first.
     */
    private Context context;
    private CompletedFragment completedFragment;
    /**
     * An empty string means names are shown without highlighting.
     */
    private String searchText = "";

    public CompletedDownlaodsRecyclerVieAdapter(ArrayList<CompletedDownlaodsData> completedDownlaodsDataArrayList, CompletedFragment completedFragment) {
        this.completedDownlaodsDataArrayList =completedDownlaodsDataArrayList;
        this.completedFragment = completedFragment;
        completedFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.complete_downloads_list_item,parent,false);
        return new MyViewHolder(view);
    }



    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        final CompletedDownlaodsData curruntDownlaodedFileData = completedDownlaodsDataArrayList.get(position);


        // Holders are recycled, so the checkbox state is recomputed from the shared selection list
        // on every bind rather than kept in the view.
        if(CompletedFragment.isInActionMode){

            holder.checkBox.setVisibility(View.VISIBLE);
            holder.overFlowImageButton.setVisibility(View.GONE);


            if(CompletedFragment.selectedItemArrayList.contains(curruntDownlaodedFileData)){

                holder.checkBox.setChecked(true);
            }else {

                holder.checkBox.setChecked(false);
            }

        }else {

            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
            holder.overFlowImageButton.setVisibility(View.VISIBLE);
        }

        if(searchText.length() >0) {

            holder.nameTextView.setText(highlightText(searchText,curruntDownlaodedFileData.getFileName()));
        }else {

            holder.nameTextView.setText(curruntDownlaodedFileData.getFileName());
        }


        Long milliSeconds = curruntDownlaodedFileData.getFileDuration();
        // Example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05". Minutes
        // are not wrapped into hours, so 3725000 ms shows as "62:05".
        String timeDuration = String.format("%02d:%02d",TimeUnit.MILLISECONDS.toMinutes(milliSeconds), TimeUnit.MILLISECONDS.toSeconds(milliSeconds) -TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds))
        );
        holder.timeDurationTextView.setText(timeDuration);

        setThumbnail(context, curruntDownlaodedFileData.getFile().getPath(),holder.thumbnailImageView);

        long fileSizeInByte = curruntDownlaodedFileData.getFileSize();
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // Sizes use binary megabytes with two decimals; for example, 5767168 bytes / 1048576 =
        // 5.5, shown as "5.50MB".
        String fileSizeInMB = decimalFormat.format(((double)fileSizeInByte)/(1024*1024));
        holder.fileSizeTextView.setText(fileSizeInMB+"MB");

        holder.overFlowImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showPopup(v,curruntDownlaodedFileData);
            }
        });

        holder.lisItemContainerLineaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap in selection mode keeps three things in step: the checkbox, the shared
                // count and the shared list. The fragment's counter is updated after each toggle.
                if(CompletedFragment.isInActionMode){

                    if(holder.checkBox.isChecked()){

                        holder.checkBox.setChecked(false);
                        CompletedFragment.totalSelectedCount -= 1;
                        CompletedFragment.selectedItemArrayList.remove(curruntDownlaodedFileData);
                        completedFragment.updateCounterUI();

                    }else {

                        holder.checkBox.setChecked(true);
                        CompletedFragment.totalSelectedCount += 1;
                        CompletedFragment.selectedItemArrayList.add(curruntDownlaodedFileData);
                        completedFragment.updateCounterUI();
                    }

                }else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = curruntDownlaodedFileData.getFile();
                    String fileName = file.getName();
                    // The MIME type is guessed from the file name's extension and can be null for
                    // an unrecognised extension.
                    String mimeType = URLConnection.guessContentTypeFromName(fileName);
                    intent.setDataAndType(Uri.fromFile(file),mimeType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        // allow passing a file:// uri to other apps
                        try {
                            // The hidden StrictMode method is looked up by reflection and invoked
                            // statically. If the lookup or call throws, the stack trace is printed
                            // and no chooser is started.
                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                            m.invoke(null);
                            context.startActivity(Intent.createChooser(intent,"Choose from the list to continue.."));

                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }

                    }else {

                        context.startActivity(Intent.createChooser(intent,"Choose from the list to continue.."));
                    }
                }
            }
        });

        // Long presses are handled by the fragment itself, which serves as the
        // OnLongClickListener.
        holder.lisItemContainerLineaLayout.setOnLongClickListener(completedFragment);


    }

    public void showPopup(View v, final CompletedDownlaodsData currentDownloadFileData){

        PopupMenu popupMenu = new PopupMenu(context,v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.completed_list_item_menu,popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()){

                    case R.id.share_file:

                        shareFile(currentDownloadFileData);
                        Toast.makeText(context,"Share File",Toast.LENGTH_SHORT).show();
                        break;

                    case R.id.delete_file:

                        deleteFile(currentDownloadFileData);
                        break;

                    case R.id.rename_file:

                        renameFile(currentDownloadFileData);
                        break;
                }

                // Returning false reports the menu click as not consumed.
                return false;
            }
        });
    }

    //share single file
    private void shareFile(CompletedDownlaodsData curruntCompletedDownlaodsData){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {

            File file = curruntCompletedDownlaodsData.getFile();
            // The URI is a FileProvider content URI under the authority from
            // file_provider_authority. getUriForFile throws if the file lies outside the
            // provider's configured paths, and the catch below handles that.
            Uri fileUri = FileProvider.getUriForFile(completedFragment.getActivity()
                    ,completedFragment.getActivity().getString(R.string.file_provider_authority)
                    ,file);

            intent.setDataAndType(fileUri,"video/*");
            intent.putExtra(Intent.EXTRA_STREAM,fileUri);

            // The chooser is started only when some activity can handle the send intent, so
            // nothing happens otherwise.
            if(intent.resolveActivity(completedFragment.getActivity().getPackageManager()) != null){

                completedFragment.getActivity().startActivity(Intent.createChooser(intent,"Choose from the list to continue.."));
            }

        }catch (Exception e){

            e.printStackTrace();
        }


    }

    // delete file
    private void deleteFile(final CompletedDownlaodsData currentCompleteDownloadFileData){

        new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Delete")
                .setMessage("Delete the file Permanantly??")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        currentCompleteDownloadFileData.getFile().delete();
                        // A file that is still there keeps its entry. Removed by object match, not
                        // position. When the last item goes, the empty placeholder is shown.
                        boolean deleted = !currentCompleteDownloadFileData.getFile().exists();
                        if(deleted){
                            completedDownlaodsDataArrayList.remove(currentCompleteDownloadFileData);
                        }
                        notifyDataSetChanged();
                        if(completedDownlaodsDataArrayList.isEmpty()){
                            completedFragment.showEmptyBox();
                        }
                        Toast.makeText(context,deleted ? "Deleted Permanantly" : "The file could not be deleted",Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void renameFile(final CompletedDownlaodsData currentDownloadFileData){
        final EditText editText = new EditText(context);
        String fileName = currentDownloadFileData.getFileName();
        editText.setTextColor(Color.WHITE);
        editText.setMaxLines(1);
        editText.setSingleLine();
        editText.setHorizontallyScrolling(true);
        // Only the part before the last dot is offered for editing, so the extension is kept. A
        // name without a dot is offered whole and keeps no extension.
        final int extensionStart = fileName.lastIndexOf(".");
        editText.setText(extensionStart < 0 ? fileName : fileName.subSequence(0,extensionStart));

        // Posting defers focus, select-all and the soft keyboard until the EditText is attached
        // inside the dialog.
        editText.post(new Runnable() {
            @Override
            public void run() {

                editText.requestFocusFromTouch();
                editText.selectAll();
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText,0);
            }
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Rename")
                .setMessage("Write name.")
                .setView(editText)
                .setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String typedText = editText.getText().toString().trim();
                        if(typedText!= null && !TextUtils.isEmpty(typedText)){

                            // Dots in the typed name become dashes so the kept extension holds the
                            // only dot. For example, with "clip.mp4" and the typed text
                            // "holiday.v2", the new name is "holiday-v2.mp4".
                            typedText = typedText.replace(".","-");
                            File previousFile = currentDownloadFileData.getFile();
                            // extensionStart was measured on getFileName() and is applied here to
                            // the file's own name, so the two must share the same text before the
                            // last dot.
                            File newFile = new File(previousFile.getParent(),"/"+typedText+(extensionStart < 0 ? "" : previousFile.getName().substring(extensionStart)));
                            // renameTo would replace another file of the new name, so that one is
                            // kept and the rename fails; keeping the same name is no failure.
                            boolean renamed = newFile.equals(previousFile) || !newFile.exists() && previousFile.renameTo(newFile);

                            // The list is reloaded from storage whether or not the rename
                            // succeeded, so rows always match the files on disk.
                            completedFragment.fetchDownlaodedData();
                            Toast.makeText(context,renamed ? "renaming successful" : "renaming failed",Toast.LENGTH_SHORT).show();

                        }else {

                            Toast.makeText(context,"Empty name cannot be Applied",Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
        alertDialog.show();

    }
    @Override
    public int getItemCount() {
        return completedDownlaodsDataArrayList.size();
    }

    /**
     * Caches the row's views once so each bind only sets values and listeners.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView nameTextView;
        ImageView thumbnailImageView;
        public TextView fileSizeTextView,timeDurationTextView;
        public ImageButton overFlowImageButton;
        public LinearLayout lisItemContainerLineaLayout;
        /**
         * Visible only in selection mode; its checked state mirrors membership in
         * CompletedFragment.selectedItemArrayList.
         */
        CheckBox checkBox;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            nameTextView  = itemView.findViewById(R.id.list_item_completed_tv_download_file_name);
            fileSizeTextView = itemView.findViewById(R.id.list_item_completed_tv_total_size);
            thumbnailImageView = itemView.findViewById(R.id.list_item_completed_iv_thumbnail);
            timeDurationTextView = itemView.findViewById(R.id.list_item_completed_tv_video_length);
            overFlowImageButton = itemView.findViewById(R.id.list_item_completed_item_menu);
            lisItemContainerLineaLayout = itemView.findViewById(R.id.complete_downloads_list_item_ll_comtainer);
            checkBox = itemView.findViewById(R.id.list_item_completed_check_box);

        }
    }

    public void setThumbnail(Context context,String path, ImageView imageView) {
        // Glide loads the image from the file path, centre-cropped, and shows a solid blue
        // placeholder until it is ready.
        Glide.with(context)
                .load(path)
                .centerCrop()
                .placeholder(new ColorDrawable(Color.BLUE))
                .crossFade()
                .into(imageView);
    }

    public void setFilter(ArrayList<CompletedDownlaodsData> newCompletedDownlaodsDataArrayList,String text){
        // Only the reference and search text change, with no notify call, so the caller must call
        // notifyDataSetChanged afterwards for the rows to update.
        completedDownlaodsDataArrayList = newCompletedDownlaodsDataArrayList;
        searchText = text;
    }

    /**
     * Matches are found in a copy of the name decomposed to NFD, stripped of combining marks and
     * lowercased, and the span offsets are applied to the original text. Example: searching "CAFE"
     * in "Café" finds "cafe" at 0 and colours characters 0 to 4 of "Café" green. A null or empty
     * search, or no match, returns the original string without spans.
     */
    public static CharSequence highlightText(String search,final String originalText) {
        // ignore case and accents

        if(search == null || search.equalsIgnoreCase("")) {

           return originalText;
        } else {
            // the search text is lowercased as the name is
            search = search.toLowerCase();

            String normalizedText = Normalizer.normalize(originalText, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

            int start = normalizedText.indexOf(search);
            if (start < 0) {
                // not found, nothing to do
                return originalText;
            } else {
                // highlight each appearance in the original text
                // while searching in normalized text

                Spannable highlighted = new SpannableString(originalText);
                while (start >= 0) {
                    // Both ends are clamped to the original length, since the normalized copy can
                    // differ in length from the original.
                    int spanStart = Math.min(start, originalText.length());
                    int spanEnd = Math.min(start + search.length(), originalText.length());

                    highlighted.setSpan(new ForegroundColorSpan(Color.GREEN), spanStart,spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The next search starts at the end of the previous span, so matches never
                    // overlap; for example, "aa" in "aaaa" gives the spans 0 to 2 and 2 to 4.
                    start = normalizedText.indexOf(search, spanEnd);
                }
                return highlighted;
            }
        }
    }
}
