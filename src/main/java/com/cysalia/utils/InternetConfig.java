/*
 * Serializable record of one member's room session, filled by FirebaseHelper.createRoom and
 * joinRoom: room name, member holding the nick, memberEmail holding the email, and whether the
 * member is an admin.
 */
package com.cysalia.utils;

import java.io.Serializable;

public class InternetConfig  implements Serializable{
    private String roomName;
    /**
     * Stays false unless set; createRoom always sets it, and joinRoom only when the email or the
     * old nick is in the admins list.
     */
    private boolean admin = false;
    private String member;
    private String memberEmail;

    public String getMemberEmail() {
        return memberEmail;
    }

    public void setMemberEmail(String memberEmail) {
        this.memberEmail = memberEmail;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
