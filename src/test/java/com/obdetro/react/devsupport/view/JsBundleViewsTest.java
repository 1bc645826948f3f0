/*
 * Exercises the two hybridId screens on one shared settings list. The add view takes typed ids,
 * and the list view shows a row for each entry and deletes one after a long press and a confirming
 * dialog. The test checks that an id typed with spaces and confirmed twice is listed once. A
 * deleted id is also gone from a freshly read settings list. The handler only records which
 * callbacks the views make.
 */
package com.obdetro.react.devsupport.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.facebook.rn30.react.R;
import com.obdetro.react.devsupport.RNXDevSettingImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The hybridId list and add form: an id is added once, and a deleted one stays deleted. */
@RunWith(RobolectricTestRunner.class)
public class JsBundleViewsTest {

    /**
     * Callbacks in the order the views made them.
     */
    private final List<String> mCalls = new ArrayList<>();
    private final DevJsBundlerHandler mHandler = new DevJsBundlerHandler() {
        @Override
        public void onItemHybridIdClick(Integer index) {
            mCalls.add("click " + index);
        }

        @Override
        public void onBackFromView() {
            mCalls.add("back");
        }

        @Override
        public void onAddHybridId() {
            mCalls.add("added");
        }
    };

    /** The settings keep the preferences of the process's first context; each test is a new process. */
    @Before
    public void newProcess() {
        // Robolectric gives each test a new Application; clearing the static makes the settings
        // use this one's preferences.
        ReflectionHelpers.setStaticField(RNXDevSettingImpl.class, "sSp", null);
    }

    @Test
    public void addedHybridIdIsListedOnceAndALongPressDeletesItForGood() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<RNXDevSettingImpl> list = RNXDevSettingImpl.getSettingsList(activity);
        ReactJsBundleAddView addView = new ReactJsBundleAddView(activity);
        addView.setData(list, mHandler);
        ReactJsBundleListView listView = new ReactJsBundleListView(activity);
        listView.setData(list, mHandler);

        ((EditText) addView.findViewById(R.id.dev_jsbundle_et_add)).setText(" views-hybrid ");
        addView.findViewById(R.id.dev_jsbundle_way_add_confirm).performClick();
        // A second confirm of the same id must not add a second entry.
        addView.findViewById(R.id.dev_jsbundle_way_add_confirm).performClick();
        // The list view shows rows only for what it had at its last refresh, so it is refreshed
        // after adding.
        listView.reflashData();
        assertEquals(1, count(list, "views-hybrid"));

        int index = indexOf(list, "views-hybrid");
        // true means the long press was handled; it opens the delete dialog.
        assertTrue(listView.getChildAt(index).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the dialog's button run before the checks.
        ShadowLooper.idleMainLooper();

        // The list is read again, so the deletion must have reached storage, not only the
        // in-memory list.
        assertEquals(0, count(RNXDevSettingImpl.getSettingsList(activity), "views-hybrid"));
        assertEquals(list.size(), listView.getChildCount());
        // The long press must not also count as a click on that row.
        assertFalse(mCalls.contains("click " + index));
        // Two confirms and one delete give exactly one "added" callback.
        assertEquals("[added]", mCalls.toString());
    }

    /**
     * Counts the entries whose project id equals id exactly.
     */
    private static int count(List<RNXDevSettingImpl> list, String id) {
        int n = 0;
        for (RNXDevSettingImpl setting : list) {
            n += setting.getProjectId().equals(id) ? 1 : 0;
        }
        return n;
    }

    /**
     * Position of the first entry with that id, or -1 when there is none.
     */
    private static int indexOf(List<RNXDevSettingImpl> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getProjectId().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
