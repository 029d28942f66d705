/*
 * Lists public rooms that match the text sent by the host activity's search, and joins the one the
 * user taps. Each search queries the rooms branch by key, starting at the search text, for at most
 * five rooms. It keeps only rooms whose info has a description and whose type is "public". The
 * single live search listener is kept in searchQuery and searchListener, so each new search
 * detaches the previous one. A tap starts RoomJoiner, which reads the room once, checks that it
 * exists and that the user's email is not black-listed, joins through FirebaseHelper.joinRoom,
 * stores the config and opens InternetDeviceActivity. The list, progress and empty views are
 * switched so that one state shows at a time.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.cysalia.R;
import com.cysalia.domain.FirebaseRoom;
import com.cysalia.service.FirebaseManagementService;
import com.cysalia.utils.FirebaseHelper;
import com.cysalia.utils.InternetConfig;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.LogUtil;
import com.cysalia.view.InternetActivity;
import com.cysalia.view.InternetDeviceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for public rooms view
 */
public class FirebasePublicRoomsFragment extends Fragment implements InternetActivity.SearchFragmentInteractionListener {

	private ListView listView;
	private View progressView;
	private View emptyListView;
	/**
	 * The query and listener of the most recent search, kept so the next search can detach it.
	 */
	private Query searchQuery;
	private ValueEventListener searchListener;

	static public FirebasePublicRoomsFragment newInstance() {
		FirebasePublicRoomsFragment fragment = new FirebasePublicRoomsFragment();
		// The arguments bundle is empty; it is set only so the fragment has one.
		Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_firebasepublicroom_list,
				container, false);
		listView = view.findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FirebaseRoom room = (FirebaseRoom) parent.getAdapter().getItem(position);
				if (room != null) {
					listView.setVisibility(View.GONE);
					progressView.setVisibility(View.VISIBLE);
					// The list stays hidden behind the progress bar until RoomJoiner's callbacks
					// post the list back.
					new RoomJoiner(view.getContext(), room.getName()).start();
				}
			}
		});
		progressView = view.findViewById(R.id.progressBar);
		emptyListView = view.findViewById(R.id.emptyList);
		return view;
	}

	@Override
	public void onSearchInteraction(String query) {
		LogUtil.logDebug("Query: " + query, this);

		// Searches can arrive before the view exists, so the views are switched only when the list
		// has been created.
		if (listView != null) {
			listView.post(new Runnable() {
				public void run() {
					listView.setVisibility(View.GONE);
					emptyListView.setVisibility(View.GONE);
					progressView.setVisibility(View.VISIBLE);
				}
			});
		}

		DatabaseReference baseRef = FirebaseHelper.getInstance().getDatabase().child(FirebaseHelper.ROOMS_BRANCH);
		// startAt gives the first five keys that sort at or after the text, not only keys that
		// start with it; e.g. searching "mo" can return "mozart" and also "music".
		Query q = baseRef.orderByKey().startAt(query).limitToFirst(5);
		// This listener runs again when those rooms change, until the next search replaces it.
		if (searchQuery != null) {
			searchQuery.removeEventListener(searchListener);
		}
		searchQuery = q;
		// addValueEventListener returns the listener it registers, which is kept for removal on
		// the next search.
		searchListener = q.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				LogUtil.logDebug("Start response:", this);
				final List<FirebaseRoom> rooms = new ArrayList<FirebaseRoom>();
				for (DataSnapshot roomData : dataSnapshot.getChildren()) {
					DataSnapshot infoData = roomData.child(FirebaseHelper.PARAM_ROOM_INFO);
					// Rooms without a description are skipped even if public, so five fetched
					// rooms can yield fewer rows, e.g. five with two private give three.
					if (infoData.hasChild(FirebaseHelper.PARAM_DESCRIPTION)) {
						String type = infoData.child(FirebaseHelper.PARAM_TYPE).getValue(
								String.class);
						if (type.equals("public")) {
							String name = roomData.getKey();
							String desc = infoData.child(FirebaseHelper.PARAM_DESCRIPTION).getValue(
									String.class);
							// Only the name and description are filled; the list shows nothing
							// else.
							rooms.add(new FirebaseRoom(null, name, null, null, desc));
							LogUtil.logDebug("Room name: " + name, this);
						}
					}

				}
				// The UI update is posted to the list view; an empty result shows the empty view
				// and leaves the list hidden.
				listView.post(new Runnable() {
					public void run() {
						progressView.setVisibility(View.GONE);
						if (rooms.isEmpty()) {
							emptyListView.setVisibility(View.VISIBLE);
						} else {
							listView.setAdapter(new RoomsAdapter(rooms));
							listView.setVisibility(View.VISIBLE);
						}
					}
				});
				LogUtil.logDebug("Stop response:", this);
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				// On error only the progress bar hides; the list and empty views stay hidden.
				progressView.setVisibility(View.GONE);
				Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private class RoomsAdapter extends BaseAdapter {

		private List<FirebaseRoom> rooms;

		public RoomsAdapter(List<FirebaseRoom> rooms) {
			this.rooms = rooms;
		}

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
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.room_layout, parent, false);
			FirebaseRoom room = getItem(position);

			TextView nameTV = view.findViewById(R.id.name);
			nameTV.setText(room.getName());

			TextView descriptionTV = view
					.findViewById(R.id.description);
			// An empty or null description hides the description view so the row shows the name
			// alone.
			if (TextUtils.isEmpty(room.getDescription())) {
				descriptionTV.setVisibility(View.GONE);
			} else {
				descriptionTV.setText(room.getDescription());
				descriptionTV.setVisibility(View.VISIBLE);
			}

			return view;
		}
	}

	/**
	 * The thread only registers a one-shot listener; the room check and join happen in that
	 * listener's callbacks.
	 */
	private class RoomJoiner extends Thread {

		private String name;
		private Context context;

		public RoomJoiner(Context context, String name) {
			this.context = context;
			this.name = name;
		}

		@Override
		public void run() {
			final DatabaseReference roomRef = FirebaseHelper.getInstance().getRoom(name);
			roomRef.addValueEventListener(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot snapshot) {
					// Detached on the first call so the join runs once per tap.
					roomRef.removeEventListener(this);
					// A room counts as existing only if it has an admins child.
					if (snapshot.hasChild(FirebaseHelper.PARAM_ADMINS)) {
						// The current user is read without a null check, so a signed-in user is
						// expected here.
						String nick = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
						String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
						boolean blackListed = false;
						Iterable<DataSnapshot> blackList = snapshot.child(FirebaseHelper.PARAM_BLACK_LIST).getChildren();
						for (DataSnapshot m : blackList) {
							String e = m.getValue(String.class);
							// The black list is checked by exact string match of each entry
							// against the user's email.
							if (e.equals(email)) {
								blackListed = true;
								break;
							}
						}
						if (!blackListed) {
							final LocalContext lContext = LocalContext.getInstance(context);
							final InternetConfig iConfig = FirebaseHelper.getInstance().joinRoom(snapshot, name, email, nick, lContext.getPushToken(), context);
							// A null config from joinRoom means the join failed, so an error
							// snackbar shows and no activity starts.
							if (iConfig == null) {
								Snackbar.make(listView, R.string.error_create_room, Snackbar.LENGTH_SHORT).show();
							} else {
								lContext.setInternetConfig(iConfig);
								// On success the room is saved with the user's nick before
								// InternetDeviceActivity opens.
								FirebaseManagementService.getInstance(getActivity()).saveRoom(name, nick);
								Intent iDeviceIntent = new Intent(context, InternetDeviceActivity.class);
								startActivity(iDeviceIntent);
							}
							// The list view is restored after either outcome of the join.
							listView.post(new Runnable() {
								public void run() {
									listView.setVisibility(View.VISIBLE);
									progressView.setVisibility(View.GONE);
									emptyListView.setVisibility(View.GONE);
								}
							});
						} else {
							listView.post(new Runnable() {
								public void run() {
									Toast.makeText(getActivity(), R.string.room_access_denied, Toast.LENGTH_SHORT).show();
									listView.setVisibility(View.VISIBLE);
									progressView.setVisibility(View.GONE);
									emptyListView.setVisibility(View.GONE);
								}
							});
						}
					} else {
						listView.post(new Runnable() {
							public void run() {
								Snackbar.make(listView, R.string.error_room_not_exists, Snackbar.LENGTH_SHORT).show();
								listView.setVisibility(View.VISIBLE);
								progressView.setVisibility(View.GONE);
								emptyListView.setVisibility(View.GONE);
							}
						});
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					// On error the list view shows again and the progress bar hides, but the empty
					// view is left as it was.
					Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
					listView.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.GONE);
				}
			});
		}
	}
}
