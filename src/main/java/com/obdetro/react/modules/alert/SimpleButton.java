package com.obdetro.react.modules.alert;

/**
 * A button with the index JavaScript gave it, which is what the callback reports back.
 */
public class SimpleButton implements Button {
    /**
     * The index JS gave the button, which can differ from its row once the cancel button is moved
     * out of the list.
     */
    private final int position;
    private final String text;

    public SimpleButton(int position, String text) {
        this.position = position;
        this.text = text;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String getText() {
        return text;
    }
}
