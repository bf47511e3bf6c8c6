/*
 * Fragment that builds a main-menu screen in code. The screen is a horizontal layout at least as
 * tall as the display, holding a white side strip of width 1 and an empty centred vertical layout,
 * all wrapped in a ScrollView. onCreateView runs first and stores the application Context and
 * display size. onActivityCreated later uses that Context to write an analytics event and then
 * calls returnFromRight on the host. Both callbacks cast getActivity() to Default, so the fragment
 * must be hosted by that activity.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class MainMenuFragment extends Fragment {
  
  private Context context;
  
  private int displayWidth = 0;
  private int displayHeight = 0;
  
  private String pendingTitle = "";
  private String pendingMessage = "";
  
  
  static MainMenuFragment newInstance() {
    MainMenuFragment f = new MainMenuFragment();
    return f;
  }
  
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // log screen activity
    AnalyticsTracker.writeEventFile(context,1040,((Default)this.getActivity()).appState,"","Main menu loaded","","","YMenuMain.onActivityCreated");
    
    ((Default)getActivity()).returnFromRight("ymenumain");
  }

  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

   // Stored for onActivityCreated, which passes it to the analytics writer; it stays null until
   // this callback has run.
   context = getActivity().getApplicationContext(); 
   
   Display display = getActivity().getWindowManager().getDefaultDisplay();
   displayWidth = display.getWidth();  // deprecated
   displayHeight = display.getHeight();  // deprecated

    // rl gets no children here; it only fills the space to the right of the side strip.
    LinearLayout rl = new LinearLayout(context);  // return layout
    rl.setOrientation(LinearLayout.VERTICAL);
    rl.setGravity(Gravity.CENTER);
   rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
  
    int halfscreen = AppUtils.percentOf(displayWidth,40);
    
    // create top layout
    LinearLayout totallayout = AppUtils.createLinearLayout(context,"hor",LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER,0,0);
    // A minimum height equal to the display height keeps the content at full-screen height even
    // though it is otherwise empty.
    totallayout.setMinimumHeight(displayHeight);
   // create side layout and add to top layout
    LinearLayout sidelayout = AppUtils.createLinearLayout(context,"vert",1,LinearLayout.LayoutParams.MATCH_PARENT,Gravity.LEFT,0,0);
    sidelayout.setBackgroundColor(Color.WHITE);
    totallayout.addView(sidelayout);
    
    // add control layout to top layout
    totallayout.addView(rl);
    
    
    // add everything to a scrollview and return the scrollview
    ScrollView scrollView = new ScrollView(context);
    // The ScrollView is the root that is returned, so anything added to totallayout later can
    // scroll when it grows taller than the screen.
    scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
    scrollView.addView(totallayout);
    
    return scrollView;
  }
  

}
