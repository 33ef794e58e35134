/*
 * Shows the recipients of the message passed as message_item through a list fragment declared in
 * the layout, and closes when no message is given.
 */
package com.obmenia.lenzofleet.ui.message;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.Message;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.widget.MessageDialog;

public class MessageRecipientsListActivity extends BaseActivity {

    private MessageRecipientsListFragment listFragment;
    public Message message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_repcipients_acitivty_view);


        initActionBar(true, R.layout.job_header, R.string.message_recipients_header);

        if (getIntent().hasExtra("message_item"))
            message = getSerializableExtra("message_item");


        // finish() only queues closing, so the fragment lookup below still runs.
        if (message == null)
            finish();


        // The fragment comes from the layout under android.R.id.list; this activity does not
        // create it.
        listFragment = (MessageRecipientsListFragment) getSupportFragmentManager().findFragmentById(android.R.id.list);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the screen; every item returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return true;
    }


    /**
     * Запускаем диалог с ошибкой.
     *
     * @param error текст ошибки
     */
    private void showError(String error) {
        // Cancelable, and its dismiss listener does nothing, so the activity stays open after an
        // error.
        final MessageDialog show_dialog = new MessageDialog(this, getString(R.string.error), error);
        show_dialog.setCancelable(true);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {

            }
        });
        show_dialog.show();
    }
}
