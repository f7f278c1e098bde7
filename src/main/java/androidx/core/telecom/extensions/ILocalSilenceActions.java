/*
 * Defines a Binder interface through which one side asks another to set a local silence state,
 * passing an IActionsResultCallback along. A caller wraps a received IBinder with Stub.asInterface
 * and calls setIsLocallySilenced. The Proxy flattens the flag and callback into a Parcel and sends
 * transaction 1 one-way. The receiving Stub.onTransact reads them back in the same order and calls
 * its own setIsLocallySilenced. Default does nothing and returns a null binder.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocalSilenceActions extends IInterface {
    public static final String DESCRIPTOR = "androidx.core.telecom.extensions.ILocalSilenceActions";

    void setIsLocallySilenced(boolean isSilenced, IActionsResultCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements ILocalSilenceActions {
        /**
         * Transaction code for setIsLocallySilenced; onTransact and Proxy use the literal 1, so a
         * change here must be made in both places too.
         */
        static final int TRANSACTION_setIsLocallySilenced = 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface hand back this
            // object directly when caller and implementation share a process.
            attachInterface(this, ILocalSilenceActions.DESCRIPTOR);
        }

        public static ILocalSilenceActions asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(ILocalSilenceActions.DESCRIPTOR);
            // With no local implementation of this descriptor, calls go through a Proxy that
            // marshals them over the binder.
            if (iin == null || !(iin instanceof ILocalSilenceActions)) {
                return new Proxy(obj);
            }
            return (ILocalSilenceActions) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 0xFFFFFF are user calls; enforceInterface checks the token the Proxy
            // wrote first and throws a SecurityException if it names another interface.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(ILocalSilenceActions.DESCRIPTOR);
            }
            // This is Binder's INTERFACE_TRANSACTION, answered with the descriptor string.
            if (code == 1598968902) {
                reply.writeString(ILocalSilenceActions.DESCRIPTOR);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // Booleans travel as ints: true is written as 1 and read back as 1 != 0, so true;
                // any nonzero value reads as true.
                boolean isSilenced = data.readInt() != 0;
                IActionsResultCallback callback = IActionsResultCallback.Stub.asInterface(data.readStrongBinder());
                setIsLocallySilenced(isSilenced, callback);
                return true;
            }
        }

        private static class Proxy implements ILocalSilenceActions {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return ILocalSilenceActions.DESCRIPTOR;
            }

            @Override // androidx.core.telecom.extensions.ILocalSilenceActions
            public void setIsLocallySilenced(boolean isSilenced, IActionsResultCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ILocalSilenceActions.DESCRIPTOR);
                    _data.writeInt(isSilenced ? 1 : 0);
                    _data.writeStrongInterface(cb);
                    // Flag 1 is FLAG_ONEWAY, so no reply parcel is used and the call returns
                    // without waiting; any outcome can only come back through cb.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    public static class Default implements ILocalSilenceActions {
        @Override // androidx.core.telecom.extensions.ILocalSilenceActions
        public void setIsLocallySilenced(boolean isSilenced, IActionsResultCallback cb) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
