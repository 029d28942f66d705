/*
 * Holds one chat room: an Integer id, a name, a nick, the last connection time, an optional
 * description and a member count. Equality adds an equal-name check on top of the base id check.
 * hashCode mixes the name into the base hash, so rooms that are equal also hash equally.
 */
package com.cysalia.domain;

import java.util.Date;

public class FirebaseRoom extends AbstractDomainObject<Integer> {

    private String name;
    private String nick;
    private Date lastConnection;
    private String description;
    private int membersCount;

    /**
     * Leaves description null and membersCount at zero.
     */
    public FirebaseRoom(Integer id, String name, String nick, Date lastConnection) {
        super();
        this.id = id;
        this.name = name;
        this.nick = nick;
        this.lastConnection = lastConnection;
    }

    public String getDescription() {
        return description;
    }

    public FirebaseRoom(Integer id, String name, String nick, Date lastConnection, String description) {
        super();
        this.id = id;
        this.name = name;
        this.nick = nick;
        this.lastConnection = lastConnection;
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Class and id must match first; the names are compared only after that.
        if (!super.equals(o)) return false;

        FirebaseRoom that = (FirebaseRoom) o;

        return name != null ? name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Example: for id 5 the base hash is 31*1+5 = 36, so the result is 36*31 plus the name's
        // hash, or 1116 when the name is null.
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getName() {
        return name;
    }

    public Date getLastConnection() {
        return lastConnection;
    }

    public void setLastConnection(Date date) {
        this.lastConnection = date;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }
}
