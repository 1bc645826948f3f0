/*
 * Inflates a form for entering a hybrid project id and, when its confirm button is tapped, adds
 * that id to the list supplied through setData. The typed text is trimmed, checked against each
 * existing entry's project id, then checked for emptiness. A duplicate or empty id only shows a
 * toast. Otherwise the setting comes from RNXDevSettingImpl.get, is appended to the list, and the
 * handler's onAddHybridId is called.
 */
package com.obdetro.react.devsupport.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.rn30.react.R;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.evsafen.standardwormpex.toast.ShadowToast;

import java.util.List;

public class ReactJsBundleAddView extends LinearLayout implements View.OnClickListener
{
    private Context context;
    private EditText etAddHybridId;
    private Button btnAdd;
    DevJsBundlerHandler handler;
    /**
     * List supplied by setData; addHybridId reads it to find duplicates and appends new settings
     * to it.
     */
    List<RNXDevSettingImpl> hybridIdDetails;

    public ReactJsBundleAddView(Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    public ReactJsBundleAddView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Both constructors call this, so the confirm button is wired however the view is created.
     */
    private void init()
    {
        View.inflate(context, R.layout.pub_react_layout_dev_jsbunlde_add,this);
        etAddHybridId = (EditText)findViewById(R.id.dev_jsbundle_et_add);
        btnAdd = (Button)findViewById(R.id.dev_jsbundle_way_add_confirm);
        btnAdd.setOnClickListener(this);
    }

    /**
     * Must run before an id is confirmed, because a non-empty id uses both the list and the
     * handler stored here.
     */
    public void setData(List<RNXDevSettingImpl> hybridIdDetails,DevJsBundlerHandler handler)
    {
        this.hybridIdDetails = hybridIdDetails;
        this.handler = handler;
    }

    private void addHybridId()
    {
        String projectId = etAddHybridId.getText().toString().trim();
        // The duplicate test runs before the empty test and compares ids with equals, so "  a "
        // trims to "a" and matches an entry whose id is "a".
        if (hybridIdDetails != null && hybridIdDetails.size() > 0) {
            for (RNXDeveloperSettings hybridId : hybridIdDetails) {
                if(hybridId.getProjectId().equals(projectId)){
                    ShadowToast.show(Toast.makeText(context,"此hybridId已被添加",Toast.LENGTH_SHORT));
                    return;
                }
            }
        }
        if (!"".equals(projectId))
        {
            // get() already puts a new hybridId into the settings list.
            RNXDevSettingImpl setting = RNXDevSettingImpl.get(getContext(),projectId);
            // Appends only when the list does not already hold an equal setting, so the same
            // setting is not listed twice.
            if (!hybridIdDetails.contains(setting)) {
                hybridIdDetails.add(setting);
            }
            ShadowToast.show(Toast.makeText(context,"添加成功",Toast.LENGTH_SHORT));
            handler.onAddHybridId();
        }else
        {
            ShadowToast.show(Toast.makeText(context,"hybridId不能为空",Toast.LENGTH_SHORT));
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.dev_jsbundle_way_add_confirm)
        {
            addHybridId();
        }
    }
}
