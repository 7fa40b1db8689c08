/*
 * Immutable record of an established tunnel: the SSH host and user plus the local and remote
 * socket addresses. The port and remote host getters read straight from those addresses.
 */
package oracle.dbtools.plusplus.ssh;

import org.apache.sshd.common.util.net.SshdSocketAddress;

public final class TunnelDescriptor {

    private final String username;
    private final String host;
    private final SshdSocketAddress localAddress;
    private final SshdSocketAddress remoteAddress;

    /**
     * Package-private, so tunnels are created only inside this package, as SSHConnection does
     * after forwarding.
     */
    TunnelDescriptor(String host, String user, SshdSocketAddress local, SshdSocketAddress remote)
    {
        this.host = host;
        username = user;
        localAddress = local;
        remoteAddress = remote;
    }

    public String getHost(){
        return host;
    }

    public String getUserName(){
        return username;
    }

    public int getLocalPort(){
        return localAddress.getPort();
    }
    public String getRemoteHost(){
        return remoteAddress.getHostName();
    }

    public int getRemotePort(){
        return remoteAddress.getPort();
    }
}
