package oracle.dbtools.plusplus.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.Session;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A local port forward through an sshd-core server on loopback to an echo server, logged in with a password and
 * with a key file whose passphrase is asked through the console; ~/.ssh/known_hosts holds the server's key for
 * localhost.
 */
class SSHConnectionTest {
    /**
     * One key pair serves both the server's public-key check and the encrypted key file written in
     * the key-file test, so that file logs in only because both sides use this pair.
     */
    private static KeyPair userKey;
    private static SshServer sshd;
    private static ServerSocket echo;
    private static String home;
    @TempDir
    static Path userHome;

    @BeforeAll
    static void start() throws Exception {
        // Points the home directory at a temp dir so ~/.ssh/known_hosts written below is the one
        // consulted; setProperty returns the old value, which stop puts back.
        home = System.setProperty("user.home", userHome.toString());
        userKey = KeyUtils.generateKeyPair(KeyPairProvider.SSH_RSA, 2048);
        sshd = SshServer.setUpDefaultServer();
        // The host must stay "localhost" to match the known_hosts entry and the tunnel's getHost
        // assertion.
        sshd.setHost("localhost");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any user name is accepted; only the password "tiger" passes.
        sshd.setPasswordAuthenticator((user, password, session) -> password.equals("tiger"));
        sshd.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, userKey.getPublic()));
        // Lets the server open the channels a local port forward asks for.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        // Written only after start, because the port and the host key are read from the running
        // server. The port is not 22, so the entry takes the bracketed "[localhost]:port" form.
        Files.writeString(Files.createDirectories(userHome.resolve(".ssh")).resolve("known_hosts"), "[localhost]:"
                + sshd.getPort() + " " + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator()
                        .next().getPublic()) + "\n");
        // Port 0 takes any free port; tests read it back through getLocalPort.
        echo = new ServerSocket(0);
        // Serves one connection at a time and echoes until the client closes its side. The loop
        // ends when accept throws, which closing the socket in stop brings about.
        Thread echoes = new Thread(() -> {
            while (true) {
                try (Socket socket = echo.accept()) {
                    socket.getInputStream().transferTo(socket.getOutputStream());
                } catch (IOException e) {
                    return;
                }
            }
        });
        // A daemon thread, so a blocked accept cannot keep the JVM alive after the tests.
        echoes.setDaemon(true);
        echoes.start();
    }

    @AfterAll
    static void stop() throws IOException {
        echo.close();
        sshd.stop(true);
        // Restores the home directory saved in start, so later tests see the real one.
        System.setProperty("user.home", home);
    }

    @Test
    void passwordLoginForwardsALocalPort() throws IOException {
        ScriptRunnerContext ctx = new ScriptRunnerContext();
        // No key file is given for a password login. Local port 0 in "0:localhost:port" lets the
        // tunnel take any free port, which the helper reads back.
        SSHConnection ssh = new SSHConnection(ctx, SSHConnection.ConnType.PASSWORD, "localhost", "scott", null,
                String.valueOf(sshd.getPort()), "0:localhost:" + echo.getLocalPort(), "tiger");
        assertTrue(ssh.connect());
        tunnelCarriesBytesUntilDisconnect(ssh, "scott");
    }

    @Test
    void aServerWhoseKeyKnownHostsDoesNotHoldIsRefused() throws IOException {
        // This server takes any password, so the only thing that can refuse it is the host-key
        // check: its key and port appear nowhere in known_hosts.
        SshServer stranger = SshServer.setUpDefaultServer();
        stranger.setHost("localhost");
        stranger.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        stranger.setPasswordAuthenticator((user, password, session) -> true);
        stranger.start();
        try {
            SSHConnection ssh = new SSHConnection(new ScriptRunnerContext(), SSHConnection.ConnType.PASSWORD,
                    "localhost", "scott", null, String.valueOf(stranger.getPort()),
                    "0:localhost:" + echo.getLocalPort(), "tiger");
            assertFalse(ssh.connect());
            assertFalse(ssh.isConnected());
        } finally {
            stranger.stop(true);
        }
    }

    @Test
    void keyFileAsksItsPassphraseThroughTheConsole(@TempDir Path dir) throws Exception {
        Path keyFile = dir.resolve("id_rsa");
        OpenSSHKeyEncryptionContext encryption = new OpenSSHKeyEncryptionContext();
        encryption.setPassword("s3cret");
        encryption.setCipherType("256");
        try (OutputStream out = Files.newOutputStream(keyFile)) {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(userKey, "hr", encryption, out);
        }
        // setPosixFilePermissions throws UnsupportedOperationException on a file system without
        // POSIX attributes, so this test needs one.
        Files.setPosixFilePermissions(keyFile, PosixFilePermissions.fromString("rw-------"));
        // The queued console line answers the passphrase prompt, so the password argument is null.
        try (Session s = new Session().console("s3cret\n")) {
            SSHConnection ssh = new SSHConnection(s.ctx, SSHConnection.ConnType.KEYFILE, "localhost", "hr",
                    keyFile.toString(), String.valueOf(sshd.getPort()), "0:localhost:" + echo.getLocalPort(), null);
            assertTrue(ssh.connect());
            // The typed passphrase is echoed masked, one asterisk per character: "s3cret" gives
            // six.
            assertTrue(s.terminal().contains("Enter passphrase for key '" + keyFile + "' ******"), s.terminal());
            tunnelCarriesBytesUntilDisconnect(ssh, "hr");
        }
    }

    /**
     * Checks the tunnel's reported endpoints, sends bytes through it, then checks that disconnect
     * tears it down.
     */
    private static void tunnelCarriesBytesUntilDisconnect(SSHConnection ssh, String user) throws IOException {
        TunnelDescriptor tunnel = ssh.getSession();
        assertEquals("localhost", tunnel.getHost());
        assertEquals(user, tunnel.getUserName());
        assertEquals("localhost", tunnel.getRemoteHost());
        assertEquals(echo.getLocalPort(), tunnel.getRemotePort());
        int port = tunnel.getLocalPort();
        try (Socket socket = new Socket("localhost", port)) {
            socket.getOutputStream().write("ping\n".getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            // "ping\n" is 5 bytes, so readNBytes(5) returns as soon as the whole echo is back and
            // does not wait for end of stream.
            assertEquals("ping\n", new String(in.readNBytes(5), StandardCharsets.UTF_8));
        }
        ssh.disconnect();
        assertFalse(ssh.isConnected());
        assertNull(ssh.getSession());
        // After disconnect nothing listens on the forwarded port any more, so a new connection is
        // refused.
        assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
    }
}
