package com.obnomex.util.thumbs;

/**
 Callback of the thumbs managers, called on the main thread
 */
public interface ThumbListener
{
  /** the bitmap of the thumb is available with {@link Thumb#getBitmap()} */
  void thumbAvailable(Thumb t);

  /**
   @param errorCode -1 no network, -2 timed out, -3 decode error, -4 file too big,
   -5 malformed url, -100 other error
   */
  void thumbError(Thumb t, int errorCode);
}
