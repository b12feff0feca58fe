package ru.mivavik.agrikhno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import ru.mivavik.agrikhno.R;

/**
 * The tabs of the live stream (chat, users), with the users count in the users tab and the
 * stream's timer after the tabs.
 */
public class LiveStreamSlidingTabLayout extends DefaultSlidingTabLayout {
    private final TextView timerTextView;
    private ViewPager viewPager;

    public LiveStreamSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        timerTextView = new TextView(context);
        timerTextView.setGravity(Gravity.CENTER);
        timerTextView.setTextColor(ContextCompat.getColor(context, R.color.live_stream_view_pager_text_color));
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        super.setViewPager(viewPager);
        tabStrip.addView(timerTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /** Shows the count beside the title of the users tab, on the view's thread: the socket's thread calls it. */
    public void setUsersCountValue(int usersCount) {
        post(() -> getTab(1).setText(String.format("%s (%d)", viewPager.getAdapter().getPageTitle(1), usersCount)));
    }

    public TextView getLiveStreamTimerTextView() {
        return timerTextView;
    }
}
