/*
 * Chat screen for one booking. The booking id comes from saved state or the launch Intent, the
 * booking and its stored messages come from BookingStore, and the list adapter shows them. Sending
 * adds the message to the adapter, records it in BookingStore and sends a "chat" SocketRequest.
 * Incoming ChatMessage bus events for the same booking either update the status of a sent message
 * or append a received one. If the booking can't be found, the screen opens QUpMainActivity and
 * finishes before the adapter is set up.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;

import org.json.JSONObject;

import unnamed.BookingStore;
import unnamed.Booking;
import unnamed.ChatMessage;
import unnamed.DateUtils;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import unnamed.LogUtils;
import unnamed.MessageAdapter;
import unnamed.NotificationEvent;
import unnamed.SocketJsonFactory;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

public class MessagesActivity extends DriverActivity
{
	@BindView(R.id.lvMessage)
	ListView mListViewMessage;
    @BindView(R.id.edtContentMessage)
	EditText edtContentMessage;
    @BindView(R.id.btnSendMessage)
    ImageButton btnSendMessage;
	private MessageAdapter adapter;
	@Inject
	ActionBar actionBar;
	private Booking book;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initActionBar();

		// Saved state wins over the Intent, so a recreated screen keeps its booking;
		// onSaveInstanceState writes it under the same key.
		String bookId = savedInstanceState != null
				? savedInstanceState.getString("bookId")
				: getIntent().getStringExtra("bookId");
		book = BookingStore.getInstance(this).getBooking(bookId);
		if (book == null)
		{
			// The other methods use book, so with no booking the screen redirects and returns
			// early, skipping setupAdapter and the title.
			openActivity(QUpMainActivity.class, new NotificationEvent(1, false));
			finish();
			return;
		}

        setupAdapter();
		actionBar.setTitle(book.getPsgName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Expects book to be non-null, i.e. that onCreate found it.
        outState.putString("bookId", book.getBookId());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    private void setupAdapter()
    {
        adapter = new MessageAdapter(this);
        ArrayList<ChatMessage> list = BookingStore.getInstance(this).getMessages(book.getBookId());
        // A null list from the store leaves the adapter empty.
        if (list != null)
            adapter.addAll(list);

        mListViewMessage.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @OnTextChanged(R.id.edtContentMessage)
    void onTextChanged(CharSequence str)
    {
        // Shows the un-send drawable while the field is empty and the send drawable once it has
        // text.
        btnSendMessage.setImageResource(TextUtils.isEmpty(str) ? R.drawable.ic_action_un_send : R.drawable.ic_action_send);
    }
    
    @Subscribe
    public void updateMessage(ChatMessage msgReceive)
    {
        // Messages for any other booking are ignored.
        if (!book.getBookId().equals(msgReceive.getBookId()))
            return;

        if (msgReceive.isSender())
        {
            // For a message this side sent, only the status is copied onto the matching item
            // already in the adapter; if none matches (-1), the update is dropped.
            if (adapter.getPosition(msgReceive) != -1)
                adapter.getItem(adapter.getPosition(msgReceive)).setStatus(msgReceive.getStatus());
        }
        else
            adapter.add(msgReceive);
        adapter.notifyDataSetChanged();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
            // getCallingActivity is null unless this screen was started for a result; in that case
            // the main screen is opened before finishing.
            if (getCallingActivity() == null)
	            openActivity(QUpMainActivity.class);
		    finish();
		    return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.messages_activity;
	}

	@Override
	protected void onSocketResponse(String event, SocketResponse response)
	{
		
	}

    @Override
    public void onBackPressed()
    {
        if (getCallingActivity() == null)
            openActivity(QUpMainActivity.class);
        finish();
    }

    @OnClick(R.id.btnSendMessage)
    void onSendClick()
    {
        String msg = edtContentMessage.getText().toString();
        if (!TextUtils.isEmpty(msg))
        {
            String timeStamp = DateUtils.formatDate(DateUtils.formatDatePickUpTime(new Date()), this);
            // The id is "chat-", the booking id, "-" and the current millis, e.g.
            // "chat-42-<millis>"; the same id goes into the socket payload, and reSendMessage
            // reuses it.
            String messageId = "chat-" + book.getBookId() + "-" + System.currentTimeMillis();
            ChatMessage chatMessage = new ChatMessage(book.getBookId(),
                    messageId,
                    true,
                    msg,
                    timeStamp,
                    2);
            adapter.add(chatMessage);
            adapter.notifyDataSetChanged();
            BookingStore.getInstance(this).addMessageSend(chatMessage, book.getBookId());

            //send msg to socket
            JSONObject data = SocketJsonFactory.getJSONSendMessage(book.getPsgUserId(), book.getPsgFleetId(), book.getBookId(), book.getPsgPhone(), msg, messageId, book.getBookFrom());
            SocketRequest request = new SocketRequest(data, "chat", this);
            request.setMode(1);
            // The field is cleared only after the request is handed to callSocket.
            callSocket(request);
            //clear msg
            edtContentMessage.getText().clear();
        }
    }

    /**
     * Resends with the message's original id and text; it changes neither the adapter nor the
     * store, and any exception is only logged.
     */
    public void reSendMessage(ChatMessage chatMessage)
    {
        try
        {
            JSONObject data = SocketJsonFactory.getJSONSendMessage(book.getPsgUserId(), book.getPsgFleetId(), book.getBookId(), book.getPsgPhone(), chatMessage.getMessage(), chatMessage.getId(), book.getBookFrom());
            SocketRequest request = new SocketRequest(data, "chat", this);
            request.setMode(1);
            callSocket(request);
        }
        catch (Exception e)
        {
            LogUtils.printStackTrace(e);
        }
    }

    public Booking getBook() {
        return book;
    }
}
