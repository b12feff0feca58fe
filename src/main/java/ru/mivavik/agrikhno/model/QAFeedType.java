/*
 * Immutable value holding a title, a type and a category id; only the type and the category id are
 * forwarded when a fragment is made.
 */
package ru.mivavik.agrikhno.model;

import androidx.fragment.app.Fragment;

import ru.mivavik.agrikhno.fragments.QuestionsAndAnswersCategoryFragment;

public class QAFeedType {
    private final String title;
    private final int type;
    private final int questionCategoryId;

    public QAFeedType(String title, int type, int questionCategoryId) {
        this.title = title;
        this.type = type;
        this.questionCategoryId = questionCategoryId;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    /**
     * The title is not passed on, so two instances that differ only in title give fragments built
     * from the same arguments.
     */
    public Fragment createFragment() {
        return QuestionsAndAnswersCategoryFragment.newInstance(type, questionCategoryId);
    }
}
