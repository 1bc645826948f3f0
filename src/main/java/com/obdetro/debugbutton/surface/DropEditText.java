/*
 * Builds a single-line text field with a fixed-width "choose" button beside it. The button opens a
 * modal ListPopupWindow whose items come from the adapter passed to setAdapter. Tapping an item
 * writes its string form into the field and closes the popup. The remaining methods pass straight
 * through to the inner EditText.
 */
package com.obdetro.debugbutton.surface;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

/**
 * A text field with a button that drops down suggested values; picking one puts it in the field.
 */
public class DropEditText extends LinearLayout {
    /**
     * Public so callers can reach the inner field directly; the wrappers below cover only text and
     * watchers.
     */
    public EditText mEditText;
    private final ListPopupWindow mPopup;

    public DropEditText(Context context) {
        this(context, null);
    }

    public DropEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        // Width 0 with weight 1 lets the field take all the width the button leaves.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button dropButton = new Button(context);
        dropButton.setText("选择");
        addView(dropButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mPopup = new ListPopupWindow(context);
        // Anchored to the whole row, so the popup opens below the field and the button together.
        mPopup.setAnchorView(this);
        mPopup.setModal(true);
        mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is shown through String.valueOf, so its toString decides the
                // text, and "null" for a null item.
                mEditText.setText(String.valueOf(parent.getItemAtPosition(position)));
                mPopup.dismiss();
            }
        });
        dropButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopup.show();
            }
        });
    }

    public void setText(CharSequence text) {
        mEditText.setText(text);
    }

    /**
     * Watchers are attached to the inner EditText, so they also fire when an item is picked from
     * the popup.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        mEditText.addTextChangedListener(watcher);
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        mEditText.removeTextChangedListener(watcher);
    }

    public void setAdapter(BaseAdapter adapter) {
        mPopup.setAdapter(adapter);
    }
}
