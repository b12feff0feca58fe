/*
 * Shows a scrolling list of live stream users and asks the parent fragment for more when the user
 * scrolls to the end. The adapter is made once in onCreate, attached to each newly created view in
 * onViewCreated, and exposed through its getter. Its loading flag keeps one request in flight at a
 * time. The parent fragment must be a LiveStreamFragment, because the scroll listener casts it to
 * one.
 */
package ru.mivavik.agrikhno.fragments.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.adapter.LiveStreamUserListRecyclerViewAdapter;

public class LiveStreamUserListFragment extends Fragment {

    /**
     * Created in onCreate rather than with the view, so the same adapter and its items outlive
     * view recreation.
     */
    private LiveStreamUserListRecyclerViewAdapter liveStreamUserListRecyclerViewAdapter;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        liveStreamUserListRecyclerViewAdapter = new LiveStreamUserListRecyclerViewAdapter( getContext() );
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        super.onCreateView( inflater, container, savedInstanceState );
        // Tags later crash reports with this fragment's class name.
        FirebaseCrashlytics.getInstance().setCustomKey( "fragment_name",
                getClass().getSimpleName() );
        return inflater.inflate( R.layout.live_stream_user_list_fragment, container, false );
    }

    @Override
    public void onViewCreated( @NonNull View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        RecyclerView recyclerView = view.findViewById( R.id.liveStreamUserListRecyclerView );
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // item changes skip a full relayout.
        recyclerView.setHasFixedSize( true );

        LinearLayoutManager layoutManager = new LinearLayoutManager( getActivity() );
        recyclerView.setLayoutManager( layoutManager );

        // set the custom adapter to the RecyclerView
        recyclerView.setAdapter( liveStreamUserListRecyclerViewAdapter  );

        recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled( @NonNull RecyclerView recyclerView, int dx, int dy ) {
                super.onScrolled( recyclerView, dx, dy );
                LiveStreamUserListRecyclerViewAdapter adapter =
                        (LiveStreamUserListRecyclerViewAdapter) recyclerView.getAdapter();
                LinearLayoutManager linearLayoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();

                // Fires when the last item is fully visible: with 20 items, last fully visible
                // position 19 gives 19 + 1 = 20. With an empty list the position is -1, so 0 == 0
                // also fires.
                if( recyclerView.getAdapter().getItemCount() ==
                        linearLayoutManager.findLastCompletelyVisibleItemPosition() + 1 ) {
                    // The flag is set before the request, so further scroll callbacks during
                    // loading do not send duplicate requests.
                    if( !adapter.isLoading() ) {
                        adapter.setLoading( true );
                        ( (LiveStreamFragment)getParentFragment() ).loadMoreUsers();
                    }
                }
            }
        } );
    }

    public LiveStreamUserListRecyclerViewAdapter getLiveStreamUserListRecyclerViewAdapter() {
        return liveStreamUserListRecyclerViewAdapter;
    }
}
