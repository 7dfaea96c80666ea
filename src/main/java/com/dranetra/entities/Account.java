package com.dranetra.entities;

/**
 * A shared account linked to a device for an event: the display name (sent to the server as
 * "note") and the login e-mail (sent as "userName"), with the local link and sync state.
 */
public class Account {

    private static final String TAG = "Account";

    private final String accountName;

    private final String login;

    private String accountLink;

    private boolean synced;

    /**
     * @param accountName - display name
     * @param login       - login e-mail
     */
    public Account(String accountName, String login) {
        this.accountName = accountName;
        this.login = login;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getLogin() {
        return login;
    }

    public String getAccountLink() {
        return accountLink;
    }

    public void setAccountLink(String accountLink) {
        this.accountLink = accountLink;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    @Override
    public String toString() {
        return "Account{" +
                "accountName='" + accountName + '\'' +
                "; login='" + login + '\'' +
                "; accountLink='" + accountLink + '\'' +
                "; synced=" + synced +
                '}';
    }
}
