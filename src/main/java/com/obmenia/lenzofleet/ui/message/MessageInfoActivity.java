/*
 * Shows one message in full and lets the user like, dislike or delete it, or step through a list
 * of messages. onCreate reads the starting message, the list and the position from intent extras,
 * or only an id when opened from a push. initField then binds the views, getMessage loads the full
 * message on a background task, and setData fills the views with it. Like, dislike and delete each
 * run a RoboAsyncTask stored in the shared likeTask field, behind a cancellable progress dialog.
 * The liking and disliking flags let code change a check box without its listener sending a
 * request.
 */
package com.obmenia.lenzofleet.ui.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.Message;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.util.ToastUtils;
import com.obmenia.lenzofleet.widget.MessageDialog;
import com.obmenia.lenzofleet.widget.SureDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.RoboAsyncTask;

public class MessageInfoActivity extends BaseActivity implements View.OnClickListener {

    private ImageView img_pm;
    private TextView tv_date, tv_sender_name, tv_sender_role, tv_message_title, tv_liked, tv_disliked;
    private EditText et_message_body;

    private LinearLayout ll_sent, ll_received, ll_recipients;

    private LinearLayout ll_next, ll_prev;
    private CheckBox chb_liked, chb_disliked;

    /**
     * Message on screen; replaced by the server copy after each successful getMessage, and its id
     * is used by every request.
     */
    private Message currentMessage;

    /**
     * Messages the previous and next buttons walk through; stays an empty list when the intent has
     * no message_list.
     */
    private List<Message> messageList;
    /**
     * Index into messageList of the shown message; 0 unless the intent sets it.
     */
    private int select_message_pos;
    protected DisplayImageOptions options;
    /**
     * True unless message_from says false; initField uses it to decide which of the sent, received
     * and recipients sections to hide.
     */
    private boolean from_inbox = true;
    private SureDialog sureDialog;
    /**
     * One-shot guards: while one is false, the next change of its check box only resets it to true
     * and sends no request.
     */
    private boolean liking = true;
    private boolean disliking = true;
    /**
     * Set when a message_id_from_push extra arrives; hides list navigation and skips setResult
     * after a delete.
     */
    private boolean from_push = false;

    /**
     * Like/Dislike task
     */
    private RoboAsyncTask<Boolean> likeTask;

    @Inject
    private UdidProvider udidProvider;
    /**
     * Progress dialog for getMessage, created on the first load and reused for later ones.
     */
    private AlertDialog loadingDialog;
    private RoboAsyncTask<Message> asyncTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_info_view);
        initSureDialog(getString(R.string.quest_message_delete));

        // Avatar options: the default avatar for a missing or failing image, disk caching and a
        // rounded display.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.profile_avatar)
                .showImageOnFail(R.drawable.profile_avatar)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new RoundedBitmapDisplayer(100))
                .build();

        messageList = new ArrayList<Message>();
        if (getIntent().getExtras() != null) {

            if (getIntent().hasExtra("message_item"))
                currentMessage = (Message) getIntent().getSerializableExtra("message_item");

            if (getIntent().hasExtra("message_list"))
                messageList = (ArrayList<Message>) getIntent().getSerializableExtra("message_list");

            if (getIntent().hasExtra("select_message_position"))
                select_message_pos = getIntent().getIntExtra("select_message_position", -1);

            if (getIntent().hasExtra("message_from"))
                from_inbox = getIntent().getBooleanExtra("message_from", true);

            // This check runs after message_item, so a push id replaces that message; only the id
            // is known until getMessage loads the rest.
            if (getIntent().hasExtra("message_id_from_push")) {
                from_push = true;
                currentMessage = new Message(getIntExtra("message_id_from_push"));
            }

        }


        // Closes when the intent passed position -1 and the screen was not opened from a push; the
        // toast shows the push id extra. finish() only queues closing, so the setup below still
        // runs.
        if (select_message_pos == -1 && !from_push) {
            ToastUtils.show(this, String.valueOf(getIntExtra("message_id_from_push")));
            finish();
        }

        initActionBar(true, R.layout.job_header, R.string.empty_string);
        initField();
        // The loaded message replaces the one from the intent, so the views show server data such
        // as current like counts.
        getMessage(currentMessage.getId());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent rather than the one that first started
        // the activity.
        setIntent(intent);
        if (intent.hasExtra("message_id_from_push")) {
            from_push = true;
            currentMessage = new Message(getIntExtra("message_id_from_push"));
        }

        // Reloads when the new intent has a push id, or when from_push was already set by an
        // earlier intent; otherwise the screen stays as it is.
        if (from_push) {
            initField();
            getMessage(currentMessage.getId());
        }

    }

    /**
     * Copies currentMessage into the views and rewires both rating boxes; it runs after every
     * successful load, so every call resets that state.
     */
    private void setData() {
        if (currentMessage.getSender().getImage() != null)
            ImageLoader.getInstance().displayImage(currentMessage.getSender().getImage(), img_pm, options);
        else
            img_pm.setImageResource(R.drawable.profile_avatar);

        // getDimension already gives pixels for this screen's density.
        img_pm.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.promoter_image_size));
        img_pm.getLayoutParams().width = (int) (getResources().getDimension(R.dimen.promoter_image_size));

        tv_date.setText(ApiUtils.getDateToMessageInfo(currentMessage.getSent_time()));
        tv_sender_name.setText(currentMessage.getSender().getName());
        tv_sender_role.setText(ServiceUtils.getNormalRole(currentMessage.getSender().getRole()));
        tv_message_title.setText(currentMessage.getSubject());
        et_message_body.setText(currentMessage.getContent());

        // Labels read as the string resource followed by the count in brackets, e.g. a likes label
        // with 3 becomes "... (3)".
        tv_liked.setText(getString(R.string.likes) + " (" + currentMessage.getLiked_count() + ")");
        tv_disliked.setText(getString(R.string.dislikes) + " (" + currentMessage.getDisliked_count() + ")");


        // Listeners are removed before the boxes are reset and restored, so showing the stored
        // state sends no like or dislike request.
        chb_disliked.setOnCheckedChangeListener(null);
        chb_liked.setOnCheckedChangeListener(null);

        chb_liked.setChecked(false);
        chb_disliked.setChecked(false);

        // Liked wins when both flags are true, so at most one box is checked; a null flag counts
        // as false.
        if (currentMessage.getLiked() != null && currentMessage.getLiked())
            chb_liked.setChecked(true);
        else if (currentMessage.getDisliked() != null && currentMessage.getDisliked())
            chb_disliked.setChecked(true);

        ll_prev.setOnClickListener(this);
        ll_next.setOnClickListener(this);

        // The listeners return only after the state is restored; from then on each change sends a
        // request, unless its guard flag was cleared just before.
        chb_liked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (liking)
                    likeIt(isChecked);
                else
                    liking = true;
            }
        });


        chb_disliked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (disliking)
                    dislikeIt(isChecked);
                else
                    disliking = true;
            }
        });

        // Boxes stay disabled on the user's own messages, judged by comparing the sender id with
        // the id from PreferenceUtils.getUser().
        if (currentMessage.getSender().getId() == PreferenceUtils.getUser().getId()) {
            chb_disliked.setEnabled(false);
            chb_liked.setEnabled(false);
        } else {
            chb_disliked.setEnabled(true);
            chb_liked.setEnabled(true);
        }


    }


    /**
     * Здесь инициализируем вью
     */
    private void initField() {

        img_pm = finder.find(R.id.img_pm);
        tv_date = finder.find(R.id.tv_date);
        tv_sender_name = finder.find(R.id.tv_sender_name);
        tv_sender_role = finder.find(R.id.tv_sender_role);
        tv_message_title = finder.find(R.id.tv_message_title);
        et_message_body = finder.find(R.id.et_message_body);

        tv_liked = finder.find(R.id.tv_liked);
        tv_disliked = finder.find(R.id.tv_disliked);
        ll_sent = finder.find(R.id.ll_sent);
        ll_received = finder.find(R.id.ll_received);
        ll_recipients = finder.find(R.id.ll_recipients);
        ll_prev = finder.find(R.id.ll_prev);
        ll_next = finder.find(R.id.ll_next);

        chb_liked = finder.find(R.id.chb_liked);
        chb_disliked = finder.find(R.id.chb_disliked);


        // Both boxes start disabled, so nothing can be rated before setData has the loaded
        // message.
        chb_disliked.setEnabled(false);
        chb_liked.setEnabled(false);


        if (from_push) {
            ll_next.setVisibility(View.GONE);
            ll_prev.setVisibility(View.GONE);
        }

        // Inbox view hides the recipients and sent sections; otherwise only the received section
        // is hidden.
        if (from_inbox) {
            ll_recipients.setVisibility(View.GONE);
            ll_sent.setVisibility(View.GONE);
        } else {
            ll_received.setVisibility(View.GONE);
        }

        ll_recipients.setOnClickListener(this);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_info_menu, menu);
        return true;
    }

    /**
     * Returns true for every item; delete only opens the confirmation, and only its yes answer
     * runs deleteIt.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.m_delete:
                sureDialog.show();
                break;

            default:
                break;
        }
        return true;
    }


    /**
     * Sends the rating request after the like box changes and puts the box back on failure. The
     * request passes the message id and true whatever like is; like only steers the success
     * handling. Cancelling the dialog cancels whatever task likeTask holds at that moment.
     */
    private void likeIt(final boolean like) {
        final AlertDialog loadingLike = LightProgressDialog.create(MessageInfoActivity.this, R.string.liking);

        loadingLike.setCancelable(true);
        loadingLike.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (likeTask != null)
                    likeTask.cancel(true);
            }
        });
        loadingLike.show();

        likeTask = new RoboAsyncTask<Boolean>(this) {
            @Override
            public Boolean call() throws Exception {
                DefaultClient client = new DefaultClient(udidProvider);
                return new PublicService(client).likeDislike(currentMessage.getId(), true);
            }

            @Override
            protected void onSuccess(Boolean aBoolean) throws Exception {
                // After a successful like, a checked dislike box is cleared with disliking=false
                // first, so that uncheck only resets the flag and sends no dislike request.
                if (aBoolean)
                    if (like) {
                        if (chb_disliked.isChecked()) {
                            disliking = false;
                            chb_disliked.setChecked(false);
                        }
                    }
                super.onSuccess(aBoolean);
            }


            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // The server did not record it, so the box goes back without a new request.
                liking = false;
                chb_liked.setChecked(!like);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Dismissed in onFinally so the dialog closes after both success and failure.
                loadingLike.dismiss();
                super.onFinally();
            }
        };
        likeTask.execute();
    }

    /**
     * Deletes the message on the server. On a true result the activity closes, and when not opened
     * from a push it returns RESULT_OK with the id under message_item. A false result leaves the
     * screen open. The task goes into likeTask, so this dialog's cancel reaches whichever task was
     * stored there last.
     */
    private void deleteIt() {
        final AlertDialog loadingDelete = LightProgressDialog.create(MessageInfoActivity.this, R.string.deleting);

        loadingDelete.setCancelable(true);
        loadingDelete.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (likeTask != null)
                    likeTask.cancel(true);
            }
        });
        loadingDelete.show();

        likeTask = new RoboAsyncTask<Boolean>(this) {
            @Override
            public Boolean call() throws Exception {
                DefaultClient client = new DefaultClient(udidProvider);
                return new PublicService(client).deleteMessage(currentMessage.getId());
            }

            @Override
            protected void onSuccess(Boolean aBoolean) throws Exception {
                if (aBoolean) {
                    if (!from_push)
                        setResult(RESULT_OK, new Intent().putExtra("message_item", currentMessage.getId()));
                    finish();
                }
                super.onSuccess(aBoolean);
            }


            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                loadingDelete.dismiss();
                super.onFinally();
            }
        };
        likeTask.execute();
    }

    /**
     * Built once in onCreate; the menu's delete item only shows it, and a yes answer starts
     * deleteIt.
     */
    private void initSureDialog(String message) {
        sureDialog = new SureDialog(this, getString(R.string.delete_header), message);
        sureDialog.setmItemClickListener(new SureDialog.OnActionItemClickListener() {

            @Override
            public void onItemClick(boolean yes) {
                if (yes)
                    deleteIt();
            }
        });
    }

    /**
     * Mirror of likeIt with false in the request. On success with dislike set, a checked like box
     * is cleared with liking=false so that uncheck sends no like request.
     */
    private void dislikeIt(final boolean dislike) {
        final AlertDialog loadingDislike = LightProgressDialog.create(MessageInfoActivity.this, R.string.disliking);

        loadingDislike.setCancelable(true);
        loadingDislike.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (likeTask != null)
                    likeTask.cancel(true);
            }
        });
        loadingDislike.show();

        likeTask = new RoboAsyncTask<Boolean>(this) {
            @Override
            public Boolean call() throws Exception {
                DefaultClient client = new DefaultClient(udidProvider);
                return new PublicService(client).likeDislike(currentMessage.getId(), false);
            }

            @Override
            protected void onSuccess(Boolean aBoolean) throws Exception {
                if (aBoolean)
                    if (dislike) {
                        if (chb_liked.isChecked()) {
                            liking = false;
                            chb_liked.setChecked(false);
                        }
                    }
                super.onSuccess(aBoolean);
            }


            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // Guard is cleared first, so putting the box back does not send another dislike
                // request.
                disliking = false;
                chb_disliked.setChecked(!dislike);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                loadingDislike.dismiss();
                super.onFinally();
            }
        };
        likeTask.execute();
    }

    /**
     * Loads the full message by id in the background and shows it through setData. A null result
     * closes the activity, and an exception opens showError. The id is narrowed to int for the
     * service call. Each call replaces asyncTask, so the dialog's cancel only reaches the latest
     * load.
     */
    private void getMessage(final long id) {

        // Dialog is created once; later loads just show it again if it is hidden.
        if (loadingDialog == null) {
            loadingDialog = LightProgressDialog.create(this, R.string.base_loading);
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (asyncTask != null)
                        asyncTask.cancel(true);
                }
            });
            loadingDialog.show();
        } else {
            if (!loadingDialog.isShowing())
                loadingDialog.show();
        }

        asyncTask = new RoboAsyncTask<Message>(this) {
            @Override
            public Message call() throws Exception {
                DefaultClient client = new DefaultClient(udidProvider);
                return new PublicService(client).getMessage((int) id);
            }

            @Override
            protected void onSuccess(Message message) throws Exception {
                super.onSuccess(message);
                if (message != null) {
                    currentMessage = message;
                    setData();
                } else {
                    finish();
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                showError(e.getMessage());
            }

            @Override
            protected void onFinally() throws RuntimeException {
                loadingDialog.dismiss();
                super.onFinally();
            }
        };

        asyncTask.execute();
    }

    /**
     * Запускаем диалог с ошибкой.
     *
     * @param error текст ошибки
     */
    private void showError(String error) {
        // The dialog cannot be cancelled, and dismissing it closes the activity, so after a load
        // error the user leaves this screen.
        final MessageDialog show_dialog = new MessageDialog(this, getString(R.string.error), error);
        show_dialog.setCancelable(false);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                finish();
            }
        });
        show_dialog.show();
    }

    /**
     * Moves select_message_pos one step and loads that entry. With 5 messages: at position 4, next
     * sees 5 >= 5 and only shows a toast; at position 0, previous sees -1 < 0 and only shows a
     * toast; at 1 it moves to 0.
     */
    private void onNextPrev(boolean next) {

        if (next) {
            if (select_message_pos + 1 >= messageList.size()) {
                ToastUtils.show(this, R.string.last_item);
                return;
            }
            select_message_pos++;
        } else {
            if (select_message_pos - 1 != 0 && (select_message_pos - 1 < 0)) {
                ToastUtils.show(this, R.string.first_item);
                return;
            }
            select_message_pos--;
        }

        getMessage(messageList.get(select_message_pos).getId());
        // The entry is marked read in messageList as soon as its load starts, before the result
        // arrives.
        messageList.get(select_message_pos).setRead(true);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_recipients:
                // The whole currentMessage goes under message_item, which the recipients screen
                // needs or it closes.
                Intent intent = new Intent(this, MessageRecipientsListActivity.class);
                intent.putExtra("message_item", currentMessage);
                startActivity(intent);
                break;

            case R.id.ll_prev:
                onNextPrev(false);
                break;

            case R.id.ll_next:
                onNextPrev(true);
                break;
        }
    }
}
