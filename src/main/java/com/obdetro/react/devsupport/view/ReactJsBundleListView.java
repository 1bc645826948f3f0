/*
 * Shows the project ids from a list as full-width rows, each tagged with its list index. setData
 * stores the list and the handler and builds the rows. A tap passes the row's index to the
 * handler's onItemHybridIdClick. A long press asks for confirmation, then removes that entry and
 * rebuilds the rows, which keeps each row's index in step with the list.
 */
package com.obdetro.react.devsupport.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.rn30.react.R;
import com.obdetro.react.devsupport.RNXDevSettingImpl;

import java.util.List;

public class ReactJsBundleListView extends LinearLayout implements View.OnClickListener,View.OnLongClickListener {
    private Context context;
    List<RNXDevSettingImpl> hybridIdDetails;

    private DevJsBundlerHandler handler;
    private AlertDialog alertDialog;
    /**
     * Created once and shared by every row; its bottom margin spaces the rows apart.
     */
    private LinearLayout.LayoutParams lp;

    /**
     * Neither constructor adds rows, so rows appear only once setData has run.
     */
    public ReactJsBundleListView(Context context) {
        super(context);
        this.context = context;
    }

    public ReactJsBundleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setData(List<RNXDevSettingImpl> hybridIdDetails,
                        DevJsBundlerHandler handler) {
        this.hybridIdDetails = hybridIdDetails;
        this.handler = handler;
        reflashData();
    }

    /**
     * Clears and recreates every row so that the rows match the list's current order and indices;
     * the list must already have been supplied by setData.
     */
    public void reflashData() {
        removeAllViews();
        for (int i = 0; i < hybridIdDetails.size(); i++) {
            addItemView(i);
        }
    }

    private void  addItemView(int index){
        TextView tv = new TextView(context);
        tv.setTextColor(getResources().getColor(R.color.pub_react_common_white));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        tv.setBackgroundColor(getResources().getColor(R.color.pub_react_loading_color));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dip2px(context,10), dip2px(context,5), dip2px(context,10),dip2px(context,5));
        if (lp == null){
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(context,40));
        }
        // Example: at density 3.0 each row is 40 × 3 + 0.5 = 120 px tall, with a 30 px gap below
        // it.
        lp.setMargins(0, 0, 0, dip2px(context,10));
        tv.setLayoutParams(lp);
        String projectId = hybridIdDetails.get(index).getProjectId();
        tv.setText(projectId);
        // onClick and onLongClick read back the index stored here, so it is valid only until the
        // list changes and the rows are rebuilt.
        tv.setTag(index);
        tv.setClickable(true);
        tv.setOnClickListener(this);
        tv.setOnLongClickListener(this);
        this.addView(tv);

    }
    @Override
    public void onClick(View v) {
        if (v instanceof TextView) {
            // Only the rows built by addItemView are given this listener, and each carries an
            // Integer index tag.
            handler.onItemHybridIdClick((Integer) v.getTag());
        }
    }

    public static int dip2px(Context context, float number) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (number * scale + 0.5f);
    }

    @Override
    public boolean onLongClick(View v) {
        if (v instanceof TextView) {
            // The index is captured now and used when the dialog is confirmed; the cancel button
            // has no listener and changes nothing.
            final int index = (Integer) v.getTag();
            alertDialog = new AlertDialog.Builder(context)
                    .setMessage("确定删除此Hybrid?")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removed by object, so the stored settings of the hybridId go too.
                            hybridIdDetails.remove(hybridIdDetails.get(index));
                            // Rebuilding renumbers the rows: removing index 1 of three entries
                            // shifts the old index 2 to 1.
                            reflashData();
                        }
                    })
                    .create();
            alertDialog.cancel();
            alertDialog.show();
        }
        // The long press is consumed, so it does not open the item too.
        return true;
    }
}
