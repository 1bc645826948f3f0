/*
 * Lets a user pick, rename, delete and edit the named value sets (build types) of one project's
 * config, loading the model from ConfigManager by the "projectID" intent extra. A spinner lists
 * "dev", then the other built-in types, then custom ones. Each selection goes through
 * changeBuildType, which records the choice in ConfigManager's current-type map and shows or hides
 * the rename and delete buttons. A RecyclerView shows one row per value name, and each row's text
 * watcher writes edits through changeBuildInTypeValue, which first clones a built-in type into a
 * new "copy" type. onPause saves the model and current type, then notifies the project's listener.
 */
package com.obdetro.debugbutton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdetro.debugbutton.config.ConfigManager;
import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.debugbutton.surface.DropEditText;
import com.obdetro.debugbutton.surface.RecycleViewDivider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigActivity extends AppCompatActivity {

    private Spinner mSpinner;
    /**
     * Its item order matches the list built in initView; rename and copy append their new name at
     * the end and then select the last position.
     */
    private ArrayAdapter<String> mSpinnerAdapter;

    private static final String BROADCAST_ACTION_URL_ENV = "com.obdetro.debugbutton.action.url.env";
    private static final String INTENT_KEY_URL_ENV = "url_env";
    /**
     * Static and created lazily in hideKeyboard, so one instance is shared by every
     * ConfigActivity.
     */
    private static InputMethodManager inputMethodManager;


    private Button mEditButton;
    private Button mDeleteButton;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private CustomHomeAdapter mCustomHomeAdapter;

    /**
     * Null when the projectID is unknown to ConfigManager; initView and onPause then return early.
     */
    private ConfigModel mConfigModel;
    /**
     * Key into mBuildTypeNameAndValues for the values the rows show and edit; changeBuildType also
     * writes it to ConfigManager's per-project current-type map.
     */
    private String mCurrentBuildType;
    /**
     * Cleared by the row's setView once that row has taken focus; while it is set, changeBuildType
     * keeps the keyboard open.
     */
    private String mChangingValueName;//正在输入值的名称，用于添加copy自定义环境后设置光标状态
    private String mProjectID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_activity);
        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Read before initView because the model lookup needs it; a missing or unknown ID leaves
        // mConfigModel null.
        mProjectID = getIntent().getStringExtra("projectID");
        mConfigModel = ConfigManager.getInstance().getConfigData().get(mProjectID);

        initView();
    }

    private void initView() {

        mSpinner = (Spinner) findViewById(R.id.debug_button_spinner);

        // Without a model the screen stays empty: no spinner adapter, buttons or list are set up.
        if (mConfigModel == null) {
            return;
        }
        mCurrentBuildType = ConfigManager.getInstance().getCurrentBuildTypeMap().get(mConfigModel.mProjectID);
        if (mCurrentBuildType == null) {
            mCurrentBuildType = "dev";
        }

        // The order is "dev", then the built-in types except "dev", then the keys that are not
        // built-in. Example: built-in [release, dev] and keys {dev, release, test} give [dev,
        // release, test]. "dev" is added even when it is not in mBuildInType.
        List<String> mStrings = new ArrayList<>();
        mStrings.add("dev");
        for (String tmp : mConfigModel.mBuildInType) {
            if (!tmp.equals("dev")) {
                mStrings.add(tmp);
            }
        }
        //再把custom的属性加上去
        for (String tmp : mConfigModel.mBuildTypeNameAndValues.keySet()) {
            if (!mConfigModel.mBuildInType.contains(tmp)) {
                mStrings.add(tmp);
            }
        }
        mSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, mStrings);
        mSpinner.setAdapter(mSpinnerAdapter);
        // A stored type that is in neither list (deleted or renamed since) falls back to "dev".
        int index = mStrings.indexOf(mCurrentBuildType);
        if (index < 0) {
            index = 0;
            mCurrentBuildType = "dev";
        }

        // This only positions the spinner; the button visibility for this initial type is set just
        // below, without going through changeBuildType.
        mSpinner.setSelection(index);
        mSpinner.setOnItemSelectedListener(getOnItemSelectedListener());

        mEditButton = (Button) findViewById(R.id.debug_button_edit_button);
        mDeleteButton = (Button) findViewById(R.id.debug_button_delete_button);

        // Built-in types cannot be renamed or deleted, matching the rule in changeBuildType.
        if (mConfigModel.mBuildInType.contains(mCurrentBuildType)) {
            mEditButton.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.GONE);
        } else {
            mEditButton.setVisibility(View.VISIBLE);
            mDeleteButton.setVisibility(View.VISIBLE);
        }
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = new EditText(ConfigActivity.this);
                editText.setText(mCurrentBuildType);
                new AlertDialog.Builder(ConfigActivity.this).setTitle("新名称")
                        .setView(editText)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is used as typed, without trimming.
                                String name = editText.getText().toString();
                                // The values are moved under the new name. A name that already
                                // exists is left untouched and the rename is skipped.
                                if (mConfigModel.mBuildTypeNameAndValues.containsKey(name)
                                        || mConfigModel.mBuildInType.contains(name)) {
                                    return;
                                }
                                // The values map moves to the new key. Then the old adapter entry
                                // is removed, changeBuildType records the new name, and the name
                                // is appended and selected as the last spinner entry, so spinner
                                // and mCurrentBuildType agree.
                                Map<String, String> tmp = mConfigModel.mBuildTypeNameAndValues.remove(mCurrentBuildType);
                                mConfigModel.mBuildTypeNameAndValues.put(name, tmp);
                                mSpinnerAdapter.remove(mCurrentBuildType);
                                changeBuildType(name);
                                mSpinnerAdapter.add(name);
                                mSpinner.setSelection(mSpinnerAdapter.getCount() - 1);
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ConfigActivity.this).setMessage("确定要删除吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is taken before removal so the selection can step
                                // back one entry. Example: [dev, release, test] with test at 2
                                // selected; test is removed and position 1, release, is selected,
                                // whose listener call makes it current.
                                int currentItem = mSpinner.getSelectedItemPosition();
                                //删除当前环境后切换到上一个环境
                                mConfigModel.mBuildTypeNameAndValues.remove(mCurrentBuildType);
                                mSpinnerAdapter.remove(mCurrentBuildType);
                                mSpinner.setSelection(currentItem - 1);
                            }
                        }).show();
            }
        });


        mRecyclerView = (RecyclerView) findViewById(R.id.debug_button_recycle_view);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        //监听输入框的改变，通知主线程需要改变值的名称和值，退出后保存
        mCustomHomeAdapter = new CustomHomeAdapter();
        mRecyclerView.setAdapter(mCustomHomeAdapter);

        // Separates rows with a 10-unit white divider drawn by RecycleViewDivider.
        mRecyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, 10,
                Color.WHITE));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a vertical move larger than 5 pixels in one callback hides the keyboard, so
                // small jitters while typing leave it open.
                if (Math.abs(dy) > 5) {
                    //滚动时隐藏输入法
                    hideKeyboard();
                }
            }
        });
    }

    /**
     * The single place where the current type changes. It updates the field, the ConfigManager map
     * that saveCurrentBuildType later persists, and the button visibility.
     */
    private void changeBuildType(String newBuildType) {
        mCurrentBuildType = newBuildType;
        ConfigManager.getInstance().getCurrentBuildTypeMap().put(mConfigModel.mProjectID, newBuildType);
        if (mConfigModel.mBuildInType.contains(newBuildType)) {
            //不允许改变内置build类型的名字和删除它
            mEditButton.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.GONE);
        } else {
            mEditButton.setVisibility(View.VISIBLE);
            mDeleteButton.setVisibility(View.VISIBLE);
        }
        // When a copy was just made from typing, mChangingValueName is set and the keyboard stays
        // open so the user can keep typing in the copied row.
        if (mChangingValueName == null) {
            hideKeyboard();
        }
    }

    private AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebinding every row after the switch makes each row read the new type's values
                // in setView.
                String buildType = (String) parent.getAdapter().getItem(position);
                changeBuildType(buildType);
                mCustomHomeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                throw new RuntimeException();
            }
        };
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (mConfigModel == null) {
            return;
        }
        //关闭页面时候保存数据
        ConfigManager.getInstance().saveCustomConfig(mConfigModel.mProjectID, mConfigModel);
        ConfigManager.getInstance().saveCurrentBuildType();
        DebugButton.getInstance().dispatchOnConfigChangeListener(mProjectID,
                mConfigModel.mBuildTypeNameAndValues.get(mCurrentBuildType));

    }

    /**
     * 在内置环境下更改数值时，先复制出一个新的自定义环境再修改
     */
    private void changeBuildInTypeValue(String position, String newValue) {
        // For a custom type the value is written in place into its existing map.
        if (!mConfigModel.mBuildInType.contains(mCurrentBuildType)) {
            mConfigModel.mBuildTypeNameAndValues.get(mCurrentBuildType).put(position, newValue);
            return;
        }
        // Finds the first free "<type>copy<n>" name. Example: current "release" with
        // "releasecopy1" taken gives "releasecopy2". That name gets a copy of release's values,
        // becomes current, receives the edited value, and is appended and selected in the spinner.
        int i = 1;
        while (true) {
            String newBuildType = mCurrentBuildType + "copy" + i;
            if (!mConfigModel.mBuildTypeNameAndValues.keySet().contains(newBuildType)) {
                Map<String, String> tmp = mConfigModel.mBuildTypeNameAndValues.get(mCurrentBuildType);
                // Entries go into a new map so later edits to the copy leave the built-in type's
                // map unchanged.
                Map<String, String> data = new HashMap<>();
                for (Map.Entry<String, String> entry : tmp.entrySet()) {
                    data.put(entry.getKey(), entry.getValue());
                }
                mConfigModel.mBuildTypeNameAndValues.put(newBuildType, data);
                //这里必须先对mChangingValueName赋值，再切换环境和改变Spinner的数据源
                mChangingValueName = position;
                changeBuildType(newBuildType);
                mConfigModel.mBuildTypeNameAndValues.get(mCurrentBuildType).put(position, newValue);
                // Appending puts the new type last, so getCount() - 1 selects it; the rebind that
                // follows the selection lets setView move the cursor to the edited row.
                mSpinnerAdapter.add(newBuildType);
                mSpinner.setSelection(mSpinnerAdapter.getCount() - 1, true);
                break;
            }
            i++;
        }
    }

    /**
     * Uses the focused view's window token; nothing happens when no view has focus.
     * HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly.
     */
    private void hideKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Runtime mRuntime = Runtime.getRuntime();
                try {
                    //模拟点击了back键，返回一级页面
                    mRuntime.exec("input keyevent 4");
                    // The broadcast carries the current type under the "url_env" extra and is sent
                    // only after the exec call returns without throwing.
                    Intent intent = new Intent(BROADCAST_ACTION_URL_ENV);
                    intent.putExtra(INTENT_KEY_URL_ENV, mCurrentBuildType);
                    sendBroadcast(intent);
                } catch (IOException e) {
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Has one row per value name. Rows read mCurrentBuildType when bound, so notifyDataSetChanged
     * after a type switch refreshes them all.
     */
    private class CustomHomeAdapter extends RecyclerView.Adapter<CustomHomeAdapter.ContentViewHolder> {

        @Override
        public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mLayoutInflater = LayoutInflater.from(ConfigActivity.this);
            View view = mLayoutInflater.inflate(R.layout.content_view_item, parent, false);
            return new ContentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ContentViewHolder holder, int position) {
            holder.setView();
        }

        @Override
        public int getItemCount() {
            return mConfigModel.mValueNames.size();
        }

        class ContentViewHolder extends RecyclerView.ViewHolder {
            private TextView mTitle;
            private DropEditText mDropEditText;
            private String[] mValues;
            private TextWatcher mTextWatcher;
            private BaseAdapter mBaseAdapter;

            /**
             * 通过convertView传入以后获取控件的方式
             */
            public ContentViewHolder(View itemView) {
                super(itemView);
                mTitle = (TextView) itemView.findViewById(R.id.debug_button_title);
                mDropEditText = (DropEditText) itemView.findViewById(R.id.debug_button_edit_text);
                // Each holder takes its own snapshot of the value names and indexes it by adapter
                // position, so row i always edits the i-th name.
                mValues = mConfigModel.mValueNames.toArray(new String[mConfigModel.mValueNames.size()]);
                initWatcher();
            }

            /**
             * 每次onBindViewHolder会调用setText，如果这里不remove则会
             * 1.无限循环+内存激增2.光标混乱 3导致一个字母重新绘制，出现闪现
             */
            private void initWatcher() {
                mTextWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit, keystroke by keystroke, reaches changeBuildInTypeValue; the
                        // first edit on a built-in type creates the copy type.
                        changeBuildInTypeValue(mValues[getAdapterPosition()], s.toString());
                    }
                };
            }

            public void setView() {

                // A value missing from the current type is shown as an empty field.
                String key = mValues[getAdapterPosition()];
                String value = mConfigModel.mBuildTypeNameAndValues.get(mCurrentBuildType).get(key);
                if (value == null) {
                    value = "";
                }

                mTitle.setText(key);
                // The watcher is off while setText runs, so a programmatic fill does not count as
                // an edit; on a built-in type such an edit would create a copy.
                mDropEditText.removeTextChangedListener(mTextWatcher);
                mDropEditText.setText(value);

                //保持输入框的光标在复制之后变动了名字的EditText上
                if (mChangingValueName != null && mChangingValueName.equals(key)) {
                    mDropEditText.mEditText.requestFocus();
                    mDropEditText.mEditText.setSelection(mDropEditText.mEditText.getText().length());
                    // Cleared so only the first bind after a copy takes focus, and so later type
                    // switches hide the keyboard again.
                    mChangingValueName = null;
                }

                mDropEditText.addTextChangedListener(mTextWatcher);

                // Drop-down candidates are the configured extra values for this name plus every
                // type's non-empty value for it, with duplicates removed by the set. Example:
                // extras [a, b], dev "a", release "c" give {a, b, c}, in HashSet iteration order.
                final Set<String> extraValues = new HashSet<>();
                List<String> extraValuesTmp = mConfigModel.mValueNameAndExtraValue.get(key);
                if (extraValuesTmp != null) {
                    for (String str : extraValuesTmp) {
                        extraValues.add(str);
                    }
                }

                //把各环境下该值的非空取值也加入下拉候选
                for (Map.Entry<String, Map<String, String>> tmpEntrie : mConfigModel.mBuildTypeNameAndValues.entrySet()) {
                    String tmp = tmpEntrie.getValue().get(key);
                    if (!TextUtils.isEmpty(tmp)) {
                        extraValues.add(tmp);
                    }
                }
                // Built again on each bind from a snapshot array, so it reflects the values as
                // they were at bind time.
                mBaseAdapter = new BaseAdapter() {
                    String[] values = extraValues.toArray(new String[extraValues.size()]);

                    @Override
                    public int getCount() {
                        return values.length;
                    }

                    @Override
                    public Object getItem(int position) {
                        return values[position];
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A new TextView is made for every call; it has 5dp padding on the left,
                        // top and bottom and 20sp text.
                        TextView textView = new TextView(ConfigActivity.this);
                        textView.setText(values[position]);
                        textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                        textView.setPadding(Utils.dip2px(ConfigActivity.this, 5), Utils.dip2px(ConfigActivity.this, 5), 0, Utils.dip2px(ConfigActivity.this, 5));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        return textView;
                    }
                };
                mDropEditText.setAdapter(mBaseAdapter);
            }
        }
    }
}
