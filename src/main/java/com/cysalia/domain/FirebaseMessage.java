/*
 * Holds one stored message: a file string and a time as a long, identified by an Integer id. The
 * copy constructor copies all three fields. The two-argument constructor leaves the id null.
 */
package com.cysalia.domain;

public class FirebaseMessage extends AbstractDomainObject<Integer> implements IDomainObject<Integer> {

    private String file;
    private long time;

    public FirebaseMessage(FirebaseMessage fm) {
        super();
        this.id = fm.getId();
        this.file = fm.getFile();
        this.time = fm.getTime();
    }

    public String getFile() {
        return file;
    }

    public long getTime() {
        return time;
    }

    public FirebaseMessage(String file, long time) {
        this.file = file;
        this.time = time;
    }

    public FirebaseMessage(int id, String file, long time) {
        this.id = id;
        this.file = file;
        this.time = time;
    }
}
