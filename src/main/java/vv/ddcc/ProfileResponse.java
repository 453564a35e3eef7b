/*
 * Maps the reply for one user's profile: a status text and the user object.
 */
package vv.ddcc;

/**
 * A user's profile; its status is "ok" when the user was found.
 */
public class ProfileResponse {

    String status;
    ItemInfo user;

    public String getStatus() {
        return status;
    }

    public ItemInfo getUser() {
        return user;
    }
}
