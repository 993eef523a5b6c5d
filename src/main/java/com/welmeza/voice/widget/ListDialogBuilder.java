/*
 * Shows a dialog with a title and a list of ListItem rows, each row showing only its title.
 * Tapping a row passes the tap to the caller's listener and then dismisses the dialog. build()
 * inflates the layout, sizes the panel to 85% of the display width and makes the close icon
 * dismiss the dialog. setItems, setOnItemClickListener, setTitle and setCancelable work on the
 * views that build() creates, so build() must run first.
 */
package com.welmeza.voice.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welmeza.voice.R;
import com.welmeza.voice.adapter.BaseListAdapter;
import com.welmeza.voice.bean.Group;
import com.welmeza.voice.bean.ServerHorn;
import com.welmeza.voice.util.ActivityUtil;
import com.welmeza.voice.util.ViewHolder;

import java.util.List;

/**
 * @描述 自定义dialog
 */
public class ListDialogBuilder {
    private Context context;
    private Display display;
    private Dialog dialog;
    private TextView titleView;
    private ImageView closeButton;
    ListView listView;

    /**
     * Of these fields, the adapter here reads only title.
     */
    public static class ListItem{
        public Group group;
        public Group parentGroup;
        public ServerHorn server;
        public String title;
        public boolean isServerHorn;
        public int action;
    }

    private class ListItemAdapter extends BaseListAdapter<ListItem> {
        Context context;

        ListItemAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String title = getList().get(position).title;
            // Each row comes from item_list_dialog, with its text set to the item's title at that
            // position.
            ViewHolder holder = ViewHolder.get(ActivityUtil.getContext(), convertView, parent, R.layout.item_list_dialog, position);
            holder.setText(R.id.tv_content, title);
            return holder.getConvertView();
        }
    }

    public ListDialogBuilder(Context context) {
        this.context = context;
        this.display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @SuppressLint("InflateParams")
    public ListDialogBuilder build() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_list, null);
        LinearLayout lLayout_bg = view.findViewById(R.id.lLayout_bg);
        closeButton = view.findViewById(R.id.iv_close);
        titleView = view.findViewById(R.id.tv_tittle);
        listView = view.findViewById(R.id.lv_content);
        // 定义Dialog布局和参数
        dialog = new Dialog(context, R.style.CustomAlertDialogStyle);
        dialog.setContentView(view);
        // 调整dialog背景大小
        lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (display.getWidth() * 0.85), LinearLayout.LayoutParams.WRAP_CONTENT));
        closeButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        return this;
    }

    public ListDialogBuilder setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    /**
     * Each call installs a new adapter, then fills it and refreshes the list, replacing any
     * earlier items.
     */
    public ListDialogBuilder setItems(List<ListItem> items){
        ListItemAdapter adapter = new ListItemAdapter(context);
        listView.setAdapter(adapter);
        adapter.setList(items);
        adapter.notifyDataSetChanged();
        return this;
    }

    public ListDialogBuilder setOnItemClickListener(AdapterView.OnItemClickListener listener){
        // The click position indexes the list passed to setItems. The listener runs before the
        // dialog is dismissed.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            listener.onItemClick(adapterView, view, i, l);
            dialog.dismiss();
        });
        return this;
    }

    /**
     * Null or empty titles are ignored, so the text from the layout stays.
     */
    public ListDialogBuilder setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        return this;
    }

    public void show() {
        dialog.show();
    }
}
