package externalInterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TelnetServerTest {

    @BeforeAll
    static void start() {
        System.setProperty(TelnetServer.PORT_SETTING, "0"); // any free port
        assertTrue(TelnetServer.start());
    }

    @AfterAll
    static void stop() {
        TelnetServer.shutdown();
        System.clearProperty(TelnetServer.PORT_SETTING);
    }

    /** Sends one command and reads its reply up to the final ">". */
    private static String send(Socket socket, String command) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        InputStream in = socket.getInputStream();
        StringBuilder sb = new StringBuilder();
        while (!(sb.toString().endsWith("\r\n>") || sb.toString().equals(">"))) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            sb.append((char) b);
        }
        return sb.toString();
    }

    @Test
    void clientGetsTheReplyOfItsCommand() throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), TelnetServer.getPort())) {
            socket.setSoTimeout(5000);
            String reply = send(socket, "$help \"$report status\"");
            assertTrue(reply.startsWith("Command: $report status\r\nDescription: "), reply);
            String index = send(socket, "$help");
            assertTrue(index.contains("$stream import ~ "), index);
        }
    }

    @Test
    void malformedCommandsGetTheParserError() throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), TelnetServer.getPort())) {
            socket.setSoTimeout(5000);
            assertEquals("Fail: Too many arguments specified\r\nExpected 0 arguments but received 1\r\n>",
                    send(socket, "$report status now"));
            assertEquals("Fail: Command did not process correctly\r\nUnknown argument name colour\r\n>",
                    send(socket, "$report generate /tmp/r colour=red"));
            assertEquals("Fail: Missing argument\r\nArgument directory must be given\r\n>",
                    send(socket, "$report generate"));
            assertTrue(send(socket, "$stream export x").startsWith("Fail: Unknown command\r\n"));
        }
    }

    @Test
    void aQuotedNamedValueEndsAtItsFirstSpace() throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), TelnetServer.getPort())) {
            socket.setSoTimeout(5000);
            String index = send(socket, "$help \"command=all x\"");
            assertTrue(index.contains("$stream import ~ "), index);
        }
    }
}
