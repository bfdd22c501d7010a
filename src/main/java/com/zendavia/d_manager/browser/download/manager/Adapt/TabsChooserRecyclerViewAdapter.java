/*
 * Lists the open MyWebView tabs, drawing each one with its page title and favicon and highlighting
 * the row at MainActivity.ACTIVE_WEB_VIEW_NUMBER. Tapping a row sets that static index and
 * broadcasts a "tabChoosed" intent with Key 1 and the position. Closing a tab removes it from the
 * shared list: when no tabs remain it broadcasts Key 2, otherwise the last tab becomes active. The
 * Context saved in onCreateViewHolder is used for colours and broadcasts, so a holder must be
 * created before any bind or click.
 */
package com.zendavia.d_manager.browser.download.manager.Adapt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.R;
import com.zendavia.d_manager.browser.download.manager.WebView.MyWebView;

import java.util.ArrayList;

public class TabsChooserRecyclerViewAdapter extends RecyclerView.Adapter<TabsChooserRecyclerViewAdapter.MyViewHolder> {

    private ArrayList<MyWebView> webViewArrayList;
    /**
     * Null until the first onCreateViewHolder call, which is always earlier than any bind that
     * reads it.
     */
    private Context context;

    public TabsChooserRecyclerViewAdapter(ArrayList<MyWebView> webViewArrayList) {
        this.webViewArrayList = webViewArrayList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tabs_chooser_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final WebView view = webViewArrayList.get(position);


        // Because the highlight depends on a static index, rows bound earlier show a stale
        // highlight until they are rebound.
        if (position == MainActivity.ACTIVE_WEB_VIEW_NUMBER) {
            holder.tabBar.setBackgroundResource(R.drawable.selected_tab_background_tabs_chooser);
            holder.closeTabImageButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
        } else {
            holder.tabBar.setBackgroundResource(R.drawable.main_background);
            holder.closeTabImageButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryLight));
        }


        String title = view.getTitle();


        // A missing or empty title shows "New Tab" instead of a blank label.
        if (title == null || TextUtils.isEmpty(title)) {
            holder.titleTextView.setText("New Tab");
        } else {
            holder.titleTextView.setText(title);
        }


        Bitmap favicon = view.getFavicon();

        if (favicon != null) {
            // A blank page keeps the default icon even when the WebView reports a favicon.
            if ("about:blank".equals(title)) {
                holder.faviconImageView.setImageResource(R.drawable.ic_new_tab_default_favicon);
            } else {
                holder.faviconImageView.setImageBitmap(favicon);
            }
        } else {
            holder.faviconImageView.setImageResource(R.drawable.ic_new_tab_default_favicon);
        }


        holder.mainContainerLineaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAndNotify(v, position);
            }
        });

        holder.closeTabImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAndNotify(position);
            }
        });


        // A View can have only one parent, so detaching the tab's WebView here lets it be added to
        // another container later without an exception.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Sets the active index before broadcasting, so a receiver that reads the static field sees
     * the chosen tab; for example, tapping the third row sends position 2 and makes tab 2 active.
     */
    private void changeAndNotify(View v, final int pos) {
        Intent intent = new Intent("tabChoosed");
        intent.putExtra("Key", 1); //flag = 1 mean it is from tabs chooser
        intent.putExtra("position", pos);
        MainActivity.ACTIVE_WEB_VIEW_NUMBER = pos;
        context.sendBroadcast(intent);
    }

    /**
     * For example, closing tab 0 of three leaves two tabs and makes index 1 (the last) active.
     * Closing the only tab leaves the list empty, sends Key 2, and leaves the index at the removed
     * position 0.
     */
    private void deleteAndNotify(int pos) {
        MainActivity.ACTIVE_WEB_VIEW_NUMBER = pos;
        webViewArrayList.remove(pos);
        if (webViewArrayList.size() == 0) {
            Intent intent = new Intent("tabChoosed");
            intent.putExtra("Key", 2);//flag = 2 means the last tab was closed
            context.sendBroadcast(intent);
        } else {
            MainActivity.ACTIVE_WEB_VIEW_NUMBER = webViewArrayList.size() - 1;

        }

        notifyItemRemoved(pos);
        // Rebinds the remaining rows after pos so their highlight and captured positions match the
        // shortened list.
        notifyItemRangeChanged(pos, webViewArrayList.size());

    }


    @Override
    public int getItemCount() {
        return webViewArrayList.size();
    }

    /**
     * Caches each tab row's views, including tabBar and closeTabImageButton, whose backgrounds
     * change with the active tab.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        ImageButton closeTabImageButton;
        LinearLayout mainContainerLineaLayout;
        ImageView faviconImageView;
        LinearLayout tabBar;


        MyViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.et_tabs_chooser_item_title);
            mainContainerLineaLayout = itemView.findViewById(R.id.tabs_chooser_list_item_container);
            closeTabImageButton = itemView.findViewById(R.id.ib_tabs_chooser_close_tab);
            tabBar = itemView.findViewById(R.id.ll_tab_bar);
            faviconImageView = itemView.findViewById(R.id.iv_tabs_chooser_item_favicon);
        }
    }

}
