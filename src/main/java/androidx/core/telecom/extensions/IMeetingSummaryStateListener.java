/*
 * Defines a one-way Binder listener for meeting summary updates. updateCurrentSpeaker (code 1)
 * carries a String. updateParticipantCount (code 2) carries an int. finishSync (code 3) carries
 * nothing. Each Proxy method writes the descriptor token and then its single argument, if any,
 * into a fresh Parcel and transacts with the one-way flag. Stub.onTransact validates the token,
 * reads the argument back with the matching Parcel call and invokes the implementation. Default is
 * a do-nothing implementation.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMeetingSummaryStateListener extends IInterface {
    public static final String DESCRIPTOR = "androidx.core.telecom.extensions.IMeetingSummaryStateListener";

    void finishSync() throws RemoteException;

    void updateCurrentSpeaker(String speaker) throws RemoteException;

    void updateParticipantCount(int participantCount) throws RemoteException;

    public static abstract class Stub extends Binder implements IMeetingSummaryStateListener {
        /**
         * The onTransact branches and the Proxy use these numbers as literals, so renumbering
         * needs edits in all three places.
         */
        static final int TRANSACTION_finishSync = 3;
        static final int TRANSACTION_updateCurrentSpeaker = 1;
        static final int TRANSACTION_updateParticipantCount = 2;

        public Stub() {
            // Binding the descriptor to this object lets asInterface skip the Proxy when the
            // caller is in the same process.
            attachInterface(this, IMeetingSummaryStateListener.DESCRIPTOR);
        }

        public static IMeetingSummaryStateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(IMeetingSummaryStateListener.DESCRIPTOR);
            // If nothing local implements this descriptor, calls are marshalled across the binder
            // by a Proxy.
            if (iin == null || !(iin instanceof IMeetingSummaryStateListener)) {
                return new Proxy(obj);
            }
            return (IMeetingSummaryStateListener) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // User call codes 1 through 0xFFFFFF start with the interface token; enforceInterface
            // throws when it names a different interface.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(IMeetingSummaryStateListener.DESCRIPTOR);
            }
            // Binder's INTERFACE_TRANSACTION returns the descriptor so a remote side can learn
            // which interface this binder serves.
            if (code == 1598968902) {
                reply.writeString(IMeetingSummaryStateListener.DESCRIPTOR);
                return true;
            } else if (code != 1) {
                if (code != 2) {
                    if (code == 3) {
                        finishSync();
                        return true;
                    }
                    return super.onTransact(code, data, reply, flags);
                }
                // The count is passed on as read, with no range check; a Proxy call with -1
                // arrives here as -1.
                int participantCount = data.readInt();
                updateParticipantCount(participantCount);
                return true;
            } else {
                // readString returns null when the sender wrote null, so updateCurrentSpeaker must
                // accept a null speaker.
                String speaker = data.readString();
                updateCurrentSpeaker(speaker);
                return true;
            }
        }

        private static class Proxy implements IMeetingSummaryStateListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IMeetingSummaryStateListener.DESCRIPTOR;
            }

            @Override // androidx.core.telecom.extensions.IMeetingSummaryStateListener
            public void updateCurrentSpeaker(String speaker) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMeetingSummaryStateListener.DESCRIPTOR);
                    // A null speaker is written as a null string marker rather than failing, and
                    // the Stub reads it back as null.
                    _data.writeString(speaker);
                    // Flag 1 is FLAG_ONEWAY, so no reply parcel is needed and the call does not
                    // block on the listener.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.IMeetingSummaryStateListener
            public void updateParticipantCount(int participantCount) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMeetingSummaryStateListener.DESCRIPTOR);
                    _data.writeInt(participantCount);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.IMeetingSummaryStateListener
            public void finishSync() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMeetingSummaryStateListener.DESCRIPTOR);
                    // Only the token is sent; the Stub's code 3 branch reads nothing after
                    // enforceInterface, and the two sides must stay matched.
                    this.mRemote.transact(3, _data, null, 1);
                } finally {
                    // The finally block recycles the Parcel whether or not transact throws.
                    _data.recycle();
                }
            }
        }
    }

    public static class Default implements IMeetingSummaryStateListener {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // androidx.core.telecom.extensions.IMeetingSummaryStateListener
        public void updateCurrentSpeaker(String speaker) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.IMeetingSummaryStateListener
        public void updateParticipantCount(int participantCount) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.IMeetingSummaryStateListener
        public void finishSync() throws RemoteException {
        }
    }
}
