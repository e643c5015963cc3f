/*
 * Keeps one process-wide ServerManager that passes server traffic out to the screens. Screens add
 * Listener objects. While at least one of them is live, the manager registers itself with
 * ServerMessageDispatcher as method listener and message callback, and getMethodCodes offers the
 * rows of all of them. A reply or failure goes to each listener whose rows name its method and
 * that is in the foreground or allowed in the background. MQTT messages go to every reachable
 * CallStateListener. Outgoing requests and relative messages are static calls forwarded to the
 * dispatcher, and the serverPeers set is kept apart under its own lock.
 */
package com.pelverel.nvideo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelverel.nvideo.service.ServerMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server side as the call and meeting screens see it: requests to the backend and MQTT
 * messages to relatives go through ServerMessageDispatcher (and so the bound NVideo service), and
 * the replies and MQTT messages it dispatches are handed to the Listeners registered here.
 */
public final class ServerManager implements ServerMessageDispatcher.MethodListener,
        ServerMessageDispatcher.MessageCallback {

    /**
     * Told of the server replies whose method is in a row of getListeningServerMessages: {method,
     * toast on success, toast on failure}.
     */
    public interface Listener {
        /**
         * Only the first entry of each row is matched against a method; rows that are null or
         * empty are skipped.
         */
        default int[][] getListeningServerMessages() {
            return null;
        }

        default void onServerMessageReceived(int method, ServerMessage message) {
        }

        default void onServerMessageFailed(int method, int requestCode, boolean isSystem) {
        }

        /** A listener that is no longer alive is dropped. */
        default boolean isAlive() {
            return true;
        }

        default boolean isForeground() {
            return true;
        }

        /** Whether replies reach it while it is not in the foreground. */
        default boolean canBackgroundRunning() {
            return false;
        }
    }

    /** A Listener that is also told of the MQTT messages of the relatives. */
    public interface CallStateListener extends Listener {
        default boolean onMqttMessageReceived(int messageId, Map<String, Object> params) {
            return false;
        }
    }

    private static final ServerManager instance = new ServerManager();

    /**
     * Copy-on-write, so every loop here walks a snapshot and may remove dead listeners while
     * iterating.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Guarded by synchronizing on the set itself, independent of the listener list.
     */
    private final Set<String> serverPeers = new HashSet<String>();
    /**
     * True while this object is added to the dispatcher; unregister only removes it when this is
     * set.
     */
    private boolean registered;

    private ServerManager() {
    }

    public static ServerManager getInstance() {
        return instance;
    }

    private static ServerMessageDispatcher dispatcher() {
        // Null while NVideoContext has no instance, so every caller that needs the dispatcher then
        // does nothing or returns its fallback.
        return NVideoContext.getInstance() == null ? null : ServerMessageDispatcher.getInstance();
    }

    /** Makes the dispatcher, which starts and binds the NVideo service. */
    public static void initialize(boolean start) {
        // With false nothing happens, not even registering; prepare registers without starting the
        // service.
        if (start) {
            start(true);
        }
    }

    /**
     * Makes sure the dispatcher is there and, when asked, that the NVideo service is started.
     */
    public static void start(boolean startService) {
        ServerMessageDispatcher dispatcher = dispatcher();
        // The service is started only when asked for and not yet bound; registering is tried
        // either way.
        if (dispatcher != null && startService && !dispatcher.isServiceReady()) {
            ServerMessageDispatcher.startNVideoService(NVideoContext.getContext());
        }
        instance.register();
    }

    public static void prepare() {
        start(false);
    }

    /** Ends the dispatcher and its service binding. */
    public static void release() {
        // Listeners are dropped first, and this object is removed from the dispatcher before
        // destroy ends it.
        instance.listeners.clear();
        instance.unregister();
        ServerMessageDispatcher.destroy();
    }

    /** True once the NVideo service is bound. */
    public static boolean isServiceStarted() {
        ServerMessageDispatcher dispatcher = dispatcher();
        return dispatcher != null && dispatcher.isServiceReady();
    }

    /** True once the NVideo service, which carries the requests and messages, is bound. */
    public static boolean isReady() {
        return isServiceStarted();
    }

    public static int sendRequest(int method) {
        return ServerMessageDispatcher.sendMessage(method);
    }

    public static int sendRequest(int method, Map<String, Object> params) {
        return ServerMessageDispatcher.sendMessage(method, params);
    }

    public static int sendServerMessage(int method) {
        return sendRequest(method);
    }

    public static int sendServerMessage(int method, Map<String, Object> params) {
        return sendRequest(method, params);
    }

    /**
     * Sends MQTT message messageId to the relative qid; the body names this terminal's qid as
     * relative_qid.
     */
    public static void sendRelativeMessage(String qid, int messageId, Map<String, Object> params) {
        // A copy of params is sent, so the caller's map is not changed; message_id and
        // relative_qid replace any keys of the same name in it.
        Map<String, Object> message = params == null ? new HashMap<String, Object>()
                : new HashMap<String, Object>(params);
        message.put("message_id", messageId);
        // The local qid is read from ShareState.relativeQid at the moment of sending.
        message.put("relative_qid", ShareState.relativeQid);
        ServerMessageDispatcher.sendTextMessage(qid, message);
    }

    public static void sendRelativeMessage(String qid, int messageId) {
        sendRelativeMessage(qid, messageId, null);
    }

    /**
     * sendToRelative, sendMessage, notifyRelative, notifyRemote and sendMqttQuery all forward to
     * sendRelativeMessage.
     */
    public static void sendToRelative(String qid, int messageId, Map<String, Object> params) {
        sendRelativeMessage(qid, messageId, params);
    }

    public static void sendMessage(String qid, int messageId) {
        sendRelativeMessage(qid, messageId, null);
    }

    public static void notifyRelative(String qid, int messageId) {
        sendRelativeMessage(qid, messageId, null);
    }

    public static void notifyRemote(String qid, int messageId) {
        sendRelativeMessage(qid, messageId, null);
    }

    /** With state, the message carries "state" 1 (true) or 0. */
    public static void notifyRemote(String qid, int messageId, boolean state) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("state", state ? 1 : 0);
        sendRelativeMessage(qid, messageId, params);
    }

    /** Asks the relative for its state (MQTT message 7 online check, 13 busy check). */
    public static void sendMqttQuery(String qid, int messageId) {
        sendRelativeMessage(qid, messageId, null);
    }

    public static void addListener(Listener listener) {
        // Null and duplicate listeners are ignored; registering again lets the dispatcher see the
        // new rows.
        if (listener != null && !instance.listeners.contains(listener)) {
            instance.listeners.add(listener);
            instance.register();
        }
    }

    public static void removeListener(Listener listener) {
        instance.listeners.remove(listener);
        // Registering again also unregisters this object when no live listener is left.
        instance.register();
    }

    public static void addCallStateListener(CallStateListener listener) {
        addListener(listener);
    }

    public static void removeCallStateListener(CallStateListener listener) {
        removeListener(listener);
    }

    /** A meeting account (user@domain) this terminal takes part with. */
    public static void addServerPeer(String peer) {
        synchronized (instance.serverPeers) {
            instance.serverPeers.add(peer);
        }
    }

    public static void removeServerPeer(String peer) {
        synchronized (instance.serverPeers) {
            instance.serverPeers.remove(peer);
        }
    }

    public static boolean hasServerPeer(String peer) {
        synchronized (instance.serverPeers) {
            return instance.serverPeers.contains(peer);
        }
    }

    public static void clear() {
        synchronized (instance.serverPeers) {
            instance.serverPeers.clear();
        }
    }

    /** Logs in again; the reply comes as method 0. Integer.MIN_VALUE when not sent. */
    public int login() {
        ServerMessageDispatcher dispatcher = dispatcher();
        return dispatcher == null ? Integer.MIN_VALUE : dispatcher.login();
    }

    public int login(String account, String password) {
        ServerMessageDispatcher dispatcher = dispatcher();
        if (dispatcher == null) {
            return Integer.MIN_VALUE;
        }
        // The account and password are saved with the dispatcher before the login that uses them.
        dispatcher.savePhoneNumberAndPassword(account, password);
        return dispatcher.login();
    }

    public int relogin(String password) {
        ServerMessageDispatcher dispatcher = dispatcher();
        if (dispatcher == null) {
            return Integer.MIN_VALUE;
        }
        // Only the password is saved before logging in again.
        dispatcher.savePassword(password);
        return dispatcher.login();
    }

    public int refresh() {
        return login();
    }

    public void reconnect() {
        start(true);
    }

    public void connect(String host, String account, String password) {
        start(true);
        // Without an account, this only makes sure the service runs.
        if (account != null) {
            login(account, password);
        }
    }

    public void applyServerInfo(Map<String, Object> info) {
        ServerMessageDispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.saveRegisterInfo(info);
        }
    }

    /** {domain, port, protocol} of the SIP server that the service was given, or null. */
    public String[] getSipConfig() {
        ServerMessageDispatcher dispatcher = dispatcher();
        return dispatcher == null ? null : dispatcher.getSipServerInfo();
    }

    public String getLocalNumber() {
        ServerMessageDispatcher dispatcher = dispatcher();
        return dispatcher == null ? null : dispatcher.getPhoneNumber();
    }

    public String getCountryCode() {
        SipRegistry registry = SipRegistry.getInstance();
        // "86" is the fallback while no SipRegistry exists, as in ActivityStack.
        return registry == null ? "86" : registry.getCountryCode();
    }

    public String getPassword() {
        SipRegistry registry = SipRegistry.getInstance();
        return registry == null ? null : registry.getPassword();
    }

    /** "service", "login" and "mqtt" each followed by 1 or 0. */
    public String getNetworkStatus() {
        ServerMessageDispatcher dispatcher = dispatcher();
        boolean bound = dispatcher != null && dispatcher.isServiceReady();
        // Login and MQTT are reported as 0 whenever the service is not bound, without asking the
        // dispatcher; for example "service=1 login=1 mqtt=0".
        return "service=" + (bound ? 1 : 0) + " login=" + (bound && dispatcher.isLoggedIn() ? 1 : 0)
                + " mqtt=" + (bound && dispatcher.isMqttConnected() ? 1 : 0);
    }

    /** True when the active network is a mobile one. */
    public boolean use3g() {
        // With no context there is no network to check, so the answer is false.
        Context context = NVideoContext.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or any type other than mobile such as Wi-Fi, gives false.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    // Registered with the dispatcher as one listener, since it keeps one listener per class, and
    // only while some listener of its own is alive.
    private synchronized void register() {
        ServerMessageDispatcher dispatcher = dispatcher();
        if (dispatcher == null) {
            return;
        }
        // Dead listeners are pruned first, so a list holding only dead screens ends in
        // unregistering.
        for (Listener listener : listeners) {
            if (!isLive(listener)) {
                listeners.remove(listener);
            }
        }
        if (listeners.isEmpty()) {
            unregister();
            return;
        }
        // Removing before adding makes the dispatcher read getMethodCodes again with the current
        // rows.
        dispatcher.removeListener(this);
        dispatcher.addListener(this);
        dispatcher.addMessageCallback(this);
        registered = true;
    }

    private synchronized void unregister() {
        ServerMessageDispatcher dispatcher = dispatcher();
        // The dispatcher is called only while registered, so repeated calls do nothing further.
        if (registered && dispatcher != null) {
            dispatcher.removeListener(this);
            dispatcher.removeMessageCallback(this);
        }
        registered = false;
    }

    private static boolean isLive(Listener listener) {
        // A listener that is also a StatusSource must in addition report itself active.
        return listener.isAlive()
                && (!(listener instanceof StatusSource) || ((StatusSource) listener).isActive());
    }

    private static boolean listensTo(Listener listener, int method) {
        int[][] rows = listener.getListeningServerMessages();
        if (rows != null) {
            for (int[] row : rows) {
                if (row != null && row.length > 0 && row[0] == method) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean reaches(Listener listener) {
        if (!isLive(listener)) {
            // Dead listeners found during delivery are dropped here, as well as in register.
            listeners.remove(listener);
            return false;
        }
        // A screen is in the foreground while it is resumed.
        boolean foreground = listener instanceof StatusSource ? ((StatusSource) listener).isInForeground()
                : listener.isForeground();
        // A listener that is not in the foreground receives only when canBackgroundRunning is
        // true.
        return foreground || listener.canBackgroundRunning();
    }

    @Override
    public void onServerMessage(int method, ServerMessage message) {
        for (Listener listener : listeners) {
            // listensTo runs first, so a dead listener that does not list this method is not
            // pruned here.
            if (listensTo(listener, method) && reaches(listener)) {
                listener.onServerMessageReceived(method, message);
            }
        }
    }

    @Override
    public void onRequestFailed(int requestCode, int method, boolean isSystem) {
        for (Listener listener : listeners) {
            if (listensTo(listener, method) && reaches(listener)) {
                // The dispatcher's order, requestCode then method, is swapped to method then
                // requestCode for listeners.
                listener.onServerMessageFailed(method, requestCode, isSystem);
            }
        }
    }

    @Override
    public void dispatch(int messageId, Map<String, Object> message) {
        for (Listener listener : listeners) {
            // Every reachable CallStateListener gets the message; the boolean it returns does not
            // stop the loop.
            if (listener instanceof CallStateListener && reaches(listener)) {
                ((CallStateListener) listener).onMqttMessageReceived(messageId, message);
            }
        }
    }

    /** The rows of all listeners, read by the dispatcher when this registers. */
    @Override
    public int[][] getMethodCodes() {
        ArrayList<int[]> rows = new ArrayList<int[]>();
        Iterator<Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            // Rows are joined as given, without merging duplicates or copying: listeners {{5,a,b}}
            // and {{5,c,d},{8,e,f}} give three rows.
            int[][] own = iterator.next().getListeningServerMessages();
            if (own != null) {
                for (int[] row : own) {
                    rows.add(row);
                }
            }
        }
        return rows.toArray(new int[rows.size()][]);
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public void stop() {
        // Drops all listeners and marks this unregistered without calling the dispatcher.
        listeners.clear();
        registered = false;
    }

    @Override
    public boolean isActive() {
        // Always true, because liveness and foreground are checked for each listener in reaches,
        // not for the manager.
        return true;
    }

    @Override
    public boolean isInForeground() {
        return true;
    }
}
