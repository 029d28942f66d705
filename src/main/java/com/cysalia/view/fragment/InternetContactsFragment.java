/*
 * Dialog listing the members currently in the room, with admin tools to black-list a member and to
 * open the black list and history dialogs. onCreateView reads the room node once: every child of
 * the members node holds an email as its value, and that member's nick is looked up under the
 * members-details node using the key from FirebaseHelper.getCorrectKey. The resulting rows go into
 * UsersAdapter, which for admins adds a popup menu per row. Black-listing reads the room again,
 * adds the email to the black list, removes the member, and then drops the row through uiHandler.
 * The room configuration in iConfig is read once and is shared with the adapter, which uses it for
 * the admin check and for the user's own email.
 */
package com.cysalia.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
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
 * Contacts device fragment.
 */
public class InternetContactsFragment extends DialogFragment {

    private ListView usersList;
    private View progressView;
    private InternetConfig iConfig;
    /**
     * Admin-only controls; their visibility is changed only when iConfig reports an admin.
     */
    private View btnsBlock;
    private View blackListBtn;
    private View historyListBtn;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; list
     * changes after a black-listing are posted through it.
     */
    private Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getDialog() is used without a check, so this fragment has to be displayed as a dialog
        // via show().
        getDialog().setTitle(R.string.companions_title);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.contacts_fragment_layout, container, false);
        usersList = view.findViewById(R.id.list);
        progressView = view.findViewById(R.id.progressBar);
        btnsBlock = view.findViewById(R.id.btnsBlock);
        blackListBtn = view.findViewById(R.id.blackListBtn);
        historyListBtn = view.findViewById(R.id.historyListBtn);

        // Must be set before the adapter exists, since UsersAdapter reads isAdmin() and
        // getMemberEmail() from it.
        iConfig = LocalContext.getInstance(getActivity()).getInternetConfig();

        // The whole room node is read because member emails and member details live in separate
        // children of it.
        final DatabaseReference usersRef = FirebaseHelper.getInstance().getRoom(iConfig.getRoomName());
        usersRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<FirebaseMember> tempMembers = new ArrayList<>();

                DataSnapshot currentMembers = dataSnapshot.child(FirebaseHelper.PARAM_MEMBERS);

                for(DataSnapshot m : currentMembers.getChildren()) {
                    // Here the email is the child value; the history node used by
                    // HistoryListFragment keys its children by email instead.
                    String email = m.getValue(String.class);

                    // Details are keyed by the email passed through getCorrectKey, not by the raw
                    // email, so the same conversion must be used wherever these details are
                    // written.
                    DataSnapshot memberDetails = dataSnapshot.child(FirebaseHelper.PARAM_MEMBERS_DETAILS)
                            .child(FirebaseHelper.getCorrectKey(email));

                    // Members without a nick in their details are left out; two emails with only
                    // one matching nick give a single row.
                    if(memberDetails.hasChild(FirebaseHelper.PARAM_NICK)) {
                        String nick = memberDetails.child(FirebaseHelper.PARAM_NICK).getValue(String.class);
                        tempMembers.add(new FirebaseMember(email, nick));
                    }
                }

                usersList.setAdapter(new UsersAdapter(tempMembers));
                progressView.setVisibility(View.GONE);
                // Detached after the first snapshot, so the list is built once and later room
                // changes do not rebuild it.
                usersRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the progress bar is hidden and the list is left without an adapter,
                // so only the error toast appears.
                progressView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Non-admins never get click listeners on these buttons.
        if(iConfig.isAdmin()) {
            btnsBlock.setVisibility(View.VISIBLE);

            blackListBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog instance is created on every click and shown under its own tag.
                    BlackListFragment cf = new BlackListFragment();
                    cf.show(getFragmentManager(), "black_list_fragment");
                }
            });

            historyListBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HistoryListFragment cf = new HistoryListFragment();
                    cf.show(getFragmentManager(), "history_list_fragment");
                }
            });
        }

        return view;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////               Adapter                //////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private class UsersAdapter extends BaseAdapter {

        /**
         * Built once from the first snapshot; after that it changes only when a black-listed
         * member's row is removed.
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
            // Row ids are positions, so they shift when a member is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;

            // A new row caches its name and menu views in a ViewHolder tag; a recycled row reuses
            // them.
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

            if(iConfig.isAdmin()) {
                vh.menu.setVisibility(View.VISIBLE);
                // The member is stored on the menu view so the click handler acts on the row's
                // current member after recycling.
                vh.menu.setTag(user);

                vh.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final FirebaseMember member = (FirebaseMember) v.getTag();

                        PopupMenu pMenu = new PopupMenu(v.getContext(), v);
                        pMenu.getMenuInflater().inflate(R.menu.member_menu, pMenu.getMenu());
                        pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {
                                    case R.id.blackListItem:

                                        // you can't self remove
                                        if(member.getEmail().equals(iConfig.getMemberEmail())) {
                                            // An admin cannot black-list themselves; the emails
                                            // are compared as exact strings and a Snackbar
                                            // explains why nothing happened.
                                            Snackbar.make(v, R.string.this_is_you, Snackbar.LENGTH_SHORT)
                                                    .show();

                                            // Returning false leaves this menu click unhandled,
                                            // unlike the true returned after the switch.
                                            return false;
                                        }

                                        final DatabaseReference roomRef = FirebaseHelper.getInstance().getRoom(iConfig.getRoomName());
                                        roomRef.addValueEventListener(new ValueEventListener() {

                                            @Override
                                            public void onDataChange(DataSnapshot roomSnapshot) {

                                                // Both changes are made from the same room snapshot,
                                                // adding to the black list first and then removing
                                                // the member.
                                                FirebaseHelper.getInstance().addToBlackList(roomSnapshot, member.getEmail());
                                                FirebaseHelper.getInstance().removeMember(roomSnapshot, member.getEmail());
                                                // Detached after one pass so the black-listing runs
                                                // once per menu choice.
                                                roomRef.removeEventListener(this);

                                                // The removal is posted through uiHandler; member is
                                                // the object taken from users via the tag, so remove
                                                // finds that same entry.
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
                                                // On failure nothing is changed and the row stays in
                                                // the list.
                                                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        break;
                                    default:

                                        break;
                                }

                                return true;
                            }
                        });

                        pMenu.show();
                    }

                });
            }

            return convertView;
        }

        /**
         * Caches the row's name and menu views so getView avoids findViewById on recycled rows.
         */
        private class ViewHolder {
            TextView name;
            View menu;
        }
    }
}
