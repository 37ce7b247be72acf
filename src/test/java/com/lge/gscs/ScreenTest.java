/*
 * Opens screens through the app's plugins and checks what appears: a web dialog activity with its
 * header, a second web view in the root layout, loading popup properties, and window dimming while
 * a page loads. Each test starts a fresh harness. The web dialog tests capture the intent the main
 * activity started for result, start WebDialogActivity with it in a second harness, and hand its
 * result back to the main activity by hand. Plugin calls pass a JSON array of arguments and return
 * a Result whose ok flag, json and message the assertions read.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.solvador.command.webdialog.WebDialogActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private AppHarness app;

    @Before
    public void start() {
        app = AppHarness.start();
    }

    /** Opens a web dialog from the app's page and starts the screen it asks for. */
    private AppHarness openDialog(String options, ShadowActivity.IntentForResult[] request) throws Exception {
        assertTrue(app.exec("BWebDialog", "open", "[\"terms.html\"," + options + ",\"onTermsClosed\"]").ok());
        // Robolectric does not launch the activity; this takes the recorded start request, and the
        // next line checks that it targets WebDialogActivity.
        request[0] = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(WebDialogActivity.class.getName(), request[0].intent.getComponent().getClassName());
        return AppHarness.start(WebDialogActivity.class, request[0].intent);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, or NullPointerException if it is
     * absent from the root layout.
     */
    private String text(AppHarness screen, int id) {
        return ((TextView) screen.activity.getRootLayout().findViewById(id)).getText().toString();
    }

    @Test
    public void webDialogShowsItsHeaderAndSendsItsCloseDataBack() throws Exception {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        AppHarness dialog = openDialog("{\"headerTitleText\":\"Terms\",\"headerBackButtonText\":\"Back\",\"headerCloseButtonText\":\"Close\"}", request);

        // The relative page name resolves into the www folder of the assets.
        assertEquals("file:///android_asset/www/terms.html", request[0].intent.getStringExtra("url"));
        assertEquals("Terms", text(dialog, WebDialogActivity.getTitleViewId()));
        assertEquals("Back", text(dialog, WebDialogActivity.getHeaderLeftButtonId()));
        // The right button's text is read back through the plugin's getter, not from a view.
        assertEquals("Close", dialog.exec("BWebDialog", "getHeaderRightButtonProperties", "[]").json().getString("text"));
        assertTrue(dialog.exec("BWebDialog", "setHeaderTitleProperties", "[{\"text\":\"Updated terms\"}]").ok());
        assertEquals("Updated terms", text(dialog, WebDialogActivity.getTitleViewId()));
        assertTrue(dialog.exec("BWebDialog", "setHeaderTitleProperties", "[{\"backgroundColor\":\"#123456\"}]").ok());
        // The view three parents above the title holds the header background, so a change to the
        // header layout moves it.
        View header = (View) dialog.activity.getRootLayout().findViewById(WebDialogActivity.getTitleViewId()).getParent().getParent().getParent();
        // "#123456" comes back as the opaque ARGB value 0xFF123456.
        assertEquals(0xFF123456, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals("Updated terms", dialog.exec("BWebDialog", "getHeaderTitleProperties", "[]").json().getString("text"));

        // With useCustomClickEvent set, a left-button click reaches the page as a 'webdialog'
        // message event naming HeaderLButton.
        assertTrue(dialog.exec("BWebDialog", "setHeaderLeftButtonProperties", "[{\"text\":\"Menu\",\"useCustomClickEvent\":true}]").ok());
        dialog.activity.getRootLayout().findViewById(WebDialogActivity.getHeaderLeftButtonId()).performClick();
        assertTrue(dialog.awaitJavascript("Mxp.fireMessageEvent('webdialog'").contains("HeaderLButton"));

        assertTrue(dialog.exec("BWebDialog", "setCloseCallbackData", "[{\"agreed\":true}]").ok());
        assertTrue(dialog.exec("BWebDialog", "close", "[]").ok());
        assertTrue(dialog.activity.isFinishing());
        // The result is delivered by hand, and the close callback must receive the data set before
        // close.
        shadowOf(app.activity).receiveResult(request[0].intent, shadowOf(dialog.activity).getResultCode(), shadowOf(dialog.activity).getResultIntent());
        assertTrue(app.awaitJavascript("onTermsClosed(").contains("\"agreed\":true"));
    }

    @Test
    public void webDialogWithoutHeaderTextsOpensWithoutAHeader() throws Exception {
        // Empty options mean no header, so the left button is absent and the title getter fails.
        AppHarness dialog = openDialog("{}", new ShadowActivity.IntentForResult[1]);

        assertNull(dialog.activity.getRootLayout().findViewById(WebDialogActivity.getHeaderLeftButtonId()));
        assertFalse(dialog.exec("BWebDialog", "getHeaderTitleProperties", "[]").ok());
    }

    private static String webview(String id) {
        return "{\"uniqueId\":\"" + id + "\",\"strUrl\":\"index.html\",\"refresh\":false,\"customData\":{\"from\":\"main\"},"
                + "\"clearCache\":false,\"clearSessionCache\":false,\"transitionDirection\":\"left\",\"transitionDuration\":10}";
    }

    @Test
    public void secondWebViewOpensIsListedAndCloses() throws Exception {
        int views = app.activity.getRootLayout().getChildCount();
        // Opening a web view keeps its callback open, adds views to the root layout and lists the
        // id.
        AppHarness.Result opened = app.exec("BMultiWebview", "open", "[" + webview("news") + "]");
        assertTrue(opened.ok());
        assertTrue(opened.keepCallback);
        assertTrue(app.activity.getRootLayout().getChildCount() > views);
        // getWebviewList answers with a JSONArray as its message, not an object.
        JSONArray list = (JSONArray) app.exec("BMultiWebview", "getWebviewList", "[]").message;
        assertTrue(list.toString().contains("\"news\""));

        assertTrue(app.exec("BMultiWebview", "sendData", "[\"greeting\",\"news\",{\"text\":\"hi\"}]").ok());
        // The close arguments are the id, an empty string and 0; afterwards the id is no longer
        // listed.
        assertTrue(app.exec("BMultiWebview", "close", "[\"news\",\"\",0]").ok());
        assertFalse(app.exec("BMultiWebview", "getWebviewList", "[]").message.toString().contains("\"news\""));
    }

    @Test
    public void multiWebViewRejectsUnknownIdsAndMissingOptions() throws Exception {
        AppHarness.Result unknown = app.exec("BMultiWebview", "close", "[\"nowhere\",\"\",0]");
        AppHarness.Result invalid = app.exec("BMultiWebview", "open", "[{\"uniqueId\":\"x\"}]");

        assertFalse(unknown.ok());
        assertFalse(invalid.ok());
        // Only the difference between the two error codes is checked, not their values.
        assertTrue(unknown.json().getInt("code") != invalid.json().getInt("code"));
    }

    @Test
    public void loadingPropertiesAreSetReadAndChecked() throws Exception {
        // The values are sent as strings; animationInterval "200" is read back as the int 200.
        assertTrue(app.exec("BLoadingHandler", "setProperties",
                "[{\"images\":[\"icon.png\"],\"animationInterval\":\"200\",\"text\":\"Please wait\",\"visible\":\"true\",\"opacity\":\"0.5\"}]").ok());
        AppHarness.Result read = app.exec("BLoadingHandler", "getProperties", "[]");
        assertEquals("Please wait", read.json().getString("text"));
        assertEquals(200, read.json().getInt("animationInterval"));

        // An opacity of 1.5 is out of range and gives code 2, and a missing image gives code 3. A
        // valid call afterwards still succeeds.
        assertEquals(2, app.exec("BLoadingHandler", "setProperties", "[{\"opacity\":\"1.5\"}]").json().getInt("code"));
        assertEquals(3, app.exec("BLoadingHandler", "setProperties", "[{\"images\":[\"nothing.png\"]}]").json().getInt("code"));
        assertTrue(app.exec("BLoadingHandler", "setProperties", "[{\"text\":\"Still loading\"}]").ok());
    }

    @Test
    public void loadingPopupDimsTheWindowWhileAPageLoads() throws Exception {
        // Drives the WebViewClient callbacks directly instead of loading a page.
        android.webkit.WebViewClient client = shadowOf(app.webView).getWebViewClient();
        client.onPageStarted(app.webView, "file:///android_asset/www/next.html", null);
        app.pump();
        // While a page is loading, the window alpha is 0.5 and the window ignores touches. When
        // the page finishes, alpha returns to 1 and the flag is cleared.
        assertEquals(0.5f, app.activity.getWindow().getAttributes().alpha, 0.01f);
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        client.onPageFinished(app.webView, "file:///android_asset/www/next.html");
        app.pump();
        assertEquals(1f, app.activity.getWindow().getAttributes().alpha, 0.01f);
        assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
