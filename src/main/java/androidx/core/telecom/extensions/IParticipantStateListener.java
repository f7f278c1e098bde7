/*
 * Defines a one-way Binder listener for participant state. updateParticipants (code 1) carries an
 * array of ParticipantParcelable. updateActiveParticipant (code 2) carries an id string.
 * updateRaisedHandsAction (code 3) carries a string array. finishSync (code 4) carries an
 * IParticipantActions object, through which the receiver can send setHandRaised and
 * kickParticipant requests back. Each Proxy method writes the descriptor token and then its
 * argument, and transacts without waiting for a reply. Stub.onTransact checks the token, rebuilds
 * the argument with the matching Parcel reader and dispatches. Default ignores every call.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IParticipantStateListener extends IInterface {
    public static final String DESCRIPTOR = "androidx.core.telecom.extensions.IParticipantStateListener";

    void finishSync(IParticipantActions actions) throws RemoteException;

    void updateActiveParticipant(String participantId) throws RemoteException;

    void updateParticipants(ParticipantParcelable[] participants) throws RemoteException;

    void updateRaisedHandsAction(String[] raisedHands) throws RemoteException;

    public static abstract class Stub extends Binder implements IParticipantStateListener {
        /**
         * The Proxy's transact calls and the onTransact branches use these four numbers as
         * literals, so all three places must agree.
         */
        static final int TRANSACTION_finishSync = 4;
        static final int TRANSACTION_updateActiveParticipant = 2;
        static final int TRANSACTION_updateParticipants = 1;
        static final int TRANSACTION_updateRaisedHandsAction = 3;

        public Stub() {
            // With the descriptor attached, asInterface returns this object itself for callers in
            // the same process.
            attachInterface(this, IParticipantStateListener.DESCRIPTOR);
        }

        public static IParticipantStateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(IParticipantStateListener.DESCRIPTOR);
            // A binder that is not a local implementation of this descriptor is wrapped in a
            // marshalling Proxy.
            if (iin == null || !(iin instanceof IParticipantStateListener)) {
                return new Proxy(obj);
            }
            return (IParticipantStateListener) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // User call codes 1 through 0xFFFFFF carry the interface token, and enforceInterface
            // throws when it is for another interface.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(IParticipantStateListener.DESCRIPTOR);
            }
            // Binder's INTERFACE_TRANSACTION, answered with the descriptor string.
            if (code == 1598968902) {
                reply.writeString(IParticipantStateListener.DESCRIPTOR);
                return true;
            } else if (code == 1) {
                // createTypedArray reads the length the Proxy wrote and builds each element with
                // CREATOR; a three-element array arrives as three new objects, and a null array
                // sent by the caller arrives as null.
                ParticipantParcelable[] participants = data.createTypedArray(ParticipantParcelable.CREATOR);
                updateParticipants(participants);
                return true;
            } else if (code != 2) {
                if (code != 3) {
                    if (code != 4) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    // A null actions object from the sender reads as a null binder, so finishSync
                    // receives null; otherwise it gets the local object or a Proxy.
                    IParticipantActions actions = IParticipantActions.Stub.asInterface(data.readStrongBinder());
                    finishSync(actions);
                    return true;
                }
                // The raised-hands ids come back as a new String array, or as null if the Proxy
                // wrote a null array.
                String[] raisedHands = data.createStringArray();
                updateRaisedHandsAction(raisedHands);
                return true;
            } else {
                // readString gives null when the sender wrote null, so updateActiveParticipant
                // must allow a null id.
                String participantId = data.readString();
                updateActiveParticipant(participantId);
                return true;
            }
        }

        private static class Proxy implements IParticipantStateListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IParticipantStateListener.DESCRIPTOR;
            }

            @Override // androidx.core.telecom.extensions.IParticipantStateListener
            public void updateParticipants(ParticipantParcelable[] participants) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IParticipantStateListener.DESCRIPTOR);
                    // Flag 0 means no PARCELABLE_WRITE_RETURN_VALUE handling; each element is
                    // flattened through its own writeToParcel after the array length.
                    _data.writeTypedArray(participants, 0);
                    // Flag 1 is FLAG_ONEWAY: no reply parcel, and the caller does not wait for
                    // updateParticipants to run.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.IParticipantStateListener
            public void updateActiveParticipant(String participantId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IParticipantStateListener.DESCRIPTOR);
                    _data.writeString(participantId);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.IParticipantStateListener
            public void updateRaisedHandsAction(String[] raisedHands) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IParticipantStateListener.DESCRIPTOR);
                    // writeStringArray writes the length and then each string, and the Stub's
                    // createStringArray reads them back in that order.
                    _data.writeStringArray(raisedHands);
                    this.mRemote.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.IParticipantStateListener
            public void finishSync(IParticipantActions actions) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IParticipantStateListener.DESCRIPTOR);
                    // writeStrongInterface sends the actions object's binder, or null when actions
                    // is null.
                    _data.writeStrongInterface(actions);
                    this.mRemote.transact(4, _data, null, 1);
                } finally {
                    // Recycling in finally returns the Parcel to its pool even if transact throws
                    // RemoteException.
                    _data.recycle();
                }
            }
        }
    }

    /**
     * A no-op implementation: every update is dropped, and asBinder returns null, so this object
     * has no binder to pass across processes.
     */
    public static class Default implements IParticipantStateListener {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // androidx.core.telecom.extensions.IParticipantStateListener
        public void updateParticipants(ParticipantParcelable[] participants) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.IParticipantStateListener
        public void updateActiveParticipant(String participantId) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.IParticipantStateListener
        public void updateRaisedHandsAction(String[] raisedHands) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.IParticipantStateListener
        public void finishSync(IParticipantActions actions) throws RemoteException {
        }
    }
}
