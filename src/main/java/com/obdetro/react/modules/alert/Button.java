package com.obdetro.react.modules.alert;

/**
 * A button an AlertView lists; the text is what its row shows.
 */
public interface Button {
    /**
     * In an action sheet, the cancel button's text goes to its own view below the list.
     */
    String getText();
}
