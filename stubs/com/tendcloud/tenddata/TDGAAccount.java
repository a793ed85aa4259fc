/*
 * Stand-in for TalkingData's game account: one kept per account id (in ACCOUNTS), holding and
 * logging the level and game server it is given; it sends nothing anywhere.
 */
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TDGAAccount {
    public static final Map<String, TDGAAccount> ACCOUNTS = new HashMap<>();

    private final String accountId;
    public int level;
    public String gameServer;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static synchronized TDGAAccount setAccount(String accountId) {
        Log.i(TalkingDataGA.TAG, "setAccount " + accountId);
        TDGAAccount account = ACCOUNTS.get(accountId);
        if (account == null) {
            account = new TDGAAccount(accountId);
            ACCOUNTS.put(accountId, account);
        }
        return account;
    }

    public void setLevel(int level) {
        Log.i(TalkingDataGA.TAG, "setLevel " + accountId + " " + level);
        this.level = level;
    }

    public void setGameServer(String gameServer) {
        Log.i(TalkingDataGA.TAG, "setGameServer " + accountId + " " + gameServer);
        this.gameServer = gameServer;
    }
}
