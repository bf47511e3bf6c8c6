/*
 * Provides the left panel as an empty scrollable text view and, when debugging is on, reports back
 * to the hosting Default activity once that activity is created. The debug flag is static, so
 * newInstance sets it for every instance rather than for the one it returns.
 */
package com.quanolin.psoho;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class LeftPanelFragment extends Fragment {
    private static boolean debugEnabled;
    private Context context;
    private int displayWidth;
    private int displayHeight;

    /**
     * The flag is written to a static field instead of fragment arguments, so the latest call
     * decides for all instances, including ones recreated later in the same process.
     */
    static LeftPanelFragment newInstance(boolean dE) {
        debugEnabled = dE;
        return new LeftPanelFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host activity to be Default.
        if (debugEnabled) {
            ((Default) getActivity()).returnFromLeft("XLeft.onActivityCreated");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity().getApplicationContext();
        //adjust to displaysize
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();


        ScrollView sv = new ScrollView(context);
        TextView tv1 = new TextView(context);
        tv1.setText("");
        sv.addView(tv1);
        return (sv);

    }
}
