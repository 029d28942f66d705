/*
 * Hosts two fragments, one that creates or joins a room by name and one that lists public rooms.
 * Each submitted search query is forwarded to the rooms fragment. The fragments are added only on
 * a fresh start, because after recreation the fragment manager restores them itself.
 */
package com.cysalia.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.SearchView;

import com.cysalia.R;
import com.cysalia.view.fragment.FirebasePublicRoomsFragment;
import com.cysalia.view.fragment.InitInternetFragment;

/**
 * Internet rooms: create or join a room by name, and search the public ones.
 */
public class InternetActivity extends AppCompatActivity {

    /**
     * Takes the queries of the search box.
     */
    public interface SearchFragmentInteractionListener {
        void onSearchInteraction(String query);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.internet_layout);

        // Without this check, a rotation would stack a second copy of each fragment over the
        // restored ones.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.initContainer, InitInternetFragment.newInstance())
                    .add(R.id.roomsContainer, FirebasePublicRoomsFragment.newInstance())
                    .commit();
        }

        SearchView searchView = findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The fragment in roomsContainer must implement SearchFragmentInteractionListener,
                // or this cast throws on the first submit.
                SearchFragmentInteractionListener listener = (SearchFragmentInteractionListener)
                        getSupportFragmentManager().findFragmentById(R.id.roomsContainer);
                listener.onSearchInteraction(query);
                // Returning true tells the SearchView that the submit has been handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling, so queries
                // reach the fragment only on submit.
                return false;
            }
        });
    }
}
