/*
 * Wraps one Samsung Accessory socket. Incoming data and connection loss are forwarded to listeners
 * that ProviderService installs, and outgoing messages are sent compressed on one fixed channel. A
 * send failure is logged unless its message shows the connection was already closed.
 */
package roza.obvera;

import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;

import app.obvera.util.BillingDiagnostics;

public class ServiceConnection extends SASocket {

    /**
     * Every outgoing message uses this channel; incoming data from any channel is passed on
     * together with its id.
     */
    private static final int CHANNEL_ID = 1412;
    private OnReceiveDataListener mOnReceiveDataListener = null;
    private OnDisconnectListener mOnDisconnectListener = null;

    public interface OnReceiveDataListener {
        void onReceiveData(int channelId, byte[] data);
    }
    public interface OnDisconnectListener {
        void onDisconnect();
    }

    void setOnReceiveDataListener(OnReceiveDataListener listener){
        mOnReceiveDataListener = listener;
    }

    void setOnDisconnectListener(OnDisconnectListener listener){
        mOnDisconnectListener = listener;
    }

    public ServiceConnection() {
        // Passes the fully qualified class name as the socket name.
        super(ServiceConnection.class.getName());
        BillingDiagnostics.logMessage("ServiceConnection()");
    }

    @Override
    public void onError(int channelId, String errorString, int error) {
        BillingDiagnostics.logError("Connection.onError: channel = " + channelId + ", error = " + BillingDiagnostics.accessoryResultName(error) + ", message = '" + errorString + "'");
    }

    @Override
    public void onReceive(int channelId, byte[] data) {
        // Received data is dropped when no listener is set.
        if(mOnReceiveDataListener != null)
            mOnReceiveDataListener.onReceiveData(channelId, data);
    }

    @Override
    protected void onServiceConnectionLost(int reason) {
        BillingDiagnostics.logMessage("Connection.onServiceConnectionLost: reason = " + BillingDiagnostics.accessoryResultName(reason));
        // ProviderService clears this listener before it closes the socket in onDestroy, so a loss
        // reported then does nothing.
        if(mOnDisconnectListener != null)
            mOnDisconnectListener.onDisconnect();
    }

    void sendMessage(String msg) {
        try {
            // getBytes encodes with the platform default charset.
            sendCompressed(CHANNEL_ID, msg.getBytes());
        } catch (IOException e) {
            // String.valueOf turns a null exception message into "null", so the contains checks
            // never throw. Closed-connection errors are not reported; all other IOExceptions are
            // logged.
            String errMsg = String.valueOf(e.getMessage());
            if (!errMsg.contains("already closed") && !errMsg.contains("connection closed")) {
                BillingDiagnostics.logException("Instance.send(...) Exception", e);
            }

            e.printStackTrace();
        }
    }

    void sendMessage(byte[] data) {
        try {
            sendCompressed(CHANNEL_ID, data);
        } catch (IOException e) {
            String errMsg = String.valueOf(e.getMessage());
            if (!errMsg.contains("already closed") && !errMsg.contains("connection closed")) {
                BillingDiagnostics.logException("Instance.send(...) Exception", e);
            }

            e.printStackTrace();
        }
    }

}
