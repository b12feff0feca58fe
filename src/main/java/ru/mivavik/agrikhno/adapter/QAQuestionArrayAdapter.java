/*
 * Shows each answer to a question as a list row with the author's name and avatar, the answer's
 * HTML text, its like count and its date. getView reuses rows through a holder kept in the view
 * tag, turns the answer HTML into spans and replaces each link span, so a tapped link goes to the
 * shared listener with a link kind instead of opening a browser. Taps on a row and on its answer
 * text go to the same listener. That listener is called from every row and link without a null
 * check, so the constructor needs a non-null one.
 */
package ru.mivavik.agrikhno.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.devspark.robototextview.widget.RobotoTextView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.fragments.QuestionFragmentOnClickEventListener;
import ru.mivavik.agrikhno.model.Answer;

public class QAQuestionArrayAdapter extends ArrayAdapter<Answer> {

    /**
     * Built once from the adapter's context and reused to inflate every new row.
     */
    private LayoutInflater inflater;
    /**
     * Receives row taps, answer text taps and classified link taps from all rows.
     */
    private QuestionFragmentOnClickEventListener onClickEventListener;
    // Matches the last number in a link
    private Pattern pattern = Pattern.compile("\\d+(?!.*\\d+)");

    /**
     * The resource argument only reaches the superclass; getView inflates its own row layout.
     */
    public QAQuestionArrayAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Answer> questions, QuestionFragmentOnClickEventListener onClickEventListener) {
        super(context, resource, questions);
        inflater = LayoutInflater.from(context);
        this.onClickEventListener = onClickEventListener;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a row is inflated and its
        // holder is attached as the tag. Recycled rows reuse that tag and skip the view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.qa_question_list_item, parent, false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Answer answer = getItem(position);
        SpannableStringBuilder answerText;

        // From API 24 the one-argument Html.fromHtml is deprecated; FROM_HTML_MODE_LEGACY asks for
        // the same legacy parsing, so both branches produce the same spans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            answerText = createSpannableStringBuilderFromHTML(Html.fromHtml(answer.getAnswer(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            answerText = createSpannableStringBuilderFromHTML(Html.fromHtml(answer.getAnswer()));
        }

        holder.userName.setText(answer.getUser().getName());
        holder.qaAnswerText.setText(answerText);
        // ClickableSpan only gets taps when the TextView has a movement method. Without this line
        // the rewritten links would do nothing.
        holder.qaAnswerText.setMovementMethod(LinkMovementMethod.getInstance());
        holder.qaQuestionLikeCount.setText(String.valueOf(answer.getLikeCount()));
        holder.qaQuestionDate.setText(answer.getAdded());

        String userAvatarUrl = answer.getUser().getAvatar();
        if(userAvatarUrl.startsWith("//")) {
            userAvatarUrl = "https:" + userAvatarUrl;
        }

        Picasso.get().load(userAvatarUrl).noFade().into(holder.avatar);

        // The click listener is set again on every bind, so a recycled row always forwards to the
        // current listener.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickEventListener.onClick(view);
            }
        });

        // Once a movement method is set, the TextView is clickable and takes taps on the answer
        // text itself. It needs its own listener, or those taps would never reach the row's.
        holder.qaAnswerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickEventListener.onClick(view);
            }
        });

        return convertView;
    }

    /**
     * Swaps every URLSpan for a ClickableSpan over the same range with the same flags. Kinds
     * passed to the listener: ARTICLE_LINK is a library path, ANSWER_LINK an answer number,
     * OTHER_LINK the full URL, and REGISTRATION_LINK and TIMETABLE_LINK carry null.
     */
    private SpannableStringBuilder createSpannableStringBuilderFromHTML(CharSequence html) {
        // Copying into a SpannableStringBuilder gives a mutable text of the same length, so spans
        // can be added and removed.
        SpannableStringBuilder sb = new SpannableStringBuilder(html);
        // getSpans returns an array, so adding and removing spans inside the loop does not change
        // what is iterated.
        URLSpan[] urls = sb.getSpans(0, html.length(), URLSpan.class);
        for(URLSpan span : urls) {
            String spanUrl = span.getURL();
            final int start = sb.getSpanStart(span);
            final int end = sb.getSpanEnd(span);
            final int flags = sb.getSpanFlags(span);

            // Link URLs get the same "//" to "https:" rewrite as avatars, so classification and
            // OTHER_LINK see a full URL.
            if(spanUrl.startsWith("//")) {
                spanUrl = "https:" + spanUrl;
            }

            // spanUrl is reassigned above, so the anonymous span needs this final copy to capture
            // it.
            final String url = spanUrl;

            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The branches are checked in order and the first match wins. A URL containing
                    // both "/biblioteka/" and "otvet" is treated as an article link.
                    if (url.contains("/biblioteka/")) {
                        String urlLocalPart = url.substring(url.indexOf("biblioteka"));
                        if (StringUtils.countMatches(urlLocalPart, "/") > 1) {
                            return;
                        }

                        onClickEventListener.onLinkClick(urlLocalPart, QuestionFragmentOnClickEventListener.ARTICLE_LINK);
                    } else if (url.contains("portal.example/otvet/")) {
                        // For ".../otvet/4521/" the match is "4521". If the URL has no digits,
                        // find fails and the tap is dropped.
                        Matcher matcher = pattern.matcher(url);
                        if (matcher.find()) {
                            onClickEventListener.onLinkClick(matcher.group(0), QuestionFragmentOnClickEventListener.ANSWER_LINK);
                        }
                    } else if (url.contains("besplatnye-treningi")) {
                        onClickEventListener.onLinkClick(null, QuestionFragmentOnClickEventListener.REGISTRATION_LINK);
                    } else if (url.contains("portal.example/raspisanie")) {
                        onClickEventListener.onLinkClick(null, QuestionFragmentOnClickEventListener.TIMETABLE_LINK);
                    } else {
                        onClickEventListener.onLinkClick(url, QuestionFragmentOnClickEventListener.OTHER_LINK);
                    }
                }
            };
            // The new span takes the old span's start, end and flags, so the link keeps its exact
            // range. Removing the URLSpan stops its own click handler from opening the URL as
            // well.
            sb.setSpan(clickable, start, end, flags);
            sb.removeSpan(span);
        }
        return sb;
    }

    /**
     * Holds the row's views, found once when the row is inflated, so binding does not search the
     * view tree again.
     */
    private static class ViewHolder {
        private final ImageView avatar;
        private final RobotoTextView userName;
        private final RobotoTextView qaAnswerText;
        private final RobotoTextView qaQuestionLikeCount;
        private final RobotoTextView qaQuestionDate;

        private ViewHolder(View view) {
            avatar = view.findViewById(R.id.qaUserAvatar);
            userName = view.findViewById(R.id.qaUserName);
            qaAnswerText = view.findViewById(R.id.qaAnswerText);
            qaQuestionLikeCount = view.findViewById(R.id.qaQuestionLikeCount);
            qaQuestionDate = view.findViewById(R.id.qaQuestionDate);
        }
    }

}
