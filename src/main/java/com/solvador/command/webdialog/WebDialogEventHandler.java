package com.solvador.command.webdialog;

import android.view.View;

/**
 * Click listeners for header buttons that the page handles itself: a click is sent to the page
 * as the web dialog's click event.
 */
final class WebDialogEventHandler {

    private WebDialogEventHandler() {
    }

    static void addCustomLeftClickListener(View button) {
        addClickEvent(button, "HeaderLButton");
    }

    static void addCustomRightClickListener(View button) {
        addClickEvent(button, "HeaderRButton");
    }

    private static void addClickEvent(View button, final String eventSourceType) {
        // The view's context must be the WebDialogActivity itself, or the cast fails. The source
        // type tells the page which header button was clicked.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WebDialogActivity) v.getContext()).fireClickEvent(eventSourceType);
            }
        });
    }
}
