/*
 * Applies a loaded image's bitmap to an ImageView when the image's event arrives, holding the view
 * weakly and tagging it so that only the latest setter created for that view may write to it.
 */
package com.obnomex.util.images;

import android.util.Log;
import android.widget.ImageView;

import com.obnomex.events.EvReceiver;

import java.lang.ref.WeakReference;

public class ImageViewSetter implements Runnable, EvReceiver{

	protected Image mImg;
	protected WeakReference<ImageView> mTarget;;

	public ImageViewSetter(Image aImg,ImageView aTarget){
		mImg=aImg;
		aTarget.setTag(this);
		mTarget= new WeakReference<ImageView>(aTarget);
	}

	@SuppressWarnings("deprecation")
	public void run(){
		try{
			ImageView iv=mTarget.get();
			if(iv!=null && mImg.getBitmap()!=null){
				// A newer setter for the same view replaces the tag, so a late-finishing older
				// load is dropped.
				if(iv.getTag()==this){
					Log.i("ImageViewSetter", "setting bitmap: "+mImg+" bitmap: "+mImg.getBitmap());
					iv.setImageBitmap(mImg.getBitmap());
					iv.postInvalidateDelayed(200);
				}
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	public boolean uiEvent(String e, Object oBj) {
		try{
			if(e.equals(mImg.getEvQueueEvent())){
				run();
			}
		}catch(Throwable pE){pE.printStackTrace();}
		return false;
	}
}
