/*
 * Adapts a list of buttons to rows for the alert's list view, inflating item_alertbutton rows and
 * reusing them through a Holder kept in the view tag. getView picks a rounded background from the
 * row's position, then leaves the text, color and divider to Holder.UpdateUI. Buttons found in the
 * destructive list get the destructive color and all others get the other-buttons color.
 */
package com.obdetro.react.modules.alert;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.rn30.react.R;

import java.util.List;

public class AlertCornorListAdapter<T extends Button> extends BaseAdapter {


    private List<T> mDatas;
    private AlertView.Style style;
    /**
     * May be null, in which case UpdateUI treats every button as non-destructive.
     */
    private List<T> mDestructive;
    private Integer otherButtonsColor;
    private Integer destructiveButtonsColor;


    public AlertCornorListAdapter(
            AlertView.Style style,
            List<T> datas,
            List<T> mDestructive,
            Integer otherButtonsColor,
            Integer destructiveButtonsColor) {
        this.style = style;
        this.mDatas = datas;
        this.mDestructive = mDestructive;
        this.otherButtonsColor = otherButtonsColor;
        this.destructiveButtonsColor = destructiveButtonsColor;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;
        if (convertView == null) {
            // The row is inflated with a null parent, so the layout parameters on the root of the
            // XML layout are not applied.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alertbutton, null);
            holder = creatHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its Holder, so its child views are not looked up
            // again.
            holder = (Holder) convertView.getTag();
        }
        // The background is chosen for every row shown, so a recycled view takes the shape of its
        // new position. A single item gets the "single" shape, and the first and last rows get top
        // and bottom shapes.
        if (position == 0) {
            if (position == getCount() - 1) {
                convertView.setBackgroundResource(R.drawable.bg_alertbutton_single);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_alertbutton_top);
            }
        } else {
            if (position == getCount() - 1) {
                convertView.setBackgroundResource(R.drawable.bg_alertbutton_bottom);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_alertbutton_none);
            }
        }

        holder.UpdateUI(position);

        return convertView;
    }

    /**
     * Public so that a subclass can override it and supply its own Holder.
     */
    public Holder creatHolder(View convertView) {
        return new Holder(convertView);
    }

    class Holder {
        private TextView tvAlert;
        private View divide;

        public Holder(View view) {
            tvAlert = (TextView) view.findViewById(R.id.tvAlert);
            divide = (View) view.findViewById(R.id.horizontal_divide);
        }

        public void UpdateUI(int position) {
            // The first action sheet row hides its top divider; every other row shows it, so a
            // recycled view gets the divider of its new position.
            divide.setVisibility(style == AlertView.Style.ActionSheet && position == 0
                    ? View.INVISIBLE : View.VISIBLE);

            T t = mDatas.get(position);

            tvAlert.setText(t.getText());
            // contains relies on the button's equals, so a row is destructive when its button
            // equals an entry of the destructive list.
            if (mDestructive != null && mDestructive.contains(t)) {
                tvAlert.setTextColor(destructiveButtonsColor);

            } else {
                tvAlert.setTextColor(otherButtonsColor);
            }
        }
    }
}
