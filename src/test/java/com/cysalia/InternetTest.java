/*
 * Drives the Internet-mode screens through Robolectric and checks both what they show and what
 * lands in the database. Each test first puts data in place with FirebaseAuth.signIn,
 * roomCreatedBy or direct writes through FirebaseHelper. It then builds an activity and acts on
 * its views. The outcome is read from three places: DatabaseContent.at paths, the InternetConfig
 * kept by LocalContext, and the next activity the screen started. Work that finishes later is
 * awaited with waitFor or idleMainLooper from TalkieTest, so assertions run only after the app has
 * acted.
 */
package com.cysalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cysalia.domain.FirebaseRoom;
import com.cysalia.service.FirebaseManagementService;
import com.cysalia.utils.FirebaseHelper;
import com.cysalia.utils.InternetConfig;
import com.cysalia.utils.LocalContext;
import com.cysalia.view.FirebaseRoomSettingsActivity;
import com.cysalia.view.InternetActivity;
import com.cysalia.view.InternetDeviceActivity;
import com.cysalia.view.LoginActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseContent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * Internet mode: signing in, rooms and their settings, over the Firebase stand-ins.
 */
public class InternetTest extends TalkieTest {
    /**
     * The two members' emails. ANNA also serves as a key under members_details, with its dot
     * written as "|-|", as the room-creation test expects.
     */
    static final String ANNA = "anna@example.com";
    static final String BORIS = "boris@example.com";

    /**
     * Fetched again before each test and used for string resources and LocalContext lookups.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given string.
     * contentEquals compares the characters of any CharSequence, so styled text matches too. An
     * EditText is a TextView, so text typed into a field also counts as shown.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean shows(Activity activity, int text) {
        // Only the activity's own decor view is searched, so a toast never matches; refusals shown
        // as toasts are checked with ShadowToast instead, as in the blacklist case.
        return shows(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /**
     * Another member's phone creates a room.
     */
    static InternetConfig roomCreatedBy(String room, String email, String nick) {
        // The InternetConfig it returns lets a test act as that member, as the settings test does
        // by storing it in LocalContext.
        return FirebaseHelper.getInstance().createRoom(room, email, nick, null, RuntimeEnvironment.getApplication());
    }

    private InternetActivity internetScreen() {
        // setup() takes the activity through create, start and resume; idling the main looper
        // afterwards runs what those steps posted before the test looks at the screen.
        InternetActivity activity = Robolectric.buildActivity(InternetActivity.class).setup().get();
        idleMainLooper();
        return activity;
    }

    /**
     * Types the room name into createRoomName and presses the given button, which is createRoomBtn
     * or joinRoomBtn in these tests. It returns only once the content view is visible, so callers
     * can read the outcome straight away.
     */
    private void submit(final InternetActivity activity, String room, int button) throws Exception {
        ((EditText) activity.findViewById(R.id.createRoomName)).setText(room);
        activity.findViewById(button).performClick();
        final View content = activity.findViewById(R.id.content);
        waitFor(() -> content.getVisibility() == View.VISIBLE);
    }

    private static String nextScreen(Activity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call sees
        // only activities started after the first; null means nothing new was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void aSignedOutUserIsSentToSignInAndAnEmptyFieldIsRefused() {
        // Opening the Internet screen while signed out starts LoginActivity at once.
        assertEquals(LoginActivity.class.getName(), nextScreen(internetScreen()));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.nick)).setText("Анна");
        // With only the nick filled in, the click shows fill_name_field, keeps the login screen
        // open and signs no one in.
        login.findViewById(R.id.signInBtn).performClick();
        idleMainLooper();
        assertTrue(shows(login, R.string.fill_name_field));
        assertFalse(login.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        ((EditText) login.findViewById(R.id.email)).setText(ANNA);
        // Once the email is filled in too, the same click signs in with the nick as the display
        // name and finishes the screen.
        login.findViewById(R.id.signInBtn).performClick();
        assertTrue(login.isFinishing());
        assertEquals("Анна", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals(ANNA, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void aRoomIsCreatedOnceAndItsNameIsThenRefused() throws Exception {
        FirebaseAuth.getInstance().signIn("Анна", ANNA);
        InternetActivity activity = internetScreen();

        // The first create makes the user both admin and first member, stores the room locally and
        // opens the room screen.
        submit(activity, "Дача", R.id.createRoomBtn);
        assertEquals(InternetDeviceActivity.class.getName(), nextScreen(activity));
        InternetConfig config = LocalContext.getInstance(app).getInternetConfig();
        assertEquals("Дача", config.getRoomName());
        assertTrue(config.isAdmin());
        assertEquals(ANNA, DatabaseContent.at("rooms/Дача/admins/0"));
        assertEquals(ANNA, DatabaseContent.at("rooms/Дача/members/0"));
        assertEquals("Анна", DatabaseContent.at("rooms/Дача/members_details/anna@example|-|com/n"));
        assertNotNull(FirebaseManagementService.getInstance(app).getRoomByName("Дача"));
        // The saved-rooms list now holds the one room just created.
        assertEquals(1, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());

        // The same name a second time starts nothing and shows error_room_exists.
        submit(activity, "Дача", R.id.createRoomBtn);
        assertNull(nextScreen(activity));
        assertTrue(shows(activity, R.string.error_room_exists));
    }

    @Test
    public void joiningByNameOrFromTheSavedListAndItsRefusals() throws Exception {
        // Anna creates two rooms, and Boris is pushed onto Лес's blackList before he signs in.
        // Each join below therefore meets a different outcome in turn: no such room, access
        // denied, then success.
        roomCreatedBy("Дача", ANNA, "Анна");
        roomCreatedBy("Лес", ANNA, "Анна");
        FirebaseHelper.getInstance().getRoom("Лес").child("blackList").push().setValue(BORIS);
        FirebaseAuth.getInstance().signIn("Борис", BORIS);
        InternetActivity activity = internetScreen();

        submit(activity, "Поле", R.id.joinRoomBtn);
        assertNull(nextScreen(activity));
        assertTrue(shows(activity, R.string.error_room_not_exists));

        // A blacklisted user is refused with a toast rather than with a message on the screen.
        submit(activity, "Лес", R.id.joinRoomBtn);
        assertNull(nextScreen(activity));
        assertEquals(app.getString(R.string.room_access_denied), ShadowToast.getTextOfLatestToast());

        submit(activity, "Дача", R.id.joinRoomBtn);
        assertEquals(InternetDeviceActivity.class.getName(), nextScreen(activity));
        InternetConfig config = LocalContext.getInstance(app).getInternetConfig();
        assertEquals("Борис", config.getMember());
        assertFalse(config.isAdmin());
        // members is read back as a Map, so Boris is looked for among its values rather than at a
        // fixed index.
        assertTrue(((Map<?, ?>) DatabaseContent.at("rooms/Дача/members")).containsValue(BORIS));

        // Clearing the config first means the wait below can only succeed once tapping the saved
        // room has set it again.
        LocalContext.getInstance(app).setInternetConfig(null);
        ListView saved = (ListView) activity.findViewById(R.id.list);
        // Дача, joined just above, is now the first row of the saved-rooms list.
        assertEquals("Дача", ((FirebaseRoom) saved.getAdapter().getItem(0)).getName());
        shadowOf(saved).performItemClick(0);
        waitFor(() -> LocalContext.getInstance(app).getInternetConfig() != null);
        assertEquals(InternetDeviceActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void theSearchListsAPublicRoomWithItsDescriptionAndATapJoinsIt() throws Exception {
        // Both rooms get a description and a type under room info, but only Альфа is public; the
        // search for "А" is then expected to yield Альфа alone.
        for (String room : new String[] { "Альфа", "Бета" }) {
            roomCreatedBy(room, ANNA, "Анна");
            Map<String, Object> info = new HashMap<>();
            info.put(FirebaseHelper.PARAM_DESCRIPTION, "Про " + room);
            info.put(FirebaseHelper.PARAM_TYPE, room.equals("Альфа") ? "public" : "private");
            FirebaseHelper.getInstance().getRoom(room).child(FirebaseHelper.PARAM_ROOM_INFO).updateChildren(info);
        }
        FirebaseAuth.getInstance().signIn("Борис", BORIS);
        InternetActivity activity = internetScreen();

        ((SearchView) activity.findViewById(R.id.search)).setQuery("А", true);
        // The saved-rooms list shares the id list and is reached straight from the activity
        // elsewhere, so the results list is looked up inside roomsContainer.
        final ListView list = (ListView) activity.findViewById(R.id.roomsContainer).findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getCount());
        // getView with no view to reuse builds a fresh row, whose name and description fields are
        // read as a user would see them.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Альфа", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Про Альфа", ((TextView) row.findViewById(R.id.description)).getText().toString());

        // Tapping the result joins that room and opens the room screen.
        shadowOf(list).performItemClick(0);
        waitFor(() -> LocalContext.getInstance(app).getInternetConfig() != null);
        assertEquals("Альфа", LocalContext.getInstance(app).getInternetConfig().getRoomName());
        assertEquals(InternetDeviceActivity.class.getName(), nextScreen(activity));

        // A new search replaces the last one: a change among the earlier results leaves the list.
        FirebaseHelper.getInstance().getRoom("Бета").child(FirebaseHelper.PARAM_ROOM_INFO).child(FirebaseHelper.PARAM_TYPE).setValue("public");
        ((SearchView) activity.findViewById(R.id.search)).setQuery("Б", true);
        // Бета has just been made public, so a single Бета row shows that the second search has
        // replaced the first one's results.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1
                && "Бета".equals(((FirebaseRoom) list.getAdapter().getItem(0)).getName()));
        FirebaseHelper.getInstance().getRoom("Альфа").child(FirebaseHelper.PARAM_ROOM_INFO).child(FirebaseHelper.PARAM_DESCRIPTION).setValue("Новое");
        // Idling runs any update set off by the Альфа edit before the rows are counted.
        idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void roomSettingsAreWrittenAndShownAgain() throws Exception {
        // The room's creator is stored as the current member, so the room screen opens for Дача
        // with its settings button.
        LocalContext.getInstance(app).setInternetConfig(roomCreatedBy("Дача", ANNA, "Анна"));
        InternetDeviceActivity room = Robolectric.buildActivity(InternetDeviceActivity.class).setup().get();
        room.findViewById(R.id.settingsBtn).performClick();
        // Settings are opened for a result, and the same intent is reused below so that both
        // settings screens open for the same room.
        Intent open = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(FirebaseRoomSettingsActivity.class.getName(), open.getComponent().getClassName());

        FirebaseRoomSettingsActivity settings = Robolectric.buildActivity(FirebaseRoomSettingsActivity.class, open).setup().get();
        idleMainLooper();
        ((EditText) settings.findViewById(R.id.description)).setText("Дачный посёлок");
        ((CheckBox) settings.findViewById(R.id.publicCheck)).setChecked(true);
        // Saving writes the description and the type under roomInfo and finishes the screen; a
        // ticked public box is stored as "public".
        settings.findViewById(R.id.saveBtn).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("Дачный посёлок", DatabaseContent.at("rooms/Дача/roomInfo/desc"));
        assertEquals("public", DatabaseContent.at("rooms/Дача/roomInfo/type"));

        // A fresh settings screen built from the same intent must load the saved values back into
        // its fields.
        settings = Robolectric.buildActivity(FirebaseRoomSettingsActivity.class, open).setup().get();
        idleMainLooper();
        assertEquals("Дачный посёлок", ((EditText) settings.findViewById(R.id.description)).getText().toString());
        assertTrue(((CheckBox) settings.findViewById(R.id.publicCheck)).isChecked());
    }
}
