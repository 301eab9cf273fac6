/*
 * Authenticates HTTP requests to four MOPS endpoints. Login issues random session keys and stores
 * them in a shared list. Data and logout requests are matched against that list through the
 * Authorization header, and a scheduled task evicts sessions idle longer than the timeout. process
 * dispatches by request URI: accepted requests come back unprocessed so the caller keeps handling
 * them, while rejections come back as processed auth-required responses. The list is guarded by
 * one ReentrantLock shared by the login, lookup, logout and cleanup paths, and stop must be called
 * to end the cleanup thread.
 */
package hmi.network.mops;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.Authenticator;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

@GwtIncompatible
public class MopsServerAuthenticator implements Authenticator
{  
  private static  final Logger LOGGER = Logger.getLogger("MibTable.MOPS.authenticator.server");
  
  // Configurations:
  private static final int IDLE_TIMEOUT_MSEC = 15*60*1000;
  /**
   * Used by the no-argument constructor as both the initial delay and the period of the cleanup
   * task.
   */
  private static final int CLEANUP_TIMER = 60; // in seconds

 
  private int SESSION_KEY=1; // dummy session key

  /**
   * Static, so every instance draws its session keys from the same SecureRandom.
   */
  private static final SecureRandom SESSION_KEY_RANDOM = new SecureRandom();

  private ScheduledFuture<?> cleanupTimerThread;
  /**
   * Each instance owns one scheduler thread, which keeps running until stop is called.
   */
  private final ScheduledExecutorService cleanupExecutor = Executors.newScheduledThreadPool(1);

  enum Scheme
  {
    Basic, Mops, None
  }

  private final XmlDocHelper docHelper = new XmlJavaDocHelper();
  /**
   * Every read or change of this list, including Session.lastAccess, happens between lock and
   * unlock on sessionListLock.
   */
  private final List<Session> sessionList = new ArrayList<>();
  private final ReentrantLock sessionListLock = new ReentrantLock();

  /**
   * When true, login answers with a password-change request instead of a session, and
   * changePassword answers ok or failed. When false, changePassword answers not found.
   */
  boolean FPC = false; // configurable by derived classes
  /**
   * Consulted only when isFPC() is true.
   */
  boolean passwordChangeSuccessful = true; // configurable by derived classes

  // ************************************************************************************************
  // access control policy implementation
  // ************************************************************************************************

  private boolean isAccessAllowed(MopsAuthenticatorUtils.PasswordChangeRequest info)
  {
    return true;
  }

  // ************************************************************************************************
  // derivation support
  // ************************************************************************************************
  // FPC -> answer with "password change OK" or "password change failed", or "not found" if password change is not required

  protected boolean isFPC() { return FPC; }
  // ************************************************************************************************
  // return preferred format according to content type
  private AuthenticatorFactory.Format getPreferredFormat(HttpMessage receivedMsg)
  {
    String contentType = receivedMsg.getStringParameterValue("Content-Type");
    // The whole header is compared ignoring case, so a value with parameters such as a charset
    // suffix does not match and falls back to XML.
    boolean isJsonFormat = (contentType != null) && contentType.equalsIgnoreCase("application/json");

    return isJsonFormat ? AuthenticatorFactory.Format.JSON : AuthenticatorFactory.Format.XML;
  }

  // ************************************************************************************************

  private final static 
  String TIME_FORMAT = "HH:mm:ss.SSS";

  /**
   * issueTime is set once. lastAccess is refreshed by getSessionKey on each successful lookup and
   * read by the cleanup task.
   */
  private static class Session
  {
    private final String sessionKey;
    private final Date issueTime;
    private Date lastAccess;
    
    private final String user;
    private final String vacmGroupName;
    private final String appName;
    

    private Session(String user, String vacmGroupName, String appName, String sessionKey)
    {
      this.user = user;
      this.vacmGroupName = vacmGroupName;
      this.appName = appName;
      this.sessionKey = sessionKey;
      
      this.issueTime = new Date();
      this.lastAccess = new Date();
    }
    
    private String getSessionKey()
    {
      return sessionKey;
    }

    private String getVacmGroupName()
    {
      return vacmGroupName;
    }
  }

  //------------------------------------------------------------------------------------------------

  public MopsServerAuthenticator()
  {
    this(CLEANUP_TIMER);
  }

  //------------------------------------------------------------------------------------------------

  public MopsServerAuthenticator(int cleanupTimer)
  {
    // Runs every cleanupTimer seconds, with the first run after the same delay. A session last
    // used at 10:00:00 with the 900000 ms timeout is removed by the first run after 10:15:00, so
    // it may outlive the timeout by up to one period.
    cleanupTimerThread = cleanupExecutor
        .scheduleAtFixedRate(new Runnable()
        {
          @Override
          public void run()
          {
            LOGGER.fine("Run cleanup idle timer");

            lock("run cleanup timer");
            try
            {
              // Removing through the iterator rather than the list avoids a
              // ConcurrentModificationException while walking it.
              ListIterator<Session> it = sessionList.listIterator();
              while (it.hasNext())
              {
                Session session = it.next();
                // Calls the overridable getIdleTimeout on each comparison, so subclasses can
                // shorten or lengthen the limit.
                if (session.lastAccess.getTime() + MopsServerAuthenticator.this.getIdleTimeout() < new Date().getTime())
                { // idle => remove
                  it.remove();
                }
              }
            }
            finally
            {
              // Unlocking in finally keeps the lock from staying held if the loop throws, which
              // would otherwise block every later login and lookup.
              unlock("run cleanup timer");
            }
          }
        }, cleanupTimer, cleanupTimer, TimeUnit.SECONDS);
  }
  
  //------------------------------------------------------------------------------------------------
  
  private void lock(String info)
  {
    sessionListLock.lock();
  }
  
//------------------------------------------------------------------------------------------------

  private void unlock(String info)
  {
    sessionListLock.unlock();
  }
  
  //------------------------------------------------------------------------------------------------
  
  protected int getIdleTimeout()
  {
    return IDLE_TIMEOUT_MSEC;
  }

  //------------------------------------------------------------------------------------------------

  private static String generateSessionKey()
  {
    // 32 random bytes are 256 bits, which encode to 43 URL-safe Base64 characters without padding,
    // so the key fits in a header without escaping.
    byte[] keyBytes = new byte[32];
    SESSION_KEY_RANDOM.nextBytes(keyBytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(keyBytes);
  }
  
  @Override
  public List<String> getRequestURIs()
  {
    // These are exactly the URIs process switches on. Any other URI gets an unprocessed response.
    return Arrays.asList(new String[]{ "/mops_login", "/mops_changePassword", "/mops_data", "/mops_logout" });
  }

  //------------------------------------------------------------------------------------------------

  @Override
  public ProcessResponse process(HttpMessage message) throws IOException
  {      
    switch (message.getRequestURI())
    {
      case "/mops_changePassword":
        LOGGER.fine("process pwchange");
        // Password change and login always produce a finished response. Data and logout may pass
        // the request on unprocessed.
        return ProcessResponse.buildProcessed(processPWChange(message));
      case "/mops_login":
        LOGGER.fine("process login");
        return ProcessResponse.buildProcessed(processLogin(message));
      case "/mops_data":
        LOGGER.fine("process data");
        return processData(message);
      case "/mops_logout":
        LOGGER.fine("process logout");
        return processLogout(message);
      default:
        return ProcessResponse.buildUnprocessed();
    }
  }

  //------------------------------------------------------------------------------------------------

  private HttpMessage processPWChange(HttpMessage receivedMsg)
      throws IOException
  {
    try {
      // Decodes the body with the platform default charset.
      String contentData = new String(receivedMsg.getContentData());
  
      MopsAuthenticator auth;
      // A fresh authenticator is built per request, so the parser and message format follow this
      // request's Content-Type.
      auth = AuthenticatorFactory.getAuthenticator(getPreferredFormat(receivedMsg), new XmlJavaDocHelper());
      MopsAuthenticatorMessageGenerator generator = new MopsAuthenticatorMessageGenerator(auth);

      HttpMessage responseMsg;
      // A parse failure throws and is mapped to 400 by the outer catch.
      MopsAuthenticatorUtils.PasswordChangeRequest info = auth.parsePasswordChange(contentData);
      // isAccessAllowed returns true here, so the outcome depends on isFPC() and
      // passwordChangeSuccessful.
      if (isAccessAllowed(info)) {
        if (!isFPC()) {
          responseMsg = buildNotFoundMessage(); // no password change required
        }
        else if (passwordChangeSuccessful) {
          responseMsg = generator.buildPasswordChangeOkMsg();
        }
        else
          responseMsg = generator.buildPasswordChangeFailedMsg();
      } else
        responseMsg = MopsAuthenticatorMessageGenerator.buildAuthRequiredMsg("Mops");
      try
      {
        // nextInt(4) yields 0 to 3, giving a delay of 100, 200, 300 or 400 ms. The IOException
        // thrown on interrupt is caught by the enclosing catch, so an interrupt ends in a
        // bad-request response.
        Thread.sleep(100 + 100 * (new Random().nextInt(4))); // random delay between 100-400ms
        return responseMsg;
      }
      catch (InterruptedException ex)
      {
        throw new IOException(ex);
      }
    }

    catch (Exception ex)
    {
      // Any failure, including parse errors and runtime exceptions from the helpers, becomes a 400
      // response.
      return buildBadRequestMessage();
    }
  }

  //------------------------------------------------------------------------------------------------

  private HttpMessage processLogin(HttpMessage receivedMsg) throws IOException
  {
    try {
      String contentData = new String(receivedMsg.getContentData());
      MopsAuthenticator auth;
      auth = AuthenticatorFactory.getAuthenticator(getPreferredFormat(receivedMsg), new XmlJavaDocHelper());
      MopsAuthenticatorMessageGenerator generator = new MopsAuthenticatorMessageGenerator(auth);

      HttpMessage responseMsg;
      MopsAuthenticatorUtils.LoginRequest info = auth.parseLogin(contentData);
    
      // Check the user/pw credential pair
      // If the user/pw pair is ok, then returns the VACM group of the user
      String vacmGroupName = checkMopsAccess(info);
      // A non-null group means checkMopsAccess accepted the credentials. null means the client is
      // asked to authenticate again.
      if (vacmGroupName != null) {
        
        if (isFPC()) // in case of FPC require a new Password...
        {
          responseMsg = MopsAuthenticatorMessageGenerator.buildAuthRequiredMsg("Mops");
          // Replaces the auth-required body with a password-change request in the same format as
          // the login.
          responseMsg.setContent(auth.buildPasswordChangeRequest().getBytes());
        }
        else { // create a normal session key

          // The session and its key are built outside the lock, and only the list insertion is
          // locked.
          final Session session = new Session(info.getUsername(), vacmGroupName, info.getAppName(), generateSessionKey());
          LOGGER.log(Level.FINE, "New session with session-key: {0}", session.getSessionKey());

          lock("processLogin");
          try
          {
            sessionList.add(session);
          }
          finally
          {
            unlock("processLogin");
          }

          // The client receives the new key and the user's VACM group, and must send that key in
          // later Mops authorization headers.
          responseMsg = generator.buildLoginOkMsg(session.getSessionKey(), session.getVacmGroupName(), "local");
        }
      }
      else
        responseMsg = MopsAuthenticatorMessageGenerator.buildAuthRequiredMsg("Mops");

      try
      {
        // Same 100 to 400 ms delay as the password-change path, with the same interrupt handling.
        Thread.sleep(100 + 100 * (new Random().nextInt(4))); // small delay
        return responseMsg;
      }
      catch (InterruptedException ex)
      {
        throw new IOException(ex);
      }
    }
    catch (Exception ex)
    {
      return buildBadRequestMessage();
    }
  }

  //------------------------------------------------------------------------------------------------

  private ProcessResponse processData(HttpMessage receivedMsg) throws IOException
  {
    final Scheme scheme = getScheme(receivedMsg);

    switch (scheme) {
      case Mops: {
        // getSessionKey returns a key only if it matches a stored session, and it refreshes that
        // session's idle time. verify turns a null key into an auth-required reply.
        return verify(getSessionKey(receivedMsg));
      }
      case Basic: {
        // in case of a valid Basic authentication the request is left unprocessed for further handling
        if (!checkBasicAuthentication(receivedMsg))
          return ProcessResponse.buildProcessed(MopsAuthenticatorMessageGenerator.buildAuthRequiredMsg("Basic"));
        // Valid Basic credentials leave the request for further handling, the same outcome as a
        // valid Mops session.
        return ProcessResponse.buildUnprocessed();
      }
      default: {
        // A missing or unrecognised authorization header is answered with a Basic challenge.
        return ProcessResponse.buildProcessed(MopsAuthenticatorMessageGenerator.buildAuthRequiredMsg("Basic"));
      }
    }

  }

  //------------------------------------------------------------------------------------------------

  protected ProcessResponse processLogout(HttpMessage receivedMsg) throws IOException
  {
    // The lookup also refreshes lastAccess, which does not matter here because a matched session
    // is removed below.
    final String sessionKey = getSessionKey(receivedMsg);

    ProcessResponse resp = verify(sessionKey);
    
    // Unprocessed means the key matched a live session. Otherwise the auth-required response is
    // returned unchanged.
    if (!resp.isProcessed())
    {
      lock("processLogout");
      try
      {
        ListIterator<Session> it = sessionList.listIterator();
        while (it.hasNext())
        {
          final Session session = it.next();
          if (session.getSessionKey().equals(sessionKey))
          {
            it.remove();
            // Answers 200 with no body. If the cleanup task removed the session between lookup and
            // lock, the loop finds nothing and the unprocessed verify result is returned.
            return ProcessResponse.buildProcessed(buildOkMessage(null));
          }
        }
      }
      finally
      {
        unlock("processLogout");
      }
    }
    return resp;
  }

  //------------------------------------------------------------------------------------------------

  protected ProcessResponse verify(String sessionKey) throws IOException
  {
    // The key is non-null only when getSessionKey matched it to a stored session, so no second
    // lookup is needed.
    if (sessionKey != null)
    {
      LOGGER.fine("verification ok");
      return ProcessResponse.buildUnprocessed();
    }
    LOGGER.fine("verification failed");
    return ProcessResponse.buildProcessed(MopsAuthenticatorMessageGenerator.buildAuthRequiredMsg("Mops"));
  }

  //------------------------------------------------------------------------------------------------
  
  protected String getSessionKey(HttpMessage msg)
  {
    final String authorizationInfo = msg.getStringParameterValue("authorization");
      
    if (authorizationInfo != null)
    {
      // For "Mops abc", indexOf gives 0 and startIndex 0+4+1 = 5, so the key is "abc". For a bare
      // "Mops", startIndex 5 exceeds length 4 and Math.min clamps it to an empty key.
      int startIndex = authorizationInfo.indexOf("Mops") + "Mops".length() + 1;
      String sessionKey = authorizationInfo.substring(Math.min(startIndex, authorizationInfo.length()));
      LOGGER.finer("Received session-key: " + sessionKey);
      lock("getSessionKey");
      try
      {
      // A linear search under the lock, so lookup cost grows with the number of open sessions.
      for (Session session : sessionList)
      {
        if (session.getSessionKey().equals(sessionKey))
        {
          session.lastAccess = new Date();
          return sessionKey;
        }
      }
      }
      finally
      {
        unlock("getSessionKey");
      }
    }
    return null;
  }
  
  //------------------------------------------------------------------------------------------------

  private Scheme getScheme(HttpMessage msg)
  {
    final String authorizationInfo = msg.getStringParameterValue("authorization");   
    if (authorizationInfo != null)
    {
      // Prefixes are case-sensitive and Basic is tested first. A header starting with neither
      // gives None, the same as a missing header.
      if (authorizationInfo.startsWith("Basic"))
        return Scheme.Basic;
      if (authorizationInfo.startsWith("Mops"))
        return Scheme.Mops;
      return Scheme.None;
    }    
    return Scheme.None;    
  }
  

  //------------------------------------------------------------------------------------------------

  private HttpMessage buildOkMessage(byte[] content)
  {
    // Logout passes null content, so the success reply carries no body.
    final HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SUCCESS_OK);
    msg.setRequestProperty("Server", "Demo WebServer for WebIf-Test");
    msg.setContent(content);
    return msg;
  }

  //------------------------------------------------------------------------------------------------

  private HttpMessage buildBadRequestMessage()
  {
    final HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_BAD_REQUEST);
    msg.setRequestProperty("Server", "Demo WebServer for WebIf-Test");
    return msg;
  }

  //------------------------------------------------------------------------------------------------

  private HttpMessage buildNotFoundMessage()
  {
    final HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_NOT_FOUND);
    msg.setRequestProperty("Server", "Demo WebServer for WebIf-Test");
    return msg;
  }  //------------------------------------------------------------------------------------------------

  /**
   * Empty implementation for demo/test , overwrite to implement your password management
   * @return 'Administrator' as VACM group name
   */
  protected String checkMopsAccess(MopsAuthenticatorUtils.LoginRequest loginRequest)
  {
     return "Administrator";
  }


  /**
   * Empty implementation for demo/test
   * @return always true
   */
   protected boolean checkBasicAuthAccess(String user, String pw)
  {
     return true;
  }

  /**
   * Check the credential pair { user/pw } for Basic authentication per message ReceivedMsg
   * @param receivedMsg
   * @return compute credential pair and return their acceptance
   * @throws IOException
   */
  private boolean checkBasicAuthentication(HttpMessage receivedMsg)
      throws IOException
  {
    try
    {
      final String authorizationInfo = receivedMsg.getStringParameterValue("authorization");

      if (authorizationInfo == null)
        return false;
      
      // For "Basic " plus the encoded value, startIndex is 0+5+1 = 6, skipping the scheme and the
      // following space.
      int startIndex = authorizationInfo.indexOf("Basic") +"Basic".length()+1;
      
      // Malformed Base64 throws IllegalArgumentException, which the catch below turns into false.
      byte[] authData = Base64.getDecoder().decode(authorizationInfo.substring(startIndex));
      
      final String credentials = new String(authData);

      // Splits at the first colon only, so for "user:pa:ss" the user is "user" and the password
      // keeps its colon as "pa:ss". With no colon, substring(0, -1) throws and the method returns
      // false.
      String user = credentials.substring(0, credentials.indexOf(":"));
      String pw = credentials.substring(credentials.indexOf(":")+1);
      
      return checkBasicAuthAccess(user,pw);
    }
    catch (IllegalArgumentException | IndexOutOfBoundsException e)
    {
      return false;
    }
  }

  //------------------------------------------------------------------------------------------------

  @Override
  public void stop()
  {
    // cancel(true) may interrupt a running cleanup pass, and shutdownNow ends the thread, so
    // sessions are no longer evicted after stop.
    cleanupTimerThread.cancel(true);
    cleanupExecutor.shutdownNow();
  }

}
