/*
 * Backs the question-and-answer pager with one tab per feed type, where each tab's fragment and
 * title come from its QAFeedType. The pager is empty until loadData adds the three fixed feeds for
 * a category, notifies the pager and reports success.
 */
package ru.mivavik.agrikhno.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.mivavik.agrikhno.model.QAFeedType;

public class QAPagerAdapter extends FragmentStatePagerAdapter {
    private final LoadDataCallBack loadDataCallBack;
    private final List<QAFeedType> qaFeedTypeList = new ArrayList<>();

    public QAPagerAdapter(@NonNull FragmentManager fm, LoadDataCallBack loadDataCallBack) {
        super(fm);
        this.loadDataCallBack = loadDataCallBack;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A new fragment is created each time the pager asks for a position.
        return qaFeedTypeList.get(position).createFragment();
    }

    @Override
    public int getCount() {
        return qaFeedTypeList.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return qaFeedTypeList.get(position).getTitle();
    }

    /**
     * Appends instead of replacing, so a second call doubles the tabs to six.
     */
    public void loadData(int questionCategoryId) {
        qaFeedTypeList.add(new QAFeedType("Новые", 1, questionCategoryId));
        qaFeedTypeList.add(new QAFeedType("Популярные", 2, questionCategoryId));
        qaFeedTypeList.add(new QAFeedType("Без ответа", 3, questionCategoryId));
        notifyDataSetChanged();
        loadDataCallBack.dataIsLoaded(0);
    }
}
