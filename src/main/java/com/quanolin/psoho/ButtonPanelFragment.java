/*
 * Builds a full-screen vertical panel holding a single white button, with both panel and button
 * sized to the default display's width and height in pixels. The display is re-read on each
 * onCreateView, so the sizes follow the orientation at the time the view is created.
 */
package com.quanolin.psoho;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class ButtonPanelFragment extends Fragment {

    private Context context;
    private int displayWidth;
    private int displayHeight;

    static ButtonPanelFragment newInstance() {
        return new ButtonPanelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity().getApplicationContext();
        //adjust to displaysize
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        int vsuggestedbuttonheight = 0;

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        // The layout params give the panel the display's exact pixel size instead of sizes
        // relative to its parent.
        ll.setLayoutParams(new LinearLayout.LayoutParams(displayWidth, displayHeight));

        for (int i = 0; i < 1; i++) { //just one
            Button tb = new Button(context);
            // Takes the smaller display dimension: at 1080 by 1920 the width 1080 stays, and at
            // 1920 by 1080 the height 1080 replaces it.
            vsuggestedbuttonheight = displayWidth;
            if (displayWidth > displayHeight) {
                vsuggestedbuttonheight = displayHeight;
            }
            tb.setLayoutParams(new LinearLayout.LayoutParams(displayWidth, displayHeight));
            tb.setGravity(Gravity.CENTER);
            tb.setBackgroundColor(Color.WHITE);
            ll.addView(tb);
        }
        return (ll);
    }
}
