/*
 * Shows live stream chat messages as lines of the form [ name ] : text, with the name part in
 * Roboto Medium and a colour chosen from each message's style. Messages come from the list
 * returned by getMessageList. Callers fill that list directly and must then notify the adapter,
 * because this class never changes the list or announces changes to it.
 */
package ru.mivavik.agrikhno.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.robototextview.RobotoTypefaces;
import com.devspark.robototextview.style.RobotoTypefaceSpan;
import com.devspark.robototextview.widget.RobotoTextView;

import java.util.ArrayList;
import java.util.List;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.live.model.Message;

public class LiveStreamChatRecyclerViewAdapter extends RecyclerView.Adapter<LiveStreamChatRecyclerViewAdapter.ViewHolder> {
    private List<Message> messageList = new ArrayList<>();
    /**
     * One span instance, built once, is attached to every message's text.
     */
    private final RobotoTypefaceSpan robotoTypefaceSpan;
    private final int defaultChatItemColor;
    private final int colorPrimary;

    public LiveStreamChatRecyclerViewAdapter(Context context) {
        robotoTypefaceSpan = new RobotoTypefaceSpan(context, RobotoTypefaces.TYPEFACE_ROBOTO_MEDIUM);
        defaultChatItemColor = ContextCompat.getColor(context, R.color.live_stream_chat_text_color);
        colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_stream_chat_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message message = messageList.get(position);
        Spannable spannable = new SpannableString(String.format("[ %s ] : %s", message.getuN(), message.getMsg()));
        // The span runs from 0 to the name length plus 6, which covers the brackets, spaces and
        // colon. For name Ann the text is [ Ann ] : hi and the span ends at 3 + 6 = 9, just after
        // the colon.
        spannable.setSpan(robotoTypefaceSpan, 0, message.getuN().length() + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.chatItem.setText(spannable);
        // Only a style of exactly FF011B gets the primary colour; anything else, including null,
        // resets to the default colour so recycled rows do not keep the primary one.
        if ("FF011B".equals(message.getStyle())) {
            holder.chatItem.setTextColor(colorPrimary);
        } else {
            holder.chatItem.setTextColor(defaultChatItemColor);
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        final RobotoTextView chatItem;

        public ViewHolder(View itemView) {
            super(itemView);
            chatItem = itemView.findViewById(R.id.liveStreamChatItem);
        }
    }

    public List<Message> getMessageList() {
        return messageList;
    }
}
