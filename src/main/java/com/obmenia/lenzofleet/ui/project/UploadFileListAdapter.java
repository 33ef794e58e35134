/*
 * Binds rows of uploaded photos or videos: a thumbnail fetched with Picasso, a caption, an upload
 * time and a check box mirroring each UploadFile's selected flag. A stored preference decides
 * whether the check box is shown. Unticking any row tells the owning fragment, cast to the photo
 * or video list type according to is_photo, to clear its check-all state. getSelectedItems returns
 * the ticked files from the full item array.
 */
package com.obmenia.lenzofleet.ui.project;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.UploadFile;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.widget.ObmeniaTypeAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class UploadFileListAdapter extends ObmeniaTypeAdapter<UploadFile> {

    protected DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.no_image)
            .showImageOnFail(R.drawable.no_image)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .displayer(new RoundedBitmapDisplayer(100))
            .build();
    protected Activity context;
    /**
     * Chooses the fragment type used by the cast in the check box listener; the fragment passed in
     * must match it or the cast throws.
     */
    protected boolean is_photo;
    protected Fragment fragment;

    public UploadFileListAdapter(final Activity context,
                                 final List<UploadFile> items, boolean is_photo, Fragment fragment) {
        super(context.getLayoutInflater(), R.layout.upload_files_list_item);
        setItems(items);
        this.context = context;
        this.is_photo = is_photo;
        this.fragment = fragment;
    }

    @Override
    protected int[] getChildViewIds() {
        return new int[]{R.id.cb_message, R.id.img_pm, R.id.tv_name, R.id.tv_pm_name};
    }

    @Override
    protected void update(final int position, final UploadFile item) {
        // The box is hidden unless the preference message_check_box_visible is true.
        setGone(0, !PreferenceUtils.getMessageVisible("message_check_box_visible"));
        CheckBox checkBox = view(0);
        checkBox.setTag(Integer.valueOf(position));

        // This listener is attached before the box is set below, so that setChecked also runs it
        // whenever the state changes. It writes the same state back to the item, and when a reused
        // view goes from checked to unchecked, it clears the fragment's check-all.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int pos = Integer.valueOf(buttonView.getTag().toString());
                if (getItem(pos) != null) {
                    getItem(pos).setSelected(isChecked);
                }
                // Only unticking is passed on; ticking a row never turns check-all on.
                if (!isChecked) {
                    if (is_photo) {
                        ((UploadPhotoListFragment) fragment).setCheckAll(false);
                    } else {
                        ((UploadVideoListFragment) fragment).setCheckAll(false);
                    }
                }
            }
        });


        final ImageView imageView = updater.imageView(1);
        // Image order is the uploaded file itself when isShowFile is true and it has a URL, then
        // the thumbnail, then the placeholder.
        if (item.isShowFile() && item.getUpload_file() != null) {
            Picasso.with(context).load(item.getUpload_file()).
                    placeholder(R.drawable.no_up_image).
                    error(R.drawable.no_up_image).into(imageView);
        } else if (!TextUtils.isEmpty(item.getFile_thumbnail())) {
            Picasso.with(context).load(item.getFile_thumbnail()).
                    placeholder(R.drawable.no_up_image).
                    error(R.drawable.no_up_image).into(imageView);
        } else {
            imageView(1).setImageResource(R.drawable.no_up_image);
        }
        // getDimension returns pixels, and dividing by density turns them back into the dp number,
        // which is then used as pixels. For a 100dp dimension on a density 2.0 screen, 200 becomes
        // 100 pixels.
        imageView(1).getLayoutParams().height = (int) (context.getResources().getDimension(R.dimen.max_size_project_app_photo) / context.getResources().getDisplayMetrics().density);
        imageView(1).getLayoutParams().width = (int) (context.getResources().getDimension(R.dimen.max_size_project_app_photo) / context.getResources().getDisplayMetrics().density);

        if (item.isSelected()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        setText(2, item.getCaption());
        // Joins the uploaded_time string, a colon and the time formatted by
        // ApiUtils.getDateToMessages.
        setText(3, context.getString(R.string.uploaded_time) + ": " + ApiUtils.getDateToMessages(item.getTime()));
    }

    /**
     * Checks every item in the array, including rows not currently visible.
     */
    public List<UploadFile> getSelectedItems() {
        List<UploadFile> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (((UploadFile) items[i]).isSelected()) {
                result.add((UploadFile) items[i]);
            }
        }
        return result;
    }

}
