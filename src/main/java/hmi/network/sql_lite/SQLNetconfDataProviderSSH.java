package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;

import hmi.dom.base.XmlDocHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Map;

/**
 * MOPS requests over NETCONF on an SSH "netconf" subsystem (port 830 by default): the same rpc
 * documents the MOPS provider posts over HTTP, carried by a NetconfClientChannel. Like jdbc:ssh
 * the host key is not checked, so the URL must carry DISABLE_SECURITY=true.
 */
@GwtIncompatible
class SQLNetconfDataProviderSSH extends SQLSyncMopsDataProvider {

    static final int NETCONF_SSH_PORT = 830;

    SQLNetconfDataProviderSSH(XmlDocHelper xmlDocHelper, String host, Integer port, String user, byte[] password, Map<String, Object> propInfo) throws SQLException, IOException {
        // A null port falls back to 830. The channel is built before super, so the provider never
        // exists without one.
        super(connect(host, port == null ? NETCONF_SSH_PORT : port, user, password, propInfo), xmlDocHelper, propInfo);
    }

    private static NetconfClientChannel connect(String host, int port, String user, byte[] password, Map<String, Object> propInfo) throws SQLException, IOException {
        // This runs before any socket is opened, because the verifier below accepts every host
        // key.
        MibConnection.checkSecurity(MibConnection.getDisableSecurityConfiguration(propInfo));
        final Connection connection = new Connection(host, port);
        try {
            final int timeout = MibConnection.getConnectTimeoutSec(propInfo);
            connection.connect((String hostname, int p, String algorithm, byte[] key) -> true, timeout, timeout);
            // The password bytes become a String in the platform's default charset.
            if (!connection.authenticateWithPassword(user, new String(password))) {
                // SQLState 28000 marks a rejected login, and the message stays empty.
                throw new SQLInvalidAuthorizationSpecException("", MibConnection.STATE_28000);
            }
            final Session session = connection.openSession();
            session.startSubSystem("netconf");
            // The close action ends the session first and then the SSH connection, so closing the
            // channel frees both.
            return new NetconfClientChannel(session.getStdout(), session.getStdin(), () -> {
                session.close();
                connection.close();
            });
        } catch (IOException | SQLException ex) {
            // A setup step that fails closes the connection before rethrowing, so no socket is
            // left open.
            connection.close();
            throw ex;
        }
    }
}
