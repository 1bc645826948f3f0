/*
 * A LinearLayout form edits the developer settings of one entry in a list of RNXDevSettingImpl
 * records: project id, environment (DEV, BETA or RELEASE), host, port, three debug flags and a
 * beta branch. setData must run first, because it supplies the record, the list and the handler
 * that the click and back paths use. Radio clicks change only the in-memory selectedModule and
 * repaint the sections. Save validates the fields and copies them into the record, and
 * save-and-reload also writes the record to disk and restarts the app. A back press compares the
 * form with the record and asks for confirmation when they differ.
 */
package com.obdetro.react.devsupport.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.rn30.react.R;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.standardwormpex.toast.ShadowToast;

import java.util.List;

public class ReactJsBundleSettingView extends LinearLayout implements View.OnClickListener {
    private Context context;
    /**
     * This is the whole list passed to setData, used only by the remote-debug conflict scan in
     * onClick, which walks it as RNXDeveloperSettings.
     */
    List<RNXDevSettingImpl> hybridIdDetails;
    private DevJsBundlerHandler handler;
    /**
     * The environment chosen in the form. It starts as the record's env in setData and reaches the
     * record only when saveDetail succeeds.
     */
    private InitEnvironment selectedModule;
    /***************UI 控件****************/
    private EditText etHybridId;

    private RadioButton rbLocalServer;
    private ViewGroup llDev;
    private EditText etHost;
    private EditText etPort;
    private CheckBox cbDebug;
    private CheckBox cbDebugMode;
    private CheckBox cbDebugFrame;

    private RadioButton rbBeta;
    private ViewGroup llBeta;
    private EditText etBetaBranch;
    private View toShareBranch;
    private View toScanBranch;


    private RadioButton rbRelease;
    private ViewGroup llRelease;

    private Button btnSave,btnSaveLoad;

    /**
     * This starts as the list element at the selected position. saveDetail replaces it with
     * whatever RNXDevSettingImpl.get returns for the typed project id, and isChangHybridIdDetail
     * and the conflict scan then use that record.
     */
    private RNXDevSettingImpl selectedHybridIdDetail;
    /**
     * Receives every click this view does not handle itself, such as the share-branch and
     * scan-branch views.
     */
    private View.OnClickListener interalOnClickListener;



    /**
     * Both constructors keep the context and call init, which builds the child views.
     */
    public ReactJsBundleSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ReactJsBundleSettingView(Context context) {
        super(context);
        this.context = context;
        init();
    }





    private void init() {
        // Inflating with this as the root attaches the layout as children, so the findViewById
        // calls below search this view's own tree.
        inflate(context, R.layout.pub_react_layout_dev_jsbunlde_load_setting, this);
        llDev = (ViewGroup) findViewById(R.id.dev_jsbundle_ll_dev);
        llBeta = (ViewGroup) findViewById(R.id.dev_jsbundle_ll_beta);
        llRelease = (ViewGroup) findViewById(R.id.dev_jsbundle_ll_release);

        etHybridId = (EditText) findViewById(R.id.dev_jsbundle_et_hybridId);
        rbLocalServer = (RadioButton) findViewById(R.id.dev_jsbundle_rb_local_server);
        etHost = (EditText) findViewById(R.id.dev_jsbundle_et_host);
        etPort = (EditText) findViewById(R.id.dev_jsbundle_et_port);
        cbDebug = (CheckBox) findViewById(R.id.dev_jsbundle_cb_debug);
        cbDebugMode = (CheckBox) findViewById(R.id.dev_jsbundle_cb_debug_mode);
        cbDebugFrame = (CheckBox) findViewById(R.id.dev_jsbundle_cb_debug_frame);
        rbBeta = (RadioButton) findViewById(R.id.dev_jsbundle_rb_beta);
        etBetaBranch = (EditText) findViewById(R.id.dev_jsbundle_et_beta_branch);
        rbRelease = (RadioButton) findViewById(R.id.dev_jsbundle_rb_release);
        btnSave = (Button) findViewById(R.id.dev_jsbundle_detail_save);
        btnSaveLoad = (Button) findViewById(R.id.dev_jsbundle_detail_save_reload);

        toScanBranch = findViewById(R.id.tv_to_scan_branch);
        toShareBranch = findViewById(R.id.tv_to_share_branch);


        // cbDebugMode and cbDebugFrame get no listener. Their state is only read when saving and
        // when comparing for changes.
        rbLocalServer.setOnClickListener(this);
        rbBeta.setOnClickListener(this);
        rbRelease.setOnClickListener(this);
        cbDebug.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnSaveLoad.setOnClickListener(this);
        toShareBranch.setOnClickListener(this);
        toScanBranch.setOnClickListener(this);
    }

    /**
     * selectedGroupPosition must be a valid index into hybridIdDetails, or List.get throws. A null
     * or empty stored string is shown as an empty field.
     */
    public void setData(List<RNXDevSettingImpl> hybridIdDetails, int selectedGroupPosition, DevJsBundlerHandler handler) {
        this.hybridIdDetails = hybridIdDetails;
        this.handler = handler;
        this.selectedHybridIdDetail = hybridIdDetails.get(selectedGroupPosition);

        // Product builds hide the DEV section. A stored DEV env still checks rbLocalServer inside
        // the hidden section.
        if (GlobalEnv.isProduct()) {
            llDev.setVisibility(GONE);
        }
        etHybridId.setText((selectedHybridIdDetail.getProjectId() != null && !"".equals(selectedHybridIdDetail.getProjectId())) ? selectedHybridIdDetail.getProjectId() : "");
        selectedModule = selectedHybridIdDetail.getEnv();
        // Runs before the fields are filled, so the radios and section highlights match the stored
        // env.
        checkDetailModule();
        etHost.setText((selectedHybridIdDetail.getHost() != null && !"".equals(selectedHybridIdDetail.getHost())) ? selectedHybridIdDetail.getHost() : "");
        etPort.setText((selectedHybridIdDetail.getPort() != null && !"".equals(selectedHybridIdDetail.getPort())) ? selectedHybridIdDetail.getPort() : "");
        cbDebug.setChecked(selectedHybridIdDetail.isRemoteJSDebugEnabled());
        cbDebugMode.setChecked(selectedHybridIdDetail.isJSDevModeEnabled());
        cbDebugFrame.setChecked(selectedHybridIdDetail.isPlatformFromServer());
        etBetaBranch.setText((selectedHybridIdDetail.getBetaBranch() != null && !"".equals(selectedHybridIdDetail.getBetaBranch())) ? selectedHybridIdDetail.getBetaBranch() : "");

        TextView tvQP = (TextView) findViewById(R.id.dev_jsbundle_tv_qp);
        String projectId = selectedHybridIdDetail.getProjectId();
        if(!TextUtils.isEmpty(projectId)) {
            // The package key is the project id plus "_android", so project "abc" is looked up as
            // "abc_android". The version shows only when a package is found. A missing package or
            // an empty project id shows the updating message instead.
            com.obdetro.reswizard.core.model.Package aPackage = ResWizard.getInstance().getPackageInfo(projectId + "_android");
            if(aPackage != null) {
                tvQP.setText("version="+aPackage.version);
            } else {
                tvQP.setText("正在更新离线包...");
            }
        } else {
            tvQP.setText("正在更新离线包...");
        }
    }


    /**
     * Returns false and shows a toast on the first failed check, in this order: empty project id,
     * DEV with host or port empty, BETA with an empty branch. On success it only sets values on
     * the record; of the two callers, only save-and-reload calls forceSaveToDisk afterwards.
     */
    private boolean saveDetail() {
        String projectId = etHybridId.getText().toString().trim();
        String host = etHost.getText().toString().trim();
        String port = etPort.getText().toString().trim();
        String betaBranch = etBetaBranch.getText().toString().trim();

        if (projectId != null && !"".equals(projectId)) {
            // The record is fetched again by the typed id before validation, so a changed id edits
            // that project's settings. The field is replaced even if validation then fails.
            selectedHybridIdDetail = RNXDevSettingImpl.get(getContext(), projectId);
            // For example, DEV with a host filled in and the port empty shows the toast naming
            // Host或者Port and returns false. RELEASE needs neither host nor branch, yet both are
            // still stored.
            if (selectedModule == InitEnvironment.DEV && ("".equals(host) || "".equals(port))) {
                ShadowToast.show(Toast.makeText(context, context.getString(R.string.pub_react_jsload_way_modify_check, "Host或者Port"), Toast.LENGTH_SHORT));
                return false;
            }

            if (selectedModule == InitEnvironment.BETA && "".equals(betaBranch)) {
                ShadowToast.show(Toast.makeText(context, context.getString(R.string.pub_react_jsload_way_modify_check, "分支"), Toast.LENGTH_SHORT));
                return false;
            }
            //save
            selectedHybridIdDetail.setRemoteJSDebugEnabled(cbDebug.isChecked());
            selectedHybridIdDetail.setJSDevModeEnabled(cbDebugMode.isChecked());
            selectedHybridIdDetail.setPlatformFromServer(cbDebugFrame.isChecked());
            selectedHybridIdDetail.setHost(host);
            selectedHybridIdDetail.setPort(port);
            selectedHybridIdDetail.setBetaBranch(betaBranch);
            selectedHybridIdDetail.setEnv(selectedModule);
        } else {
            ShadowToast.show(Toast.makeText(context, context.getString(R.string.pub_react_jsload_way_modify_check, "hybridId"), Toast.LENGTH_SHORT));
            return false;
        }
        return true;

    }


    @Override
    public void onClick(View v) {
        // Radio clicks save nothing. They set the environment and repaint so that exactly one
        // section looks selected.
        if (v instanceof RadioButton) {//选择模块
            if (v == rbLocalServer) {
                selectedModule = InitEnvironment.DEV;
            } else if (v == rbBeta) {
                selectedModule = InitEnvironment.BETA;
            } else if (v == rbRelease) {
                selectedModule = InitEnvironment.RELEASE;
            }

            checkDetailModule();
        } else if (v.getId() == R.id.dev_jsbundle_detail_save) {// 返回
            // On a validation failure the toast is shown and the view stays open. Only a
            // successful save returns through the handler.
            if (saveDetail()) {
                handler.onBackFromView();
            }
        } else if (v.getId() == R.id.dev_jsbundle_detail_save_reload) {// 立即生效
            if (saveDetail()) {
                // A restart lets the new bundle settings take effect. If the disk write reports
                // failure, the app is not restarted and a long toast is shown.
                if (selectedHybridIdDetail.forceSaveToDisk()) {
                    AppUtils.restartApp(context);
                } else {
                    ShadowToast.show(Toast.makeText(getContext(), "保存失败，请稍后再试", Toast.LENGTH_LONG));
                }
            }
        } else if (v.getId() == R.id.dev_jsbundle_cb_debug) {//远程调试选择
            // 表示要选中，则检查是否有相同的选项
            if (cbDebug.isChecked()) {
                // Only checking the box is screened. This scans the other entries for one with
                // remote debugging on whose host and port equal the trimmed field text and whose
                // env equals the selected one. For example, if this form has DEV, port 8081 and
                // host h, and another entry is DEV, h, 8081 with debugging on, the box is cleared
                // and that entry's project id is shown. The scan stops at the first match.
                for (RNXDeveloperSettings settings : hybridIdDetails) {
                    if (this.selectedHybridIdDetail != settings && settings.isRemoteJSDebugEnabled() && etHost.getText().toString().trim().equals(settings.getHost())
                            && etPort.getText().toString().trim().equals(settings.getPort()) && selectedModule == settings.getEnv()) {
                        ShadowToast.show(Toast.makeText(context, "Port,Host都相同，DebugInChrome会相互影响："+settings.getProjectId(), Toast.LENGTH_SHORT));
                        cbDebug.setChecked(false);
                        break;
                    }
                }
            }
        } else {
            // A click reaches this branch only if it is not a radio, a save button or the debug
            // box.
            if (interalOnClickListener != null) {
                interalOnClickListener.onClick(v);
            }
        }
    }

    public void setInteralOnClickListener(OnClickListener interalOnClickListener) {
        this.interalOnClickListener = interalOnClickListener;
    }

    //--------------------------------------------- 选中的状态处理
    private void checkDetailModule() {
        switch (selectedModule) {
            case DEV:
                rbLocalServer.setChecked(true);
                rbBeta.setChecked(false);
                rbRelease.setChecked(false);

                llDev.setBackgroundColor(getResources().getColor(R.color.pub_react_js_bundle_selected_item));
                llBeta.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                llRelease.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                break;
            case BETA:
                rbLocalServer.setChecked(false);
                rbBeta.setChecked(true);
                rbRelease.setChecked(false);

                llDev.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                llBeta.setBackgroundColor(getResources().getColor(R.color.pub_react_js_bundle_selected_item));
                llRelease.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                break;
            case RELEASE:
                rbLocalServer.setChecked(false);
                rbBeta.setChecked(false);
                rbRelease.setChecked(true);

                llDev.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                llBeta.setBackgroundColor(getResources().getColor(R.color.pub_pat_titlebar_background_color_transparent));
                llRelease.setBackgroundColor(getResources().getColor(R.color.pub_react_js_bundle_selected_item));
                break;
        }
    }

    /**
     * Returns true at the first field whose trimmed form value differs from the record. Through
     * isEmptyString, null and blank count as equal, so a stored null host with an empty field is
     * no change. The env and the three checkboxes are compared directly.
     */
    private boolean isChangHybridIdDetail() {
        String projectId = etHybridId.getText().toString().trim();
        String host = etHost.getText().toString().trim();
        String port = etPort.getText().toString().trim();
        String betaBranch = etBetaBranch.getText().toString().trim();

        if (isEmptyString(projectId)) {
            if (!isEmptyString(selectedHybridIdDetail.getProjectId()))
                return true;
        } else {
            if (!projectId.equals(selectedHybridIdDetail.getProjectId()))
                return true;
        }

        if (selectedModule != selectedHybridIdDetail.getEnv()) {
            return true;
        }

        if (isEmptyString(host)) {
            if (!isEmptyString(selectedHybridIdDetail.getHost()))
                return true;
        } else {
            if (!host.equals(selectedHybridIdDetail.getHost()))
                return true;
        }

        if (isEmptyString(port)) {
            if (!isEmptyString(selectedHybridIdDetail.getPort()))
                return true;
        } else {
            if (!port.equals(selectedHybridIdDetail.getPort()))
                return true;
        }

        if (cbDebug.isChecked() != selectedHybridIdDetail.isRemoteJSDebugEnabled()) {
            return true;
        }
        if (cbDebugMode.isChecked() != selectedHybridIdDetail.isJSDevModeEnabled()) {
            return true;
        }
        if (cbDebugFrame.isChecked() != selectedHybridIdDetail.isPlatformFromServer()) {
            return true;
        }

        if (isEmptyString(betaBranch)) {
            if (!isEmptyString(selectedHybridIdDetail.getBetaBranch()))
                return true;
        } else {
            if (!betaBranch.equals(selectedHybridIdDetail.getBetaBranch()))
                return true;
        }

        return false;
    }

    /**
     * Null or whitespace-only strings count as empty, for example "  ".
     */
    private boolean isEmptyString(String str) {
        return str == null || "".equals(str.trim());
    }

    /**
     * If there are unsaved differences, a dialog appears. Confirm dismisses it and leaves through
     * the handler, and cancel only dismisses it, so the form stays open. If nothing changed, it
     * leaves at once.
     */
    public void onBackPressed() {
        if (isChangHybridIdDetail()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            AlertDialog alertDialog = builder.setMessage("当前信息未保存，确认返回？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handler.onBackFromView();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();

            alertDialog.show();

        } else {
            handler.onBackFromView();
        }
    }

    /**
     * Only fills the branch field, for example from a scan result. It neither changes the
     * environment nor saves.
     */
    public void setBetaBranch(String scanBranch) {
        etBetaBranch.setText(scanBranch);
    }

    /**
     * The value is trimmed the same way saveDetail trims it.
     */
    public String getBetaBranch() {
        return etBetaBranch.getText().toString().trim();
    }
}
