package kh.fishingslot.casino.socket;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Framed TCP client contract. SocketClient reads one frame format per connection, chosen in
 * connect, and delivers each frame to the data or JSON listener. sendMessage always uses the
 * string layout: big-endian length, controller id byte, request id byte, then content. Every
 * listener is optional, and an event with no listener set is dropped.
 */
public interface SocketConnection {

    /**
     * Attempt to connect at the specified port and ip
     * @param ip connection host
     * @param port connection port
     * @param useStringFrames indicates whether to split data stream to string or ByteArray
     * @param useFixedFrames indicates whether frames carry a 3-byte header after the length
     */
    void connect(String ip, int port, boolean useStringFrames, boolean useFixedFrames);

    /**
     * Close connection
     * @throws IOException
     */
    void close() throws IOException;

    /**
     * Socket Output stream closed
     */
    void shutdownOutput() throws IOException;

    /**
     * Send data over socket
     */
    void sendMessage(int controllerId, int requestId, String jsonString);

    /**
     * Send raw data over socket
     */
    void write(byte[] data);

    /**
     * Set socket connection listener
     * @param listener receives {false} when the connection is closed
     */
    void setConnectionListener(Callback<Boolean> listener);

    /**
     * Set data listener
     * @param listener raw data handler
     */
    void setDataListener(Callback<byte[]> listener);

    /**
     * Set json handler
     * @param listener
     */
    void setJsonListener(Callback<JSONObject> listener);

    /**
     * Set connection listener
     * @param listener receives event as soon as socket is connected
     */
    void setConnectListener(Callback<Void> listener);

    /**
     * Set connection error listener
     * @param listener receives event containing error message if error occurs on connection
     */
    void setConnectErrorListener(Callback<String> listener);

    /**
     * Set reading error listener
     * @param listener receives event containing error message reading error occurs in read loop
     */
    void setReadErrorListener(Callback<String> listener);
}
