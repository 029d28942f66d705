/*
 * Collects the nick and the e-mail and passes both to FirebaseAuth.signIn, then closes. While
 * either field is empty after trimming, the screen stays open and shows a short Snackbar hint.
 */
package com.cysalia.view;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.cysalia.R;

/**
 * Sign-in for the Internet rooms: the nick shown to the others and the e-mail that identifies the
 * member.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        final EditText nickET = findViewById(R.id.nick);
        final EditText emailET = findViewById(R.id.email);
        findViewById(R.id.signInBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nick = nickET.getText().toString().trim();
                String email = emailET.getText().toString().trim();
                // The fields are checked after trimming, so a field holding only spaces counts as
                // empty.
                if (TextUtils.isEmpty(nick) || TextUtils.isEmpty(email)) {
                    Snackbar.make(v, R.string.fill_name_field, Snackbar.LENGTH_SHORT).show();
                } else {
                    FirebaseAuth.getInstance().signIn(nick, email);
                    // finish follows the signIn call directly and sets no result code. The calling
                    // screen learns nothing about the sign-in from this activity.
                    finish();
                }
            }
        });
    }
}
