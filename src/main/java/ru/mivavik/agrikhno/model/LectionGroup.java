package ru.mivavik.agrikhno.model;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.mivavik.agrikhno.fragments.TimeTableContentFragment;

/**
 * A group of lectures in the timetable: its title, its level (0 is the free level) and its
 * lectures.
 */
public class LectionGroup {

    private String title;
    private int level;
    private ArrayList<Lection> lections = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public int getLevel() {
        return level;
    }

    public ArrayList<Lection> getLections() {
        return lections;
    }

    /** The page that lists this group's lectures. */
    public Fragment createFragment() {
        return TimeTableContentFragment.newInstance(level, lections);
    }
}
