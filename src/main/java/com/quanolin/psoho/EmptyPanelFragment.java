/*
 * Supplies a placeholder panel: a scroll view wrapping one text view with empty text. The display
 * width and height are read into fields on each view creation, while the returned views keep their
 * default layout params.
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

public class EmptyPanelFragment extends Fragment {
    private Context context;
    private int displayWidth;
    private int displayHeight;

    static EmptyPanelFragment newInstance() {
        return new EmptyPanelFragment();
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
        // Setting empty text still gives the scroll view its one permitted direct child.
        tv1.setText("");
        sv.addView(tv1);
        return (sv);

    }
}
