/*
 * Tests the BDBAccess and BConfiguration plugins through the harness. Each test starts the app and
 * opens items.db. The list assertion expects the rows pen, book and cup before any insert, so that
 * open provides an items table with three rows. Queries use {name} placeholders that are filled
 * from a JSON object of values. Selects answer one entry per column, which holds a single value or
 * an array of values in row order. Failures are answered as JSON objects whose code field is a
 * string, and each failure kind has its own code.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private AppHarness app;

    @Before
    public void open() throws Exception {
        app = AppHarness.start();
        assertTrue(app.exec("BDBAccess", "openDB", "[\"items.db\",true]").ok());
    }

    @Test
    public void queriesBindValuesAndReadRowsColumnByColumn() throws Exception {
        assertEquals(Boolean.TRUE, app.exec("BDBAccess", "isOpen", "[]").message);
        // The value with an apostrophe is read back unchanged below, so the plugin fills
        // placeholders in a way that does not break the SQL.
        app.exec("BDBAccess", "execQuery", "[\"INSERT INTO items (id, name) VALUES ({id}, {name})\",{\"id\":4,\"name\":\"it's\"}]");
        // execQueryList takes one array per placeholder and inserts a row for each index: (5, a),
        // then (6, b).
        app.exec("BDBAccess", "execQueryList", "[\"INSERT INTO items (id, name) VALUES ({id}, {name})\",{\"id\":[5,6],\"name\":[\"a\",\"b\"]}]");

        JSONObject single = app.exec("BDBAccess", "selectSingleData", "[\"SELECT name FROM items WHERE id = {id}\",{\"id\":4}]").json();
        JSONObject list = app.exec("BDBAccess", "selectDataList", "[\"SELECT id, name FROM items ORDER BY id\"]").json();
        // The last two arguments select a page: with 2 and 2 the answer is the third and fourth
        // rows. With 2 and 9 the page lies past the six rows, and the answer object has no keys at
        // all, not even an empty name array.
        JSONObject page = app.exec("BDBAccess", "selectDataPage", "[\"SELECT name FROM items WHERE id > {min} ORDER BY id\",{\"min\":0},2,2]").json();
        JSONObject pastTheEnd = app.exec("BDBAccess", "selectDataPage", "[\"SELECT name FROM items WHERE id > {min} ORDER BY id\",{\"min\":0},2,9]").json();

        assertEquals("it's", single.getString("name"));
        assertEquals("[\"pen\",\"book\",\"cup\",\"it's\",\"a\",\"b\"]", list.getJSONArray("name").toString());
        assertEquals("[\"cup\",\"it's\"]", page.getJSONArray("name").toString());
        assertEquals(0, pastTheEnd.length());
        // A placeholder used twice is filled with the same value both times; the name column gives
        // back the number 7 as the text "7".
        app.exec("BDBAccess", "execQuery", "[\"INSERT INTO items (id, name) VALUES ({n}, {n})\",{\"n\":7}]");
        assertEquals("7", app.exec("BDBAccess", "selectSingleData", "[\"SELECT name FROM items WHERE id = {n} AND name = {n}\",{\"n\":7}]").json().getString("name"));
        assertTrue(app.exec("BDBAccess", "closeDB", "[]").ok());
        assertEquals(Boolean.FALSE, app.exec("BDBAccess", "isOpen", "[]").message);
    }

    @Test
    public void transactionsCommitOrRollBackTheirQueries() throws Exception {
        app.exec("BDBAccess", "beginTransaction", "[]");
        app.exec("BDBAccess", "execTransactionQuery", "[\"INSERT INTO items (id, name) VALUES ({id}, 'kept')\",{\"id\":10}]");
        // commit answers the string "true" when every queued transaction query succeeds.
        assertEquals("true", app.exec("BDBAccess", "commit", "[]").message);
        app.exec("BDBAccess", "beginTransaction", "[]");
        // A plain execQuery inside a transaction is also undone by rollback, so id 11 does not
        // remain.
        app.exec("BDBAccess", "execQuery", "[\"INSERT INTO items (id, name) VALUES (11, 'dropped')\"]");
        app.exec("BDBAccess", "rollback", "[]");
        app.exec("BDBAccess", "beginTransaction", "[]");
        // A queued query is dropped by rollback; the commit after it, with no transaction open,
        // has its answer ignored here.
        app.exec("BDBAccess", "execTransactionQuery", "[\"INSERT INTO items (id, name) VALUES (12, 'queued')\"]");
        app.exec("BDBAccess", "rollback", "[]");
        app.exec("BDBAccess", "commit", "[]");
        app.exec("BDBAccess", "beginTransaction", "[]");
        app.exec("BDBAccess", "execTransactionQuery", "[\"INSERT INTO items (id, name) VALUES (13, 'partial')\"]");
        // This query lacks a value for {id}, so commit answers "false" and the earlier id 13 is
        // not kept either; the final select shows only the kept row.
        app.exec("BDBAccess", "execTransactionQuery", "[\"INSERT INTO items (id, name) VALUES ({id}, 'partial')\",{}]");
        assertEquals("false", app.exec("BDBAccess", "commit", "[]").message);

        JSONObject rows = app.exec("BDBAccess", "selectDataList", "[\"SELECT name FROM items WHERE id >= 10\"]").json();
        assertEquals("[\"kept\"]", rows.getJSONArray("name").toString());
    }

    /**
     * Opens the named database and counts the tables named notes in sqlite_master; the count comes
     * back as a string.
     */
    private String notesTables(String database) throws Exception {
        assertTrue(app.exec("BDBAccess", "openDB", "[\"" + database + "\",false]").ok());
        return app.exec("BDBAccess", "selectSingleData", "[\"SELECT count(*) AS n FROM sqlite_master WHERE name = 'notes'\"]").json().getString("n");
    }

    @Test
    public void anotherDatabaseNameOpensThatDatabase() throws Exception {
        // Opening a second name while one database is open switches to it, so the table is created
        // only in b.db.
        assertTrue(app.exec("BDBAccess", "openDB", "[\"a.db\",false]").ok());
        assertTrue(app.exec("BDBAccess", "openDB", "[\"b.db\",false]").ok());
        assertTrue(app.exec("BDBAccess", "execQuery", "[\"CREATE TABLE notes (id INTEGER)\"]").ok());

        assertEquals("1", notesTables("b.db"));
        assertEquals("0", notesTables("a.db"));
    }

    @Test
    public void errorsAreAnsweredWithTheirCodes() throws Exception {
        // A missing placeholder value gives code "1", a negative page gives "300", and a query
        // after closeDB gives "200".
        AppHarness.Result missingValue = app.exec("BDBAccess", "execQuery", "[\"DELETE FROM items WHERE id = {id}\",{}]");
        AppHarness.Result negativePage = app.exec("BDBAccess", "selectDataPage", "[\"SELECT name FROM items\",{},-1,1]");
        app.exec("BDBAccess", "closeDB", "[]");
        AppHarness.Result closed = app.exec("BDBAccess", "selectSingleData", "[\"SELECT name FROM items\"]");

        assertFalse(missingValue.ok());
        assertEquals("1", missingValue.json().getString("code"));
        assertEquals("300", negativePage.json().getString("code"));
        assertEquals("200", closed.json().getString("code"));
    }

    @Test
    public void configurationFilesAreLoadedEditedAndSaved() throws Exception {
        // The assertions that follow expect settings.xml to hold two server elements, named main
        // and backup, whose text is primary and secondary.
        assertTrue(app.exec("BConfiguration", "loadFile", "[null,\"settings.xml\",true]").ok());
        assertEquals("2", app.exec("BConfiguration", "getElementCount", "[\"settings\",\"server\"]").message);
        // Paths can select an element by attribute value with a predicate.
        assertEquals("http://127.0.0.1/main", app.exec("BConfiguration", "getAttribute", "[\"settings/server[@name='main']\",\"url\"]").message);
        assertEquals("[\"main\",\"backup\"]", app.exec("BConfiguration", "getAttributeArray", "[\"settings/server\",\"name\"]").message.toString());
        // The array's text contains line breaks, which are removed before the comparison.
        assertEquals("[\"primary\",\"secondary\"]", app.exec("BConfiguration", "getArray", "[\"settings\",\"server\"]").message.toString().replace("\n", ""));
        assertTrue(app.exec("BConfiguration", "addElement", "[\"settings\",\"retries\",\"3\"]").ok());
        assertTrue(app.exec("BConfiguration", "setElement", "[\"settings/timeout\",\"45\"]").ok());
        assertTrue(app.exec("BConfiguration", "addAttribute", "[\"settings/timeout\",\"unit\",\"s\"]").ok());
        // All server elements are deleted; the file is then saved under a new name and loaded
        // again to check that the edits were written.
        assertTrue(app.exec("BConfiguration", "deleteElement", "[\"settings\",\"server\"]").ok());
        assertTrue(app.exec("BConfiguration", "saveFile", "[null,\"edited.xml\"]").ok());

        assertTrue(app.exec("BConfiguration", "loadFile", "[null,\"edited.xml\",false]").ok());
        assertEquals("45", app.exec("BConfiguration", "getString", "[\"settings/timeout\",\"none\"]").message);
        assertEquals("s", app.exec("BConfiguration", "getAttribute", "[\"settings/timeout\",\"unit\"]").message);
        assertEquals("3", app.exec("BConfiguration", "getString", "[\"settings/retries\",\"none\"]").message);
        // Counting an element that does not exist gives an error answer rather than zero.
        assertFalse(app.exec("BConfiguration", "getElementCount", "[\"settings\",\"nothing\"]").ok());
    }
}
