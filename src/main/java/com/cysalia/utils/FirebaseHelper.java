package com.cysalia.utils;

import android.content.Context;
import android.provider.Settings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseHelper {
    private DatabaseReference mDatabase;
    private static FirebaseHelper instance;

    public static final String ROOMS_BRANCH = "rooms";
    public static final String PARAM_ROOM_INFO = "roomInfo";
    public static final String PARAM_ADMINS = "admins";
    public static final String PARAM_MEMBERS = "members";
    public static final String PARAM_DESCRIPTION = "desc";
    public static final String PARAM_BLACK_LIST = "blackList";
    private static final String PARAM_MESSAGES = "messages";
    private static final String PARAM_CURRENT_ACTION = "currentAction";
    public static final String PARAM_MEMBERS_DETAILS = "members_details";
    public static final String PARAM_NICK = "n";

    public static final String PARAM_TYPE = "type";
    public static final String PARAM_LOWER_NAME = "lName";
    private static final String PARAM_ANDROID_ID = "aId";
    private static final String PARAM_DEVICE = "d";
    private static final String PARAM_PUSH_TOKEN = "pT";

    public static final String ACTION_SOS = "sos";
    public static final String ACTION_TALK = "talk";

    // private constructor
    private FirebaseHelper() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    // singleton
    public static FirebaseHelper getInstance() {
        if (instance != null)
            return instance;
        synchronized (FirebaseHelper.class) {
            if (instance != null)
                return instance;
            instance = new FirebaseHelper();
            return instance;
        }
    }

    // create key without chars that confused firebase
    public static String getCorrectKey(String key) {
        return key.replaceAll("\\.", "|-|")
                .replaceAll("/", "|-|")
                .replaceAll("#", "|-|")
                .replaceAll("\\$", "|-|")
                .replaceAll("\\[", "|-|")
                .replaceAll("\\]", "|-|");
    }

    public static String getMemberPushToken(DataSnapshot roomSnapshot, String member){
        return roomSnapshot.child(PARAM_MEMBERS_DETAILS)
                .child(member).child(PARAM_PUSH_TOKEN).getValue(String.class);
    }

    // get room node
    public DatabaseReference getRoom(String id) {
        return mDatabase.child("/" + ROOMS_BRANCH + "/" + id);
    }

    // get membership of the room
    public DatabaseReference getUsers(String id) {
        return mDatabase.child("/" + ROOMS_BRANCH + "/" + id + "/" + PARAM_MEMBERS);
    }

    // get all messages to the room
    public DatabaseReference getMessages(String id) {
        return mDatabase.child("/" + ROOMS_BRANCH + "/" + id + "/" + PARAM_MESSAGES);
    }

    // create room in internet database
    public InternetConfig createRoom(String roomName, String email, String nick, String pushToken, Context context) {
        Map<String, Object> room = new HashMap<>();
        List<String> admins = new ArrayList<>();

        // add first admin
        admins.add(email);
        room.put(PARAM_ADMINS, admins);

        // show creator is member of room
        List<String> members = new ArrayList<>();
        members.add(email);
        room.put(PARAM_MEMBERS, members);

        // add members details
        Map<String, Object> emailDetails = new HashMap<>();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        emailDetails.put(PARAM_ANDROID_ID, androidId);   // first android id
        emailDetails.put(PARAM_DEVICE, Utils.getDeviceName()); // second device info
        emailDetails.put(PARAM_PUSH_TOKEN, pushToken); // third token
        emailDetails.put(PARAM_NICK, nick); // fourth nick
        Map<String, Object> membersDetails = new HashMap<>();
        membersDetails.put(getCorrectKey(email), emailDetails);
        room.put(PARAM_MEMBERS_DETAILS, membersDetails);

        // create empty branch for messages
        Map<String, Object> messages = new HashMap<>();
        room.put(PARAM_MESSAGES, messages);

        Map<String, Object> dataBase = new HashMap<>();
        InternetConfig config;
        try {
            dataBase.put("/" + ROOMS_BRANCH + "/" + roomName, room);
            mDatabase.updateChildren(dataBase);
            config = new InternetConfig();
            config.setRoomName(roomName);
            config.setMember(nick);
            config.setAdmin(true);
            config.setMemberEmail(email);
        } catch (Exception e) {
            e.printStackTrace();
            config = null;
        }

        return config;
    }

    // join member to the room
    public InternetConfig joinRoom(DataSnapshot roomSnapshot, String room, String email, String nick,
                                   String pushToken, Context context){
        DataSnapshot membersSS = roomSnapshot.child(PARAM_MEMBERS);
        boolean old = false;
        boolean deprecated = false;

        // check if this is first login or repeat join as email or nick
        for (DataSnapshot member : membersSS.getChildren()) {
            // if email is found
            if (member.getValue(String.class).equals(email)) {
                old = true;
                break;
            }

            // deprecated login method, nick was used as id
            if (member.getValue(String.class).equals(nick)) {
                old = true; // old user, deprecated login
                deprecated = true;
                member.getRef().setValue(email); // set new email instead of nick
                break;
            }
        }

        // new user found
        if (!old) {
            DatabaseReference mRef = membersSS.getRef().push();
            mRef.setValue(email); // add to rooms email
        }

        if (deprecated) {
            DatabaseReference dRef = roomSnapshot.child(PARAM_MEMBERS_DETAILS).getRef().child(nick); // remove nick
            dRef.removeValue();
        }

        // set details
        DatabaseReference dRef = roomSnapshot.child(PARAM_MEMBERS_DETAILS).getRef()
                .child(getCorrectKey(email));
        Map<String, Object> userDetails = new HashMap<>();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        userDetails.put(PARAM_ANDROID_ID, androidId);   // first android id
        userDetails.put(PARAM_DEVICE, Utils.getDeviceName()); // second device info
        userDetails.put(PARAM_PUSH_TOKEN, pushToken); // third token
        userDetails.put(PARAM_NICK, nick); // fourth nick
        dRef.updateChildren(userDetails);

        // create config and check root
        InternetConfig conf = new InternetConfig();
        conf.setRoomName(room);
        conf.setMember(nick); // visual name
        conf.setMemberEmail(email); // main id

        // check admin of the room
        for (DataSnapshot item : roomSnapshot.child(PARAM_ADMINS).getChildren()) {
            // by email
            if (item.getValue(String.class).equals(email)) {
                conf.setAdmin(true);
                break;
            }

            // by deprecated nick
            if (deprecated) {
                // if was used deprecated auth, nick needs to replace to email
                if (item.getValue(String.class).equals(nick)) {
                    // nick should be changed to email by all members of room
                    item.getRef().setValue(email);
                    conf.setAdmin(true);
                    break;
                }
            }
        }

        return conf; // return new config
    }

    // adds email to the black list
    public void addToBlackList(DataSnapshot roomSnapshot, String email){
        DatabaseReference bListRef = roomSnapshot.child(PARAM_BLACK_LIST).getRef().push();
        bListRef.setValue(email); // add email to black list
    }

    // send new message
    public void newMessage(String roomName, String member, String messName) {
        Map<String, Object> data = new HashMap<>(); // set message of member
        data.put(member, messName);
        try {
            getMessages(roomName).updateChildren(data); // beside the other members' messages of the room
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // announce about new talk or sos in the room
    public void newAction(String roomName, String member, String action){
        Map<String, Object> data = new HashMap<>(); // set current action
        data.put(member, action);
        try {
            Map<String, Object> dataBase = new HashMap<>(); // and write it to the room
            dataBase.put("/" + ROOMS_BRANCH + "/" + roomName + "/" + PARAM_CURRENT_ACTION, data);
            mDatabase.updateChildren(dataBase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // get current action of the room
    public DatabaseReference getCurrentAction(String roomName) {
        return mDatabase.child("/" + ROOMS_BRANCH + "/" + roomName + "/" + PARAM_CURRENT_ACTION);
    }

    // get admins node from the room
    public DatabaseReference getAdmins(String roomName){
        return mDatabase.child("/" + ROOMS_BRANCH + "/" + roomName + "/" + PARAM_ADMINS);
    }

    // get all users details
    public DatabaseReference getHistoryList(String roomName){
        return mDatabase.child("/" + ROOMS_BRANCH + "/" + roomName + "/" + PARAM_MEMBERS_DETAILS);
    }

    // exclude from room user by email
    public void removeMember(DataSnapshot roomSnapshot, String email){
        for (DataSnapshot item : roomSnapshot.child(PARAM_MEMBERS).getChildren()) {
            // delete if found it
            if (item.getValue(String.class).equals(email)) {
                item.getRef().removeValue();
            }
        }
    }

    // get black list node
    public DatabaseReference getBlackList(String roomName){
        return mDatabase.child("/" + ROOMS_BRANCH + "/" + roomName + "/" + PARAM_BLACK_LIST);
    }

    // unblock member in the room
    public void removeFromBlackList(DataSnapshot roomSnapshot, String email){
        for (DataSnapshot m : roomSnapshot.child(PARAM_BLACK_LIST).getChildren()) {
            if (m.getValue(String.class).equals(email)) {
                m.getRef().removeValue(); // remove from black list by email
            }
        }
    }

    // get database reference
    public DatabaseReference getDatabase() {
        return mDatabase;
    }
}
