/*
 * A transparent EditText that ignores touches and draws nothing, so it can take keyboard input
 * without being seen; disabling extract UI stops the keyboard from opening its full-screen editor.
 */
package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

class HiddenEditText extends AppCompatEditText {

    public HiddenEditText(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onDrawForeground(Canvas canvas) {

    }

    @Override
    protected void onDraw(Canvas canvas) {

    }
}
