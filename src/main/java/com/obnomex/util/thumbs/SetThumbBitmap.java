/*
 * Posts itself onto the given ImageView's message queue, and run() then shows the thumb's current
 * bitmap; both are held weakly, so a collected view is skipped and a collected thumb clears the
 * image.
 */
package com.obnomex.util.thumbs;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

  public class SetThumbBitmap implements Runnable
  {
    WeakReference viewRef;
    WeakReference thumbRef;

    public SetThumbBitmap( ImageView v, Thumb t )
    {
      super();

      // With a null view nothing is posted, so run() never meets the unset references.
      if( v == null )
      {
        return; // is invalid declaration
      }

      viewRef = new WeakReference( v );
      thumbRef = new WeakReference( t );

      v.post( this );
      v.postInvalidate();
    }

    @Override
    public void run()
    {
      ImageView view = (ImageView) viewRef.get();
      
      if( view == null ) // view gone !...
      {
        return;
      }
      
      Thumb t = (Thumb) thumbRef.get();

      if( t == null ) // no thumb
      {
        view.setImageBitmap( null );
        return;
      }
      else
      {
        view.setImageBitmap( t.getBitmap() );
      }
      
      
    }
  }
