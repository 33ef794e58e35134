/*
 * Shows a title-less dialog listing the given ErrorItem objects through ErrorLitAdapter, with an
 * image that closes it when tapped. The list must be non-null, since the adapter reads its size as
 * soon as the ListView asks for a count.
 */
package com.obmenia.lenzofleet.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.ErrorItem;

import java.util.List;

public class ErrorListDialog extends Dialog {

    private Context context;
    private OnActionItemClickListener mItemClickListener;
    List<ErrorItem>  errors;

    public ErrorListDialog(Context context, List<ErrorItem> errors) {
        super(context);

        this.context = context;
        // errors must be assigned before init runs, because init hands the list to the adapter.
        this.errors = errors;
        init();
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = LayoutInflater.from(context);
        View mainView = li.inflate(R.layout.error_list_dialog, null);
        setContentView(mainView);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The layout has to contain a ListView with the platform id android.R.id.list; its rows
        // come from ErrorLitAdapter, which renders header items and plain error items differently.
        ListView listView = (ListView) mainView.findViewById(android.R.id.list);
        final ErrorLitAdapter errorLitAdapter = new ErrorLitAdapter(context, errors);
        listView.setAdapter(errorLitAdapter);

        ImageView img_cancel = (ImageView) mainView.findViewById(R.id.img_cancel);
        img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }



    public void setmItemClickListener(OnActionItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public interface OnActionItemClickListener{
        void onItemClick(boolean confirmed);
    }
}
