/*
 * Builds each chat row from a ChatMessage. Tapping a failed own message marks it as sending,
 * redraws the list and passes it to the owning activity to send again.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;

/**
 * Chat rows: the text and its time; own messages sit on the right with their status, and a
 * failed one is sent again when tapped.
 */
public class MessageAdapter extends ArrayAdapter<ChatMessage> {

    private final MessagesActivity activity;

    public MessageAdapter(MessagesActivity activity) {
        // The base adapter fills tvMessage with the item's toString(); getView then overwrites it
        // with the message text.
        super(activity, R.layout.item_message, R.id.tvMessage);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ChatMessage message = getItem(position);
        TextView tvMessage = (TextView) row.findViewById(R.id.tvMessage);
        TextView tvStatus = (TextView) row.findViewById(R.id.tvStatus);
        tvMessage.setText(message.getMessage());
        tvMessage.setBackgroundResource(message.isSender() ? R.color.chat_own_background : R.color.chat_other_background);
        ((TextView) row.findViewById(R.id.tvTime)).setText(message.getTime());
        ((LinearLayout) row).setGravity(message.isSender() ? Gravity.END : Gravity.START);

        // Rows are recycled, so every path resets the status view and the click listener;
        // otherwise a reused row would keep a stale listener.
        if (!message.isSender()) {
            tvStatus.setVisibility(View.GONE);
            row.setOnClickListener(null);
            return row;
        }
        tvStatus.setVisibility(View.VISIBLE);
        // Status 2 shows as sending and 1 as delivered; any other value, 0 included, shows as
        // failed.
        switch (message.getStatus()) {
            case 2:
                tvStatus.setText(R.string.message_status_sending);
                break;
            case 1:
                tvStatus.setText(R.string.message_status_delivered);
                break;
            default:
                tvStatus.setText(R.string.message_status_failed);
                break;
        }
        if (message.getStatus() == 0) {
            // Setting status 2 before the redraw rebinds the row without a listener, so a second
            // tap cannot resend the same message.
            row.setOnClickListener(v -> {
                message.setStatus(2);
                notifyDataSetChanged();
                activity.reSendMessage(message);
            });
        } else {
            row.setOnClickListener(null);
        }
        return row;
    }
}
