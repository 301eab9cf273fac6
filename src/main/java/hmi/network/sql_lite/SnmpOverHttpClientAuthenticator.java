/*
 * Logs in over an HTTP tunnel channel by posting the user name and password as a URL-encoded form
 * to a fixed login page, then reading one HTTP response from the same channel and parsing its
 * content into connection info. The synchronous login does the whole exchange on the channel. The
 * asynchronous variant runs that same exchange on the calling thread and only defers delivery of
 * the result or failure through the scheduler. Failures at each stage (encoding, sending,
 * receiving, validating, parsing) become LoginException types. The result map holds the keys
 * "access" and "username".
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.ConnectionInfo;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.LoginException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

@GwtIncompatible
public class SnmpOverHttpClientAuthenticator extends ClientChannel.SessionHandler {


  private final HttpClientChannel channel;

  private final AuthenticationScheme authenticationScheme;

  private static final String USER_AGENT_VALUE = "WebInterface";

  private final static String LOGIN_URL = "/base/hmlogin_snmp.html";

  public SnmpOverHttpClientAuthenticator(ClientChannel channel, AuthenticationScheme authenticationScheme) {
    this.authenticationScheme = authenticationScheme;
    // The cast throws ClassCastException at construction if the channel is not an
    // HttpClientChannel.
    this.channel = (HttpClientChannel) channel;
  }

  @Override
  public void login(AsyncCallback<Map<String, String>> callback) {
      // The blocking login runs here in the caller's thread; only the callback invocation is
      // deferred.
      try {
          Map<String, String> result = login();
          Scheduler.get().scheduleDeferred(() -> callback.onSuccess(result));
      } catch (LoginException loginEx) {
          Scheduler.get().scheduleDeferred(() -> callback.onFailure(loginEx));
      }
  }

  @Override
  public Map<String, String> login() throws LoginException {
    HttpMessage sndMsg;
    try {
      sndMsg = buildLoginMessage(authenticationScheme.getUserName(), authenticationScheme.getPassword());
    } catch (UnsupportedEncodingException ex) {
      throw new LoginException(LoginException.Type.UNSUPPORTED_ENCODING);
    }
    byte[] completeMsg = sndMsg.getCompleteMsg();
    // the message body carries the password, so it is not logged
    LOGGER.log(Level.FINEST, "Send login message");
    try {
      channel.write(completeMsg);
    } catch (IOException ex) {
      throw new LoginException(LoginException.Type.SEND);
    }
    LOGGER.log(Level.FINEST, "ok, successfully send login message");
    HttpMessage receivedMsg;
    try {
      // The response is read from the same channel's input stream right after the request was
      // written.
      receivedMsg = new HttpMessage(channel.getInputStream());
    } catch (IOException ex) {
      throw new LoginException(LoginException.Type.RECEIVE);
    }
    // Only this path closes the socket before failing; the other failure paths leave it open.
    if (receivedMsg.getContent() == null) {
      closeFromLoginProcedure();
      throw new LoginException(LoginException.Type.RECEIVE);
    }
    LOGGER.log(Level.FINEST, "Received HTTP content for login:\n {0}", new String(receivedMsg.getContent()));
    ConnectionInfo info;
    try {
      // The content bytes are decoded with the platform default charset before parsing.
      info = ConnectionInfo.parseHttpContent(new XmlJavaDocHelper(), new String(receivedMsg.getContentData()));
    } catch (IOException ex) {
      throw new LoginException(LoginException.Type.RECEIVE);
    } catch (ValidateException ex) {
      throw new LoginException(LoginException.Type.LOGIN_RESPONSE_VALIDATE_ERROR);
    } catch (hmi.dom.base.ParseException ex) {
      throw new LoginException(LoginException.Type.RESPONSE_PARSE_ERROR);
    }
    // A TreeMap keeps keys sorted, so "access" comes before "username".
    SortedMap<String, String> map = new TreeMap<>();
    map.put("access", Boolean.toString(info.isAccessAllowed()));
    map.put("username", info.getUsername());
    return map;
  }

  private HttpMessage buildLoginMessage(String userName, byte[] password) throws UnsupportedEncodingException {
    // The password bytes become a String in the default charset, then both fields are URL-encoded
    // as UTF-8; for example, user "a b" gives "username=a+b&password=...".
    String credentials = "username=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(new String(password), "UTF-8");
    HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, LOGIN_URL);
    msg.setRequestProperty("accept", "text/html");
    msg.setRequestProperty("content-type", "application/x-www-form-urlencoded");
    msg.setRequestProperty("user-agent", USER_AGENT_VALUE);
    msg.setRequestPropertyHost((InetSocketAddress) channel.getRemoteSocketAddress());
    msg.setRequestProperty("connection", "Keep-Alive");
    msg.setRequestProperty("cache-control", "no-cache");
    // URL-encoded text is ASCII, so the default-charset getBytes yields the same bytes on common
    // platforms.
    msg.setContent(credentials.getBytes());
    return msg;
  }

  /**
   * Close errors are swallowed because a LoginException is thrown right after.
   */
  private void closeFromLoginProcedure() {
    try {
      channel.closeSocket();
    } catch (IOException ex) {
      // ignore
    }
  }
}
