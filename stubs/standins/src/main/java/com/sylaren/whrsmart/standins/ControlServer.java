package com.sylaren.whrsmart.standins;

import com.cn.ralrivia.commonutils.ByteArrayUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the control server that relays between phones and devices: plain, on loopback, one
 * port for TCP and one for TLS (its key pair in control_server.p12, which the client's trust store
 * trusts). It speaks NettyClient's framing (a 2-byte big-endian length before each frame), answers
 * the heartbeat 'H' with 'H', and reports each command back as that device's state frame: device
 * mode '0', the sender's mac and the command's AES part as it came, so the client decrypts it with
 * the device's own key. The outer layer is the code's own WhrEncryptUtils wrapper.
 */
public class ControlServer implements AutoCloseable {
    /** A command as received: who sent it, for which mac, and its AES part as it came. */
    public static final class Command {
        public final String userId;
        public final String mac;
        public final byte[] aesPart;

        Command(String userId, String mac, byte[] aesPart) {
            this.userId = userId;
            this.mac = mac;
            this.aesPart = aesPart;
        }
    }

    private static final String PASSWORD = "whrsmart";

    private final ServerSocket plain;
    private final ServerSocket tls;
    private final List<Command> commands = new CopyOnWriteArrayList<>();

    public ControlServer() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        plain = new ServerSocket(0, 50, loopback);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = ControlServer.class.getResourceAsStream("/control_server.p12")) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getServerSocketFactory().createServerSocket(0, 50, loopback);
        for (ServerSocket server : new ServerSocket[]{plain, tls}) {
            Thread thread = new Thread(() -> accept(server), "control-server");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public int port() {
        return plain.getLocalPort();
    }

    public int tlsPort() {
        return tls.getLocalPort();
    }

    public List<Command> commands() {
        return commands;
    }

    @Override
    public void close() throws IOException {
        plain.close();
        tls.close();
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket phone = server.accept();
                Thread thread = new Thread(() -> serve(phone), "control-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket phone) {
        try (Socket s = phone) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                if (frame.length == 1 && frame[0] == 'H') {
                    write(out, frame);
                    continue;
                }
                // The client's frame keeps the low two bytes of its own length before the wrapper.
                byte[] message = frame.length > 2 ? WhrEncryptUtils.wrapperDecrypt(ByteArrayUtils.subBytes(frame, 2, frame.length - 2)) : null;
                Command command = message == null || message[0] != '9' ? null : parse(message);
                if (command != null) {
                    commands.add(command);
                    byte[] state = ByteArrayUtils.concat(("0;" + command.mac + ";").getBytes(StandardCharsets.US_ASCII), command.aesPart);
                    write(out, WhrEncryptUtils.wrapperEncrypt(state));
                }
            }
        } catch (IOException e) {
            // the phone went away
        }
    }

    /** A phone's frame: '9', then user id, mac and command type each after a length byte, then the trace id after its length byte, then the AES part. */
    private static Command parse(byte[] message) {
        int p = 1;
        String[] fields = new String[3];
        for (int i = 0; i < 3; i++) {
            int length = message[p] & 0xff;
            fields[i] = new String(message, p + 1, length, StandardCharsets.UTF_8);
            p += 1 + length;
        }
        p += 1 + (message[p] & 0xff);
        return new Command(fields[0], fields[1], ByteArrayUtils.subBytes(message, p, message.length - p));
    }

    private static synchronized void write(DataOutputStream out, byte[] frame) throws IOException {
        out.writeShort(frame.length);
        out.write(frame);
        out.flush();
    }
}
