/*
 * An eagerly created singleton that stores the account key passed to init. Each call replaces the
 * previous key.
 */
package com.dordavio.blueprint.zendesksupport.chat;

/** Support chat; it opens only once initialised with an account key. */
public class ChatManager {

    private static final ChatManager instance = new ChatManager();
    private String accountKey;

    public static ChatManager getInstance() {
        return instance;
    }

    public void init(String accountKey) {
        this.accountKey = accountKey;
    }
}
