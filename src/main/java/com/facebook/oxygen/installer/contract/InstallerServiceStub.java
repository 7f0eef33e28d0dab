/*
 * Receives Binder transactions for InstallerService and turns each into a call on the abstract
 * methods a subclass implements. onTransact reads the arguments from the data Parcel in a fixed
 * order and calls the method. It then writes a no-exception header, followed by a 1 or 0 presence
 * flag and the returned Bundle. The constructor registers this object under DESCRIPTOR, so a local
 * queryLocalInterface lookup for that token returns it directly.
 */
package com.facebook.oxygen.installer.contract;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class InstallerServiceStub extends Binder implements InstallerService {
  /**
   * Transaction codes start at 1, the first user code Binder allows; the calling side must send
   * the same numbers for each method.
   */
  static final int TRANSACTION_install = 1;
  static final int TRANSACTION_delete = 2;
  static final int TRANSACTION_setPackageState = 3;
  static final int TRANSACTION_getStatus = 4;

  public InstallerServiceStub() {
    attachInterface(this, DESCRIPTOR);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    switch (code) {
      // Answers interface queries with DESCRIPTOR so a caller can check what this binder
      // implements.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_install:
        {
          // enforceInterface throws SecurityException if the caller wrote a different interface
          // token, and it does so before any argument is read.
          data.enforceInterface(DESCRIPTOR);
          // Arguments are read in the order the caller wrote them: APK file path, then an int where
          // any nonzero value means deprecated is true, then installer package.
          Bundle result =
              install(
                  data.readString(),
                  data.readInt() != 0,
                  data.readString());
          reply.writeNoException();
          // A null result is sent as 0 with no Bundle; otherwise 1 precedes the Bundle, so the
          // reader must check the flag before reading a Bundle.
          if (result != null) {
            reply.writeInt(1);
            result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
        }
        break;
      case TRANSACTION_delete:
        {
          data.enforceInterface(DESCRIPTOR);
          Bundle result = delete(data.readString());
          reply.writeNoException();
          if (result != null) {
            reply.writeInt(1);
            result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
        }
        break;
      case TRANSACTION_setPackageState:
        {
          data.enforceInterface(DESCRIPTOR);
          Bundle result =
              setPackageState(
                  data.readString(),
                  data.readInt());
          reply.writeNoException();
          if (result != null) {
            reply.writeInt(1);
            result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
        }
        break;
      case TRANSACTION_getStatus:
        {
          data.enforceInterface(DESCRIPTOR);
          Bundle result = getStatus();
          reply.writeNoException();
          if (result != null) {
            reply.writeInt(1);
            result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
        }
        break;
      default:
        // Unknown codes go to Binder's default handling, which returns false for codes it does not
        // know.
        return super.onTransact(code, data, reply, flags);
    }
    return true;
  }
}
