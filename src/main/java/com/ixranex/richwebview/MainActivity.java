/*
 * Test screen that creates WebViews on demand and overlays them on its own layout, driven by
 * buttons. The first button must be pressed first: initAne creates the three lists, and creating
 * an instance before that throws NullPointerException. Each instance puts a WebView, a FrameLayout
 * and layout params into the three lists at the same index, and that index is the instance id.
 * addView then uses the id to attach the frame over the activity content and place the WebView
 * inside it.
 */
package com.ixranex.richwebview;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.myflashlab.dependency.overrideAir.MyExtension;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    public static String TAG = "RichWebView";
    private Activity _activity;
    /**
     * These three lists stay parallel: entry i of each belongs to instance id i, and entries are
     * only ever appended.
     */
    private ArrayList<WebView> _webviewList;
    private ArrayList<FrameLayout> _framelayoutList;
    private ArrayList<FrameLayout.LayoutParams> _layoutParamsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MyExtension.MYFLASHLAB_DEBUGGER = true;

        final Button btn1 = findViewById(R.id.btn1);
        btn1.setText("init ANE");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initAne();
            }
        });

        final Button btn2 = findViewById(R.id.btn2);
        btn2.setText("init new Webview instance");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This creates a 1000x1000 pixel view whose top-left corner is at x=0, y=700; the
                // first press returns id 0, the next id 1, and so on.
                int id = initNewInstance(0, 700, 1000, 1000);
                toTrace("new instance id: " + id);
            }
        });

        final Button btn3 = findViewById(R.id.btn3);
        btn3.setText("addView(0);");
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only works after btn2 has created instance 0. Pressing it again does
                // nothing, because the frame already has a parent.
                addView(0);
            }
        });

        final Button btn4 = findViewById(R.id.btn4);
        btn4.setText("btn4");
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toTrace("btn4");
            }
        });
    }

    private WebView find_wv(int id){
        return _webviewList.get(id);
    }

    private FrameLayout find_fl(int id){
        return _framelayoutList.get(id);
    }

    private FrameLayout.LayoutParams find_lp(int id){
        return _layoutParamsList.get(id);
    }

    private void toTrace(final String value){
        MyExtension.toTrace(ExConst.ANE_NAME, this.getClass().getSimpleName(), value);
    }

    /**
     * The activity reference must be set before initNewInstance builds views from it. Calling this
     * again replaces the lists, so earlier ids stop resolving.
     */
    private void initAne(){
        _activity = this;
        _webviewList = new ArrayList<>();
        _framelayoutList = new ArrayList<>();
        _layoutParamsList = new ArrayList<>();
    }

    private int initNewInstance(final int x, final int y, final int w, final int h){
        WebView theWebview = new WebView(_activity);
        _webviewList.add(theWebview);
        // The id is the new element's index, so ids run 0, 1, 2 in creation order. The WebView and
        // its frame carry the same view id.
        final int id = _webviewList.size() - 1;
        theWebview.setId(id);

        FrameLayout theFramelayout = new FrameLayout(_activity);
        theFramelayout.setId(id);
        theFramelayout.setClickable(false);
        _framelayoutList.add(theFramelayout);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        // TOP|LEFT gravity makes the left and top margins act as the x and y offset from the
        // content's top-left corner. For example, x=0, y=700 places the view 700 pixels down.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setMargins(x, y, 0, 0);
        _layoutParamsList.add(lp);

        return id;
    }

    /**
     * id must come from initNewInstance; an unknown id throws IndexOutOfBoundsException from the
     * list lookup. An instance that is already shown stays as it is.
     */
    private void addView(final int id){
        WebView theWebview = find_wv(id);
        FrameLayout theFramelayout = find_fl(id);
        FrameLayout.LayoutParams lp = find_lp(id);
        if (theFramelayout.getParent() != null) {
            return;
        }

        // The frame is attached before the WebView goes into it. Without the parent check above, a
        // second call would add the same WebView to a parent twice, which throws
        // IllegalStateException.
        _activity.addContentView(theFramelayout, lp);
        theFramelayout.addView(theWebview);
    }
}
