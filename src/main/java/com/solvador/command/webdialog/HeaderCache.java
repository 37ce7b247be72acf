package com.solvador.command.webdialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The web dialog's header as last set, by option key: the title and the left and right buttons,
 * so the header getters answer without reading the views. Emptied when a dialog opens.
 */
final class HeaderCache {

    /**
     * Each map is synchronized on its own. init clears them one by one, not as a single step.
     */
    static final Map<String, Object> title = Collections.synchronizedMap(new HashMap<String, Object>());
    static final Map<String, Object> leftButton = Collections.synchronizedMap(new HashMap<String, Object>());
    static final Map<String, Object> rightButton = Collections.synchronizedMap(new HashMap<String, Object>());

    private HeaderCache() {
    }

    static void init() {
        title.clear();
        leftButton.clear();
        rightButton.clear();
    }
}
