/*
 * Exercises Internet-room behaviour under Robolectric, with each test acting out two or more
 * members' phones in one process. roomCreatedBy sets up a room and joined adds a member to it by
 * reading the room once and calling FirebaseHelper.joinRoom. The talk services and room screens
 * are then built from the resulting InternetConfig objects. LocalContext is a single process-wide
 * object that screens and services read their room from, so each test sets its Internet config to
 * the phone that acts before building or checking that phone's screen. The database, storage and
 * notifications are checked by path or through Robolectric shadows once the main looper has run
 * its pending work.
 */
package com.cysalia;

import static com.cysalia.InternetTest.ANNA;
import static com.cysalia.InternetTest.BORIS;
import static com.cysalia.InternetTest.roomCreatedBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cysalia.domain.Device;
import com.cysalia.domain.FirebaseMember;
import com.cysalia.domain.FirebaseMessage;
import com.cysalia.domain.FirebaseRoom;
import com.cysalia.persistence.FirebaseMessageDao;
import com.cysalia.service.FirebaseManagementService;
import com.cysalia.service.MyFirebaseService;
import com.cysalia.service.ProtocolPacket;
import com.cysalia.service.TalkieMode;
import com.cysalia.service.internet.FirebaseTalkieService;
import com.cysalia.utils.FirebaseHelper;
import com.cysalia.utils.InternetConfig;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.PushUtils;
import com.cysalia.view.InternetDeviceActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseContent;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.PushEndpoint;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * In an Internet room: talk, SOS, members, calls and leaving. The members' phones share this one
 * process, so the test switches the room settings of LocalContext to the phone that acts.
 */
public class RoomTest extends TalkieTest {
    private static final String BUCKET = "gs://YOUR_FIREBASE_PROJECT.appspot.com";

    private Application app;
    private LocalContext lContext;
    /**
     * Holds every service controller built here, so that tearDown destroys each of them even when
     * a test fails partway.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lContext = LocalContext.getInstance(app);
        openMicrophone();
    }

    @After
    public void tearDown() {
        // A test that destroys a service itself removes it from this list first, so no controller
        // is destroyed twice.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    /**
     * Another member's phone joins the room.
     */
    private InternetConfig joined(final String room, final String email, final String nick) throws Exception {
        // A list serves as the result holder because the anonymous listener can only capture
        // effectively final locals; waitFor polls until the listener has filled it.
        final List<InternetConfig> config = new ArrayList<>();
        final DatabaseReference roomRef = FirebaseHelper.getInstance().getRoom(room);
        roomRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Removing the listener before joining makes the join run once: without it, any
                // later change to the room would fire onDataChange again and call joinRoom once
                // more.
                roomRef.removeEventListener(this);
                // The push token is whatever the shared LocalContext holds at that moment, so in
                // the call test it is the token that the joiner's messaging service obtained.
                config.add(FirebaseHelper.getInstance().joinRoom(snapshot, room, email, nick, lContext.getPushToken(), app));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> !config.isEmpty());
        return config.get(0);
    }

    /**
     * The room's talk service of a member's phone, run as the system runs it.
     */
    private ServiceController<FirebaseTalkieService> talkService(InternetConfig config) {
        // The service reads its room from this extra, so the config object travels inside the
        // start intent.
        Intent intent = new Intent(app, FirebaseTalkieService.class).putExtra(Intent.EXTRA_SUBJECT, config);
        // Creating the service and then starting it with flags 0 and start id 1 follows the order
        // in which the system drives a started service.
        ServiceController<FirebaseTalkieService> service = Robolectric.buildService(FirebaseTalkieService.class, intent).create();
        service.startCommand(0, 1);
        // Registers this instance's binder for the component, so a later bindService from a room
        // screen connects to this running service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FirebaseTalkieService.class), service.get().onBind(intent));
        services.add(service);
        return service;
    }

    private ActivityController<InternetDeviceActivity> roomScreen(InternetConfig config) {
        // The screen takes its room from LocalContext, so the config must be set before setup runs
        // create, start and resume.
        lContext.setInternetConfig(config);
        ActivityController<InternetDeviceActivity> screen = Robolectric.buildActivity(InternetDeviceActivity.class).setup();
        // Runs work that was posted during creation, such as listeners and bindings, before the
        // caller asserts anything.
        idleMainLooper();
        return screen;
    }

    private static <T> T dialog(InternetDeviceActivity screen, String tag) {
        // Idling first lets fragment transactions that a click posted commit, so the fragment can
        // be found by its tag.
        idleMainLooper();
        // The cast is unchecked: the caller picks the fragment type, and a wrong choice fails only
        // at the caller's use.
        @SuppressWarnings("unchecked")
        T fragment = (T) screen.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment;
    }

    private static DialogFragment membersOf(InternetDeviceActivity screen) {
        // Clicking the contacts button shows the members dialog under the tag "contacts_fragment".
        screen.findViewById(R.id.contactsBtn).performClick();
        return dialog(screen, "contacts_fragment");
    }

    /**
     * The row of that member in a members dialog, and its menu opened at the item with that title.
     */
    private static void chooseForMember(DialogFragment dialog, String nick, int title) {
        ListView list = (ListView) dialog.getView().findViewById(R.id.list);
        // Only rows the ListView has laid out are searched, because getChildCount counts child
        // views rather than adapter items.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (nick.contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                // The row's menu button opens a popup in its own window, which is why the item is
                // looked up through the window manager below.
                row.findViewById(R.id.menu).performClick();
                String item = dialog.getString(title);
                // The shadow window manager lists every window added so far, and each is searched
                // for a list whose item text equals the requested string.
                ShadowWindowManagerImpl windows = Shadow.extract(row.getContext().getSystemService(Context.WINDOW_SERVICE));
                for (View popup : windows.getViews()) {
                    ListView menu = findList(popup);
                    // Windows that hold no ListView are skipped through the null check in the loop
                    // condition.
                    for (int j = 0; menu != null && j < menu.getAdapter().getCount(); j++) {
                        if (item.equals(String.valueOf(menu.getAdapter().getItem(j)))) {
                            // The item is clicked with no view and with both position and id set
                            // to j.
                            menu.performItemClick(null, j, j);
                            return;
                        }
                    }
                }
            }
        }
        // Also reached when the row is found but no popup offers the item, because the search goes
        // on through the remaining rows.
        throw new AssertionError("no " + nick);
    }

    /**
     * Depth-first search that returns the first ListView found, starting with the view itself, or
     * null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test in the loop condition means that a view which is not a ViewGroup
        // runs no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Whether the stand-in storage holds that object: its download succeeds.
     */
    private static boolean stored(StorageReference object) throws Exception {
        // Downloads into a fresh temporary file; the task's state is read after the main looper
        // idles, so only a download finished by then counts as stored.
        Task<?> download = object.getFile(File.createTempFile("message", ".pp"));
        idleMainLooper();
        return download.isSuccessful();
    }

    private static Object fieldOf(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the given class itself, so the owner's
        // superclasses are not searched.
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void talkIsUploadedNamedUnderMessagesAndPlayedOnTheOtherMembersScreen() throws Exception {
        // The joiner's service and screen are built before anything is sent, so that they are
        // already listening when the messages arrive.
        InternetConfig anna = roomCreatedBy("Дача", ANNA, "Анна");
        InternetConfig boris = joined("Дача", BORIS, "Борис");
        ServiceController<FirebaseTalkieService> borisService = talkService(boris);
        InternetDeviceActivity borisScreen = roomScreen(boris).get();
        // Vera's message, whose packet carries what no packet holds, is neither read nor lost.
        ProtocolPacket foreign = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_START_LONG_TALKING, new Device("vera",
                null, null, "Вера", Device.Type.MY, Device.HardType.WIFI, new Date()));
        foreign.setContent(new ArrayList<>(Arrays.asList("Вера")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(foreign);
        // The object path matches the file name that newMessage registers for that sender, so the
        // message entry points at a real stored object.
        FirebaseStorage.getInstance().getReferenceFromUrl(BUCKET).child("rooms/Дача/1.pp").putBytes(bytes.toByteArray());
        FirebaseHelper.getInstance().newMessage("Дача", "Вера", "1.pp");
        idleMainLooper();
        final List<byte[]> played = new ArrayList<>();
        // The listener collects every buffer written to any AudioTrack; because it is added after
        // the idle above, buffers written while the earlier message was handled are not collected.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
                played.add(audioData);
            }
        });

        // Anna's phone records while she holds the talk button.
        lContext.setInternetConfig(anna);
        // LocalContext now holds the creator's config, which the service built here uses.
        FirebaseTalkieService annaService = talkService(anna).get();
        annaService.startTalking();
        // A single deadline of 10000 ms, that is ten seconds from now, bounds both polling loops
        // together.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 10 ms until the database shows a current action for the talker "Анна", which
        // marks that talking has begun.
        while (DatabaseContent.at("rooms/Дача/currentAction/Анна") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The 200 ms pause gives the recorder some audio before talking stops.
        Thread.sleep(200);
        annaService.stopTalking();
        // Reads the private flag by reflection until recording has ended or the deadline has
        // passed.
        while ((Boolean) fieldOf(FirebaseTalkieService.class, annaService, "recordIsActive") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        // Switches back to the joiner before checking his screen.
        lContext.setInternetConfig(boris);
        final TextView speaker = (TextView) borisScreen.findViewById(R.id.speekerName);
        waitFor(() -> !played.isEmpty());
        // Checks that the first buffer played holds at least 320 bytes.
        assertTrue(played.get(0).length >= 320);
        assertEquals("Анна", speaker.getText().toString());
        // The joiner's talk button stays disabled while another member is talking.
        assertFalse(borisScreen.findViewById(R.id.speekBtn).isEnabled());
        // The talker's latest message file name is kept under messages/<nick>.
        String message = (String) DatabaseContent.at("rooms/Дача/messages/Анна");
        assertTrue(message.endsWith(".pp"));
        assertTrue(stored(FirebaseStorage.getInstance().getReferenceFromUrl(BUCKET).child("rooms/Дача/" + message)));
        // The foreign message entry still names "1.pp".
        assertEquals("1.pp", DatabaseContent.at("rooms/Дача/messages/Вера"));
        assertEquals(TalkieMode.SIMPLE, borisService.get().getTalkieMode());
    }

    @Test
    public void sosThroughTheRoomVibratesTheOtherMemberAndShowsWhoSentIt() throws Exception {
        InternetConfig anna = roomCreatedBy("Дача", ANNA, "Анна");
        InternetConfig boris = joined("Дача", BORIS, "Борис");
        ActivityController<InternetDeviceActivity> borisController = roomScreen(boris);
        // The screen is rebuilt, as when the phone turns: only the new one follows the room.
        InternetDeviceActivity oldScreen = borisController.get();
        InternetDeviceActivity borisScreen = borisController.recreate().get();
        Vibrator vibrator = (Vibrator) borisScreen.getSystemService(Context.VIBRATOR_SERVICE);
        // Sets the shadow so that the vibrator reports itself present on the rebuilt screen.
        shadowOf(vibrator).setHasVibrator(true);

        // roomScreen switches LocalContext to the creator, builds her screen and then presses SOS.
        roomScreen(anna).get().findViewById(R.id.sosBtn).performClick();
        lContext.setInternetConfig(boris);
        // After switching back to the joiner, idling delivers the room change to his listeners.
        idleMainLooper();
        assertEquals("SOS - Анна", ((TextView) borisScreen.findViewById(R.id.speekerName)).getText().toString());
        assertEquals("", ((TextView) oldScreen.findViewById(R.id.speekerName)).getText().toString());
        // Only the length of the recorded vibration pattern is checked.
        assertEquals(19, shadowOf(vibrator).getPattern().length);
    }

    @Test
    public void oldMessageFilesAreDeleted() throws Exception {
        InternetConfig anna = roomCreatedBy("Дача", ANNA, "Анна");
        lContext.setInternetConfig(anna);
        StorageReference old = FirebaseStorage.getInstance().getReferenceFromUrl(BUCKET).child("rooms/Дача/1.pp");
        // Uploads a one-byte object, and the idle lets the upload finish before the record below
        // is saved.
        old.putBytes(new byte[] { 1 });
        idleMainLooper();
        // The record's timestamp is 6 * 60 * 1000 = 360000 ms, six minutes before now, and it is
        // stored under the object's storage path.
        new FirebaseMessageDao(app).save(new FirebaseMessage(old.getPath(), new Date().getTime() - 6 * 60 * 1000));

        // Starting the creator's talk service is the only action here; the test then waits for the
        // list of old messages to empty and checks that the object is gone.
        talkService(anna);
        waitFor(() -> FirebaseManagementService.getInstance(app).getOldMessages().isEmpty());
        assertFalse(stored(old));
    }

    @Test
    public void anAdminBlackListsAMemberWhoseRoomScreenCloses() throws Exception {
        InternetConfig anna = roomCreatedBy("Дача", ANNA, "Анна");
        InternetConfig boris = joined("Дача", BORIS, "Борис");
        InternetDeviceActivity borisScreen = roomScreen(boris).get();

        InternetDeviceActivity annaScreen = roomScreen(anna).get();
        DialogFragment members = membersOf(annaScreen);
        // The members list holds two rows, one for the creator and one for the joiner.
        assertEquals(2, ((ListView) members.getView().findViewById(R.id.list)).getAdapter().getCount());
        chooseForMember(members, "Борис", R.string.menu_black_list);
        long end = System.currentTimeMillis() + 10000;
        // Runs one main-looper task at a time until the joiner's email is no longer a value in the
        // members map, or ten seconds have passed.
        while (((Map<?, ?>) DatabaseContent.at("rooms/Дача/members")).containsValue(BORIS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The same email now appears among the black list's values.
        assertTrue(((Map<?, ?>) DatabaseContent.at("rooms/Дача/blackList")).containsValue(BORIS));

        // Boris's phone sees that he is no longer a member.
        lContext.setInternetConfig(boris);
        // Idling with the joiner's config lets his screen react to the removal.
        idleMainLooper();
        assertTrue(borisScreen.isFinishing());
    }

    @Test
    public void anAdminTakesAMemberOffTheBlackList() throws Exception {
        InternetConfig anna = roomCreatedBy("Дача", ANNA, "Анна");
        joined("Дача", BORIS, "Борис");
        InternetDeviceActivity annaScreen = roomScreen(anna).get();
        // The empty black list, closed before the room is read, is left alone.
        membersOf(annaScreen).getView().findViewById(R.id.blackListBtn).performClick();
        FragmentManager fragments = annaScreen.getSupportFragmentManager();
        // executePendingTransactions commits the show, and after dismiss the removal, at once
        // rather than on a later looper pass.
        fragments.executePendingTransactions();
        ((DialogFragment) fragments.findFragmentByTag("black_list_fragment")).dismiss();
        fragments.executePendingTransactions();
        idleMainLooper();

        // push adds the entry under a generated key, as a list entry would be added.
        FirebaseHelper.getInstance().getRoom("Дача").child("blackList").push().setValue(BORIS);
        DialogFragment members = membersOf(annaScreen);
        members.getView().findViewById(R.id.blackListBtn).performClick();
        DialogFragment blackList = dialog(annaScreen, "black_list_fragment");
        ListView list = (ListView) blackList.getView().findViewById(R.id.list);
        // The adapter's items are FirebaseMember objects, and the first one carries the joiner's
        // nick.
        assertEquals("Борис", ((FirebaseMember) list.getAdapter().getItem(0)).getNick());

        chooseForMember(blackList, "Борис", R.string.menu_remove_black_list);
        idleMainLooper();
        // Once the only entry is removed, the whole blackList node reads as null.
        assertNull(DatabaseContent.at("rooms/Дача/blackList"));
        assertEquals(0, list.getAdapter().getCount());
    }

    private static String roomOf(Notification invitation) {
        // Takes the intent saved in the notification's PendingIntent and returns the name of the
        // FirebaseRoom carried under EXTRA_SUBJECT.
        return ((FirebaseRoom) shadowOf(invitation.contentIntent).getSavedIntent().getSerializableExtra(Intent.EXTRA_SUBJECT)).getName();
    }

    @Test
    public void anAdminCallsAMemberWhosePhoneShowsTheInvitationToTheRoom() throws Exception {
        InternetConfig anna = roomCreatedBy("Дача", ANNA, "Анна");
        // Boris's phone: its messaging service gets a push token, then Boris joins the room.
        ServiceController<MyFirebaseService> borisPhone = Robolectric.buildService(MyFirebaseService.class).create();
        services.add(borisPhone);
        String token = lContext.getPushToken();
        assertNotNull(token);
        joined("Дача", BORIS, "Борис");
        FirebaseManagementService.getInstance(app).saveRoom("Дача", "Борис");
        // The member details record the same token that joined() passed to joinRoom.
        assertEquals(token, DatabaseContent.at("rooms/Дача/members_details/boris@example|-|com/pT"));

        PushEndpoint fcm = new PushEndpoint();
        Intent forest;
        // The push endpoint's URL goes into a system property for PushUtils, and the finally block
        // below stops the endpoint and clears the property so that no later test uses it.
        System.setProperty(PushUtils.PUSH_URL_SETTING, fcm.start());
        try {
            InternetDeviceActivity annaScreen = roomScreen(anna).get();
            membersOf(annaScreen).getView().findViewById(R.id.historyListBtn).performClick();
            // The call is made from the history list dialog, reached through the members dialog.
            chooseForMember(RoomTest.<DialogFragment>dialog(annaScreen, "history_list_fragment"), "Борис", R.string.menu_call);
            final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits until the first invitation notification is posted.
            waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
            // A call into another room before this one is tapped: the invitation then opens that room.
            FirebaseManagementService.getInstance(app).saveRoom("Лес", "Борис");
            PushUtils.callUser(token, "Лес");
            // Waits until the first notification in the list names the room "Лес".
            waitFor(() -> "Лес".equals(roomOf(shadowOf(notifications).getAllNotifications().get(0))));
            // The copy constructor keeps a separate intent for the "Лес" invitation, independent
            // of the later notification.
            forest = new Intent(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
            PushUtils.callUser(token, "Дача");
            // After the second call, the first notification names the room "Дача" again.
            waitFor(() -> "Дача".equals(roomOf(shadowOf(notifications).getAllNotifications().get(0))));
        } finally {
            fcm.stop();
            System.clearProperty(PushUtils.PUSH_URL_SETTING);
        }
        Notification invitation = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Дача", invitation.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(invitation.contentIntent).getSavedIntent();
        assertEquals(InternetDeviceActivity.class.getName(), open.getComponent().getClassName());

        // The invitation opens the room on Boris's phone.
        FirebaseAuth.getInstance().signIn("Борис", BORIS);
        // With no config in LocalContext, the screen has to take its room from the intent.
        lContext.setInternetConfig(null);
        // The room "Лес" is gone: before its join fails, SOS, share, exit and leaving the screen
        // find no room and nothing bound, as on a phone, where unbinding that throws.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        ActivityController<InternetDeviceActivity> gone = Robolectric.buildActivity(InternetDeviceActivity.class, forest).setup();
        gone.get().findViewById(R.id.sosBtn).performClick();
        Menu menu = ((Toolbar) gone.get().findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.shareItem, 0);
        menu.performIdentifierAction(R.id.exitItem, 0);
        gone.pause().stop().destroy();
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(false);
        // The screen for the missing room leaves LocalContext without a config.
        assertNull(lContext.getInternetConfig());
        Robolectric.buildActivity(InternetDeviceActivity.class, open).setup();
        // Opening the invitation's intent joins the room, which sets the config once it completes.
        waitFor(() -> lContext.getInternetConfig() != null);
        assertEquals("Дача", lContext.getInternetConfig().getRoomName());
        // The room in the saved intent's extra is still "Дача".
        assertEquals("Дача", ((FirebaseRoom) open.getSerializableExtra(Intent.EXTRA_SUBJECT)).getName());
    }

    @Test
    public void backAndExitLeaveTheRoom() throws Exception {
        roomCreatedBy("Дача", ANNA, "Анна");
        // Pass 0 leaves with the back key and pass 1 with the toolbar's exit item; each pass joins
        // the room again first.
        for (int exit = 0; exit < 2; exit++) {
            InternetConfig boris = joined("Дача", BORIS, "Борис");
            ServiceController<FirebaseTalkieService> service = talkService(boris);
            InternetDeviceActivity screen = roomScreen(boris).get();
            assertTrue(((Map<?, ?>) DatabaseContent.at("rooms/Дача/members")).containsValue(BORIS));

            if (exit == 0) {
                screen.onBackPressed();
            } else {
                ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.exitItem, 0);
            }
            assertTrue(screen.isFinishing());
            // Leaving stops the talk service, which is the next service recorded as stopped.
            assertEquals(FirebaseTalkieService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // The controller is removed from the list before being destroyed, so tearDown does not
            // destroy it a second time.
            services.remove(service);
            service.destroy();
            idleMainLooper();
            // After the idle, the joiner's email is gone from the members map.
            assertFalse(((Map<?, ?>) DatabaseContent.at("rooms/Дача/members")).containsValue(BORIS));
        }
        // The system restarts the talk service with no intent, then ends it.
        ServiceController<FirebaseTalkieService> restarted = Robolectric.buildService(FirebaseTalkieService.class).create();
        // onStartCommand is called directly with a null intent, since the controller's
        // startCommand would pass the intent it was built with.
        restarted.get().onStartCommand(null, 0, 1);
        restarted.destroy();
    }
}
