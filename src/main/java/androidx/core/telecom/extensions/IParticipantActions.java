/*
 * Defines a Binder interface for participant requests, each paired with an IActionsResultCallback.
 * setHandRaised (code 1) sends a flag, and kickParticipant (code 2) sends a participant id string.
 * The Proxy writes the token, the value and the callback binder, then transacts one-way, so
 * results can only come back through the callback. Stub.onTransact checks the token, reads the
 * value and then the callback in that same order, and turns the callback binder back into an
 * IActionsResultCallback. Default implements both calls as no-ops.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IParticipantActions extends IInterface {
    public static final String DESCRIPTOR = "androidx.core.telecom.extensions.IParticipantActions";

    void kickParticipant(String participantId, IActionsResultCallback callback) throws RemoteException;

    void setHandRaised(boolean isHandRaised, IActionsResultCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IParticipantActions {
        /**
         * These must match the literals 1 and 2 used in onTransact and in the Proxy's transact
         * calls.
         */
        static final int TRANSACTION_kickParticipant = 2;
        static final int TRANSACTION_setHandRaised = 1;

        public Stub() {
            // Attaching the descriptor makes queryLocalInterface find this object, so asInterface
            // returns it directly within the same process.
            attachInterface(this, IParticipantActions.DESCRIPTOR);
        }

        public static IParticipantActions asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(IParticipantActions.DESCRIPTOR);
            // A remote binder, or a local one of another type, is wrapped in a Proxy that marshals
            // each call.
            if (iin == null || !(iin instanceof IParticipantActions)) {
                return new Proxy(obj);
            }
            return (IParticipantActions) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // For user codes 1 through 0xFFFFFF, enforceInterface checks the token the Proxy wrote
            // first and throws on a mismatch.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(IParticipantActions.DESCRIPTOR);
            }
            // Binder's INTERFACE_TRANSACTION: the reply carries the descriptor.
            if (code == 1598968902) {
                reply.writeString(IParticipantActions.DESCRIPTOR);
                return true;
            } else if (code != 1) {
                if (code != 2) {
                    return super.onTransact(code, data, reply, flags);
                }
                // The id is read before the callback because the Proxy writes them in that order;
                // swapping either side would misread the parcel.
                String participantId = data.readString();
                // A null callback sent by the caller is read as a null binder, and asInterface
                // then returns null.
                IActionsResultCallback callback = IActionsResultCallback.Stub.asInterface(data.readStrongBinder());
                kickParticipant(participantId, callback);
                return true;
            } else {
                // The flag arrives as an int: 1 becomes true and 0 becomes false, and any other
                // nonzero value also reads as true.
                boolean isHandRaised = data.readInt() != 0;
                IActionsResultCallback callback = IActionsResultCallback.Stub.asInterface(data.readStrongBinder());
                setHandRaised(isHandRaised, callback);
                return true;
            }
        }

        private static class Proxy implements IParticipantActions {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IParticipantActions.DESCRIPTOR;
            }

            @Override // androidx.core.telecom.extensions.IParticipantActions
            public void setHandRaised(boolean isHandRaised, IActionsResultCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IParticipantActions.DESCRIPTOR);
                    _data.writeInt(isHandRaised ? 1 : 0);
                    // writeStrongInterface writes cb's binder, or null when cb is null, so the
                    // Stub passes null through to setHandRaised.
                    _data.writeStrongInterface(cb);
                    // Flag 1 is FLAG_ONEWAY: the method returns without a reply and without
                    // waiting for the implementation to run.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.IParticipantActions
            public void kickParticipant(String participantId, IActionsResultCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IParticipantActions.DESCRIPTOR);
                    _data.writeString(participantId);
                    _data.writeStrongInterface(cb);
                    // Same one-way transaction as setHandRaised but under code 2, with the id in
                    // place of the flag.
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    // Recycling in finally hands the Parcel back to its pool even if transact
                    // throws RemoteException.
                    _data.recycle();
                }
            }
        }
    }

    public static class Default implements IParticipantActions {
        @Override // androidx.core.telecom.extensions.IParticipantActions
        public void setHandRaised(boolean isHandRaised, IActionsResultCallback cb) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.IParticipantActions
        public void kickParticipant(String participantId, IActionsResultCallback cb) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
