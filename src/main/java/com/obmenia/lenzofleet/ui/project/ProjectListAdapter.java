/*
 * Binds Project items into rows of project_list_item_new. A row is either a group header, for
 * items with a negative id, that shows only the header title, or a project row. A project row
 * shows the manager's photo, the project name, a status badge, the manager's name and a date
 * range. Each branch sets the visibility of both the header layout and the project layout.
 */
package com.obmenia.lenzofleet.ui.project;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.Project;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.JsonSingleHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ProjectListAdapter extends SingleTypeAdapter<Project> {

    protected Activity context;
    /**
     * Images with no URI or that fail to load show no_image. Loaded images are cached on disk,
     * scaled exactly to the view and drawn with rounded corners of radius 100.
     */
    protected DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.no_image)
            .showImageOnFail(R.drawable.no_image).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).displayer(new RoundedBitmapDisplayer(100))
            .build();

    /**
     * Create a project list adapter
     *
     * @param activity
     * @param items
     */
    public ProjectListAdapter(final Activity activity, final List<Project> items,boolean grouping) {
        super(activity.getLayoutInflater(), R.layout.project_list_item_new);
        setItems(items);
        this.context = activity;
    }

    @Override
    protected int[] getChildViewIds() {
        // The order defines the indexes used in update: 0 photo, 1 name, 2 status, 3 manager, 4
        // dates, 5 header layout, 6 header title, 7 project layout.
        return new int[]{R.id.img_pm, R.id.tv_name,R.id.tv_status,R.id.tv_pm_name,R.id.tv_date,R.id.ll_header,R.id.tv_header_name,R.id.ll_not_header};
    }

    @Override
    protected void update(int position, Project item) {
        // Items with a negative id are group headers
        if(item.getId()>=0) {
            ImageView imageView = updater.imageView(0);
            // A null image URL skips the loader and sets the placeholder directly.
            if(item.getManager().getImage()!=null) {
                ImageLoader.getInstance().displayImage(item.getManager().getImage(), imageView, options);
            }else{
                imageView(0).setImageResource(R.drawable.no_image);
            }
            // getDimension returns pixels, and dividing by density gives back the dp number, which
            // is then used as pixels. For example, an 80dp size on a density 2.0 screen gives 160
            // / 2 = 80 px.
            imageView(0).getLayoutParams().height=(int)(context.getResources().getDimension(R.dimen.max_size_project_app_photo) / context.getResources().getDisplayMetrics().density);
            imageView(0).getLayoutParams().width=(int)(context.getResources().getDimension(R.dimen.max_size_project_app_photo) / context.getResources().getDisplayMetrics().density);
            // Any status other than ACTIVE or NEW, including unknown ones, gets the closed color.
            if(item.getStatus().equals("ACTIVE")){
                textView(2).setBackgroundColor(context.getResources().getColor(R.color.status_active));
            }else if(item.getStatus().equals("NEW")){
                textView(2).setBackgroundColor(context.getResources().getColor(R.color.status_new));
            }else{
                textView(2).setBackgroundColor(context.getResources().getColor(R.color.status_closed));
            }
            setText(2,item.getStatus());
            setText(1,item.getName());
            setText(3,item.getManager().getName());
            String start_date="";
            String end_date ="";
            if(!TextUtils.isEmpty(item.getStart_date()) && !JsonSingleHelper.isNull(item.getStart_date())) {
                start_date = ApiUtils.stringToDate(item.getStart_date());
            }
            if(!TextUtils.isEmpty(item.getEnd_date()) && !JsonSingleHelper.isNull(item.getEnd_date())) {
                end_date = ApiUtils.stringToDate(item.getEnd_date());
            }
            // A missing date leaves its side empty, so with no end date the text ends with the
            // separator and a space.
            setText(4,start_date + " " +context.getString(R.string.start_end_time)+ " " +end_date);

            // Both layouts are set every time, because list rows are reused and may keep the other
            // kind's visibility.
            view(5).setVisibility(View.GONE);
            view(7).setVisibility(View.VISIBLE);

        }else{
            view(5).setVisibility(View.VISIBLE);
            view(7).setVisibility(View.GONE);
            setText(6,item.getHeader_title());
        }
    }
}
