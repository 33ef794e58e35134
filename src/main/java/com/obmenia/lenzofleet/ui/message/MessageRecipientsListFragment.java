/*
 * Builds its list from the host activity's message rather than the network. The loader parses the
 * recipient JSON into User objects, and the adapter shows each user's name and role with the row
 * checkbox hidden. Pull-to-refresh is off because reloading would only parse the same text again.
 */
package com.obmenia.lenzofleet.ui.message;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.loader.ThrowableLoader2;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.ui.ItemListFragment;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.widget.ObmeniaTypeAdapter;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recipients carried by the host activity's message: its "recipient" text holds the
 * JSON array of the recipient users.
 */
public class MessageRecipientsListFragment extends ItemListFragment<User> {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView.setText(getString(R.string.you_do_not_have_any) + " " + getString(R.string.em_recipients));
        ll_swipe_refresh.setEnabled(false);
    }

    @Override
    public Loader<List<User>> onCreateLoader(int id, Bundle args) {
        return new ThrowableLoader2<List<User>>(getActivity(), items) {
            @Override
            public List<User> loadData() throws Exception {
                List<User> users = new ArrayList<>();
                // Requires a MessageRecipientsListActivity host; under any other host this cast
                // throws ClassCastException.
                String recipient = ((MessageRecipientsListActivity) getActivity()).message.getRecipient();
                // A null or empty recipient gives an empty list, which shows the empty text. Text
                // that is not a JSON array throws out of loadData.
                if (!TextUtils.isEmpty(recipient)) {
                    JSONArray jsonArray = new JSONArray(recipient);
                    // Each array element must be a JSON object, or getJSONObject throws.
                    for (int i = 0; i < jsonArray.length(); i++)
                        users.add(new User(jsonArray.getJSONObject(i)));
                }
                return users;
            }
        };
    }

    @Override
    protected SingleTypeAdapter<User> createAdapter(List<User> items) {
        ObmeniaTypeAdapter<User> adapter = new ObmeniaTypeAdapter<User>(getActivity().getLayoutInflater(), R.layout.compose_recipients_item_view) {
            @Override
            protected int[] getChildViewIds() {
                return new int[]{R.id.cb_message, R.id.tv_name, R.id.tv_promoter_role};
            }

            @Override
            protected void update(int position, User item) {
                // Indexes follow getChildViewIds: 0 is the checkbox, hidden because this list only
                // displays recipients, 1 the name and 2 the role.
                setGone(0, true);
                setText(1, item.getName());
                // The raw role is passed through ServiceUtils.getNormalRole before it is shown.
                setText(2, ServiceUtils.getNormalRole(item.getRole()));
            }
        };
        adapter.setItems(items);
        return adapter;
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_users;
    }
}
