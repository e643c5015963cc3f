/*
 * Binder interface for a callback object, usable within one process or across processes. A holder
 * of an IBinder calls VideoServiceCallbackStub.asInterface to get either the local object or a
 * proxy. Each proxy method writes the interface token and its arguments into a Parcel, sends a
 * numbered transaction, and reads back any exception and result. On the receiving side, onTransact
 * checks the token, reads the arguments in the same order, calls the implementation and writes any
 * result back. Codes 1 to 10 must stay identical on both sides.
 */
package com.pelverel.nvideo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback contract carried over Binder; both sides must agree on the descriptor
 * "com.pelverel.nvideo.INVideoServiceCallback" and on the transaction code of each method.
 */
public interface VideoServiceCallback extends IInterface {

    boolean isReady() throws RemoteException;

    void onCallFinished() throws RemoteException;

    void onFlagChanged(int flags, int stateFlag, boolean value) throws RemoteException;

    void onMessage(int type, int lparam, String message) throws RemoteException;

    void onTextChanged(String text) throws RemoteException;

    void release() throws RemoteException;

    void setPaused(boolean paused) throws RemoteException;

    void setRecording(boolean recording) throws RemoteException;

    /**
     * Base class for the receiving side; subclasses implement the interface methods, and the
     * constructor registers them under the descriptor.
     */
    public static abstract class VideoServiceCallbackStub extends Binder
            implements VideoServiceCallback {
        public static VideoServiceCallback asInterface(IBinder ibinder) {
            // A null binder gives null instead of a proxy.
            if (ibinder == null)
                return null;
            // queryLocalInterface finds the object only when the binder lives in this process and
            // was attached under the same descriptor; calls then go straight to it without
            // marshalling, and otherwise every call goes through a proxy.
            IInterface iinterface =
                    ibinder.queryLocalInterface(
                            "com.pelverel.nvideo.INVideoServiceCallback");
            if (iinterface != null
                    && (iinterface instanceof VideoServiceCallback))
                return (VideoServiceCallback) iinterface;
            else
                return new VideoServiceCallbackProxy(ibinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1,
                int j) throws RemoteException {
            // Transaction codes: 1 setRecording, 2 setPaused, 3 onCallFinished, 4 getState, 5
            // getMode, 6 isReady, 7 onMessage, 8 onFlagChanged, 9 onTextChanged, 10 release; each
            // must match the code its proxy method sends.
            switch (i) {
            case 1:
                // enforceInterface throws SecurityException when the sender's token differs from
                // this descriptor, so a transaction written for another interface is refused.
                parcel.enforceInterface("com.pelverel.nvideo.INVideoServiceCallback");
                // Booleans travel as ints, and any nonzero value reads as true.
                setRecording(parcel.readInt() != 0);
                parcel1.writeNoException();
                return true;
            case 2:
                parcel.enforceInterface("com.pelverel.nvideo.INVideoServiceCallback");
                setPaused(parcel.readInt() != 0);
                parcel1.writeNoException();
                return true;
            case 3:
                parcel.enforceInterface("com.pelverel.nvideo.INVideoServiceCallback");
                onCallFinished();
                parcel1.writeNoException();
                return true;
            case 4: {
                parcel.enforceInterface("com.pelverel.nvideo.INVideoServiceCallback");
                // The result follows the no-exception header, matching the proxy's readException
                // followed by readInt.
                int k = getState();
                parcel1.writeNoException();
                parcel1.writeInt(k);
                return true;
            }
            case 5: {
                parcel.enforceInterface("com.pelverel.nvideo.INVideoServiceCallback");
                int l = getMode();
                parcel1.writeNoException();
                parcel1.writeInt(l);
                return true;
            }
            case 6: {
                parcel.enforceInterface("com.pelverel.nvideo.INVideoServiceCallback");
                boolean flag = isReady();
                parcel1.writeNoException();
                parcel1.writeInt(flag ? 1 : 0);
                return true;
            }
            case 7:
                parcel.enforceInterface("com.pelverel.nvideo.INVideoServiceCallback");
                // Java evaluates arguments left to right, so the reads consume type, lparam and
                // then message, the order the proxy writes them.
                onMessage(parcel.readInt(), parcel.readInt(), parcel.readString());
                parcel1.writeNoException();
                return true;
            case 8:
                parcel.enforceInterface("com.pelverel.nvideo.INVideoServiceCallback");
                // Read in the proxy's write order: flags, stateFlag, then the boolean sent as 1 or
                // 0.
                onFlagChanged(parcel.readInt(), parcel.readInt(), parcel.readInt() != 0);
                parcel1.writeNoException();
                return true;
            case 9:
                parcel.enforceInterface("com.pelverel.nvideo.INVideoServiceCallback");
                onTextChanged(parcel.readString());
                parcel1.writeNoException();
                return true;
            case 10:
                parcel.enforceInterface("com.pelverel.nvideo.INVideoServiceCallback");
                release();
                parcel1.writeNoException();
                return true;
            // Answers the framework's descriptor query with the interface name, without a token
            // check.
            case IBinder.INTERFACE_TRANSACTION:
                parcel1.writeString("com.pelverel.nvideo.INVideoServiceCallback");
                return true;
            default:
                // Unknown codes go to Binder's default handling, which covers system codes and
                // returns false for the rest.
                return super.onTransact(i, parcel, parcel1, j);
            }
        }

        public VideoServiceCallbackStub() {
            // Registers this object under the descriptor, so asInterface in the same process
            // returns it directly.
            attachInterface(this, "com.pelverel.nvideo.INVideoServiceCallback");
        }

        // Client-side proxy that marshals calls to a remote binder.
        private static class VideoServiceCallbackProxy implements VideoServiceCallback {
            /**
             * Binder of the remote object; asBinder returns it, so the proxy stands for that
             * object.
             */
            private IBinder remote;

            VideoServiceCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onCallFinished() throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even if transact or
                // readException throws.
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.pelverel.nvideo.INVideoServiceCallback");
                    // Flag 0 makes the call synchronous: transact waits for the reply, so
                    // readException can rethrow an exception the receiver sent back.
                    remote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onMessage(int type, int lparam, String message) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.pelverel.nvideo.INVideoServiceCallback");
                    // Write order must match the receiver's reads for code 7: type, lparam, then
                    // message.
                    parcel.writeInt(type);
                    parcel.writeInt(lparam);
                    parcel.writeString(message);
                    remote.transact(7, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onFlagChanged(int flags, int stateFlag, boolean value) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.pelverel.nvideo.INVideoServiceCallback");
                    parcel.writeInt(flags);
                    parcel.writeInt(stateFlag);
                    // true is sent as 1 and false as 0, matching the receiver's nonzero test.
                    parcel.writeInt(value ? 1 : 0);
                    remote.transact(8, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onTextChanged(String text) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.pelverel.nvideo.INVideoServiceCallback");
                    parcel.writeString(text);
                    remote.transact(9, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void setRecording(boolean recording) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.pelverel.nvideo.INVideoServiceCallback");
                    parcel.writeInt(recording ? 1 : 0);
                    remote.transact(1, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getState() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.pelverel.nvideo.INVideoServiceCallback");
                    remote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                    // The int is read only after readException confirms that the reply carries no
                    // exception.
                    return parcel1.readInt();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void setPaused(boolean paused) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.pelverel.nvideo.INVideoServiceCallback");
                    parcel.writeInt(paused ? 1 : 0);
                    remote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public int getMode() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.pelverel.nvideo.INVideoServiceCallback");
                    remote.transact(5, parcel, parcel1, 0);
                    parcel1.readException();
                    return parcel1.readInt();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public boolean isReady() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.pelverel.nvideo.INVideoServiceCallback");
                    remote.transact(6, parcel, parcel1, 0);
                    parcel1.readException();
                    // Decoded with the same nonzero test, since the receiver writes 1 or 0.
                    return parcel1.readInt() != 0;
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.pelverel.nvideo.INVideoServiceCallback");
                    // Code 10 matches the release branch of onTransact.
                    remote.transact(10, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }
        }
    }

    /**
     * Declared after the nested class but part of the same contract; the stub serves it with code
     * 4 and getMode with code 5.
     */
    int getState() throws RemoteException;

    int getMode() throws RemoteException;
}
