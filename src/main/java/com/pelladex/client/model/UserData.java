/*
 * Holds one user's profile and account flags as an immutable value: the id, the names, the e-mail,
 * three pending-action flags and whether encryption is on. Every field is set once in the
 * constructor, and the class has only getters.
 */
package com.pelladex.client.model;

public class UserData {

    private final long mId;
    private final String mFirstName;
    private final String mLastName;
    private final String mEMail;

    private final boolean mNeedsToAcceptEula;
    private final boolean mNeedsChangeUserName;
    private final boolean mNeedsChangePassword;

    private final boolean mHasEncryptionEnabled;

    /**
     * The four trailing booleans are positional and share one type, so the compiler cannot catch a
     * swap. They are stored in this order: eula, user name, password, encryption.
     */
    public UserData(long id, String firstName, String lastName, String eMail,
                    boolean needsToAcceptEula, boolean needsToChangeUserName,
                    boolean needsToChangePassword, boolean hasEncryptionEnabled) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mEMail = eMail;
        mNeedsToAcceptEula = needsToAcceptEula;
        mNeedsChangeUserName = needsToChangeUserName;
        mNeedsChangePassword = needsToChangePassword;
        mHasEncryptionEnabled = hasEncryptionEnabled;
    }

    public long getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEMail() {
        return mEMail;
    }

    public boolean needsToAcceptEula() {
        return mNeedsToAcceptEula;
    }

    public boolean needsToChangeUserName() {
        return mNeedsChangeUserName;
    }

    public boolean needsToChangePassword() {
        return mNeedsChangePassword;
    }

    public boolean hasEncryptionEnabled() {
        return mHasEncryptionEnabled;
    }
}
