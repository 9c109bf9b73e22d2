/*
 * Shows chat messages, picking a left or right layout by whether the message has a recipient. A
 * message with an empty getTo uses the left layout and a header from sender and date. One with a
 * recipient uses the right layout and a header from recipient and date.
 */
package com.tordatia.fastaxidriver.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.models.ChatMessage;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private final Context context;
    private final List<ChatMessage> MESSAGES;

    public MessageAdapter(Context context, List<ChatMessage> MESSAGES) {
        this.context = context;
        this.MESSAGES = MESSAGES;
    }

    @Override
    public int getCount() {
        return MESSAGES.size();
    }

    @Override
    public Object getItem(int position) {
        return MESSAGES.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the message's own id rather than its index, so an id keeps pointing to the same
        // message when the list changes.
        return MESSAGES.get(position).getId();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // While an inflater is available, convertView is replaced by a fresh inflation each time.
        // A reused row built from the other layout therefore never shows up on the wrong side.
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            if (MESSAGES.get(position).getTo().isEmpty()) {
                view = inflater.inflate(R.layout.adapter_list_item_message_left, null);
            } else {
                view = inflater.inflate(R.layout.adapter_list_item_message_right, null);
            }
        }

        TextView msgFromText = view.findViewById(R.id.msgFromTv);
        TextView msgText = view.findViewById(R.id.msgTextTv);

        String msgFrom;

        if (MESSAGES.get(position).getTo().isEmpty()) {
            msgFrom = context.getString(R.string.msgFromAdDate,
                    MESSAGES.get(position).getFrom(), MESSAGES.get(position).getDate());
        } else {
            msgFrom = context.getString(R.string.msgToAdDate,
                    MESSAGES.get(position).getTo(), MESSAGES.get(position).getDate());
        }

        msgFromText.setText(msgFrom);
        msgText.setText(MESSAGES.get(position).getText());

        return view;
    }
}
