/*
 * Plays a frame-by-frame animation on an ImageView by posting itself to the view's message queue.
 * Each run shows the next drawable resource and posts itself again after the frame time, until the
 * frames run out or the view is gone, and then tells the listener. The view and listener are held
 * weakly, so the animation does not keep them alive and it stops once the view is collected.
 */
package com.obnomex.util.gui;

import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DrawableSequenceAnim
        implements Runnable
{
    // data

    private ArrayList<Integer> mFrameDrawwableIds;
    private int mFrameTime;
    private int mCurrFrameIdx;

    private WeakReference<ImageView> mTarget;
    private WeakReference<DrawableSequenceAnimListener> mListener;

    // construction

    public DrawableSequenceAnim(int frameTimeMS)
    {
        mCurrFrameIdx = 0;
        mFrameDrawwableIds = new ArrayList<Integer>();

        mFrameTime = frameTimeMS;
    }

    public DrawableSequenceAnim(int frameIds[], int frameTimeMS)
    {
        mCurrFrameIdx = 0;
        mFrameDrawwableIds = new ArrayList<Integer>();

        for(int i = 0; i < frameIds.length; i++)
        { mFrameDrawwableIds.add(frameIds[i]); }

        mFrameTime = frameTimeMS;
    }

    // implementation

    public int getFrameCount()
    { return mFrameDrawwableIds. size(); }

    public void addFrameDrawable(int id)
    { mFrameDrawwableIds.add(id); }

    public void play(ImageView target, DrawableSequenceAnimListener listener)
    {
        // init data

        mTarget = new WeakReference<ImageView>(target);
        mListener = new WeakReference<DrawableSequenceAnimListener>(listener);
        // Restarts from the first frame. That frame appears when the posted run executes, not
        // during this call.
        mCurrFrameIdx = 0;

        // send ourself to the activity's message que

        target.post(this);
    }

    /**
     * Only notifies the listener and does not cancel callbacks already posted. Failures are
     * printed, including a call made before play when no listener reference exists yet.
     */
    public void endAnim()
    {
        try
        {
            DrawableSequenceAnimListener listener = mListener.get();
            if(listener != null)
            { listener.onDrawableSequenceAnimEnded(this, mTarget.get()); }
        }
        catch(Throwable t)
        { t.printStackTrace(); }
    }

    // --- Runnable ---

    @Override
    public void run()
    {
        try
        {
            ImageView target = mTarget.get();
            // After the last frame the loop runs once more to end. With 3 frames at 100 ms, frames
            // show at 0, 100 and 200 ms and the listener fires near 300 ms; an empty list ends on
            // the first run.
            if(target == null || mCurrFrameIdx >= mFrameDrawwableIds.size())
            { endAnim(); } // ready, cleanup
            else // next step
            {
                target.setImageResource(mFrameDrawwableIds.get(mCurrFrameIdx));
                mCurrFrameIdx++;

                // send ourself to the activity's message que again with a delay

                target.postDelayed(this, mFrameTime);
            }
        }
        catch(Throwable t)
        { t.printStackTrace(); }
    }

    // --- DrawableSequenceAnimListener ---

    public static interface DrawableSequenceAnimListener
    {
        public void onDrawableSequenceAnimEnded(DrawableSequenceAnim anim, ImageView target);
    }
}
