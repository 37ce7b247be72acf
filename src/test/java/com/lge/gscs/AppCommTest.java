/*
 * Robolectric tests drive the BAppComm bridge calls through AppHarness.exec, using JSON argument
 * arrays whose first element names the account. The first test sets, reads, checks and removes
 * values, then reads the account's user data directly through AccountManager. The second test
 * expects error code 2 for reading or removing a key that is absent.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCommTest {

    @Test
    public void valuesAreKeptOnTheAppAccount() throws Exception {
        AppHarness app = AppHarness.start();

        assertTrue(app.exec("BAppComm", "set", "[\"shared\",\"token\",\"t1\"]").ok());
        assertTrue(app.exec("BAppComm", "setList", "[\"shared\",{\"keys\":[\"a\",\"b\"],\"values\":[\"1\",\"2\"]}]").ok());
        // The token is read here, before its removal, and checked only after the removals that
        // follow.
        JSONObject token = app.exec("BAppComm", "get", "[\"shared\",\"token\"]").json();
        // exist answers with the text "true" or "false", not a JSON boolean.
        assertEquals("true", app.exec("BAppComm", "exist", "[\"shared\",\"a\"]").json().getString("result"));
        assertTrue(app.exec("BAppComm", "remove", "[\"shared\",\"token\"]").ok());
        assertTrue(app.exec("BAppComm", "removeList", "[\"shared\",{\"keys\":[\"a\"]}]").ok());

        assertEquals("t1", token.getString("result"));
        assertEquals("false", app.exec("BAppComm", "exist", "[\"shared\",\"token\"]").json().getString("result"));
        assertEquals("false", app.exec("BAppComm", "exist", "[\"shared\",\"a\"]").json().getString("result"));
        // The account is rebuilt from its name and type to read its user data without the bridge.
        // Key "b" is still there because only "a" was removed.
        Account account = new Account("shared", "com.lge.gscs.appcomm");
        assertEquals("2", AccountManager.get(app.activity).getUserData(account, "b"));
    }

    @Test
    public void aMissingKeyIsAnError() throws Exception {
        AppHarness app = AppHarness.start();

        AppHarness.Result get = app.exec("BAppComm", "get", "[\"shared\",\"nothing\"]");
        AppHarness.Result remove = app.exec("BAppComm", "removeList", "[\"shared\",{\"keys\":[\"nothing\"]}]");

        assertFalse(get.ok());
        assertEquals(2, get.json().getInt("code"));
        // The message names the requested key, "nothing".
        assertEquals("The key nothing does not exist.", get.json().getString("message"));
        assertEquals(2, remove.json().getInt("code"));
    }
}
