/*
 * Lets a developer choose which log tags are recorded and whether logs print, for one project id.
 * startActivity passes the id as an extra, and onCreate loads that project's LogSettings and
 * builds one tappable row per fixed tag. Row taps only change the in-memory mFilterMap, and
 * nothing is handed back until Save. Save stores the print flag and the map, broadcasts whether
 * PERFORMANCE_LOG is on, and finishes the activity.
 */
package com.obdetro.react.devsupport.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.rn30.react.R;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.react.modules.debugtool.DebugToolModule;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.IOException;
import java.util.Map;

public class DevLogActivity extends Activity implements View.OnClickListener {
    /**
     * Intent extra key under which startActivity stores the project id and onCreate reads it back.
     */
    private static String PROJECT_ID = "projectId";
    private static final String TAG = "DevLogActivity";
    private LogSettings logSettings;
    /**
     * Maps each tag to its enabled flag; initMainView fills in missing tags, row taps flip
     * entries, and the map is passed to logSettings only on Save.
     */
    private Map<String, Boolean> mFilterMap;
    private ViewGroup llContainer;
    private Button btnSave;
    private CheckBox cbPrintAS;
    private ViewGroup llPrintAS;

    public static void startActivity(Context context, String projectId) {
        Intent intent = new Intent(context, DevLogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-Activity context such
        // as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PROJECT_ID, projectId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pub_react_layout_dev_log_setting);
        String projectId = getIntent().getStringExtra(PROJECT_ID);
        // A missing extra yields null, so the main project's settings are used instead.
        logSettings = RNXDevSettingImpl.get(this.getApplicationContext(), projectId != null ? projectId : RnxInitHelper.mainProjectId);
        // This must be set before initMainView runs, because that method adds default entries to
        // this map.
        mFilterMap = logSettings.getLogFilterMap();
        initMainView();
    }

    private void initMainView() {
        View backView = findViewById(R.id.back_button);
        backView.setOnClickListener(this);
        llContainer = (ViewGroup) findViewById(R.id.dev_log_ll_filter);
        btnSave = (Button) findViewById(R.id.dev_log_save);
        llPrintAS = (ViewGroup) findViewById(R.id.dev_reactlog_ll_print_as);
        cbPrintAS = (CheckBox) findViewById(R.id.dev_reactlog_cb_print_as);
        btnSave.setOnClickListener(this);
        llPrintAS.setOnClickListener(this);
        // The print checkbox starts from the stored flag, and its value is read only when Save is
        // clicked.
        cbPrintAS.setChecked(logSettings.isCanPrintLog());

        // The filter rows are built fresh from the tag list below, starting from an empty
        // container.
        llContainer.removeAllViews();
        // Fixed set of tags offered, with one row each, shown in this order.
        String[] tags = {"NATIVE", "JS->NATIVE", "NATIVE->JS", "ReactNativeJS", "PERFORMANCE_LOG","TIMER"};
        for (String tag : tags) {
            boolean isChecked = false;
            // A tag with a stored entry keeps its stored flag; a tag without one starts unchecked
            // and is added to mFilterMap as false, so the map passed on Save holds every listed
            // tag.
            if (logSettings.getLogFilterMap().containsKey(tag)) {
                isChecked = logSettings.getLogFilterMap().get(tag);
            } else {
                mFilterMap.put(tag, isChecked);
            }
            addItemView(tag,isChecked);
        }
    }

    /**
     * Builds one horizontal row holding a checkbox, then a label, and appends it to the filter
     * container; onClick relies on the checkbox being child 0 and on its tag being the log tag.
     */
    private void addItemView(String tag,boolean isChecked){
        LinearLayout llContainer = new LinearLayout(this);
        // The three LayoutParams fields are created on first use and then shared by every row.
        if (llp == null){
            llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        llContainer.setLayoutParams(llp);
        llContainer.setOrientation(LinearLayout.HORIZONTAL);
        llContainer.setGravity(Gravity.CENTER_VERTICAL);
        // Example: at density 2.0 the 15 dp side padding becomes 30 px.
        llContainer.setPadding(dip2px(this,15), dip2px(this,5), dip2px(this,15), 0);
        llContainer.setClickable(true);
        llContainer.setOnClickListener(this);

        CheckBox checkBox = new CheckBox(this);
        checkBox.setChecked(isChecked);
        checkBox.setTag(tag);
        if (cpLp == null){
            cpLp = new LinearLayout.LayoutParams(dip2px(this,30), dip2px(this,30));
        }
        cpLp.setMargins(0, 0, dip2px(this,10), 0);
        checkBox.setLayoutParams(cpLp);
        // The checkbox takes no input itself, so a tap anywhere on the row reaches the row's
        // listener, which flips the box.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setEnabled(false);
        llContainer.addView(checkBox);

        TextView tvTag = new TextView(this);
        tvTag.setTextColor(Color.parseColor("#808080"));
        tvTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        if (tvLp == null){
            tvLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        tvTag.setLayoutParams(tvLp);
        tvTag.setText(tag);
        llContainer.addView(tvTag);
        this.llContainer.addView(llContainer);
    }

    private LinearLayout.LayoutParams llp,cpLp,tvLp;
    @Override
    public void onClick(View v) {
        // Save writes both settings and then finishes, so row changes are handed on only through
        // this branch.
        if (v.getId() == R.id.dev_log_save) {
            logSettings.setCanPrintLog(cbPrintAS.isChecked());
            logSettings.setLogFilterMap(mFilterMap);

            // Only a present and true PERFORMANCE_LOG entry sends enable=true; any other state
            // sends enable=false, so the receiver is told on every save. The action is
            // DebugToolModule's class name plus a fixed suffix.
            if(mFilterMap.containsKey("PERFORMANCE_LOG") && mFilterMap.get("PERFORMANCE_LOG")){
                Intent intent = new Intent(DebugToolModule.class.getName() + "_TOGGLE_JS_LOG_ACTION");
                intent.putExtra("enable", true);
                ApplicationUtil.getApplication().sendBroadcast(intent);
            }else{
                Intent intent = new Intent(DebugToolModule.class.getName() + "_TOGGLE_JS_LOG_ACTION");
                intent.putExtra("enable", false);
                ApplicationUtil.getApplication().sendBroadcast(intent);
            }

            finish();
        } else if (v instanceof LinearLayout) {
            // For a row built by addItemView, the checkbox sits at index 0; the box is flipped and
            // its new state is stored under the tag kept on the box.
            CheckBox checkBox = (CheckBox) ((LinearLayout) v).getChildAt(0);
            checkBox.setChecked(!checkBox.isChecked());
            if (checkBox.getTag() != null) {
                mFilterMap.put((String) checkBox.getTag(),checkBox.isChecked());
            }
        }else if (v.getId() == R.id.back_button) {
            // Back is done by running the shell command that injects a back key event; an
            // IOException from exec is caught and ignored.
            Runtime runtime = Runtime.getRuntime();
            try {
                String cmd = "input keyevent " + KeyEvent.KEYCODE_BACK;
                runtime.exec(cmd);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Converts dp to px using the screen density, adding 0.5 so truncation rounds to the nearest
     * pixel: 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px.
     */
    private static int dip2px(Context context, float number) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (number * scale + 0.5f);
    }
}
