/*
 * Entry screen where the signed-in user creates a room or joins one by name, next to a list of
 * rooms stored locally. Both buttons take the trimmed name, hide the keyboard, replace the content
 * with a progress bar and start a RoomCreator or RoomJoiner thread; tapping a listed room starts a
 * RoomJoiner for its name. Each thread attaches a one-shot value listener to the room node, and a
 * room counts as existing exactly when it has an admins child. On success the resulting
 * InternetConfig is stored in LocalContext, the room is saved through FirebaseManagementService
 * and added to the adapter's list, and InternetDeviceActivity is started. onResume sends the user
 * to LoginActivity when nobody is signed in, and both threads read the current user's name and
 * email from FirebaseAuth.
 */
package com.cysalia.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.cysalia.R;
import com.cysalia.domain.FirebaseRoom;
import com.cysalia.service.FirebaseManagementService;
import com.cysalia.utils.FirebaseHelper;
import com.cysalia.utils.InternetConfig;
import com.cysalia.utils.LocalContext;
import com.cysalia.view.InternetDeviceActivity;
import com.cysalia.view.LoginActivity;

import java.util.List;

/**
 * Fragment to initialize work of application with Internet service.
 */
public class InitInternetFragment extends Fragment {

    /**
     * Local room storage; set in onCreate and used both to fill the list and to save rooms after a
     * successful create or join.
     */
    private FirebaseManagementService firebaseMS;
    /**
     * Single name field shared by the create and join buttons; also used as the anchor view for
     * Snackbars shown from listener callbacks.
     */
    private EditText createRoomNameET;
    private ListView list;
    /**
     * Its list is the same object the threads append to after creating or joining a room.
     */
    private RoomsAdapter adapter;

    /**
     * content and progressView are swapped while a create or join is pending and swapped back when
     * it ends.
     */
    private View content;
    private View progressView;

    /**
     * Attaches an empty arguments bundle, so getArguments() is non-null for instances made here.
     */
    public static InitInternetFragment newInstance() {
        InitInternetFragment fragment = new InitInternetFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

        }

        // Needs getActivity(), so it is fetched here once the fragment is attached, before
        // onCreateView uses it.
        firebaseMS = FirebaseManagementService.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // checks authorize. If not authorized intent to Login
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Runs on every resume; LoginActivity is started on top, and this fragment stays in place
        // for when the user returns.
        if (auth.getCurrentUser() == null) {
            // not signed in
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            startActivity(loginIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_init_internet, container, false);

        content = view.findViewById(R.id.content);
        progressView = view.findViewById(R.id.progressBar);
        createRoomNameET = view.findViewById(R.id.createRoomName);

        view.findViewById(R.id.createRoomBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed first, so a name of only spaces counts as empty and shows the
                // fill-name Snackbar instead of creating a room.
                String name = createRoomNameET.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Snackbar.make(v, R.string.fill_name_field, Snackbar.LENGTH_SHORT).show();
                } else {
                    //hide keyboard
                    InputMethodManager imm = (InputMethodManager) v.getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Closes the soft keyboard before the content is hidden and the progress bar
                    // takes its place.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    content.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);

                    // room creator
                    new RoomCreator(v.getContext(), name).start();
                }
            }
        });

        view.findViewById(R.id.joinRoomBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Join reads the same field as create, so the name typed for one action can also
                // be used for the other.
                String name = createRoomNameET.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Snackbar.make(v, R.string.fill_name_field, Snackbar.LENGTH_SHORT).show();
                } else {
                    //hide keyboard
                    InputMethodManager imm = (InputMethodManager) v.getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    content.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);

                    // room joiner
                    new RoomJoiner(v.getContext(), name).start();
                }
            }
        });

        list = view.findViewById(R.id.list);

        // This list becomes the adapter's backing list; rooms saved later are appended to it
        // through getRooms().
        List<FirebaseRoom> rooms = firebaseMS.getAllRooms();

        adapter = new RoomsAdapter(rooms);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //get selected items
                FirebaseRoom room = (FirebaseRoom) parent.getAdapter().getItem(position);

                // Only a non-null item leads to a join; the list row's name is used as the room
                // name.
                if (room != null) {
                    content.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);

                    // room joiner
                    new RoomJoiner(view.getContext(), room.getName()).start();
                }
            }
        });


        return view;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////       Threads       /////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Joins room
     */
    private class RoomJoiner extends Thread {
        /**
         * Kept to reach LocalContext and to build the InternetDeviceActivity intent when the join
         * succeeds.
         */
        private Context context;
        private String name;

        public RoomJoiner(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        /**
         * The thread only registers the listener and ends; the actual work happens in the
         * callbacks, which the Firebase Realtime Database delivers on the main thread, so the view
         * changes in them run on the UI thread.
         */
        public void run() {
            final DatabaseReference roomRef = FirebaseHelper.getInstance().getRoom(name);
            roomRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot roomSnapshot) {
                    // Detached first, so the room is evaluated once from this snapshot and later
                    // changes to the node do not run the join again.
                    roomRef.removeEventListener(this);

                    // A name with no room behind it yields a snapshot without an admins child and
                    // ends in the room-not-exists Snackbar.
                    if (roomSnapshot.hasChild(FirebaseHelper.PARAM_ADMINS)) {
                        // getCurrentUser() is dereferenced directly, so this path expects a
                        // signed-in user, which onResume steers toward.
                        final String nick = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
                        final String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();

                        // Black list children hold emails as values; an exact string match with
                        // the user's email shows an access-denied toast, restores the content and
                        // returns before joining.
                        DataSnapshot blackList = roomSnapshot.child(FirebaseHelper.PARAM_BLACK_LIST);

                        for (DataSnapshot m : blackList.getChildren()) {
                            String memEmail = m.getValue(String.class);
                            if (memEmail.equals(email)) {
                                Toast.makeText(getActivity(), R.string.room_access_denied,
                                        Toast.LENGTH_SHORT).show();

                                content.setVisibility(View.VISIBLE);
                                progressView.setVisibility(View.GONE);

                                return;
                            }
                        }

                        LocalContext lContext = LocalContext.getInstance(context);

                        // A null result means the join failed and is reported with a Snackbar; the
                        // progress view is restored below.
                        InternetConfig iConfig = FirebaseHelper.getInstance().joinRoom(roomSnapshot,
                                name, email, nick, lContext.getPushToken(), context);

                        if (iConfig == null) {
                            Snackbar.make(createRoomNameET, R.string.error_join_room,
                                    Snackbar.LENGTH_SHORT).show();
                        } else {
                            // Storing the config here is what later screens read through
                            // LocalContext, such as the contacts and history dialogs.
                            lContext.setInternetConfig(iConfig);

                            // add room to local storage
                            FirebaseRoom room = firebaseMS.saveRoom(name, nick);

                            // Appended only when the list does not already contain it, which
                            // depends on FirebaseRoom equality, so joining a room twice does not
                            // duplicate the row.
                            if (!adapter.getRooms().contains(room)) {
                                adapter.getRooms().add(room);
                                // notifyDataSetChanged is posted to the ListView's queue so the
                                // adapter is refreshed on the UI thread.
                                list.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            // After starting the activity, execution continues to restore the
                            // content, so the form is visible again when the user comes back.
                            Intent iDeviceIntent = new Intent(context, InternetDeviceActivity.class);
                            startActivity(iDeviceIntent);
                        }
                    } else {
                        Snackbar.make(createRoomNameET, R.string.error_room_not_exists, Snackbar.LENGTH_SHORT).show();
                    }

                    // Reached on every outcome except the black-list return, which restores the
                    // views itself.
                    content.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read is reported as a join failure and the form is shown again.
                    Snackbar.make(createRoomNameET, R.string.error_join_room, Snackbar.LENGTH_SHORT).show();
                    content.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Allows to create room
     */
    private class RoomCreator extends Thread {
        /**
         * Kept to reach LocalContext and to build the InternetDeviceActivity intent when creation
         * succeeds.
         */
        private Context context;
        private String name;

        public RoomCreator(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        public void run() {
            final DatabaseReference roomRef = FirebaseHelper.getInstance().getRoom(name);
            roomRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Detached immediately, so only this snapshot decides whether the name is
                    // free.
                    roomRef.removeEventListener(this);

                    // An admins child means the name is taken; creation stops with an error and
                    // the form comes back.
                    if (dataSnapshot.hasChild(FirebaseHelper.PARAM_ADMINS)) {
                        Snackbar.make(createRoomNameET, R.string.error_room_exists,
                                Snackbar.LENGTH_SHORT).show();

                        content.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.GONE);
                    } else {
                        LocalContext lContext = LocalContext.getInstance(context);

                        String nick = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
                        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();

                        // A null result means creation failed; on success the returned config
                        // becomes the active room configuration.
                        InternetConfig iConfig = FirebaseHelper.getInstance().createRoom(name,
                                email, nick, lContext.getPushToken(), context);

                        if (iConfig == null) {
                            Snackbar.make(createRoomNameET, R.string.error_create_room, Snackbar.LENGTH_SHORT).show();
                        } else {
                            lContext.setInternetConfig(iConfig);

                            // add room to local storage
                            FirebaseRoom room = firebaseMS.createRoom(name, nick);

                            adapter.getRooms().add(room);
                            list.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });

                            Intent iDeviceIntent = new Intent(context, InternetDeviceActivity.class);

                            startActivity(iDeviceIntent);
                        }

                        // Restores the form in both the success and failure branches; the
                        // existing-room branch restores it on its own.
                        content.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read is reported as a creation failure and the form is shown
                    // again.
                    Snackbar.make(createRoomNameET, R.string.error_create_room, Snackbar.LENGTH_SHORT).show();
                    content.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////       Adapter       ///////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private class RoomsAdapter extends BaseAdapter {

        /**
         * Shared with the fragment: the same list passed to the constructor is returned by
         * getRooms() and mutated by the threads.
         */
        private List<FirebaseRoom> rooms;

        public RoomsAdapter(List<FirebaseRoom> rooms) {
            this.rooms = rooms;
        }

        /**
         * Hands out the backing list itself, so any caller that adds to it must then call
         * notifyDataSetChanged.
         */
        public List<FirebaseRoom> getRooms() {
            return rooms;
        }

        @Override
        public int getCount() {
            return rooms.size();
        }

        @Override
        public FirebaseRoom getItem(int position) {
            return rooms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh room_layout row and fills in only the room name.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.room_layout, parent, false);

            FirebaseRoom room = getItem(position);

            TextView nameTV = view.findViewById(R.id.name);
            nameTV.setText(room.getName());

            return view;
        }
    }
}
