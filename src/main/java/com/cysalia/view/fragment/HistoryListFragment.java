/*
 * Shows, in a dialog, the members recorded in the current room's history list and lets an admin
 * ask one of them to call in. onCreateView reads the history node once: a value listener builds
 * the member list, installs a fresh UsersAdapter and then detaches itself. Each history child's
 * key is taken as the email and its nick child as the display name. The room configuration in
 * iConfig is read once there and is shared with the adapter, which uses it to decide whether rows
 * get a menu and which room to query. Choosing the call item reads the room node to find that
 * member's push token and sends the call on a background thread.
 */
package com.cysalia.view.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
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
import com.cysalia.utils.PushUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryListFragment extends DialogFragment {

    private ListView usersList;
    private View progressView;
    /**
     * Set in onCreateView before any adapter exists; UsersAdapter reads isAdmin() and
     * getRoomName() from it, so rows must never be bound before this is assigned.
     */
    private InternetConfig iConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getDialog() is used without a check, so this fragment has to be displayed as a dialog,
        // for example through show() as InternetContactsFragment does.
        getDialog().setTitle(R.string.history_list_title);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // Reuses the contacts layout; the progress bar stays visible until the first snapshot or
        // an error arrives.
        View view = inflater.inflate(R.layout.contacts_fragment_layout, container, false);
        usersList = view.findViewById(R.id.list);
        progressView = view.findViewById(R.id.progressBar);
        iConfig = LocalContext.getInstance(getActivity()).getInternetConfig();

        final DatabaseReference usersRef = FirebaseHelper.getInstance().getHistoryList(iConfig.getRoomName());
        // Together with removeEventListener in the callback this acts as a one-shot read: the
        // first snapshot builds the list and later changes to the history node do not rebuild it.
        usersRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<FirebaseMember> tempMembers = new ArrayList<>();

                for(DataSnapshot m : dataSnapshot.getChildren()) {
                    // In the history node the member email is the child key, unlike the room's
                    // members list where it is the child value.
                    String email = m.getKey();

                    // Entries without a nick child are skipped; with three history children of
                    // which one lacks a nick, the dialog shows two rows.
                    if(m.hasChild(FirebaseHelper.PARAM_NICK)) {
                        String nick = m.child(FirebaseHelper.PARAM_NICK).getValue(String.class);
                        tempMembers.add(new FirebaseMember(email, nick));
                    }
                }

                usersList.setAdapter(new UsersAdapter(tempMembers));
                progressView.setVisibility(View.GONE);
                // Detaching here keeps later history updates from replacing the adapter while the
                // user is interacting with the list.
                usersRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the progress bar is hidden and the list is left without an adapter,
                // so the dialog shows only the error toast.
                progressView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////               Adapter                //////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private class UsersAdapter extends BaseAdapter {

        /**
         * Fixed snapshot of members built once in onDataChange; nothing in this class changes it
         * afterwards.
         */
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
            // Row ids are just positions, so they are only stable while the list is unchanged.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;

            // A new row caches its name and menu views in a ViewHolder tag; a recycled row reuses
            // them instead of calling findViewById again.
            if(convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.contacts_device_item_layout, parent, false);

                vh = new ViewHolder();
                vh.name = convertView.findViewById(R.id.name);
                vh.menu = convertView.findViewById(R.id.menu);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final FirebaseMember user = getItem(position);

            vh.name.setText(user.getNick());

            // The overflow menu is shown only to room admins.
            if(iConfig.isAdmin()) {
                vh.menu.setVisibility(View.VISIBLE);
                // The member is stored on the menu view and read back in onClick, so a recycled
                // row always acts on the member it was last bound to.
                vh.menu.setTag(user);

                vh.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final FirebaseMember member = (FirebaseMember) v.getTag();

                        PopupMenu pMenu = new PopupMenu(v.getContext(), v);
                        pMenu.getMenuInflater().inflate(R.menu.history_list_menu, pMenu.getMenu());
                        pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {
                                    case R.id.callHistoryListItem:

                                        // The whole room node is read because the push token is
                                        // looked up from the room snapshot by the member's email.
                                        final DatabaseReference roomRef = FirebaseHelper.getInstance().getRoom(iConfig.getRoomName());
                                        roomRef.addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot roomSnapshot) {

                                                final String pushToken = FirebaseHelper.getMemberPushToken(roomSnapshot, member.getEmail());

                                                // The listener is removed only once a non-empty
                                                // token is found; with an empty token it stays
                                                // attached and tries again on the next change to the
                                                // room node.
                                                if(!TextUtils.isEmpty(pushToken)) {

                                                    // PushUtils.callUser runs on a new thread so the
                                                    // listener callback returns at once.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            PushUtils.callUser(pushToken, iConfig.getRoomName());
                                                        }
                                                    }).start();

                                                    roomRef.removeEventListener(this);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        break;
                                    default:

                                        break;
                                }

                                // Returns true for every item, so any menu click counts as
                                // handled.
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
