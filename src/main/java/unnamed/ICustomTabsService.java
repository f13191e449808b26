/*
 * Client side of a Binder interface for Custom Tabs, in which Stub.Proxy turns each of three calls
 * into one transaction on the remote IBinder. Each call writes the interface token and its
 * arguments into a request parcel and transacts with a fixed code. It then rethrows any exception
 * the remote side wrote into the reply and reads an int in which nonzero means true. Both parcels
 * are recycled in finally, even when transact or readException throws.
 */
package unnamed;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;

/**
 * Base interface for Custom Tabs operations.
 */
public interface ICustomTabsService extends IInterface {

   abstract class Stub extends Binder implements ICustomTabsService {
      public static final int firstTransaction = 0;

      public static final class Proxy implements ICustomTabsService {

         /**
          * Every transaction goes to this binder, and asBinder also returns it.
          */
         public final IBinder remote;

         @Override
         public final IBinder asBinder() {
            return this.remote;
         }

         @Override
         public final boolean mayLaunchUrl(final ICustomTabsCallback session,
                                           final Uri url,
                                           final Bundle extras) throws RemoteException {
            boolean result = false;
            final Parcel in = Parcel.obtain();
            final Parcel out = Parcel.obtain();
            try {
               // The token goes first so the receiving side can check it before it reads any
               // arguments.
               in.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               in.writeStrongInterface(session);
               // A nullable Uri is sent behind a presence flag: 1 followed by the Uri, or 0 alone,
               // so the reader knows whether to unpack one.
               if (url != null) {
                  in.writeInt(1);
                  url.writeToParcel(in, 0);
               } else {
                  in.writeInt(0);
               }
               // Unlike url, extras is always flagged as present and written directly, so it has
               // to be non-null here.
               in.writeInt(1);
               extras.writeToParcel(in, 0);
               // A null list is written after the extras, and Parcel encodes it as a length of -1.
               in.writeTypedList(null);
               // Code 4 selects this call on the remote side; newSession uses 3 and warmup uses 2.
               this.remote.transact(4, in, out, 0);
               // readException rethrows any exception the remote side reported, so the result int
               // is read only after a normal reply.
               out.readException();
               if (out.readInt() != 0) {
                  result = true;
               }
            } finally {
               out.recycle();
               in.recycle();
            }
            return result;
         }

         @Override
         public final boolean newSession(final ICustomTabsCallback callback) throws RemoteException {
            boolean result = false;
            final Parcel in = Parcel.obtain();
            final Parcel out = Parcel.obtain();
            try {
               in.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               in.writeStrongInterface(callback);
               this.remote.transact(3, in, out, 0);
               out.readException();
               if (out.readInt() != 0) {
                  result = true;
               }
            } finally {
               out.recycle();
               in.recycle();
            }
            return result;
         }

         @Override
         public final boolean warmup() throws RemoteException {
            boolean result = false;
            final Parcel in = Parcel.obtain();
            final Parcel out = Parcel.obtain();
            try {
               in.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               // The only argument warmup sends after the token is a long 0.
               in.writeLong(0);
               this.remote.transact(2, in, out, 0);
               out.readException();
               if (out.readInt() != 0) {
                  result = true;
               }
            } finally {
               out.recycle();
               in.recycle();
            }
            return result;
         }

         public Proxy(final IBinder remote) {
            this.remote = remote;
         }
      }
   }

   boolean mayLaunchUrl(final ICustomTabsCallback session, final Uri url, final Bundle extras) throws RemoteException;

   boolean newSession(final ICustomTabsCallback callback) throws RemoteException;

   boolean warmup() throws RemoteException;
}
