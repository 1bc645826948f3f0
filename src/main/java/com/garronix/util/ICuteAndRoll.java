/*
 * Binder IPC contract with two calls, basicTypes and putUELog, in the standard AIDL shape. The
 * service side extends Stub, whose onTransact decodes a Parcel and calls the implementation. A
 * client gets an ICuteAndRoll from asInterface, which returns the local object when the binder
 * lives in the same process and otherwise a Proxy that encodes arguments into a Parcel and
 * transacts. Stub and Proxy must agree on the descriptor, the transaction codes and the order in
 * which each argument is written and read.
 */
package com.garronix.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICuteAndRoll extends IInterface {
 /**
  * Demonstrates some basic types that you can use as parameters
  * and return values in AIDL.
  */
 public void basicTypes(int anInt, long aLong, boolean aBoolean,
     float aFloat, double aDouble, String aString)
   throws RemoteException;

 public void putUELog(String msg) throws RemoteException;

 /** Local-side IPC implementation stub class. */
 public static abstract class Stub extends Binder implements ICuteAndRoll {

   private static final String DESCRIPTOR = "com.garronix.util.ICuteAndRoll";

   /** Construct the stub at attach it to the interface. */
   public Stub() {
     this.attachInterface(this, DESCRIPTOR);
   }

   /**
    * Cast an IBinder object into an ICuteAndRoll interface,
    * generating a proxy if needed.
    */
   public static ICuteAndRoll asInterface(IBinder obj) {
     if ((obj == null)) {
       return null;
     }
     // queryLocalInterface returns non-null only for a binder created in this process with this
     // descriptor, which avoids marshalling for local calls.
     IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
     if (((iin != null) && (iin instanceof ICuteAndRoll))) {
       return ((ICuteAndRoll) iin);
     }
     return new Proxy(obj);
   }

   @Override
   public IBinder asBinder() {
     return this;
   }

   @Override
   public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
       throws RemoteException {
     switch (code) {
     case INTERFACE_TRANSACTION:
       reply.writeString(DESCRIPTOR);
       return true;
     case TRANSACTION_basicTypes:{
       // Rejects a Parcel whose interface token does not match DESCRIPTOR, pairing with
       // writeInterfaceToken in the Proxy.
       data.enforceInterface(DESCRIPTOR);
       int _arg0;
       _arg0 = data.readInt();
       long _arg1;
       _arg1 = data.readLong();
       boolean _arg2;
       // Booleans travel as ints: the proxy writes 1 or 0, and any non-zero value reads back as
       // true.
       _arg2 = (0 != data.readInt());
       float _arg3;
       _arg3 = data.readFloat();
       double _arg4;
       _arg4 = data.readDouble();
       String _arg5;
       _arg5 = data.readString();
       this.basicTypes(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
       reply.writeNoException();
       return true;
     }
     case TRANSACTION_putUELog:{
       data.enforceInterface(DESCRIPTOR);
       String _arg0;
       _arg0 = data.readString();
       this.putUELog(_arg0);
       reply.writeNoException();
       return true;
     }
     }
     // Codes not handled above fall back to Binder's default handling.
     return super.onTransact(code, data, reply, flags);
   }

   /**
    * Codes are offsets from FIRST_CALL_TRANSACTION; changing them breaks callers built against the
    * old values.
    */
   static final int TRANSACTION_basicTypes = (IBinder.FIRST_CALL_TRANSACTION + 0);
   static final int TRANSACTION_putUELog = (IBinder.FIRST_CALL_TRANSACTION + 1);

   private static class Proxy implements ICuteAndRoll {
     private IBinder mRemote;

     Proxy(IBinder remote) {
       mRemote = remote;
     }

     @Override
     public IBinder asBinder() {
       return mRemote;
     }

     public String getInterfaceDescriptor() {
       return DESCRIPTOR;
     }

     /**
      * Demonstrates some basic types that you can use as parameters
      * and return values in AIDL.
      */
     @Override
     public void basicTypes(int anInt, long aLong, boolean aBoolean,
         float aFloat, double aDouble, String aString)
         throws RemoteException {
       Parcel _data = Parcel.obtain();
       Parcel _reply = Parcel.obtain();
       try {
         _data.writeInterfaceToken(DESCRIPTOR);
         _data.writeInt(anInt);
         _data.writeLong(aLong);
         _data.writeInt(((aBoolean) ? (1) : (0)));
         _data.writeFloat(aFloat);
         _data.writeDouble(aDouble);
         _data.writeString(aString);
         // Flag 0 makes this a blocking two-way call; readException rethrows any exception the
         // remote side wrote into the reply.
         mRemote.transact(Stub.TRANSACTION_basicTypes, _data, _reply, 0);
         _reply.readException();
       }finally {
         // Both parcels return to the pool even when the transaction throws.
         _reply.recycle();
         _data.recycle();
       }
     }

     @Override
     public void putUELog(String msg) throws RemoteException {
       Parcel _data = Parcel.obtain();
       Parcel _reply = Parcel.obtain();
       try {
         _data.writeInterfaceToken(DESCRIPTOR);
         _data.writeString(msg);
         mRemote.transact(Stub.TRANSACTION_putUELog, _data, _reply, 0);
         _reply.readException();
       }finally {
         _reply.recycle();
         _data.recycle();
       }
     }

   }

 }
}
