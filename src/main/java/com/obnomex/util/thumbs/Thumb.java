package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

/**
 A thumbnail: its url, its update tag, the cache file and the bitmap once loaded.

 The cache file holds a header (url, tag, bitmap width and height) followed by the
 compressed image bytes.
 */
public class Thumb
{
  private String mUrl;
  private String mTag;
  private File mFile;
  private int mWidth;
  private int mHeight;
  private volatile Bitmap mBitmap;
  private Future<?> mTask;

  /** a thumb not loaded yet */
  public Thumb(String url, String tag)
  {
    mUrl = url;
    // A null tag is stored as "", so isSameTag and writeUTF never get null.
    mTag = tag == null ? "" : tag;
  }

  /** a thumb from its cache file; reads the header only */
  public Thumb(File file) throws IOException
  {
    // Only the header is read; the image bytes stay on disk until d() loads them.
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    try
    {
      // The header order url, tag, width, height must match what h() writes.
      mUrl = in.readUTF();
      mTag = in.readUTF();
      mWidth = in.readInt();
      mHeight = in.readInt();
    }
    finally
    {
      in.close();
    }
    mFile = file;
  }

  /** the cache file; null if there is none */
  public synchronized File a()
  {
    return mFile;
  }

  /** the url */
  public String b()
  {
    return mUrl;
  }

  /** the hash used for the cache file name of the given url */
  public static int c(String url)
  {
    return url == null ? 0 : url.hashCode();
  }

  /** loads the bitmap from the cache file */
  public synchronized void d() throws IOException
  {
    if (mFile == null)
    {
      throw new IOException("no cache file");
    }
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mFile)));
    try
    {
      // The header fields are skipped in the order written, so decodeStream starts at the image
      // bytes.
      in.readUTF();
      in.readUTF();
      in.readInt();
      in.readInt();
      Bitmap bitmap = BitmapFactory.decodeStream(in);
      if (bitmap == null)
      {
        throw new IOException("decode error");
      }
      mBitmap = bitmap;
    }
    finally
    {
      in.close();
    }
  }

  /** the RAM the bitmap will take when loaded */
  public synchronized int e()
  {
    // 4 bytes per pixel. For example, 200x300 gives 240000 bytes.
    return mWidth * mHeight * 4;
  }

  /** sets the task that loads this thumb */
  public synchronized void f(Future<?> task)
  {
    mTask = task;
  }

  /** takes the loaded bitmap; true if there is one */
  public synchronized boolean g(Bitmap bitmap)
  {
    mBitmap = bitmap;
    return bitmap != null;
  }

  /**
   Stores the thumb: writes the header and the image bytes to the file (if file and
   bytes are given) and takes the bitmap and the tag.

   @return true if there is a bitmap
   */
  public synchronized boolean h(File file, byte[] bytes, Bitmap bitmap, String tag)
  {
    mTag = tag == null ? "" : tag;
    mBitmap = bitmap;
    if (bitmap != null)
    {
      mWidth = bitmap.getWidth();
      mHeight = bitmap.getHeight();
    }
    // The file is rewritten only when bytes are given. With a file but no bytes, an existing file
    // is adopted unchanged.
    if (file != null && bytes != null)
    {
      try
      {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try
        {
          out.writeUTF(mUrl);
          out.writeUTF(mTag);
          out.writeInt(mWidth);
          out.writeInt(mHeight);
          out.write(bytes);
        }
        finally
        {
          out.close();
        }
        mFile = file;
      }
      catch (IOException e)
      {
        // Removes a partly written file; mFile keeps its previous value.
        file.delete();
      }
    }
    else if (file != null && file.isFile())
    {
      mFile = file;
    }
    return bitmap != null;
  }

  public synchronized String getTag()
  {
    return mTag;
  }

  /**
   * Not synchronized: it reads the volatile field, so it does not wait while d() is loading.
   */
  public Bitmap getBitmap()
  {
    return mBitmap;
  }

  public synchronized boolean isSameTag(String tag)
  {
    return mTag.equals(tag == null ? "" : tag);
  }

  /** the RAM used by the loaded bitmap */
  public int memUsed()
  {
    // A local copy, so a releaseBitmap between the null check and getByteCount cannot cause a null
    // access.
    Bitmap bitmap = mBitmap;
    return bitmap == null ? 0 : bitmap.getByteCount();
  }

  /**
   Drops the bitmap (it can be loaded again from the cache file)

   @return the RAM released
   */
  public synchronized int releaseBitmap()
  {
    int released = memUsed();
    // mFile is kept, so d() can load the bitmap again later.
    mBitmap = null;
    return released;
  }
}
