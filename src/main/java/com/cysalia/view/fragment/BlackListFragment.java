/*
 * Shows the current room's black list in a dialog, reading the room from the Firebase database
 * once when the view is built. Each black-list entry holds an email, and it becomes a row only if
 * the room's member details hold a nick for that email. If no rows result, the dialog shows a
 * toast and dismisses itself. For an admin, each row has a menu whose remove action reads the room
 * again, calls FirebaseHelper.removeFromBlackList, and then drops the row from the adapter's list
 * through uiHandler. The iConfig value set in onCreateView is read later by the adapter, so rows
 * can only be bound after the view is created.
 */
package com.cysalia.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.cysalia.R;
import com.cysalia.domain.FirebaseMember;
import com.cysalia.utils.FirebaseHelper;
import com.cysalia.utils.InternetConfig;
import com.cysalia.utils.LocalContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog window for black list
 *
 */
public class BlackListFragment extends DialogFragment {

    private ListView usersList;
    private View progressView;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; the remove action
     * posts its list change and refresh through it.
     */
    private Handler uiHandler = new Handler();
    /**
     * Set in onCreateView and read later by the adapter for the admin check and the room name, so
     * it must be assigned before any row is bound.
     */
    private InternetConfig iConfig;

    public BlackListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Back and a tap outside both close the dialog; the one-shot listener below then sees
        // isAdded() false and stops.
        getDialog().setTitle(R.string.black_list_title);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.contacts_fragment_layout, container, false);
        usersList = view.findViewById(R.id.list);
        progressView = view.findViewById(R.id.progressBar);
        iConfig = LocalContext.getInstance(getActivity()).getInternetConfig();
        // The room to read is chosen by the room name in the current internet config.
        final DatabaseReference roomRef = FirebaseHelper.getInstance().getRoom(iConfig.getRoomName());
        roomRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Removing the listener on its first call makes this a single read; without it,
                // every later change to the room would rebuild the adapter and could toast and
                // dismiss again.
                roomRef.removeEventListener(this);
                if (!isAdded()) {
                    return; // the dialog was closed before the room was read
                }
                List<FirebaseMember> tempMembers = new ArrayList<>();
                // Each child of the black list holds an email as its value, and member details are
                // keyed by FirebaseHelper.getCorrectKey(email), not by the raw email.
                DataSnapshot blackMembers = snapshot.child(FirebaseHelper.PARAM_BLACK_LIST);
                for (DataSnapshot m : blackMembers.getChildren()) {
                    String email = m.getValue(String.class);
                    DataSnapshot memberDetails =
                            snapshot.child(FirebaseHelper.PARAM_MEMBERS_DETAILS).child(FirebaseHelper.getCorrectKey(email));
                    // Entries with no nick in member details are skipped, e.g. three black-listed
                    // emails of which one has no nick give two rows; if none has a nick, the list
                    // is empty and the dialog closes.
                    if (memberDetails.hasChild(FirebaseHelper.PARAM_NICK)) {
                        String nick = memberDetails.child(FirebaseHelper.PARAM_NICK).getValue(String.class);
                        tempMembers.add(new FirebaseMember(email, nick));
                    }
                }
                if (tempMembers.isEmpty()) {
                    Toast.makeText(BlackListFragment.this.getActivity(), R.string.empty_list_msg, Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    // The adapter takes this list itself, so the remove action below mutates it
                    // directly.
                    usersList.setAdapter(new UsersAdapter(tempMembers));
                    progressView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the progress bar hides and the error message shows, but the dialog
                // stays open with no adapter set.
                progressView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * Binds FirebaseMember nicks to rows and, for admins, attaches the remove menu to each row.
     */
    private class UsersAdapter extends BaseAdapter {

        private List<FirebaseMember> users;

        public UsersAdapter(List<FirebaseMember> users) {
            this.users = users;
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public FirebaseMember getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids shift when a row above is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A new row is inflated only when there is none to recycle; its views are cached in a
            // ViewHolder stored as the row's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_device_item_layout, parent,
                        false);
                vh = new ViewHolder();
                vh.name = convertView.findViewById(R.id.name);
                vh.menu = convertView.findViewById(R.id.menu);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final FirebaseMember user = getItem(position);
            vh.name.setText(user.getNick());

            // The menu is made visible and wired only when the config marks the user as admin.
            if (iConfig.isAdmin()) {
                vh.menu.setVisibility(View.VISIBLE);
                // The member is stored on the menu view, and the click listener reads it back from
                // the tag.
                vh.menu.setTag(user);
                vh.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final FirebaseMember member = (FirebaseMember) v.getTag();
                        PopupMenu pMenu = new PopupMenu(v.getContext(), v);
                        pMenu.getMenuInflater().inflate(R.menu.black_list_menu, pMenu.getMenu());
                        pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.removeBlackListItem: {
                                        // The room is read again so removeFromBlackList gets a
                                        // fresh snapshot, not the one the dialog was built from.
                                        final DatabaseReference roomRef = FirebaseHelper.getInstance().getRoom(iConfig.getRoomName());
                                        roomRef.addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot roomSnapshot) {
                                                FirebaseHelper.getInstance().removeFromBlackList(roomSnapshot, member.getEmail());
                                                // Detached after the first call, so this remove runs
                                                // once per menu click.
                                                roomRef.removeEventListener(this);
                                                // The list change and refresh go through uiHandler,
                                                // so the adapter's list is changed on that handler's
                                                // thread.
                                                uiHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        users.remove(member);
                                                        notifyDataSetChanged();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    break;
                                }
                                // Returns true for every item, so the click counts as handled even
                                // for ids not matched above.
                                return true;
                            }
                        });
                        pMenu.show();
                    }
                });
            }
            return convertView;
        }

        private class ViewHolder {
            TextView name;
            View menu;
        }
    }
}
