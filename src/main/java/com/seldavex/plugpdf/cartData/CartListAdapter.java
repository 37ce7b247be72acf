/*
 * Builds one list row per cart string, with a text label at the bottom left and a grey "Delete"
 * button on the right. A click on that button is passed to the registered CartEventListener as
 * onTransferClicked with the row's position. With no listener set the click does nothing, so
 * setCartEvenetListener must be called for rows to react.
 */
package com.seldavex.plugpdf.cartData;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CartListAdapter extends ArrayAdapter<String> {
    ArrayList<String> CartContents;
    CartEventListener listener;

    public CartListAdapter(Context context, ArrayList<String> cartContents) {
        // getView builds every row itself, so the resource ids passed to ArrayAdapter are not used
        // there.
        super(context, -1, -1, cartContents);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent){
        // A new row is built on every call, and the recycled view argument is ignored.
        TextView tv = new TextView(getContext());
        tv.setId(5001);
        tv.setTextSize(20);

        RelativeLayout layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams tvParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // For a parent-alignment verb, addRule only needs a non-zero subject to switch the rule
        // on, so the view ids passed here act as true.
        tvParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, tv.getId());
        tvParam.leftMargin = 40;
        tv.setLayoutParams(tvParam);

        RelativeLayout.LayoutParams btnParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        Button btnDelete = new Button(getContext());
        btnDelete.setText("Delete");
        btnDelete.setGravity(Gravity.RIGHT);
        btnDelete.setTextColor(Color.BLACK);
        btnDelete.setBackgroundColor(Color.GRAY);
        btnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, btnDelete.getId());
        btnDelete.setLayoutParams(btnParam);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onTransferClicked(position);
                }
            }
        });

        layout.addView(tv);
        layout.addView(btnDelete);

        tv.setText(super.getItem(position));

        return layout;
    }

    public void setCartEvenetListener(CartEventListener listener){
        this.listener = listener;
    }
}
