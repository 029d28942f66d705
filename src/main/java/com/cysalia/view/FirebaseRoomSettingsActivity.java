/*
 * Edits the info node of the room named in the Internet config: its description and whether it is
 * public. The form is filled from a single read of that node, and an admin's save writes both
 * values back. The screen then closes with RESULT_OK as soon as the write has been issued, without
 * waiting for it to complete.
 */
package com.cysalia.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.cysalia.R;
import com.cysalia.utils.FirebaseHelper;
import com.cysalia.utils.InternetConfig;
import com.cysalia.utils.LocalContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Description of the current room and whether the search shows it. Only admins save.
 */
public class FirebaseRoomSettingsActivity extends AppCompatActivity {
    /**
     * These are the stored values of the type child. A room counts as public only when the stored
     * value equals "public"; any other value, or a missing one, leaves the box unchecked.
     */
    private static final String TYPE_PUBLIC = "public";
    private static final String TYPE_PRIVATE = "private";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.room_settings_layout);

        final EditText descriptionET = findViewById(R.id.description);
        final CheckBox publicCB = findViewById(R.id.publicCheck);
        View saveBtn = findViewById(R.id.saveBtn);

        InternetConfig iConfig = LocalContext.getInstance(getApplicationContext()).getInternetConfig();
        final DatabaseReference infoRef = FirebaseHelper.getInstance().getRoom(iConfig.getRoomName())
                .child(FirebaseHelper.PARAM_ROOM_INFO);
        // The room reference is built from the room name alone, so this screen always edits the
        // room that the Internet config currently points at.
        infoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot info) {
                // Removing the listener on its first call turns it into a one-time read. Later
                // remote changes therefore never overwrite what the user is typing.
                infoRef.removeEventListener(this);
                // A missing description comes back as null, which setText shows as an empty field.
                descriptionET.setText(info.child(FirebaseHelper.PARAM_DESCRIPTION).getValue(String.class));
                publicCB.setChecked(TYPE_PUBLIC.equals(info.child(FirebaseHelper.PARAM_TYPE).getValue(String.class)));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Non-admins can still see and edit the form, but they cannot press save.
        saveBtn.setEnabled(iConfig.isAdmin());
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> info = new HashMap<>();
                // The description is stored trimmed, so leading or trailing spaces are not saved.
                info.put(FirebaseHelper.PARAM_DESCRIPTION, descriptionET.getText().toString().trim());
                info.put(FirebaseHelper.PARAM_TYPE, publicCB.isChecked() ? TYPE_PUBLIC : TYPE_PRIVATE);
                // updateChildren writes only these two keys and leaves the other children of the
                // info node as they are.
                infoRef.updateChildren(info);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
