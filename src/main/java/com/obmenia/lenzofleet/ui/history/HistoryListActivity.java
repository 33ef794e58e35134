/*
 * Lists one row per day since a promoter's project started, and opens HistoryDetailListActivity
 * for the tapped day. The promoter arrives as a Serializable intent extra. initField derives the
 * day labels and the matching per-day query strings from the project's start date, the promoter id
 * and the project id. Rows are History placeholders that carry only the day text. A click passes
 * the query and the label at the same position to the detail screen.
 */
package com.obmenia.lenzofleet.ui.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.History;
import com.obmenia.lenzofleet.core.domain.Promoter;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.widget.ListViewScrolls;

import java.util.ArrayList;
import java.util.List;

public class HistoryListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private HistoryListAdapter adapter;

    private Promoter promoter;

    /**
     * The day labels and params are parallel lists: entry i of each describes the same day, and
     * onItemClick indexes both with the clicked position.
     */
    private List<String> days;
    private List<String> params;


    private ListViewScrolls listViewScrolls;

    private TextView tv_title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_list_view);

        initActionBar(true, R.layout.job_header, R.string.promoter_history_header);
        // Without the "promoter_source" extra the activity finishes. The null check below also
        // covers an intent with no extras at all, and it returns so that initField never sees a
        // null promoter.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("promoter_source")) {
                this.promoter = (Promoter) getIntent().getSerializableExtra("promoter_source");
            }
            else
                finish();
        }
        if (promoter == null) {
            finish();
            return;
        }
        initField();
    }


    private void initField() {
        listViewScrolls = finder.find(R.id.list);
        listViewScrolls.setOnItemClickListener(this);
        tv_title = finder.find(R.id.tv_title);
        tv_title.setText(promoter.getProject().getName());

        this.days = ApiUtils.getDayFromToDay(promoter.getProject().getStart_date());
        this.params = ApiUtils.getHistoryListParam(promoter.getProject().getStart_date(), promoter.getId(), (int) promoter.getProject().getId());
        // An empty day list finishes the activity, and the loop then builds an empty adapter.
        if (days.size() == 0)
            finish();
        List<History> list = new ArrayList<History>();
        for (int i = 0; i < days.size(); ++i) {
            // Only the time is set on these placeholder entries, which HistoryListAdapter renders
            // as the day rows.
            History history = new History();
            history.setTime(days.get(i));
            list.add(history);
        }
        adapter = new HistoryListAdapter(this, list);
        listViewScrolls.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(HistoryListActivity.this, HistoryDetailListActivity.class);
        // The param becomes the detail screen's query suffix and the day label becomes its header.
        intent.putExtra("history_param", params.get(position));
        intent.putExtra("history_header", days.get(position));
        startActivity(intent);
    }
}
