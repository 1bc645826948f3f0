package com.obdetro.react.modules.alert;

/**
 * Told which button of an AlertView was pressed; position is its row in the view.
 */
public interface OnItemClickListener<T> {
    /**
     * For an action sheet's cancel button, position is one past the last listed row.
     */
    void onItemClick(int position, T button);
}
