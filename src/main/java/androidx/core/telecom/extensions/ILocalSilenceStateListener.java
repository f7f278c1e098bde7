/*
 * Defines a Binder listener with two one-way calls. updateIsLocallySilenced (code 1) pushes a
 * silence flag. finishSync (code 2) delivers an ILocalSilenceActions object that the receiver can
 * use to send setIsLocallySilenced requests the other way. The Proxy writes the descriptor token
 * and the arguments and transacts without waiting for a reply. Stub.onTransact checks the token,
 * decodes the arguments in the same order and dispatches to the matching method. Default ignores
 * both calls.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocalSilenceStateListener extends IInterface {
    public static final String DESCRIPTOR = "androidx.core.telecom.extensions.ILocalSilenceStateListener";

    void finishSync(ILocalSilenceActions actions) throws RemoteException;

    void updateIsLocallySilenced(boolean isSilenced) throws RemoteException;

    public static abstract class Stub extends Binder implements ILocalSilenceStateListener {
        /**
         * These codes are used as literals in onTransact and in the Proxy, so the three places
         * must stay in agreement.
         */
        static final int TRANSACTION_finishSync = 2;
        static final int TRANSACTION_updateIsLocallySilenced = 1;

        public Stub() {
            // Attaching the descriptor makes asInterface return this object itself, not a Proxy,
            // for same-process callers.
            attachInterface(this, ILocalSilenceStateListener.DESCRIPTOR);
        }

        public static ILocalSilenceStateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(ILocalSilenceStateListener.DESCRIPTOR);
            // The binder belongs to another process, or to an object of another type, so it gets
            // wrapped in a marshalling Proxy.
            if (iin == null || !(iin instanceof ILocalSilenceStateListener)) {
                return new Proxy(obj);
            }
            return (ILocalSilenceStateListener) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes 1 through 0xFFFFFF carry the interface token; a token for
            // another descriptor makes enforceInterface throw.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(ILocalSilenceStateListener.DESCRIPTOR);
            }
            // Binder's INTERFACE_TRANSACTION query; it replies with the descriptor.
            if (code == 1598968902) {
                reply.writeString(ILocalSilenceStateListener.DESCRIPTOR);
                return true;
            }
            // Unknown codes fall to Binder's default handling; both known branches drop through to
            // the shared return true below.
            if (code != 1) {
                if (code != 2) {
                    return super.onTransact(code, data, reply, flags);
                }
                // When the sender passed null, readStrongBinder yields null and asInterface
                // returns null, so finishSync receives null; otherwise it gets the local object or
                // a Proxy.
                ILocalSilenceActions actions = ILocalSilenceActions.Stub.asInterface(data.readStrongBinder());
                finishSync(actions);
            } else {
                // The int written by the Proxy is decoded as nonzero means silenced, so 1 gives
                // true and 0 gives false.
                boolean isSilenced = data.readInt() != 0;
                updateIsLocallySilenced(isSilenced);
            }
            return true;
        }

        private static class Proxy implements ILocalSilenceStateListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return ILocalSilenceStateListener.DESCRIPTOR;
            }

            @Override // androidx.core.telecom.extensions.ILocalSilenceStateListener
            public void updateIsLocallySilenced(boolean isSilenced) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ILocalSilenceStateListener.DESCRIPTOR);
                    _data.writeInt(isSilenced ? 1 : 0);
                    // Flag 1 is FLAG_ONEWAY: no reply parcel, and the caller does not wait for the
                    // listener to run.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.ILocalSilenceStateListener
            public void finishSync(ILocalSilenceActions actions) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ILocalSilenceStateListener.DESCRIPTOR);
                    // writeStrongInterface writes the binder of actions, or null when actions is
                    // null, which the Stub turns back into a null argument.
                    _data.writeStrongInterface(actions);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    // Recycling in finally returns the Parcel to its pool even when transact
                    // throws RemoteException.
                    _data.recycle();
                }
            }
        }
    }

    public static class Default implements ILocalSilenceStateListener {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // androidx.core.telecom.extensions.ILocalSilenceStateListener
        public void updateIsLocallySilenced(boolean isSilenced) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.ILocalSilenceStateListener
        public void finishSync(ILocalSilenceActions actions) throws RemoteException {
        }
    }
}
