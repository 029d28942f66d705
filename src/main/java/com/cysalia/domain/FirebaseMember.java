package com.cysalia.domain;

/**
 * A member of an Internet room: the e-mail is its id, the nick is shown.
 */
public class FirebaseMember {

    private String email;
    private String nick;

    public FirebaseMember(String email, String nick) {
        this.email = email;
        this.nick = nick;
    }

    public String getEmail() {
        return email;
    }

    public String getNick() {
        return nick;
    }
}
