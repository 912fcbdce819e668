/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Original file: ICloudBookmarksServiceInterface.aidl
 */
package com.obnomex.p4p.cloud;
/** Bookmark access for processes other than the app's main process (served by CloudBookmarksService). */
public interface ICloudBookmarksServiceInterface extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface
  {
    /**
     * Every Proxy call writes this string as its interface token, and onTransact checks it with
     * enforceInterface, so both sides must use the same text. INTERFACE_TRANSACTION replies with
     * it.
     */
    private static final java.lang.String DESCRIPTOR = "com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // attachInterface lets queryLocalInterface find this stub, so a client in the same process
      // gets the object itself instead of a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface interface,
     * generating a proxy if needed.
     */
    public static com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface asInterface(android.os.IBinder obj)
    {
      // A null binder yields null instead of a Proxy around nothing.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // In the same process, calls go straight to the stub without parceling. In another process,
      // queryLocalInterface returns null and the binder is wrapped in a Proxy that marshals each
      // call.
      if (((iin!=null)&&(iin instanceof com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface))) {
        return ((com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface)iin);
      }
      return new com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Dispatches on the transaction code. Each case checks the token, reads the arguments in
     * exactly the order the Proxy wrote them, calls the method, and writes the no-exception header
     * before any result.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // A query for the binder's descriptor: it needs no token check and replies with the string
        // only.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_addCustomBookmark:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          // readString can give null, and it is passed to addCustomBookmark as is.
          _arg0 = data.readString();
          java.lang.String _result = this.addCustomBookmark(_arg0);
          // The Proxy calls readException before reading the result, so this header must come
          // first in the reply.
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getLastReadRawPageIdx:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _result = this.getLastReadRawPageIdx(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_setLastReadPage:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          this.setLastReadPage(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_hasBookmark:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          boolean _result = this.hasBookmark(_arg0, _arg1);
          reply.writeNoException();
          // Booleans travel as ints: 1 for true, 0 for false.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_setBookmark:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          long _arg2;
          // The release date is read with readLong to match the Proxy's writeLong, keeping the
          // following int aligned.
          _arg2 = data.readLong();
          int _arg3;
          _arg3 = data.readInt();
          this.setBookmark(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unsetBookmark:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          this.unsetBookmark(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_hasAvBookmark:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _arg2;
          _arg2 = data.readString();
          boolean _result = this.hasAvBookmark(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_setAvBookmark:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _arg2;
          _arg2 = data.readString();
          this.setAvBookmark(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unsetAvBookmark:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _arg2;
          _arg2 = data.readString();
          this.unsetAvBookmark(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_synchronize:
        {
          data.enforceInterface(descriptor);
          this.synchronize();
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes this interface does not know fall through to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Client side for a binder in another process. Each method fills a request Parcel, runs a
     * transact that waits for the reply, and unpacks the result.
     */
    private static class Proxy implements com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      @Override public java.lang.String addCustomBookmark(java.lang.String json) throws android.os.RemoteException
      {
        // Both Parcels come from the shared pool and are recycled in finally, so they are returned
        // even when transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          // The token goes first because enforceInterface on the service side reads it before any
          // argument.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(json);
          // Flags 0 make this a two-way call, so the calling thread blocks until the service has
          // replied.
          mRemote.transact(Stub.TRANSACTION_addCustomBookmark, _data, _reply, 0);
          // Rethrows an exception the service side wrote into the reply, before any result is
          // read.
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getLastReadRawPageIdx(int pdfDocumentId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pdfDocumentId);
          mRemote.transact(Stub.TRANSACTION_getLastReadRawPageIdx, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setLastReadPage(int pdfDocumentId, int rawPageIdx) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pdfDocumentId);
          _data.writeInt(rawPageIdx);
          mRemote.transact(Stub.TRANSACTION_setLastReadPage, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean hasBookmark(int pdfDocumentId, int rawPageIdx) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pdfDocumentId);
          _data.writeInt(rawPageIdx);
          mRemote.transact(Stub.TRANSACTION_hasBookmark, _data, _reply, 0);
          _reply.readException();
          // The service writes 1 or 0; any non-zero value is read as true.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setBookmark(int pdfDocumentId, int rawPageIdx, long releaseDate, int pageIdxAtScaleOne) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pdfDocumentId);
          _data.writeInt(rawPageIdx);
          // Writes must follow the order onTransact reads them: int, int, long, int. Any change on
          // one side only would misread every later argument.
          _data.writeLong(releaseDate);
          _data.writeInt(pageIdxAtScaleOne);
          mRemote.transact(Stub.TRANSACTION_setBookmark, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unsetBookmark(int pdfDocumentId, int rawPageIdx) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pdfDocumentId);
          _data.writeInt(rawPageIdx);
          mRemote.transact(Stub.TRANSACTION_unsetBookmark, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean hasAvBookmark(int pdfDocumentId, int rawPageIdx, java.lang.String avId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pdfDocumentId);
          _data.writeInt(rawPageIdx);
          _data.writeString(avId);
          mRemote.transact(Stub.TRANSACTION_hasAvBookmark, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setAvBookmark(int pdfDocumentId, int rawPageIdx, java.lang.String avId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pdfDocumentId);
          _data.writeInt(rawPageIdx);
          _data.writeString(avId);
          mRemote.transact(Stub.TRANSACTION_setAvBookmark, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unsetAvBookmark(int pdfDocumentId, int rawPageIdx, java.lang.String avId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pdfDocumentId);
          _data.writeInt(rawPageIdx);
          _data.writeString(avId);
          mRemote.transact(Stub.TRANSACTION_unsetAvBookmark, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void synchronize() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Carries only the token, yet still waits for the reply, so the caller blocks until the
          // service's synchronize method returns.
          mRemote.transact(Stub.TRANSACTION_synchronize, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * Each code is FIRST_CALL_TRANSACTION plus the method's position, 0 to 9. Stub and Proxy share
     * these constants, so both sides route the same code to the same method.
     */
    static final int TRANSACTION_addCustomBookmark = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getLastReadRawPageIdx = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setLastReadPage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_hasBookmark = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_setBookmark = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_unsetBookmark = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_hasAvBookmark = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_setAvBookmark = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_unsetAvBookmark = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_synchronize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
  }
  /** Adds the bookmark given as CloudBookmark JSON; returns the path its data file must be written to, or null. */
  public java.lang.String addCustomBookmark(java.lang.String json) throws android.os.RemoteException;
  /**
   * Returns the stored raw page index; the service returns 0 when it has no manager.
   */
  public int getLastReadRawPageIdx(int pdfDocumentId) throws android.os.RemoteException;
  public void setLastReadPage(int pdfDocumentId, int rawPageIdx) throws android.os.RemoteException;
  public boolean hasBookmark(int pdfDocumentId, int rawPageIdx) throws android.os.RemoteException;
  /**
   * The release date crosses the process boundary as a long of milliseconds, and the service turns
   * it back into a Date.
   */
  public void setBookmark(int pdfDocumentId, int rawPageIdx, long releaseDate, int pageIdxAtScaleOne) throws android.os.RemoteException;
  public void unsetBookmark(int pdfDocumentId, int rawPageIdx) throws android.os.RemoteException;
  public boolean hasAvBookmark(int pdfDocumentId, int rawPageIdx, java.lang.String avId) throws android.os.RemoteException;
  public void setAvBookmark(int pdfDocumentId, int rawPageIdx, java.lang.String avId) throws android.os.RemoteException;
  public void unsetAvBookmark(int pdfDocumentId, int rawPageIdx, java.lang.String avId) throws android.os.RemoteException;
  /**
   * Asks the service's manager to synchronize; the service does nothing when it has no manager.
   */
  public void synchronize() throws android.os.RemoteException;
}
