/*
 * Backs a two-page live stream pager whose first page is the chat and whose second page is the
 * user list. Both fragments are created once with the adapter and returned both from getItem and
 * from the public getters, so callers reach the same instances the pager shows.
 */
package ru.mivavik.agrikhno.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ru.mivavik.agrikhno.fragments.live.LiveStreamChatFragment;
import ru.mivavik.agrikhno.fragments.live.LiveStreamUserListFragment;

public class LiveStreamPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Created as fields, so getItem always hands back the same objects instead of building new
     * ones.
     */
    private final LiveStreamChatFragment liveStreamChatFragment = new LiveStreamChatFragment();
    private final LiveStreamUserListFragment liveStreamUserListFragment = new LiveStreamUserListFragment();

    public LiveStreamPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return getLiveStreamChatFragment();
            case 1:
                return getLiveStreamUserListFragment();
            default:
                // getCount returns 2, so the pager only ever asks for positions 0 and 1.
                throw new IndexOutOfBoundsException("Only 0 and 1 index expected");
        }
    }

    public LiveStreamChatFragment getLiveStreamChatFragment() {
        return liveStreamChatFragment;
    }

    public LiveStreamUserListFragment getLiveStreamUserListFragment() {
        return liveStreamUserListFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @NonNull
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same 0 and 1 order as getItem; any other position gets an empty title.
        switch (position) {
            case 0:
                return "Чат";
            case 1:
                return "Пользователи";
            default:
                return "";
        }
    }
}
