/*
 * Tests SocketClient's framing against a loopback ServerSocket, whose accepted side the test reads
 * and writes byte by byte. Every listener puts its event on one queue, and next() takes events in
 * arrival order with a five-second limit, so each assertion checks the next thing the client
 * reported. connect's two flags choose the read mode: string frames decoded to JSON, fixed frames
 * passed whole as bytes, or binary frames with a little-endian length. serverWrites sends its
 * parts as separate writes with pauses, so frames reach the client in pieces.
 */
package kh.fishingslot.casino.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterfaceImpl;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SocketClient as the app creates it, against a loopback server that reads and writes chosen bytes. */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {
    private static final String HOST = "127.0.0.1";

    /**
     * Holds Strings, Booleans and byte arrays alike, so tests cast what next returns.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private ServerSocket server;
    private Socket peer;
    private SocketClient client;

    @Before
    public void startServerAndClient() throws IOException {
        // Port 0 takes a free port; the backlog of one lets the client's connection wait until
        // accept.
        server = new ServerSocket(0, 1, InetAddress.getByName(HOST));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        client = new SocketClient(new CordovaInterfaceImpl(activity));
        client.setConnectListener(nothing -> events.add("connected"));
        client.setConnectErrorListener(message -> events.add("connect error: " + message));
        // Receives false when the connection is closed.
        client.setConnectionListener(events::add);
        client.setDataListener(events::add);
        client.setJsonListener(json -> events.add(json.toString()));
        client.setReadErrorListener(message -> events.add("read error: " + message));
    }

    @After
    public void stopServer() throws IOException {
        if (peer != null) peer.close();
        server.close();
    }

    private void connect(boolean useStringFrames, boolean useFixedFrames) throws IOException {
        client.connect(HOST, server.getLocalPort(), useStringFrames, useFixedFrames);
        // The client connects in the background, so the "connected" event is awaited after accept.
        peer = server.accept();
        assertEquals("connected", next());
    }

    private Object next() {
        try {
            Object event = events.poll(5, TimeUnit.SECONDS);
            // Fails the test instead of hanging when the client reports nothing.
            assertNotNull("no event came", event);
            return event;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void serverWrites(byte[]... parts) throws Exception {
        for (byte[] part : parts) {
            peer.getOutputStream().write(part);
            peer.getOutputStream().flush();
            // The pause makes it likely that each part reaches the client as its own read, so
            // reassembly across reads gets tested.
            Thread.sleep(100);
        }
    }

    private byte[] serverReads(int count) throws IOException {
        byte[] bytes = new byte[count];
        // Blocks until exactly count bytes have come, or throws at end of stream.
        new DataInputStream(peer.getInputStream()).readFully(bytes);
        return bytes;
    }

    /** A binary frame: little-endian length, four 4-byte header fields, then content. */
    private static byte[] binaryFrame(int contentLength) {
        // The length field counts the whole frame including itself, e.g. binaryFrame(4) is 24
        // bytes starting 24, 0, 0, 0.
        ByteBuffer frame = ByteBuffer.allocate(20 + contentLength).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(20 + contentLength).putInt(11).putInt(12).putInt(13).putInt(14);
        // Content bytes count up from 0 and wrap past 127 because of the byte cast.
        for (int i = 0; i < contentLength; i++) frame.put((byte) i);
        return frame.array();
    }

    private static byte[] concat(byte[]... parts) {
        // The buffer is sized to the sum of all part lengths, so the array returned has no spare
        // bytes.
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) all.put(part);
        return all.array();
    }

    @Test
    public void sendMessageUsesTheStringLayoutAndWriteSendsRawBytes() throws Exception {
        connect(true, false);

        client.sendMessage(3, 4, "{}");
        // String layout: a big-endian length counting the two id bytes plus content (2 + 2 = 4),
        // then controller 3, request 4, then the text.
        assertArrayEquals(new byte[]{0, 0, 0, 4, 3, 4, '{', '}'}, serverReads(8));
        // write sends the bytes as given, with no framing.
        client.write(new byte[]{9, 8, 7});
        assertArrayEquals(new byte[]{9, 8, 7}, serverReads(3));
    }

    @Test
    public void aRefusedPortReachesTheConnectErrorListenerOnlyAndCloseThenFailsAsAnIOException() throws Exception {
        int port = server.getLocalPort();
        // With the server closed, connecting to its port is refused.
        server.close();

        client.connect(HOST, port, true, false);
        assertTrue(((String) next()).startsWith("connect error: "));
        // The refusal fires no other listener, not even the connected one.
        assertNull(events.poll());

        // Closing after a failed connect throws, yet the connection listener still reports false.
        assertThrows(IOException.class, client::close);
        assertEquals(false, next());
    }

    @Test
    public void stringFramesReachTheJsonListenerWholeOrSplit() throws Exception {
        connect(true, false);

        // hello's length 7 is 1 + 1 + 5; split's length 6 is 2 + 4, and it is sent as 8 bytes
        // (header and "wi") then "n!".
        byte[] hello = {0, 0, 0, 7, 1, 2, 'h', 'e', 'l', 'l', 'o'};
        byte[] split = {0, 0, 0, 6, 5, 6, 'w', 'i', 'n', '!'};
        serverWrites(hello, Arrays.copyOfRange(split, 0, 8), Arrays.copyOfRange(split, 8, 10));

        // Each string frame becomes a JSON object with controllerId, requestId and content.
        JSONObject first = new JSONObject((String) next());
        assertEquals(1, first.getInt("controllerId"));
        assertEquals(2, first.getInt("requestId"));
        assertEquals("hello", first.getString("content"));
        JSONObject second = new JSONObject((String) next());
        assertEquals(5, second.getInt("controllerId"));
        assertEquals("win!", second.getString("content"));
    }

    @Test
    public void fixedFramesReachTheDataListenerWhole() throws Exception {
        connect(true, true);

        // Here the length field, 12, counts the whole frame including itself, and the data
        // listener gets all 12 bytes, header included; the second copy is sent split after byte 9.
        byte[] frame = {0, 0, 0, 12, 1, 0, 2, 'a', 'b', 'c', 'd', 'e'};
        serverWrites(frame, Arrays.copyOfRange(frame, 0, 9), Arrays.copyOfRange(frame, 9, 12));

        assertArrayEquals(frame, (byte[]) next());
        assertArrayEquals(frame, (byte[]) next());
    }

    @Test
    public void binaryFramesSplitInsideTheFourthHeaderFieldReachTheDataListenerWhole() throws Exception {
        connect(false, false);

        // 3055 + 17 bytes fill the client's 3072-byte read: it ends inside the 20-byte frame's
        // fourth header field.
        byte[] first = binaryFrame(3035), empty = binaryFrame(0), last = binaryFrame(4);
        // All three frames go in one write, so the frame boundaries must be found from their
        // length fields.
        serverWrites(concat(first, empty, last));

        assertArrayEquals(first, (byte[]) next());
        // A frame with no content still arrives as its 20 header bytes.
        assertArrayEquals(empty, (byte[]) next());
        assertArrayEquals(last, (byte[]) next());
    }

    @Test
    public void aLengthBelowTheMinimumReachesTheReadErrorListener() throws Exception {
        connect(false, false);

        // A little-endian length of 19 is below the 20 bytes a binary frame's header needs.
        serverWrites(new byte[]{19, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4});

        assertEquals("read error: Invalid frame length: 19", next());
    }

    @Test
    public void shutdownOutputEndsTheServersStreamWhileFramesStillArrive() throws Exception {
        connect(true, false);

        // Half-closes only the sending side: the server sees end of stream while the client keeps
        // reading.
        client.shutdownOutput();
        assertEquals(-1, peer.getInputStream().read());
        serverWrites(new byte[]{0, 0, 0, 4, 1, 2, 'o', 'k'});
        assertEquals("ok", new JSONObject((String) next()).getString("content"));
    }

    @Test
    public void closeTellsTheConnectionListenerAndEndsTheServersStream() throws Exception {
        connect(true, false);

        // close reports false to the connection listener and ends the server's input stream.
        client.close();
        assertEquals(false, next());
        assertEquals(-1, peer.getInputStream().read());
    }
}
