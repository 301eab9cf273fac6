/*
 * Tests the SNMP-over-HTTP session handler's login against a local device HTTP server, and the
 * parsing of that server's connection-info reply. The first test logs in through the channel with
 * the right password, then directly with a truncated one. The second feeds
 * ConnectionInfo.parseHttpContent three replies: XML under the wrong root element, an access value
 * of "yes", and plain text.
 */
package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.tunnel.ConnectionInfo;
import hmi.network.http.tunnel.HttpClientChannel;

import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.DeviceHttpServer;

class SnmpOverHttpClientAuthenticatorTest
{
    @Test
    void loginGivesAccessAndUserNameOrReportsRefusal() throws Exception
    {
        try (DeviceHttpServer server = new DeviceHttpServer("admin", "p&ss=word")) {
            HttpClientChannel channel = MopsClientAuthenticatorTest.connect(server);
            // The password holds '&' and '=', and the login must carry them through unchanged for
            // the access map at the next assertion to be "true".
            channel.setSessionHandler(new SnmpOverHttpClientAuthenticator(channel, new AuthenticationScheme("admin", "p&ss=word".getBytes())));
            SyncCallback<Map<String, String>> login = new SyncCallback<>();
            channel.login(login);
            login.run();
            assertEquals(Map.of("access", "true", "username", "admin"), login.getResult());
            // A second authenticator on the same channel, with a shorter password, reports the
            // refusal in its returned map as access "false" rather than throwing.
            Map<String, String> refused = new SnmpOverHttpClientAuthenticator(channel, new AuthenticationScheme("admin", "p&ss".getBytes())).login();
            assertEquals("false", refused.get("access"));
        }
    }

    @Test
    void refusesRepliesThatAreNoConnectionInfo()
    {
        XmlJavaDocHelper docHelper = new XmlJavaDocHelper();
        assertThrows(ValidateException.class, () -> ConnectionInfo.parseHttpContent(docHelper, "<html><access>true</access></html>"));
        assertThrows(ValidateException.class, () -> ConnectionInfo.parseHttpContent(docHelper, "<connectionInfo><access>yes</access></connectionInfo>"));
        // Text that is not XML fails at parsing with ParseException, whereas the well-formed
        // replies above fail at validation with ValidateException.
        assertThrows(ParseException.class, () -> ConnectionInfo.parseHttpContent(docHelper, "Not Found"));
    }
}
