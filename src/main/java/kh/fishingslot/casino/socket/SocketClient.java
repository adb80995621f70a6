package kh.fishingslot.casino.socket;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Future;

import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking TCP client that reads length-prefixed frames on a Cordova thread-pool thread and hands
 * each complete frame to the listeners. Frame state (frameStart, pendingBytes) lives in fields
 * shared by the three readers, so only one read loop may run per instance.
 */
public class SocketClient implements SocketConnection {
    private Socket socket;
    private boolean running = false;
    private OutputStream outputStream;
    private CordovaInterface cordova;
    private Future readFuture;
    private boolean useStringFrames = true;
    private boolean useFixedFrames = false;
    private InputStream inputStream;
    private Callback<byte[]> dataListener;
    private Callback<JSONObject> jsonListener;
    private Callback<Void> connectListener;
    // true - the next bytes start a new frame, its header has to be parsed
    private boolean frameStart = true;

    // length header could by splitted between ByteBuffers of packet handler, convert to byte array and part of header
    // is stored here until next ByteBuffer received
    private byte[] pendingBytes = new byte[0];
    private Callback<Boolean> connectionListener;

    /**
     * Create SocketClient instance
     * @param cordova application context
     */
    public SocketClient(CordovaInterface cordova) {
        // Created once here, so an instance can connect only once. A Socket cannot be reused, so a
        // second connect fails.
        socket = new Socket();
        this.cordova = cordova;
    }

    /**
     * Read from Socket's InputStream, split message to rows end send them to listeners
     * system log is written in case of error
     */
    private void readInput() {
        try {
            // Fixed frames take priority. When useFixedFrames is set, useStringFrames is ignored.
            if (useFixedFrames)              // big-endian length, 1-byte and 2-byte header fields
                readFixedFrames();
            else if (useStringFrames)       // big-endian length, controller id, request id, UTF-8 content
                readStringFrames();
            else                            // little-endian length, 20-byte header
                readBinaryFrames();
        } catch (Throwable e) {
            // Any failure ends the loop, including a length header below the minimum, and closes
            // the streams and socket. It is reported only to the read error listener.
            Log.e(SocketClient.class.getName(), "Error during reading of socket input stream", e);
            closeStreams();
            notifyReadError(e.getMessage());
        }
    }

    private void startReading() {
        // Set before the task is submitted, so the loop does not stop after its first read.
        running = true;
        readFuture = this.cordova.getThreadPool().submit(this::readInput);
    }

    /**
     * Connect to socket server
     * @param ip server ip address
     * @param port server port
     */
    @Override
    public void connect(String ip, int port, boolean useStringFrames, boolean useFixedFrames) {
        this.useStringFrames = useStringFrames;
        this.useFixedFrames = useFixedFrames;

        try {
            // Disables Nagle's delay, so short frames such as sendMessage requests go out at once.
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            // Ranks low latency above connection time and bandwidth.
            socket.setPerformancePreferences(0, 1, 0);
        } catch (SocketException e) {
            e.printStackTrace();
            // If an option cannot be set, e.g. on a closed socket, this returns before connecting.
            notifyConnectError(e.getMessage());
            return;
        }
        try {
            // Blocks the calling thread until the connection succeeds or fails.
            socket.connect(new InetSocketAddress(ip, port));
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            // Runs on the caller's thread before reading starts, so no frame is delivered before
            // this listener returns.
            notifyConnected();
            startReading();
        } catch (IOException e) {
            Log.e(SocketClient.class.getName(), "Error during connecting of socket", e.getCause());
            // Connection errors go only to the connect error listener, and no read thread is
            // started.
            notifyConnectError(e.getMessage());
        }
    }

    /**
     * public close method, which close channels
     */
    public void closeStreams() {
        try {
            outputStream.close();
            inputStream.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Set callback for socket status
     * @param listener listener which receives the disconnected callback
     */
    @Override
    public void setConnectionListener(Callback<Boolean> listener) {
        this.connectionListener = listener;
    }

    /**
     * Notify the connection listener, stop the read loop,
     * then shut down output and input of the socket
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        // The false callback fires before the loop is stopped, so frames may still arrive after
        // it.
        notifyConnectionState(false);
        running = false;
        // readFuture is set only by startReading, so there is no loop to cancel before a successful
        // connect, and the shutdowns below then throw. After shutdownInput, reads return end of
        // stream, which lets the loop exit and close the streams.
        if (readFuture != null)
            readFuture.cancel(true);
        socket.shutdownOutput();
        socket.shutdownInput();
    }

    /**
     * Set callback to handle json strings
     * @param listener
     */
    @Override
    public void setJsonListener(Callback<JSONObject> listener) {
        jsonListener = listener;
    }

    @Override
    public void setConnectListener(Callback<Void> listener) {
        connectListener = listener;
    }

    /**
     * Set reading error listener
     * @param listener receives event containing error message reading error occurs in read loop
     */
    @Override
    public void setReadErrorListener(Callback<String> listener) {
        readErrorListener = listener;
    }

    private void notifyConnected() {
        if (null == connectListener)
            return;
        connectListener.invoke(null);
    }

    /**
     * Read data stream, reference in one message can be sliced to multiple ByteBuffer instances,
     * so we need to concatenate the array before sending. Message format:
     * <p>
     * 1. 4 bytes - little-endian message length, header included
     * 2. four 4-byte header fields
     * 3. message length - 20 bytes of content
     */
    private void readBinaryFrames() throws IOException {
        // totalBytesRead counts content bytes gathered for the current frame across reads. It is
        // reset only when that frame is dispatched.
        int bytesRead, totalBytesRead = 0;
        byte[] buffer = new byte[3072];
        int length = 0;
        int contentLength = 0;
        // Holds the current frame from its length field on. Its size shows how far the header is
        // parsed: 0, 4, 8, 12, 16, then 20.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while ((bytesRead = inputStream.read(buffer)) >= 0) {
            // A full read is wrapped as is. A short read is copied, so the ByteBuffer holds only
            // the bytes received.
            byte[] arrayContent = 3072 == bytesRead ? buffer : Arrays.copyOfRange(buffer, 0, bytesRead);
            final ByteBuffer packet = ByteBuffer.wrap(arrayContent);
            // Only the length field is read as a number. The header fields are copied as raw
            // bytes.
            packet.order(ByteOrder.LITTLE_ENDIAN);
            while (packet.hasRemaining()) {
                if (frameStart) {
                    if (outputStream.size() == 0) {
                        byte[] lengthBytes = new byte[4];
                        // return false if there are no more bytes to read
                        boolean hasMoreBytes = fillBuffer(packet, outputStream, lengthBytes, 4);
                        // The length was split across reads. Its bytes wait in pendingBytes and
                        // lengthBytes is not valid yet. The packet is empty here, so both branches
                        // leave the inner loop.
                        if (pendingBytes.length != 0) {
                            if (running)
                                continue;
                            else
                                break;
                        }
                        length = ByteBuffer.wrap(lengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        // The length is parsed but the packet ended. outputStream now holds 4
                        // bytes, so the next read resumes at the first header field.
                        if (!hasMoreBytes) {
                            if (running)
                                continue;
                            else
                                break;
                        }
                    }

                    // A field is read only when the stream size shows it is next. A field split
                    // across reads is finished from pendingBytes on the next read.
                    if ((outputStream.size() == 4 && !fillBuffer(packet, outputStream, new byte[4], 4)) ||// ............................................... first header field
                            (outputStream.size() == 8 && !fillBuffer(packet, outputStream, new byte[4], 4)) ||// ............................................... second header field
                            (outputStream.size() == 12 && !fillBuffer(packet, outputStream, new byte[4], 4))) { // ............................................... third header field
                        if (running)
                            continue;
                        else
                            break;
                    }
                    if (outputStream.size() == 16) { // fourth header field
                        fillBuffer(packet, outputStream, new byte[4], 4);
                        // Split: its bytes wait in pendingBytes and the packet is empty.
                        if (pendingBytes.length != 0)
                            break;
                    }

                    // Length counts the whole frame, header included. 20 means no content, and 32
                    // means 12 content bytes.
                    if (length < 20)
                        throw new IOException("Invalid frame length: " + length);
                    contentLength = length - 20;
                    if (contentLength == 0) {
                        dispatchFrame(outputStream);
                        continue;
                    }

                }

                int remainingBytes = packet.remaining();
                if (remainingBytes > 0) {
                    // Fast path: the whole content is in this packet, so it is copied and
                    // dispatched without using totalBytesRead.
                    if (remainingBytes >= contentLength && frameStart) {
                        byte[] dataBytes = new byte[contentLength];
                        packet.get(dataBytes);
                        outputStream.write(dataBytes);
                        dispatchFrame(outputStream);
                        continue;
                    }

                    // From here the content spans reads. frameStart stays false until the frame is
                    // dispatched, so later reads skip header parsing.
                    frameStart = false;

                    // Take only this frame's bytes. Example: with 100 content bytes, 60 already
                    // read and 70 in the packet, 40 are taken and 30 stay for the next frame.
                    if ((remainingBytes + totalBytesRead) >= contentLength) {
                        remainingBytes = contentLength - totalBytesRead;
                    }
                    totalBytesRead += remainingBytes;
                    byte[] arr = new byte[remainingBytes];
                    packet.get(arr);
                    outputStream.write(arr);
                    if (totalBytesRead >= contentLength) {
                        dispatchFrame(outputStream);
                        totalBytesRead = 0;
                    }
                    continue;
                } else {
                    // The header ended exactly at the packet's end, so the next read continues
                    // with content.
                    if (contentLength > 0) {
                        frameStart = false;
                    }
                    break;
                }
            }
            // running is checked only between reads, so close takes effect after the current read
            // is fully parsed.
            if (!running) {
                break;
            }
        }
        // Reached at end of stream or once running is cleared.
        closeStreams();
    }

    private void notifyReadError(String errorMessage) {
        if (null == readErrorListener)
            return;
        readErrorListener.invoke(errorMessage);
    }
    /**
     * Read data stream, reference in one message can be sliced to multiple ByteBuffer instances,
     * so we need to concatenate the array before sending. Message format:
     * <p>
     * 1. 4 bytes - big-endian message length, counted from the controller id
     * 2. 1 byte - controller id
     * 3. 1 byte - request id
     * 4. message length - 2 bytes of string content
     */

    private void readStringFrames() throws IOException {
        // Same state machine as readBinaryFrames, but outputStream keeps only the 6 header bytes.
        // Content goes to resultStream, or straight into the message on the fast path.
        int bytesRead, totalBytesRead = 0;
        byte[] buffer = new byte[3072];
        int length = 0;
        int contentLength = 0;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        // Kept across reads, so a frame whose content arrives later still carries its own ids.
        byte controllerId = 0;
        byte requestId = 0;

        while ((bytesRead = inputStream.read(buffer)) >= 0) {
            byte[] arrayContent = 3072 == bytesRead ? buffer : Arrays.copyOfRange(buffer, 0, bytesRead);
            final ByteBuffer packet = ByteBuffer.wrap(arrayContent);
            while (packet.hasRemaining()) {
                if (frameStart) {
                    if (outputStream.size() == 0) {
                        byte[] lengthBytes = new byte[4];
                        // return false if there are no more bytes to read
                        boolean hasMoreBytes = fillBuffer(packet, outputStream, lengthBytes, 4);
                        if (pendingBytes.length != 0) {
                            if (running)
                                continue;
                            else
                                break;
                        }
                        // Big-endian, the ByteBuffer default.
                        length = ByteBuffer.wrap(lengthBytes).getInt();
                        if (!hasMoreBytes) {
                            if (running)
                                continue;
                            else
                                break;
                        }
                    }

                    // Each id is one byte. If the packet ends after it, the next read resumes at
                    // the next id or the content, based on outputStream's size. A frame without
                    // content is dispatched at once.
                    if (outputStream.size() == 4) { // ............................................... controller id
                        controllerId = packet.get();
                        outputStream.write(controllerId);

                        if (!packet.hasRemaining())
                            if (running)
                                continue;
                            else
                                break;
                    }

                    if (outputStream.size() == 5) { // ............................................... request id
                        requestId = packet.get();
                        outputStream.write(requestId);

                        if (!packet.hasRemaining() && length > 2)
                            if (running)
                                continue;
                            else
                                break;
                    }

                    // Length counts the two id bytes plus content. Example: 7 means 5 content
                    // bytes, an 11-byte frame in total.
                    if (length < 2)
                        throw new IOException("Invalid frame length: " + length);
                    contentLength = length - 2;
                    if (contentLength == 0) {
                        // Empty content is still delivered, as an empty string.
                        dispatchMessage(controllerId, requestId, "");
                        outputStream.reset();
                        continue;
                    }

                }

                int remainingBytes = packet.remaining();
                if (remainingBytes > 0) {
                    if (remainingBytes >= contentLength && frameStart) {
                        byte[] dataBytes = new byte[contentLength];
                        packet.get(dataBytes);
                        // The fast path decodes content as UTF-8.
                        dispatchMessage(controllerId, requestId, new String(dataBytes, StandardCharsets.UTF_8));
                        outputStream.reset();
                        continue;
                    }

                    frameStart = false;

                    // Take no more than this frame's remaining content. Any rest of the packet
                    // starts the next frame.
                    if ((remainingBytes + totalBytesRead) >= contentLength) {
                        remainingBytes = contentLength - totalBytesRead;
                    }
                    totalBytesRead += remainingBytes;
                    byte[] arr = new byte[remainingBytes];
                    packet.get(arr);
                    resultStream.write(arr);
                    if (totalBytesRead >= contentLength) {
                        dispatchMessage(controllerId, requestId, resultStream.toString());
                        // Both streams and the counter are cleared so the next frame starts empty.
                        // dispatchMessage has already set frameStart.
                        resultStream.reset();
                        outputStream.reset();
                        totalBytesRead = 0;
                    }

                    continue;
                } else {
                    if (contentLength > 0) {
                        frameStart = false;
                    }
                    break;
                }
            }
            if (!running) {
                break;
            }
        }
        closeStreams();
    }

    /**
     * Frame: a 4-byte big-endian length counting the whole frame, then a 1-byte and a 2-byte
     * header field, then content. Listeners get the whole frame, header included. Example: length
     * 12 carries 5 content bytes.
     */
    private void readFixedFrames() throws IOException {
        int bytesRead, totalBytesRead = 0;
        byte[] buffer = new byte[3072];
        int length = 0;
        int contentLength = 0;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        while ((bytesRead = inputStream.read(buffer)) >= 0) {
            byte[] arrayContent = 3072 == bytesRead ? buffer : Arrays.copyOfRange(buffer, 0, bytesRead);
            final ByteBuffer packet = ByteBuffer.wrap(arrayContent);
            while (packet.hasRemaining()) {
                if (frameStart) {
                    // we need to read message length
                    if (outputStream.size() == 0) {
                        byte[] lengthBytes = new byte[4];
                        // return false if there are no more bytes to read
                        boolean hasMoreBytes = fillBuffer(packet, outputStream, lengthBytes, 4);
                        if (pendingBytes.length != 0) {
                            if (running)
                                continue;
                            else
                                break;
                        }
                        length = ByteBuffer.wrap(lengthBytes).getInt();
                        if (!hasMoreBytes) {
                            if (running)
                                continue;
                            else
                                break;
                        }
                    }


                    // Size 4 means the 1-byte field is next, and size 5 the 2-byte field. A split
                    // field is finished from pendingBytes on the next read. A 2-byte field that ends
                    // the packet goes on to the length check, so a frame without content is not held.
                    if ((outputStream.size() == 4 && !fillBuffer(packet, outputStream, new byte[1], 1)) || // ............................................... 1-byte header field
                            (outputStream.size() == 5 && !fillBuffer(packet, outputStream, new byte[2], 2) && pendingBytes.length != 0)) { // ............................................... 2-byte header field
                        if (running)
                            continue;
                        else
                            break;
                    }

                    // message length includes the 7-byte header
                    if (length < 7)
                        throw new IOException("Invalid frame length: " + length);
                    contentLength = length - 7;
                    if (contentLength == 0) {
                        dispatchFrame(outputStream);
                        continue;
                    }

                }

                int remainingBytes = packet.remaining();
                if (remainingBytes > 0) {
                    // Fast path: all content is in this packet.
                    if (remainingBytes >= contentLength && frameStart) {
                        byte[] dataBytes = new byte[contentLength];
                        packet.get(dataBytes);
                        outputStream.write(dataBytes);
                        dispatchFrame(outputStream);
                        continue;
                    }

                    frameStart = false;

                    // Clamp to this frame, leaving later bytes for the next one.
                    if ((remainingBytes + totalBytesRead) >= contentLength) {
                        remainingBytes = contentLength - totalBytesRead;
                    }
                    totalBytesRead += remainingBytes;
                    byte[] arr = new byte[remainingBytes];
                    packet.get(arr);
                    outputStream.write(arr);
                    if (totalBytesRead >= contentLength) {
                        dispatchFrame(outputStream);
                        totalBytesRead = 0;
                    }
                    continue;
                } else {
                    // The header ended with the packet, so the next read starts with content.
                    if (contentLength > 0) {
                        frameStart = false;
                    }
                    break;
                }
            }
            if (!running) {
                break;
            }
        }
        closeStreams();
    }

    /**
     * Set data listener to receive raw single message (included message length and message content).
     * Callback can be spawned in thread different to listener main thread
     * @param listener raw data callback
     */
    @Override
    public void setDataListener(Callback<byte[]> listener) {
        this.dataListener = listener;
    }

    /**
     * Wraps one string frame as controllerId, requestId and content. Content stays a string and is
     * not parsed as JSON. Ids arrive as signed bytes, so 200 on the wire shows as -56.
     */
    private void dispatchMessage(int controllerId, int requestId, String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("controllerId", controllerId);
            jsonObject.put("requestId", requestId);
            jsonObject.put("content", jsonString);
            notifyJsonListener(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set even if building the object fails, so the next bytes are parsed as a new frame.
        frameStart = true;
    }

    private Callback<String> connectErrorListener;
    private Callback<String> readErrorListener;

    private void notifyConnectError(String errorMessage) {
        if (null == connectErrorListener)
            return;
        connectErrorListener.invoke(errorMessage);
    }

    /**
     * Send raw data over socket
     */
    @Override
    public void write(byte[] data) {
        // Adds no length header, so the caller supplies the whole frame. Errors are only logged
        // and never reach a listener.
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            Log.e(SocketClient.class.getName(), Arrays.toString(e.getStackTrace()) + e.getMessage());
        }
    }

    private void notifyData(byte[] data) {
        if (null == dataListener)
            return;
        dataListener.invoke(data);
    }

    /**
     * Send data over socket
     */
    @Override
    public void sendMessage(int controllerId, int requestId, String jsonString) {
        // Always writes the string frame layout, whatever read format connect chose. Example: "{}"
        // becomes 8 bytes: length 4, controller id, request id, then 2 content bytes.
        try {
            // Uses the platform default charset. The length field counts encoded bytes, not
            // characters.
            byte[] contentBytes = jsonString.getBytes();
            ByteBuffer buffer = ByteBuffer.allocate(contentBytes.length + 6);

            buffer.putInt(contentBytes.length + 2);
            // Only the low 8 bits of each id are sent, so 300 goes out as 44.
            buffer.put((byte) controllerId);
            buffer.put((byte) requestId);
            buffer.put(contentBytes);

            outputStream.write(buffer.array());
            outputStream.flush();
        } catch (IOException e) {
            Log.e(SocketClient.class.getName(), Arrays.toString(e.getStackTrace()) + e.getMessage());
        }
    }

    /**
     * Socket Output stream closed
     */
    @Override
    public void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    /**
     * Set connection error listener
     * @param listener receives event containing error message if error occurs on connection
     */
    @Override
    public void setConnectErrorListener(Callback<String> listener) {
        connectErrorListener = listener;
    }

    /**
     * Copies length bytes from dataBuffer into destinationBytes and appends them to outputStream.
     * If the packet runs out first, the bytes so far wait in pendingBytes and nothing is written.
     * The next call completes them first, so callers must pass the same length until pendingBytes
     * is empty. Returns whether dataBuffer still has bytes.
     */
    private boolean fillBuffer(ByteBuffer dataBuffer, ByteArrayOutputStream outputStream, byte[] destinationBytes, int length) throws IOException {
        if (pendingBytes.length > 0) {
            int missedBytesCount = length - pendingBytes.length;
            // Completes when the packet holds the missing bytes, even if none remain afterwards.
            // Example: with length 4, 1 byte pending and exactly 3 remaining, the field is done.
            if (dataBuffer.remaining() >= missedBytesCount) {
                byte[] missedBytes = new byte[missedBytesCount];
                dataBuffer.get(missedBytes);
                System.arraycopy(pendingBytes, 0, destinationBytes, 0, pendingBytes.length);
                System.arraycopy(missedBytes, 0, destinationBytes, pendingBytes.length, missedBytesCount);

                outputStream.write(destinationBytes);
                pendingBytes = new byte[0];
            } else {
                int remainingBytesCount = dataBuffer.remaining();
                byte[] remainingBytes = new byte[remainingBytesCount];
                dataBuffer.get(remainingBytes);
                byte[] oldPendingBytes = Arrays.copyOf(pendingBytes, pendingBytes.length);
                pendingBytes = new byte[oldPendingBytes.length + remainingBytesCount];
                System.arraycopy(oldPendingBytes, 0, pendingBytes, 0, oldPendingBytes.length);
                System.arraycopy(remainingBytes, 0, pendingBytes, oldPendingBytes.length, remainingBytesCount);
            }
        } else {
            // A new field that doesn't fit: keep what there is for the next packet.
            if (dataBuffer.remaining() < length) {
                pendingBytes = new byte[dataBuffer.remaining()];
                dataBuffer.get(pendingBytes);
            } else {
                dataBuffer.get(destinationBytes);
                outputStream.write(destinationBytes);
            }
        }
        return dataBuffer.hasRemaining();
    }

    /**
     * Delivers the raw frame: length field, header and content. toByteArray returns a copy, so
     * resetting the stream for the next frame leaves the delivered array intact.
     */
    private void dispatchFrame(ByteArrayOutputStream outputStream) {
        notifyData(outputStream.toByteArray());
        frameStart = true;
        outputStream.reset();
    }

    private void notifyJsonListener(JSONObject jsonObject) {
        if (null == jsonListener)
            return;
        jsonListener.invoke(jsonObject);
    }

    /**
     * Only close calls this, always with false.
     */
    private void notifyConnectionState(boolean isConnected) {
        if (null == connectionListener)
            return;
        connectionListener.invoke(isConnected);
    }
}
