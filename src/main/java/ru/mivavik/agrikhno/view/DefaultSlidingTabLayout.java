/*
 * Builds a horizontally scrolling row of text tabs from a ViewPager's adapter, one tab per page,
 * and keeps the tab of the shown page marked. setViewPager clears the strip, adds a TextView per
 * page whose tap sets the pager's current item, then registers a page-change listener and marks
 * the current item at once. markSelected restyles every child of the strip and scrolls to the
 * selected tab. Subclasses reach the strip through tabStrip and getTab.
 */
package ru.mivavik.agrikhno.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.mivavik.agrikhno.R;

/**
 * A strip of tabs above a ViewPager, one per page, titled by the pager's adapter. Tapping a tab
 * shows its page; the tab of the page shown is marked.
 */
public class DefaultSlidingTabLayout extends HorizontalScrollView {
    /**
     * The scroll view's only child. Tabs sit in page order, so a child's index is its page
     * position, and getTab casts every child to TextView, so any view a subclass appends must be
     * one.
     */
    protected final LinearLayout tabStrip;

    public DefaultSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabStrip = new LinearLayout(context);
        // Wrap-content width lets the strip grow wider than this view, which is what gives the
        // scroll view something to scroll.
        addView(tabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        // Clearing first lets the strip be rebuilt for another pager or adapter without keeping
        // the old tabs.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp in pixels, truncated: at density 2.0 this gives 24 px on each side of a tab.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        // The pager must already have its adapter, since getAdapter's result is used without a
        // check.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            // A final copy of the index for the click lambda, which can only capture effectively
            // final locals.
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected(position);
            }
        });
        // The listener only reports later page changes, so the page shown now is marked here.
        markSelected(viewPager.getCurrentItem());
    }

    protected TextView getTab(int position) {
        return (TextView) tabStrip.getChildAt(position);
    }

    /**
     * For 3 tabs and selected 1, tab 1 gets the selected color and bold, tabs 0 and 2 the plain
     * color and normal weight, and the strip scrolls to tab 1's left edge.
     */
    private void markSelected(int selected) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = getTab(i);
            tab.setTextColor(ContextCompat.getColor(getContext(), i == selected ? R.color.tab_selected_text_color : R.color.tab_text_color));
            tab.setTypeface(null, i == selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        // A position with no child, e.g. 3 with 3 tabs, marks no tab and skips the scroll.
        if (selected < tabStrip.getChildCount()) {
            smoothScrollTo(tabStrip.getChildAt(selected).getLeft(), 0);
        }
    }
}
