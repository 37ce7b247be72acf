/*
 * Checks the BMessage plugin, which looks up texts by key in a table named messages for the user's
 * locale. The tests read from an XML table and from a database table, and use a locale that has no
 * table. Placeholder parameters fill in a message's "@" marks.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void messagesComeFromTheXmlTableOfTheLocale() throws Exception {
        AppHarness app = AppHarness.start();
        // Resource type 1 is the XML table here; the database test uses type 2.
        app.exec("BMessage", "setResourceType", "[1]");
        app.exec("BMessage", "setResourceName", "[\"messages\"]");
        app.exec("BMessage", "setDirectory", "[\"null\",true]");

        assertEquals("en_US", app.exec("BMessage", "getCurrentLocale", "[]").message);
        assertEquals("Hello", app.exec("BMessage", "getMessage", "[\"hello\"]").message);
        // The parameters fill the "@" marks in order: "Kim" fills the first and "3" the second, as
        // the Korean entry below shows.
        assertEquals("Hello Kim, you have 3 new messages.",
                app.exec("BMessage", "getMessageWithParams", "[\"greeting\",[\"Kim\",\"3\"]]").message);
        app.exec("BMessage", "setUserLocale", "[\"ko_KR\"]");
        // Changing the user locale switches the table for later lookups in the same session.
        assertEquals("안녕하세요", app.exec("BMessage", "getMessage", "[\"hello\"]").message);
        JSONObject all = app.exec("BMessage", "getAllMessage", "[]").json();
        assertEquals("@님, 새 메시지가 @개 있습니다.", all.getString("greeting"));
    }

    @Test
    public void aLocaleWithoutAnyTableFindsNoMessage() throws Exception {
        AppHarness app = AppHarness.start();
        app.exec("BMessage", "setResourceName", "[\"messages\"]");
        app.exec("BMessage", "setUserLocale", "[\"fr_FR\"]");

        // fr_FR has no table, so plain lookups and lookups with parameters both fail.
        assertFalse(app.exec("BMessage", "getMessage", "[\"hello\"]").ok());
        assertFalse(app.exec("BMessage", "getMessageWithParams", "[\"greeting\",[\"only one\"]]").ok());
    }

    @Test
    public void messagesComeFromTheDatabaseTableOfTheLocale() throws Exception {
        AppHarness app = AppHarness.start();
        // Opens the page's database with true; the message table is read from it, and the
        // selectSingleData call below shows the database can still be queried afterwards.
        assertTrue(app.exec("BDBAccess", "openDB", "[\"items.db\",true]").ok()); // the page's own database
        app.exec("BMessage", "setResourceType", "[2]");
        app.exec("BMessage", "setResourceName", "[\"messages\"]");

        assertEquals("Hello from the database", app.exec("BMessage", "getMessage", "[\"hello\"]").message);
        app.exec("BMessage", "setUserLocale", "[\"ko_KR\"]");
        assertEquals("데이터베이스의 안녕하세요", app.exec("BMessage", "getMessage", "[\"hello\"]").message);
        // The page's own items table answers from the same database after the message lookups.
        assertEquals("pen", app.exec("BDBAccess", "selectSingleData", "[\"SELECT name FROM items WHERE id = 1\"]").json().getString("name"));
    }
}
