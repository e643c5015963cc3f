/*
 * Defines a Binder contract for a remote video service and the code that carries each call between
 * processes. A caller gets a VideoService from VideoServiceStub.asInterface, which returns the
 * local object when the binder belongs to this process and otherwise wraps the IBinder in
 * VideoServiceProxy. The proxy writes an interface token and the arguments into a Parcel and sends
 * them under a fixed transaction code. It then reads back an exception marker and the result. On
 * the serving side, a concrete subclass of VideoServiceStub receives the transaction in
 * onTransact, checks the token, reads the arguments in the same order, calls its own
 * implementation and writes the reply. Proxy and stub must agree on the descriptor string, on each
 * method's code, and on the order and types of all fields.
 */
package com.pelverel.nvideo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * A concrete stub subclass implements these methods and callers invoke them. Each maps to one
 * transaction code in VideoServiceStub.onTransact, and each declares RemoteException because a
 * call through the proxy can fail in the Binder transport.
 */
public interface VideoService extends IInterface {

    /**
     * Transaction 0x2: the three strings are written and read in declaration order, and the int
     * the implementation returns is sent back unchanged.
     */
    int addRecord(String eventTime, String level, String data) throws RemoteException;

    /**
     * Transaction 0x1b: three strings then an int; the boolean answer crosses the wire as an int,
     * 1 for true and 0 for false.
     */
    boolean checkPermission(String permission, String reason, String data, int level) throws RemoteException;

    /**
     * Transaction 0x4: through the proxy, the map is flattened with Parcel.writeMap and rebuilt on
     * the service side by readHashMap, so its keys and values must be types Parcel can write.
     */
    void applyConfig(Map configSettings) throws RemoteException;

    /**
     * Transaction 0x9: no arguments; the int result is read back with readInt.
     */
    int getProgress() throws RemoteException;

    /**
     * Transaction 0x1d: the string result travels with writeString/readString, which also carry a
     * null.
     */
    String getQuality() throws RemoteException;

    /**
     * Transaction 0x13: only the callback's binder is sent. The service receives a
     * VideoServiceCallback made from that binder by VideoServiceCallbackStub.asInterface.
     */
    void registerCallback(VideoServiceCallback videoCallback) throws RemoteException;

    /**
     * Transaction 0xa: the key string goes first, then the 64-bit value.
     */
    void setLongValue(String key, long value) throws RemoteException;

    /**
     * Transaction 0x6: a single string argument and no result beyond the exception marker.
     */
    void setSource(String videoSource) throws RemoteException;

    /**
     * Transaction 0x19: no arguments and no result; the caller still waits for the reply and gets
     * any exception the service reports.
     */
    void skipToNext() throws RemoteException;

    /**
     * Transaction 0x1a: same shape as skipToNext, under its own code.
     */
    void skipToPrevious() throws RemoteException;

    /**
     * Transaction 0xf: the int is written before the map, and the service reads them in that
     * order.
     */
    int startTask(int taskType, Map configSettings) throws RemoteException;

    /**
     * Transaction 0x10: the arguments are encoded as long, string and map, in that order, and an
     * int comes back.
     */
    int submitTask(long submitTime, String taskGroup, Map configSettings) throws RemoteException;

    /**
     * Transaction 0x12: the string comes first, then the map encoded with writeMap.
     */
    void updateInfo(String infoType, Map infoData) throws RemoteException;

    /**
     * Transaction 0x3: no arguments; int result.
     */
    int getVersion() throws RemoteException;

    /**
     * Transaction 0x14: uses the same binder encoding as registerCallback, so the service receives
     * a wrapper built from the binder rather than the caller's object.
     */
    void unregisterCallback(VideoServiceCallback videoCallback) throws RemoteException;

    /**
     * Transaction 0x7: no arguments, no result.
     */
    void pause() throws RemoteException;

    /**
     * Transaction 0x8: no arguments, no result.
     */
    void stop() throws RemoteException;

    /**
     * Transaction 0xb: the position travels as a 64-bit long.
     */
    void seek(long position) throws RemoteException;

    /**
     * Transaction 0x5: the key comes first, then the value, both as strings.
     */
    void putProperty(String key, String value) throws RemoteException;

    /**
     * Transaction 0xc: the boolean crosses the wire as an int.
     */
    boolean isPlaying() throws RemoteException;

    /**
     * Transaction 0xd: the boolean crosses the wire as an int.
     */
    boolean isPrepared() throws RemoteException;

    /**
     * Transaction 0x1e: the boolean crosses the wire as an int.
     */
    boolean isFullscreen() throws RemoteException;

    /**
     * Transaction 0x1f: the boolean crosses the wire as an int.
     */
    boolean isLive() throws RemoteException;

    /**
     * Transaction 0x11: the long comes first, then the string; an int comes back.
     */
    int openTask(long taskId, String taskName) throws RemoteException;

    /**
     * Transaction 0x15: string result.
     */
    String getTitle() throws RemoteException;

    /**
     * Transaction 0x1c: the boolean crosses the wire as an int.
     */
    boolean isMuted() throws RemoteException;

    /**
     * Transaction 0x17: the array is sent with writeStringArray, which writes a length and then
     * each element, and is rebuilt with createStringArray.
     */
    String[] getPlaylist() throws RemoteException;

    /**
     * Transaction 0x16: string result.
     */
    String getUrl() throws RemoteException;

    /**
     * Transaction 0x1: no arguments; int result.
     */
    int getStatus() throws RemoteException;

    /**
     * Transaction 0xe: one int argument and an int result.
     */
    int queryTaskState(int taskId) throws RemoteException;

    /**
     * Transaction 0x18: the map comes back through writeMap and readHashMap.
     */
    Map getExtras() throws RemoteException;
    

    /**
     * Service-side base: a subclass supplies the VideoService methods, and this Binder turns
     * incoming transactions into calls on them. Because it is nested in the interface, callers and
     * service share one descriptor and one set of codes.
     */
    abstract class VideoServiceStub extends Binder implements VideoService {

        public VideoServiceStub() {
            // attachInterface records this object under the descriptor, so queryLocalInterface on
            // this Binder returns it. asInterface relies on that to skip parceling when caller and
            // service share a process.
            this.attachInterface(this, "com.pelverel.nvideo.INVideoService");
        }

        /**
         * Converts an IBinder into a VideoService. A null binder gives null. A binder whose local
         * interface for the descriptor is a VideoService is returned as that object, so calls
         * become direct Java calls. Any other binder, such as one from another process, gets a new
         * VideoServiceProxy on each call.
         */
        public static VideoService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface binderInterface = binder.queryLocalInterface("com.pelverel.nvideo.INVideoService");
            // The instanceof test keeps a local interface of some other type under the same
            // descriptor from causing a ClassCastException; such a binder falls through to the
            // proxy path.
            if (binderInterface != null && (binderInterface instanceof VideoService)) {
                return (VideoService) binderInterface;
            }
            return new VideoServiceProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean returnValue;
            switch (code) {
                // Answers the framework's descriptor query with the interface name. The request
                // carries no token, so enforceInterface is not called here.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.pelverel.nvideo.INVideoService");
                    return true;
                case 0x1: {
                    // enforceInterface reads the token the proxy wrote first and throws
                    // SecurityException if it names another descriptor. Reading it also moves the
                    // read position to the first argument, so it must precede the argument reads.
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    int result = this.getStatus();
                    // The marker must come before the result, because the proxy calls
                    // readException before reading any value.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 0x2: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    // Java evaluates arguments left to right, so the three readString calls
                    // consume the strings in the order the proxy wrote them: eventTime, eventType,
                    // data.
                    int result = this.addRecord(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 0x3: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    int result = this.getVersion();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 0x4: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    // The stub class's loader is used to resolve any Parcelable or Serializable
                    // values inside the map.
                    this.applyConfig(data.readHashMap(this.getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }
                case 0x5: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    this.putProperty(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 0x6: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    this.setSource(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 0x7: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case 0x8: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case 0x9: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    int result = this.getProgress();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 0xa: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    // The string is read first, then the long, matching the proxy's writeString
                    // then writeLong.
                    this.setLongValue(data.readString(), data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case 0xb: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    this.seek(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case 0xc: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    boolean result = this.isPlaying();
                    reply.writeNoException();
                    // Booleans are sent as 1 or 0; the proxy treats any non-zero int as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 0xd: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    boolean result = this.isPrepared();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 0xe: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    // The single int argument is the value the proxy wrote under its parameter
                    // name submitTime.
                    int result = this.queryTaskState(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 0xf: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    // readInt runs before readHashMap, matching the proxy's writeInt then
                    // writeMap. For example, a call startTask(3, map) puts 3 first, and swapping
                    // these reads would misparse both fields.
                    int result = this.startTask(data.readInt(), data.readHashMap(this.getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 0x10: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    // The long, string and map are read in the order submitTask in the proxy
                    // writes them.
                    int result = this.submitTask(data.readLong(), data.readString(), data.readHashMap(this.getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 0x11: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    // The long is read first, then the string, matching openTask in the proxy.
                    int result = this.openTask(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 0x12: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    this.updateInfo(data.readString(), data.readHashMap(this.getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }
                case 0x13: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    // readStrongBinder returns the binder the proxy wrote, possibly null.
                    // VideoServiceCallbackStub.asInterface converts it before the implementation
                    // sees it.
                    this.registerCallback(VideoServiceCallback.VideoServiceCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 0x14: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    // The callback is decoded the same way as for 0x13.
                    this.unregisterCallback(VideoServiceCallback.VideoServiceCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 0x15: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    String result = this.getTitle();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 0x16: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    String result = this.getUrl();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 0x17: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    String[] result = this.getPlaylist();
                    reply.writeNoException();
                    // writeStringArray writes a length and then each element; the proxy reads them
                    // with createStringArray.
                    reply.writeStringArray(result);
                    return true;
                }
                case 0x18: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    Map result = this.getExtras();
                    reply.writeNoException();
                    // The map is written with writeMap; the proxy decodes it with readHashMap.
                    reply.writeMap(result);
                    return true;
                }
                case 0x19: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    this.skipToNext();
                    reply.writeNoException();
                    return true;
                }
                case 0x1a: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    this.skipToPrevious();
                    reply.writeNoException();
                    return true;
                }
                case 0x1b: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    // Three strings and then an int are read, in that order, matching the proxy's
                    // writes for checkPermission.
                    boolean result = this.checkPermission(data.readString(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 0x1c: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    boolean result = this.isMuted();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 0x1d: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    String result = this.getQuality();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 0x1e: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    boolean result = this.isFullscreen();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 0x1f: {
                    data.enforceInterface("com.pelverel.nvideo.INVideoService");
                    boolean result = this.isLive();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    // Any other code goes to Binder.onTransact. It handles the framework's own
                    // transaction codes and returns false for codes it does not know, which tells
                    // the caller the transaction was not handled.
                    returnValue = super.onTransact(code, data, reply, flags);
                    break;
            }
            // Only the default branch assigns returnValue; every numbered case returns directly.
            return returnValue;
        }

        /**
         * Client side: forwards each VideoService method to the remote binder as a two-way
         * transaction and decodes the reply.
         */
        private static class VideoServiceProxy implements VideoService {

            /**
             * The binder that all transactions go to, set once by the constructor.
             */
            private IBinder remote;

            VideoServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public int addRecord(String eventTime, String eventType, String data) throws RemoteException {
                // Two Parcels are taken from the pool, one for the request and one for the reply.
                // Both are recycled in finally, even when transact or readException throws.
                Parcel data2 = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data2.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    data2.writeString(eventTime);
                    data2.writeString(eventType);
                    data2.writeString(data);
                    // Flags 0 make this a two-way call: transact blocks until the service has
                    // written its reply. If the remote process has died, transact throws a
                    // RemoteException such as DeadObjectException.
                    this.remote.transact(0x2, data2, reply, 0);
                    // readException consumes the marker written by writeNoException. If the
                    // service reported an exception, it is rethrown here, before the result is
                    // read.
                    reply.readException();
                    // The int is read inside try, so its value is taken before finally recycles
                    // the reply parcel.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data2.recycle();
                }
            }

            @SuppressWarnings("rawtypes")
            @Override
            public boolean checkPermission(String permission, String reason, String data, int level) throws RemoteException {
                // The false default is never returned on failure: if transact or readException
                // throws, the exception propagates instead.
                boolean returnValue = false;
                Parcel permissionParcel = Parcel.obtain();
                Parcel reasonParcel = Parcel.obtain();
                try {
                    permissionParcel.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    permissionParcel.writeString(permission);
                    permissionParcel.writeString(reason);
                    permissionParcel.writeString(data);
                    permissionParcel.writeInt(level);
                    // reasonParcel is the reply parcel for this call; the request holds the token,
                    // three strings and the int.
                    this.remote.transact(0x1b, permissionParcel, reasonParcel, 0);
                    reasonParcel.readException();
                    // Any non-zero int counts as true, matching the 1/0 the stub writes.
                    returnValue = (reasonParcel.readInt() != 0);
                } finally {
                    reasonParcel.recycle();
                    permissionParcel.recycle();
                }
                return returnValue;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so writing this proxy into another Parcel sends the
                // service's own binder.
                return this.remote;
            }

            @SuppressWarnings("rawtypes")
            @Override
            public void applyConfig(Map configSettings) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    // writeMap flattens the map so that case 0x4 can rebuild it with readHashMap.
                    data.writeMap(configSettings);
                    this.remote.transact(0x4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getProgress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x9, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getQuality() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x1d, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(VideoServiceCallback videoCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    // A null callback is sent as a null binder, and the stub reads it back with
                    // readStrongBinder.
                    data.writeStrongBinder(videoCallback != null ? videoCallback.asBinder() : null);
                    this.remote.transact(0x13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setLongValue(String key, long value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    data.writeString(key);
                    data.writeLong(value);
                    this.remote.transact(0xa, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSource(String videoSource) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    data.writeString(videoSource);
                    this.remote.transact(0x6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void skipToNext() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x19, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void skipToPrevious() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x1a, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int startTask(int submitTime, Map configSettings) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    // The int goes first and the map second, which is the order case 0xf reads
                    // them.
                    data.writeInt(submitTime);
                    data.writeMap(configSettings);
                    this.remote.transact(0xf, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @SuppressWarnings("rawtypes")
            @Override
            public int submitTask(long submitTime, String taskGroup, Map configSettings) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    // The long, string and map are written in the order case 0x10 reads them.
                    data.writeLong(submitTime);
                    data.writeString(taskGroup);
                    data.writeMap(configSettings);
                    this.remote.transact(0x10, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @SuppressWarnings("rawtypes")
            @Override
            public void updateInfo(String infoType, Map infoData) throws RemoteException {
                Parcel infoParcel = Parcel.obtain();
                Parcel dataParcel = Parcel.obtain();
                try {
                    infoParcel.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    infoParcel.writeString(infoType);
                    // The string is written before the map, matching case 0x12.
                    infoParcel.writeMap(infoData);
                    this.remote.transact(0x12, infoParcel, dataParcel, 0);
                    dataParcel.readException();
                } finally {
                    dataParcel.recycle();
                    infoParcel.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x3, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(VideoServiceCallback videoCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    // Encodes the callback the same way as registerCallback, so the stub decodes
                    // both alike.
                    data.writeStrongBinder((videoCallback != null) ? videoCallback.asBinder() : null);
                    this.remote.transact(0x14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @SuppressWarnings("rawtypes")
            @Override
            public Map getExtras() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Map notificationMap;
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x18, data, reply, 0);
                    reply.readException();
                    // The reply map is decoded with the proxy class's loader; the result is
                    // assigned inside try and returned after finally has recycled both parcels.
                    notificationMap = reply.readHashMap(this.getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return notificationMap;
            }

            @Override
            public void seek(long position) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel positionParcel = Parcel.obtain();
                try {
                    dataParcel.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    // The position is written as a long, which case 0xb reads with readLong.
                    dataParcel.writeLong(position);
                    this.remote.transact(0xb, dataParcel, positionParcel, 0);
                    positionParcel.readException();
                } finally {
                    positionParcel.recycle();
                    dataParcel.recycle();
                }
            }

            @Override
            public void putProperty(String key, String value) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel positionParcel = Parcel.obtain();
                try {
                    dataParcel.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    dataParcel.writeString(key);
                    dataParcel.writeString(value);
                    // positionParcel serves as the reply parcel here; only the exception marker is
                    // read from it.
                    this.remote.transact(0x5, dataParcel, positionParcel, 0);
                    positionParcel.readException();
                } finally {
                    positionParcel.recycle();
                    dataParcel.recycle();
                }
            }

            @SuppressWarnings("rawtypes")
            @Override
            public String[] getPlaylist() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String[] playlist;
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x17, data, reply, 0);
                    reply.readException();
                    // createStringArray reads the length prefix written by writeStringArray and
                    // allocates a new array of that size.
                    playlist = reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return playlist;
            }

            @Override
            public String getTitle() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x15, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int openTask(long openTime, String taskName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    // The long comes first, then the task name, matching case 0x11.
                    data.writeLong(openTime);
                    data.writeString(taskName);
                    this.remote.transact(0x11, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPrepared() throws RemoteException {
                boolean returnValue = false;
                Parcel dataParcel = Parcel.obtain();
                Parcel positionParcel = Parcel.obtain();
                try {
                    dataParcel.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0xd, dataParcel, positionParcel, 0);
                    positionParcel.readException();
                    // Non-zero means true, as with the other boolean calls.
                    returnValue = (positionParcel.readInt() != 0);
                } finally {
                    positionParcel.recycle();
                    dataParcel.recycle();
                }
                return returnValue;
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                boolean returnValue = false;
                Parcel dataParcel = Parcel.obtain();
                Parcel positionParcel = Parcel.obtain();
                try {
                    dataParcel.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0xc, dataParcel, positionParcel, 0);
                    positionParcel.readException();
                    returnValue = (positionParcel.readInt() != 0);
                } finally {
                    positionParcel.recycle();
                    dataParcel.recycle();
                }
                return returnValue;
            }

            @Override
            public String getUrl() throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel positionParcel = Parcel.obtain();
                try {
                    dataParcel.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x16, dataParcel, positionParcel, 0);
                    positionParcel.readException();
                    return positionParcel.readString();
                } finally {
                    positionParcel.recycle();
                    dataParcel.recycle();
                }
            }

            @Override
            public int queryTaskState(int submitTime) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel positionParcel = Parcel.obtain();
                try {
                    dataParcel.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    // The int is written under the name submitTime; the stub passes it as the sole
                    // argument to queryTaskState.
                    dataParcel.writeInt(submitTime);
                    this.remote.transact(0xe, dataParcel, positionParcel, 0);
                    positionParcel.readException();
                    return positionParcel.readInt();
                } finally {
                    positionParcel.recycle();
                    dataParcel.recycle();
                }
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel positionParcel = Parcel.obtain();
                try {
                    dataParcel.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    // Code 0x1 reaches the getStatus case in onTransact.
                    this.remote.transact(0x1, dataParcel, positionParcel, 0);
                    positionParcel.readException();
                    return positionParcel.readInt();
                } finally {
                    positionParcel.recycle();
                    dataParcel.recycle();
                }
            }

            @Override
            public boolean isFullscreen() throws RemoteException {
                Parcel isFullScreenParcel = Parcel.obtain();
                Parcel positionParcel = Parcel.obtain();
                try {
                    isFullScreenParcel.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x1e, isFullScreenParcel, positionParcel, 0);
                    positionParcel.readException();
                    // Returns the decoded boolean directly from inside try; finally still recycles
                    // both parcels.
                    return (positionParcel.readInt() != 0);
                } finally {
                    positionParcel.recycle();
                    isFullScreenParcel.recycle();
                }
            }

            @Override
            public boolean isLive() throws RemoteException {
                boolean returnValue = false;
                Parcel isLiveParcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    isLiveParcel.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x1f, isLiveParcel, reply, 0);
                    reply.readException();
                    // Non-zero means true; the false default is only a placeholder until the reply
                    // is read.
                    returnValue = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    isLiveParcel.recycle();
                }
                return returnValue;
            }

            @Override
            public boolean isMuted() throws RemoteException {
                boolean returnValue = false;
                Parcel isMutedParcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    isMutedParcel.writeInterfaceToken("com.pelverel.nvideo.INVideoService");
                    this.remote.transact(0x1c, isMutedParcel, reply, 0);
                    reply.readException();
                    // Same decoding as isLive, under code 0x1c.
                    returnValue = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    isMutedParcel.recycle();
                }
                return returnValue;
            }
        }
    }
}
