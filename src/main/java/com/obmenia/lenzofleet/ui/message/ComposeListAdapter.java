/*
 * Binds each User to a recipient row showing a rounded avatar (or a placeholder), the name, a role
 * text and a selection checkbox. Toggling a checkbox sets the flag on the User. It then updates
 * the hosting ComposeRecipientsTabActivity's selected_items and its recipient fragments, so the
 * adapter works only with that activity as context. getSelectedItems reads the same per-User flags
 * back in list order.
 */
package com.obmenia.lenzofleet.ui.message;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.widget.ObmeniaTypeAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ComposeListAdapter extends ObmeniaTypeAdapter<User> {

    protected DisplayImageOptions options;
    /**
     * When true, unchecking a row still rebuilds the activity's selection and turns off "check
     * all". When false, unchecking removes the user and refreshes the selected-recipients list.
     */
    private boolean all_contacts;
    private ComposeRecipientsTabActivity activity;



    {
        // The no_image drawable is shown for an empty URI or a failed load. Images are cached on
        // disk, scaled exactly to the view and drawn with a corner radius of 100.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.no_image)
                .showImageOnFail(R.drawable.no_image)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new RoundedBitmapDisplayer(100))
                .build();
    }

    public ComposeListAdapter(Activity context, List<User> items, boolean all_contacts) {
        super(context.getLayoutInflater(), R.layout.compose_recipients_item_view);
        setItems(items);
        this.all_contacts = all_contacts;
        // The cast throws ClassCastException for any other Activity; the checkbox listener needs
        // this activity's fields.
        this.activity = (ComposeRecipientsTabActivity) context;
    }


    @Override
    protected int[] getChildViewIds() {
        // Index order matters: update() refers to these as 0 checkbox, 1 image, 2 name, 3 role.
        return new int[] { R.id.cb_message,R.id.img_pm,R.id.tv_name,
                R.id.tv_promoter_role, R.id.ll_main };
    }

    @Override
    protected void update(int position, User item) {

        ImageView imageView = updater.imageView(1);
        if (!TextUtils.isEmpty(item.getImage())) {
            ImageLoader.getInstance().displayImage(item.getImage(), imageView, options);

        } else {
            imageView(1).setImageResource(R.drawable.no_image);
        }
        // getDimension returns pixels, and dividing by density gives back the dp figure, which is
        // then used as a pixel size. For example, 80dp at density 2 gives 160px / 2 = 80px for
        // both height and width.
        imageView(1).getLayoutParams().height = (int) (activity.getResources().getDimension(R.dimen.max_size_project_app_photo) / activity.getResources().getDisplayMetrics().density);
        imageView(1).getLayoutParams().width = (int) (activity.getResources().getDimension(R.dimen.max_size_project_app_photo) / activity.getResources().getDisplayMetrics().density);

        setText(2, item.getName());
        setText(3, ServiceUtils.getNormalRole(item.getRole()));

        final CheckBox checkBox = view(0);
        // The tag carries this row's position into the listener, because the same view is reused
        // for other rows.
        checkBox.setTag(position);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                int pos = Integer.valueOf(buttonView.getTag().toString());

                if(getItem(pos) != null) {
                    getItem(pos).setSelected(isChecked);
                    // Checking, or unchecking in all-contacts mode, asks the activity to rebuild
                    // its selection. The removal and setCheckAll(false) that follow run only on
                    // uncheck.
                    if(all_contacts || isChecked) {

                        activity.setSelectedItems();
                        if(!isChecked) {
                            activity.selected_items.remove(getItem(pos));
                            activity.tabAdapter.recipientsFragment.setCheckAll(false);
                        }

                    } else {
                        activity.selected_items.remove(getItem(pos));
                        activity.tabAdapter.selectedRecipientsFragment.forceRefresh();
                    }
                }


            }
        });
        // This runs after the new listener is attached. If a reused box changes state here, that
        // listener fires for this position and writes the same value back through the activity.
        checkBox.setChecked(item.isSelected());

    }

    public List<User> getSelectedItems() {

        List<User> result = new ArrayList<>();
        // Collects every item whose flag is set into a new list in adapter order; an empty adapter
        // yields an empty list.
        for(int i = 0; i < items.length; i++) {
            if(((User) items[i]).isSelected()) {
                result.add((User) items[i]);
            }
        }
        return result;
    }
}
