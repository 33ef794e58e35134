/*
 * Binds inbox or sent message rows: a selection check box, sender image, subject, sender role and
 * name, and date. Unread inbox subjects are shown in bold. Checking a row sets that Message's
 * selected flag, which getSelectedItems collects. Unchecking clears the owning fragment's
 * check-all state, so the fragment must be a ReceivedFragment when inbox is true and a
 * SentFragment otherwise.
 */
package com.obmenia.lenzofleet.ui.message;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.Message;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.widget.ObmeniaTypeAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends ObmeniaTypeAdapter<Message> {

    protected DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.no_image)
            .showImageOnFail(R.drawable.no_image)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .displayer(new RoundedBitmapDisplayer(100))
            .build();


    protected boolean inbox;
    protected Activity context;
    protected Fragment fragment;

    public MessageListAdapter(Activity activity, List<Message> items, boolean inbox, Fragment fragment) {
        super(activity.getLayoutInflater(), R.layout.message_inbox_list_item_view);
        setItems(items);
        this.inbox = inbox;
        context = activity;
        this.fragment = fragment;

    }

    @Override
    protected int[] getChildViewIds() {
        // This order defines the indexes used in update: 0 check box, 1 image, 2 subject, 3 sender
        // text, 4 date, 5 main layout.
        return new int[]{
                R.id.cb_message,
                R.id.img_pm,
                R.id.tv_name,
                R.id.tv_pm_name,
                R.id.tv_date,
                R.id.ll_main

        };
    }


    @Override
    protected void update(int position, Message item) {

        setGone(0, !PreferenceUtils.getMessageVisible("message_check_box_visible"));

        final CheckBox checkBox = view(0);
        // The tag holds the row's current position, so a recycled check box reports the item it is
        // bound to now.
        checkBox.setTag(position);
        // The new listener is attached before the state is restored below, so restoring can fire
        // it for this row; a recycled box going from checked to unchecked also clears check-all.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                int pos = Integer.valueOf(buttonView.getTag().toString());

                if (getItem(pos) != null)
                    getItem(pos).setSelected(isChecked);

                if (!isChecked)
                    if (inbox) {
                        ((ReceivedFragment) fragment).setCheckAll(false);
                    } else {
                        ((SentFragment) fragment).setCheckAll(false);
                    }
            }
        });


        if (item.isSelected())
            checkBox.setChecked(true);
        else
            checkBox.setChecked(false);


        final ImageView imageView = updater.imageView(1);
        if (item.getSender().getImage() != null)
            ImageLoader.getInstance().displayImage(item.getSender().getImage(), imageView, options);
        else
            imageView(1).setImageResource(R.drawable.no_image);


        // Dimension divided by density: for 48dp at density 2, getDimension gives 96 and the size
        // becomes 48 pixels.
        imageView(1).getLayoutParams().height = (int) ((context.getResources().getDimension(R.dimen.max_size_project_app_photo)) / context.getResources().getDisplayMetrics().density);
        imageView(1).getLayoutParams().width = (int) ((context.getResources().getDimension(R.dimen.max_size_project_app_photo)) / context.getResources().getDisplayMetrics().density);

        setText(2, item.getSubject());

        // Sender line is the role, a colon, four spaces, then the name.
        String sender_name = ServiceUtils.getNormalRole(item.getSender().getRole()) + ":    " + item.getSender().getName();

        setText(3, sender_name);

        setText(4, ApiUtils.getDateToMessages(item.getSent_time()));

        // Only inbox rows set the typeface: bold when unread, normal when read.
        if (inbox)
            if (!item.isRead())
                ((TextView) view(2)).setTypeface(null, Typeface.BOLD);
            else
                ((TextView) view(2)).setTypeface(null, Typeface.NORMAL);
    }


    /**
     * Walks the adapter's items array in order and returns the messages whose selected flag is
     * set, or an empty list when none are.
     */
    public List<Message> getSelectedItems() {
        List<Message> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++)
            if (((Message) items[i]).isSelected()) {
                result.add((Message) items[i]);
            }
        return result;
    }

}
