/*
 * Binds each promoter row: a rounded avatar loaded by URL, the name, a role label and a check box
 * tied to the User's selected flag. Row widgets are addressed by index into getChildViewIds, so
 * the order of that array fixes what 0 to 4 mean. The check box writes straight back into the
 * item, which is how getSelectedItems, and through it the fragment and activity, learn the
 * selection.
 */
package com.obmenia.lenzofleet.ui.project;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class ProjectPromotersListAdapter extends ObmeniaTypeAdapter<User> {

    /**
     * Items with no image URL, or whose image fails to load, show no_image; the 100 given to
     * RoundedBitmapDisplayer is the corner radius in pixels.
     */
    protected DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.no_image)
            .showImageOnFail(R.drawable.no_image)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .displayer(new RoundedBitmapDisplayer(100))
            .build();
    protected ProjectPromotersListActivity activity;

    public ProjectPromotersListAdapter(final Activity context,
                                       final List<User> items) {
        super(context.getLayoutInflater(), R.layout.compose_recipients_item_view);
        // The context must be a ProjectPromotersListActivity or this cast throws; the adapter
        // needs it for show_all and for resources.
        this.activity = (ProjectPromotersListActivity) context;
        setItems(items);
    }


    @Override
    protected int[] getChildViewIds() {
        return new int[]{R.id.cb_message, R.id.img_pm, R.id.tv_name, R.id.tv_promoter_role, R.id.ll_main};
    }

    @Override
    protected void update(final int position, final User item) {
        ImageView imageView = updater.imageView(1);

        if (!TextUtils.isEmpty(item.getImage())) {
            ImageLoader.getInstance().displayImage(item.getImage(), imageView, options);
        } else {
            imageView(1).setImageResource(R.drawable.no_image);
        }
        // Both sides are set from the same dimension resource, which getDimension has already
        // turned into pixels.
        imageView(1).getLayoutParams().height = (int) (activity.getResources().getDimension(R.dimen.max_size_project_app_photo));
        imageView(1).getLayoutParams().width = (int) (activity.getResources().getDimension(R.dimen.max_size_project_app_photo));

        setText(2, item.getName());
        // A non-empty type is shown through ServiceUtils.getValue; otherwise the label is built
        // from the role.
        if (item.getType()!=null && !TextUtils.isEmpty(item.getType())) {

            setText(3, ServiceUtils.getValue(item.getType()));
        } else {

            setText(3, ServiceUtils.getNormalRole(item.getRole()));
        }
        CheckBox checkBox = view(0);
        // The position is stored on the view so the listener below can look up its item by
        // position.
        checkBox.setTag(Integer.valueOf(position));
        // No listener while the box is set below, so neither the previous row's listener nor this
        // one writes the forced states onto an item.
        checkBox.setOnCheckedChangeListener(null);
        if (activity.show_all) {

            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        // Whatever the two calls above set, the box ends up showing the item's own selected flag.
        checkBox.setChecked(item.isSelected());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int pos = Integer.valueOf(buttonView.getTag().toString());
                if (getItem(pos) != null) {
                    getItem(pos).setSelected(isChecked);
                }
            }
        });
        LinearLayout ll = view(4);
        // Keeping focus off the row's children lets ListView row clicks still reach the fragment's
        // onListItemClick.
        ll.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }


    /**
     * Scans the whole backing array, not just the visible rows, so items ticked and then scrolled
     * away still count; the result follows list order.
     */
    public List<User> getSelectedItems() {
        List<User> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (((User) items[i]).isSelected()) {
                result.add((User) items[i]);
            }
        }
        return result;
    }
}
