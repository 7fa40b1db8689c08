/*
 * Opens an SSH session through one shared, already started SSHD client, authenticates it, and sets
 * up a single local port forward that a TunnelDescriptor describes. The connect method runs these
 * steps in order: it parses the port, installs the passphrase and prompt handlers from SSHConsole,
 * adds an optional key file and a preset password, authenticates, and then forwards. It returns
 * true only when a tunnel was created; otherwise it closes the session. The session and
 * sessionDescriptor fields are shared by connect, getSession and disconnect.
 */
package oracle.dbtools.plusplus.ssh;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.keys.ClientIdentitiesWatcher;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;

public class SSHConnection {

    /**
     * Milliseconds (15 000) that both the connect and the authentication waits use before failing.
     */
    private static final int TIMEOUT = 15 * 1000;
    ConnType m_type;
    String m_host;
    String m_user;
    String m_identityFile;
    String m_basePort;
    String m_portForward;
    String m_password;
    ClientSession session;
    ScriptRunnerContext m_ctx;

    /**
     * Holder for the process-wide client: class initialisation builds INSTANCE and then starts it,
     * so every SSHConnection reuses one running client.
     */
    private final static class Client {

        final static Client INSTANCE = new Client();

        static {
            INSTANCE.start();
        }

        private final SshClient sshClient;

        private Client() {
            sshClient = SshClient.setUpDefaultClient();
            // a server is trusted only with the key that ~/.ssh/known_hosts holds for it
            sshClient.setServerKeyVerifier(new DefaultKnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE));
        }

        private void start() {
            sshClient.start();
        }

        public SshClient getClient() {
            return sshClient;
        }
    }

    /**
     * A null host yields an address carrying only the port.
     */
    private static SshdSocketAddress createAddress(String host, int port) {
        return host != null ? new SshdSocketAddress(host, port) : new SshdSocketAddress(port);
    }

    public enum Result {
        CONNECTED, NOTCONNECTED, ERROR
    }

    public enum ConnType {
        NONE, PASSWORD, KEYFILE
    }

    public SSHConnection(ScriptRunnerContext ctx, ConnType type, String host, String user, String identity,
                         String basePort, String portf, String pass) {
        m_ctx = ctx;
        m_type = type;
        m_host = host;
        m_user = user;
        m_identityFile = identity;
        m_basePort = basePort;
        m_portForward = portf;
        m_password = pass;
    }

    public boolean connect() {
        SshClient client = Client.INSTANCE.getClient();
        SSHConsole console = new SSHConsole(m_ctx);
        try {
            int port = 22;
            // A null or non-numeric port keeps 22; for example "2222" gives 2222 and "abc" gives
            // 22.
            try {port = Integer.parseInt(m_basePort);}catch(NumberFormatException nfe){}
            System.out.println("Using port:" + port);
            // This is set on the shared client, so each connect replaces the passphrase prompt
            // used by the key loading that follows.
            client.setFilePasswordProvider(console.getPasswordProvider());
            session = client.connect(m_user, m_host, port).verify(TIMEOUT).getSession();
            // Only a non-empty path adds a key identity, loaded with the client's identity loader
            // and passphrase provider.
            if (m_identityFile != null && !m_identityFile.equals("")) {
                File f = new File(m_identityFile);
                ClientIdentitiesWatcher ciw = new ClientIdentitiesWatcher(
                        Collections.singletonList(f.toPath()),
                        client::getClientIdentityLoader,
                        client::getFilePasswordProvider, true);
                session.setKeyIdentityProvider(ciw);

            }
            session.setUserInteraction(console.getUserInteraction());
            // Each time a password is requested, the user is prompted with "Password for <user>"
            // through the interaction installed above.
            session.setPasswordIdentityProvider(() -> Arrays
                    .asList(session.getUserInteraction().getUpdatedPassword(session,
                            "Password for " + session.getUsername(), "")));
            // A preset non-empty password is offered in addition to the prompt.
            if (null != m_password && m_password.length() > 0) {
                session.addPasswordIdentity(m_password);
            }

            session.auth().verify(TIMEOUT);
            sessionDescriptor = null;
            // The forward spec must split into exactly three parts,
            // "localPort:remoteHost:remotePort", for example "1521:db:1521". A null spec or
            // "1521:db" leaves sessionDescriptor null, and the session is closed below.
            if (m_portForward != null && m_portForward.split(":").length == 3) {
                String[] parts = m_portForward.split(":");
                int lport = Integer.parseInt(parts[0]);
                String rhost = parts[1];
                int rport = Integer.parseInt(parts[2]);

                SshdSocketAddress remoteAddress = createAddress(rhost, rport);
                // Binds local port lport and forwards it through the session to rhost:rport; the
                // returned bind address becomes the descriptor's local side.
                SshdSocketAddress bindAddress = session.startLocalPortForwarding(new SshdSocketAddress(lport), remoteAddress);

                if (bindAddress != null) {
                    sessionDescriptor = new TunnelDescriptor(m_host, m_user, bindAddress, remoteAddress);
                }
            }

            // A session without a tunnel is not kept: authentication alone does not count as
            // success.
            if (sessionDescriptor == null) {
                disconnect();
                return false;
            }

            return true;
        } catch (IOException | NumberFormatException e) {
            m_ctx.write(e.getLocalizedMessage()+"\n");
            disconnect();
            return false;
        }
    }

    public boolean isConnected() {
        return (session != null && session.isOpen());
    }

    TunnelDescriptor sessionDescriptor;

    public TunnelDescriptor getSession() {
        return sessionDescriptor;
    }

    /**
     * Clears the session and the descriptor only while the session is open; a session that has
     * already closed stays referenced.
     */
    public void disconnect() {
        if (isConnected()) {
            session.close(false);
            session = null;
            sessionDescriptor = null;
        }
    }

}
