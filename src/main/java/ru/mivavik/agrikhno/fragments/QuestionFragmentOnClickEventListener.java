/*
 * Callback contract for clicks in a question screen: onLinkClick receives a link's value and one
 * of the five type constants, and onClick receives a plain view click.
 */
package ru.mivavik.agrikhno.fragments;

import android.view.View;

public interface QuestionFragmentOnClickEventListener {

    int ARTICLE_LINK = 1;
    int ANSWER_LINK = 2;
    int OTHER_LINK = 3;
    int REGISTRATION_LINK = 4;
    int TIMETABLE_LINK = 5;

    void onLinkClick(String linkValue, int linkType);

    void onClick(View view);

}
