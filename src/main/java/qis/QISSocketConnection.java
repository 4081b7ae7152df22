package qis;

import IOCommand.CmdStruct;

import application.userMessages.UserMessageDialog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the socket connection for QIS.
 * It keeps a single socket open and reopens it when a command finds it closed.
 */
public class QISSocketConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(QISSocketConnection.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("CommandResponseLogger");

    // Constants
    private static final int RECEIVE_BUFFER_SIZE = 131072;
    /**
     * All timeouts are in milliseconds.
     */
    private static final int LOCK_TIMEOUT_MILLIS = 2000;
    private static final int CONNECT_TIMEOUT_MILLIS = 2000;
    /**
     * Each read blocks for at most 2000 ms and then throws SocketTimeoutException.
     */
    private static final int SO_TIMEOUT = 2000;

    /**
     * One fair permit serialises all commands on the shared socket and streams, and waiting
     * callers are served in arrival order.
     */
    private final Semaphore cmdLock = new Semaphore(1, true);
    private final String host;
    private final int port;
    /**
     * Volatile so a thread checking socketIsOpen sees a socket replaced or cleared by another
     * thread.
     */
    private volatile Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Reused for every readTCP call, so one call returns at most 4096 bytes.
     */
    private final byte[] readBytes;
    /**
     * Shared by every bulk read and reset at the start of each.
     */
    private final ByteArrayOutputStream readByteArrayOutputStream;
    private boolean valid = false;


    public QISSocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
        this.readBytes = new byte[4096];
        this.readByteArrayOutputStream = new ByteArrayOutputStream(100000);
    }

    /**
     * Initial connect: passes false so no reconnection dialog is shown.
     */
    public boolean connect(){
        return openSocket(false);
    }

    /**
     * Clearing the fields makes the next command reopen the socket.
     */
    public void forceClose() {
        LOGGER.debug("Closing QIS socket");
        if (socket != null){
            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.error("Error while closing socket", e);
            }
        }
        socket = null;
        inputStream = null;
        outputStream = null;
    }

    public boolean socketIsOpen(){
        return (socket != null && socket.isConnected() && !socket.isClosed());
    }

    // Sends a text command and collects its response lines
    public void executeCommand(CmdStruct cmd) {

        // Acquire the command lock, then open the socket if required
        boolean acquiredLock;
        // Waits up to 2000 ms. On timeout or interrupt the command is dropped and cmd.response is
        // left unchanged.
        try {
            acquiredLock = cmdLock.tryAcquire(LOCK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOGGER.error("Failed to acquire command lock for cmd "+cmd.command, e);
            return;
        }
        if (!acquiredLock) {
            LOGGER.error("Failed to acquire command lock for cmd "+cmd.command);
            return;
        }

        try{

            boolean socketIsOpen = openSocket(true);
            // The finally block still releases the lock on this early return.
            if (!socketIsOpen) return;

            try {
                doTextCommand(cmd);
                if (cmd.response.isEmpty())
                    LOGGER.error("Error: Send Packet 0 Length Response (" + cmd.command + ")");
            } catch (IOException e) {
                LOGGER.error("Error: Send Packet Fail (" + cmd.command + ")", e);
                forceClose();
            }
        } catch (NullPointerException e) {
            LOGGER.error("Failed to execute cmd " + cmd.command, e);
        } finally {
            // No matter what, release the lock
            cmdLock.release();
        }

        // Logged after the lock is released, so formatting does not hold up other commands.
        if (!cmd.response.isEmpty() && CMD_LOGGER.isInfoEnabled()) {
            CMD_LOGGER.info("\nSent:\n{}\nReceived:\n{}", cmd.command, String.join("\n", cmd.response));
        }
    }

    public void executeBulkDataCommand(CmdStruct cmd) {
        // Acquire the command lock, then open the socket if required
        boolean acquiredLock;
        try {
            acquiredLock = cmdLock.tryAcquire(LOCK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOGGER.error("Failed to acquire command lock for cmd "+cmd.command, e);
            return;
        }
        if (!acquiredLock) {
            LOGGER.error("Failed to acquire command lock for cmd "+cmd.command);
            return;
        }

        try {
            boolean socketIsOpen = openSocket(true);
            if (!socketIsOpen) return;

            try {
                doBulkDataCommand(cmd);
            } catch (IOException e) {
                LOGGER.error("Send Packet Fail ({})", cmd.command, e);
                // On failure the caller receives a failure line followed by ">", the same line
                // that ends a text reply.
                cmd.addReplyStr("Send Packet Fail\n\r");
                cmd.addReplyStr(">");
                forceClose();
            }
        } finally {
            cmdLock.release();
        }

    }

    /**
     * Attempts to open a connection to QIS.
     *
     * @param warnOnReconnect Whether we already expected to be connected to QIS before this. Should be 'true' for reconnects.
     * @return Whether the socket is opened successfully
     */
    private boolean openSocket(boolean warnOnReconnect) {

        // An already open socket is reused, and valid keeps its earlier value.
        if (socketIsOpen()) return true;

        // valid becomes true only after a non-empty handshake on this open.
        valid = false;

        LOGGER.info("Opening QIS socket");

        // Try to open the socket and connect
        final List<Exception> connectionExceptions = new ArrayList<>();
        int maxAttempts = 4;
        // Four attempts with sleeps of 0, 500 and 1000 ms between them, and none after the last.
        // That adds 1500 ms on top of up to 2000 ms per connect.
        for(int attempt = 0; attempt < maxAttempts; attempt++){
            try{

                // A fresh socket is made for each attempt. A receive buffer above 64 KB must be
                // set before connect to take effect.
                socket = new Socket();
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
                socket.setReuseAddress(true);
                socket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);

                SocketAddress address = new InetSocketAddress(host, port);
                socket.connect(address, CONNECT_TIMEOUT_MILLIS);

                socket.setSoTimeout(SO_TIMEOUT);
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

            }catch(IOException e){
                LOGGER.warn("Exception while attempting to connect to QIS on attempt " + attempt);
                connectionExceptions.add(e);
            }

            // now wait for the 'hello' string from QIS
            if (socketIsOpen()){
                try{
                    String firstString = readTCP();
                    if (firstString != null) {
                        LOGGER.info("Handshake string from QIS " + firstString);
                        if (!firstString.isEmpty()){
                            valid = true;
                        }
                    }
                }catch (IOException e){
                    LOGGER.error("Failed to read handshake from QIS", e);
                    forceClose();
                    // A handshake read failure, including the 2000 ms timeout, returns at once
                    // with no further attempts.
                    return false;
                }

                LOGGER.debug("Successfully connected to QIS");
                if (warnOnReconnect){
                    LOGGER.warn("A reconnection to QIS was required when a connection was expected to already be open");
                    String content = "The QIS connection was lost and reestablished.";
                    content += "\n";
                    content += "This may have caused QPS to not accurately reflect the device state.";
                    content += "\n";
                    content += "You may want to consider restarting Elsano Power Studio.";
                    UserMessageDialog.showWarning("QIS Reconnection", content);
                }
                return true;
            }

            // Attempt failed
            LOGGER.warn("QIS connection attempt " + attempt + " failed");

            // Wait before trying again
            if (attempt < maxAttempts - 1) {
                LOGGER.info("Waiting " + (attempt*500) + " ms before next QIS connection attempt");
                try {
                    // On attempt 0 this sleeps 0 ms. An interrupt is logged and the attempts
                    // continue.
                    Thread.sleep(attempt * 500);
                } catch (InterruptedException e) {
                    LOGGER.error("Interrupted while waiting between QIS connection attempts", e);
                }
            }

        }

        LOGGER.error("Failed to open connection to QIS on all attempts");
        for (Exception connectionException : connectionExceptions) {
            LOGGER.error("Exception caught during connection attempts", connectionException);
        }

        return false;
    }

    private void writeTCP(byte[] buff) throws IOException {
        outputStream.write(buff);
        outputStream.flush();
    }

    /**
     * Returns one read of up to 4096 bytes, decoded with the default charset. Returns null when no
     * bytes arrive or the stream has ended.
     */
    private String readTCP() throws IOException {
        // before calling, make sure you know how many bytes or other condition to break out on
        int bytesRead = inputStream.read(readBytes);
        if(bytesRead > 0) {
            return new String(readBytes, 0, bytesRead);
        }
        return null;
    }

    private void doBulkDataCommand(CmdStruct cmd) throws IOException {

        // remove any line breaks from the command and terminate it with \r\n
        String command = cmd.command.replaceAll("\\R","") + "\r\n";

        // write the command out to socket.
        writeTCP(command.getBytes());

        // read the binary reply into a ByteBuffer
        ByteBuffer byteBuffer = readStreamDataToByteBuffer();
        // A failed read throws, so the command gets the failure reply and the socket is closed.
        if(byteBuffer != null){
            cmd.bBuffer = byteBuffer;
        } else {
            throw new IOException("Failed to read bulk data from QIS");
        }
    }

    /**
     * Masking with 0xFF stops sign extension. For example, {0x01,0,0,0} gives 1 little endian and
     * 16777216 big endian.
     */
    private static int bytesToInt(byte[] bytes, boolean bigEndian) {
        if (bytes == null || bytes.length != 4) {
            throw new IllegalArgumentException("Array must be length 4");
        }

        if (bigEndian) {
            return (bytes[0] & 0xFF) << 24 |
                    (bytes[1] & 0xFF) << 16 |
                    (bytes[2] & 0xFF) << 8 |
                    (bytes[3] & 0xFF);
        }
        return (bytes[3] & 0xFF) << 24 |
                (bytes[2] & 0xFF) << 16 |
                (bytes[1] & 0xFF) << 8 |
                (bytes[0] & 0xFF);
    }

    /**
     * Each header int is taken from a single read. A read returning fewer than 4 bytes fails the
     * whole result with null.
     */
    private ByteBuffer readStreamDataToByteBuffer() {
        // The data is preceded by a header in one of two formats:
        // a first int of 4 followed by perStripe, numStripes and recNum (PPM),
        // or any other first int followed by the total size (PAM).
        // The header and the data are all copied into the returned buffer.

        int totalBytesRead = 0;

        try {

            readByteArrayOutputStream.reset();

            byte[] nextIntBytes = new byte[4];
            int bytesRead;

            // First, read the header int (little endian) which selects the format

            bytesRead = inputStream.read(nextIntBytes);
            if (bytesRead != 4) {
                LOGGER.error("Failed to read expected 4 bytes for header integer");
                return null;
            }

            totalBytesRead += bytesRead;
            readByteArrayOutputStream.write(nextIntBytes);
            // Only this first int is little endian. The remaining header ints are read big endian.
            int headerInt = bytesToInt(nextIntBytes, false);
            int expectedData;
            if (headerInt != 4) {
                // PAM: one more int holding the total size including the 8 header bytes

                bytesRead = inputStream.read(nextIntBytes);
                if (bytesRead != 4) {
                    LOGGER.error("Failed to read expected 4 bytes for expected size integer");
                    return null;
                }

                totalBytesRead += bytesRead;
                // The size counts the 8 header bytes. For example, 108 leaves 100 data bytes.
                expectedData = bytesToInt(nextIntBytes, true) - 8;
                readByteArrayOutputStream.write(nextIntBytes);

                LOGGER.trace("PAM headerInt: {}, expectedData (after -8 adjustment): {}", headerInt, expectedData);

            } else {
                // PPM: three more ints describing the record layout

                bytesRead = inputStream.read(nextIntBytes);
                if (bytesRead != 4) {
                    LOGGER.error("Failed to read expected 4 bytes for perStripe integer");
                    return null;
                }

                int perStripe = bytesToInt(nextIntBytes, true);
                readByteArrayOutputStream.write(nextIntBytes);
                totalBytesRead += bytesRead;

                bytesRead = inputStream.read(nextIntBytes);
                if (bytesRead != 4) {
                    LOGGER.error("Failed to read expected 4 bytes for numStripes integer");
                    return null;
                }

                int numStripes = bytesToInt(nextIntBytes, true);
                readByteArrayOutputStream.write(nextIntBytes);
                totalBytesRead += bytesRead;

                bytesRead = inputStream.read(nextIntBytes);
                if (bytesRead != 4) {
                    LOGGER.error("Failed to read expected 4 bytes for recNum integer");
                    return null;
                }

                int recNum = bytesToInt(nextIntBytes, true);
                readByteArrayOutputStream.write(nextIntBytes);
                totalBytesRead += bytesRead;

                // For example, 10 per stripe and 5 stripes give 200 bytes. A product beyond int
                // range may wrap around.
                expectedData = perStripe * numStripes * Integer.BYTES;

                LOGGER.trace("PPM headerInt: {}, perStripe: {}, numStripes: {}, recNum: {}, expectedData: {}", headerInt, perStripe, numStripes, recNum, expectedData);

            }

            // A negative length returns null before any data is read.
            if (expectedData < 0) {
                LOGGER.error("Expected data length is negative: " + expectedData);
                return null;
            }

            if (expectedData != 0){
                // if we have expected data, now we read it

                int dataBytesRead = 0;
                // Reads until the whole body is in. A read that waits past SO_TIMEOUT throws, so
                // the caller gets null.
                while(dataBytesRead < expectedData) {

                    int nextReadSize = expectedData - dataBytesRead;
                    byte[] data = new byte[nextReadSize];

                    bytesRead = inputStream.read(data);
                    if (bytesRead == -1) {
                        LOGGER.error("End of stream reached while trying to read bulk data from QIS, expectedData: " + expectedData + ", dataBytesRead: " + dataBytesRead);
                        // Caught by the catch below, so the caller gets null.
                        throw new IllegalStateException("End of stream reached while trying to read bulk data from QIS");
                    }

                    dataBytesRead += bytesRead;
                    LOGGER.trace("Read {} bytes of expected {}", nextReadSize, expectedData);

                    if (dataBytesRead != expectedData) {
                        LOGGER.debug("Failed to read expected " + nextReadSize + " bytes in one operation but only read " + bytesRead + " bytes.");
                        // Trimmed to the bytes actually read, so unread zero bytes are not
                        // appended.
                        data = Arrays.copyOf(data, bytesRead);
                    }

                    readByteArrayOutputStream.write(data);
                    totalBytesRead += bytesRead;
                }

            }

            ByteBuffer wrapped = ByteBuffer.wrap(readByteArrayOutputStream.toByteArray());
            // totalBytesRead equals the bytes written, so the limit matches the array length.
            wrapped.limit(totalBytesRead);
            return wrapped;

        } catch (Exception e) {
            LOGGER.error("Exception during read stream", e);
            return null;
        }

    }

    /**
     * Collects reply chunks into cmd.response until a line starting with '>' arrives or a read
     * fails.
     */
    private void doTextCommand(CmdStruct cmd) throws IOException{
        // remove any line breaks from the command and terminate it with \r\n
        String command = cmd.command.replaceAll("\\R","") + "\r\n";

        // we may read multiple response lines back - using a string builder
        StringBuilder textIOSB = new StringBuilder();
        String str;
        boolean replyDone = false;

        // write the command out to socket.
        writeTCP(command.getBytes());

        // now, begin reading TCP lines back.  We are expecting either individual values back, or the
        // text >/n/r to appear representing the 'end' of a command.  We must stop reading when one of these happens.
        do{

            try{
                // clear the string builder to prepare for a new command
                textIOSB.setLength(0);

                // keep reading until a chunk ends with '>' or "\r\n"; an ended stream (null) closes
                // the socket, so the next command reconnects, and ends the reply
                do{
                    str = readTCP();
                    if(str == null) { forceClose(); throw new EOFException("QIS closed the connection"); }
                    if(str != null) textIOSB.append(str);
                }while(str == null || (!str.endsWith(">") && !str.endsWith("\r\n")));


            }catch (IOException e){
                LOGGER.error("Exception during doTextCommand", e);
                forceClose();
                // a read failure (e.g. SocketTimeout) ends the reply
                replyDone = true;

            }

            // if the reply isnt done then we push the lines into our response list from the cmd and go around
            // again for another reply chunk
            if(!replyDone){

                // split the string builder into lines and add each to the cmd
                String[] textStr = textIOSB.toString().split("\\R");
                if(textStr.length == 0){
                    // nothing but line breaks was read - treat the reply as done
                    replyDone = true;
                    continue;
                }

                // skip empty lines before the first response line; a line starting with '>' ends the reply
                for (String s : textStr) {
                    // Empty lines before the first response line are dropped; later empty lines
                    // are kept.
                    if ((!cmd.response.isEmpty() || !s.isEmpty())) cmd.addReplyStr(s);
                    // The '>' line is added first. Any lines after it in the same chunk are
                    // ignored.
                    if (s.startsWith(">")) {
                        replyDone = true;
                        break;
                    }
                }
            }

        }while(!replyDone);

    }

    /**
     * True only after a non-empty handshake on the most recent open.
     */
    public boolean isValid () { return valid; }

}
