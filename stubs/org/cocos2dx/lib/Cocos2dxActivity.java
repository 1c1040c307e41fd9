/*
 * Stand-in for cocos2d-x's game activity (the engine and its native GL renderer are not here).
 * It puts the view that onCreateView() makes into a FrameLayout and shows that as the content.
 */
package org.cocos2dx.lib;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

public abstract class Cocos2dxActivity extends ComponentActivity {
    public abstract Cocos2dxGLSurfaceView onCreateView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.addView(onCreateView());
        setContentView(frame);
    }
}
