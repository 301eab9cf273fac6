/*
 * Decides whether a server's TLS certificate chain is trusted, using the JDK's PKIX validation
 * first and then, for the socket variant of checkServerTrusted, letting the user accept an
 * unverified certificate. When PKIX rejects a chain, the hostname check, the self-signed test and
 * the known-hosts lookup pick between rethrowing, silently accepting, or throwing a
 * CertificateReasonException whose flags describe the failure. The acceptance dialog shows a
 * SHA-256 fingerprint of the leaf certificate. A permanent acceptance is stored in the
 * ssl_known_hosts file so later connections pass without asking. Every checkServerTrusted variant
 * records the chain it was given in the public certs field.
 */
package hmi.browserLauncher.ssl;

import hmi.browserLauncher.components.AcceptCertPanel;
import hmi.browserLauncher.exceptions.CertificateReasonException;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.browserLauncher.utils.Utils;
import hmi.network.http.utils.KnownHosts;

import java.io.IOException;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.swing.JOptionPane;

public class DeviceX509TrustManager extends X509ExtendedTrustManager {
	/**
	 * Set by the constructor to the first X509ExtendedTrustManager the PKIX factory returns; every
	 * check method delegates to it first.
	 */
	X509ExtendedTrustManager pkixTrustManager;
	private static final String SSL_KNOWN_HOSTS_FILENAME = "./ssl_known_hosts";
	/**
	 * Stores fingerprints the user has accepted permanently, keyed by host and port, in the
	 * relative file ./ssl_known_hosts.
	 */
	private final KnownHosts database;
	/**
	 * Last chain passed to any checkServerTrusted variant, overwritten on each call, including
	 * calls that end up rejecting the chain.
	 */
	public X509Certificate[] certs;
	
	public DeviceX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		KeyStore ks = null;
        // A null KeyStore makes the factory use the JDK's default trust store.
        tmf.init(ks);
        TrustManager tms [] = tmf.getTrustManagers();
        
        /*
         * Iterate over the returned trustmanagers, and hold on to the first
         * X509ExtendedTrustManager
         */
		this.database = new KnownHosts(SSL_KNOWN_HOSTS_FILENAME); 
        // The known-hosts store is assigned before this loop because the early return inside it
        // would otherwise leave the final field unassigned.
        for (TrustManager tm : tms) {
        	if (tm instanceof X509ExtendedTrustManager){
        		pkixTrustManager = (X509ExtendedTrustManager)tm;
                return;        		
        	}
        }
        
	}
	
	/**
	 * Client checks only delegate to PKIX; no user prompt or known-hosts lookup applies to them.
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
        try {
        	pkixTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException excep) {
        	throw excep;
        }
		
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException{
        try {
        	pkixTrustManager.checkClientTrusted(chain, authType, socket);
        } catch (CertificateException excep) {
        	throw excep;
        }
		
	}
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException{
        try {
        	pkixTrustManager.checkClientTrusted(chain, authType, engine);
        } catch (CertificateException excep) {
        	throw excep;
        }		
	}

	/**
	 * Unlike the socket variant, this one and the SSLEngine variant offer no user override: any
	 * PKIX failure propagates unchanged.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		this.certs = chain;
        try {
        	pkixTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException excep) {
        	throw excep;
        }
		
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		this.certs = chain;
        try {
        	pkixTrustManager.checkServerTrusted(chain, authType, socket);
        } catch (CertificateException excep) {
        	// Filled in and thrown only when the user does not accept the certificate; other
        	// outcomes rethrow the original exception or return normally.
        	CertificateReasonException sslexception =  new CertificateReasonException();
        	// A failure with no cause is treated as a hostname problem: if the hostname does
        	// match, the failure has some other reason and is rethrown, otherwise the user may
        	// accept the certificate despite the mismatch.
        	if(excep.getCause() == null) {
        		if(hostnameMatchCert(chain, socket)) {
        			throw excep;
        		} else {
        			if(!checkUserException(chain, socket)) {
        				sslexception.setHostCheckFail(true);
        				sslexception.setCertificateChain(chain);
        				throw sslexception;
        			}
        			return;
        		}
        	}
        	// Path building failed, meaning no trusted anchor was found; a known or newly accepted
        	// fingerprint returns normally, otherwise the exception reports the hostname result
        	// and whether the chain is self-signed or issued by an unknown CA.
        	if (excep.getCause() instanceof CertPathBuilderException){
        		if(checkUserException(chain, socket)) {
        			return;
        		} else {
                    sslexception.setCertificateChain(chain);
                    if(!hostnameMatchCert(chain, socket)) {
                    	sslexception.setHostCheckFail(true);
                    }
                    if(isSelfSigned(chain)){
                    	sslexception.setSelfsigend(true);
                    } else {
                    	sslexception.setUnknownCA(true);
                    }
                    sslexception.setCertificateChain(chain);
                    
                    throw sslexception;
        		}
        	}
        	// Expired, not-yet-valid and any other causes all rethrow the original exception
        	// without consulting the user.
        	if (excep.getCause() instanceof CertificateExpiredException){
        		throw excep;
        	}
        	if (excep.getCause() instanceof CertificateNotYetValidException){
        		throw excep;
        	}
        	throw excep;
        }
		
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		this.certs = chain;
        try {
        	pkixTrustManager.checkServerTrusted(chain, authType, engine);
        } catch (CertificateException excep) {
        	throw excep;
        }		
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return pkixTrustManager.getAcceptedIssuers();
	}
	
	/**
	 * Returns true only when the socket is a connected SSLSocket with an endpoint identification
	 * algorithm set and HttpsURLConnection's default hostname verifier accepts the peer host;
	 * every other case returns false.
	 */
	private boolean hostnameMatchCert(X509Certificate[] chain, Socket socket) throws CertificateException {
		if (socket != null && socket.isConnected() && socket instanceof SSLSocket)
		{
			SSLSocket sslSocket = (SSLSocket) socket;
			SSLSession session = sslSocket.getHandshakeSession();

			if (session == null)
			{
				// The check runs during the handshake, so a missing handshake session is reported
				// as a certificate failure.
				throw new CertificateException("No handshake session");
			}

			// check endpoint identity
			String identityAlg = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();

			if (identityAlg != null && identityAlg.length() != 0)
			{
				String hostname = session.getPeerHost();

				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			}
		}
		return false;	
	}
	
	/**
	 * A chain of two or more certificates is never self-signed here; a single certificate counts
	 * as self-signed unless verifying it with its own public key throws SignatureException.
	 */
	private boolean isSelfSigned(X509Certificate[] chain) {
		if(chain.length > 1){
			return false;
		} else {
			try {
				chain[0].verify(chain[0].getPublicKey());
			} catch (SignatureException esig) {
				return false;
			} catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException e) {
				// any other failure still treats the certificate as self signed
			}
			return true;
		}
	}
		/**
		 * Returns true without asking when the known-hosts store reports IS_OK for host, port and
		 * fingerprint; otherwise shows a dialog, and returns true only if the user accepts once or
		 * permanently. A socket that is not a connected SSLSocket yields false with no dialog.
		 */
		private boolean checkUserException(final X509Certificate[] chain, final Socket socket) throws CertificateException {
			final StringBuilder errors = new StringBuilder();

			String hexFingerprint = "";

			try
			{
				// The fingerprint hashes the leaf certificate only, so a changed intermediate with
				// the same leaf still matches a stored entry.
				hexFingerprint = makeCertFingerprint("SHA-256", chain[0]);
			}
			catch (CertificateEncodingException | NoSuchAlgorithmException e)
			{
				;
			}

			boolean accept = false;

			if (socket != null && socket.isConnected() && socket instanceof SSLSocket)
			{
				SSLSocket sslSocket = (SSLSocket) socket;
				SSLSession session = sslSocket.getHandshakeSession();

				if (session == null)
				{
					throw new CertificateException("No handshake session");
				}

				String hostname = session.getPeerHost();

				final KnownHosts.HostKey result = database.isKnown(hostname, socket.getPort(), hexFingerprint);

				switch (result)
				{
					case IS_OK:
						accept = true;
						break;

					default:
						break;
				}

				if (!accept)
				{					
					// A HAS_CHANGED result switches the dialog to a warning icon and passes the
					// flag on to the panel.
					final boolean certChanged = result.equals(KnownHosts.HostKey.HAS_CHANGED);

					final List<Object> options = new ArrayList<Object>();
					options.add(LocalizationUtils.getString("FINGERPRINT_ACCEPT"));
					options.add(LocalizationUtils.getString("FINGERPRINT_ACCEPT_PERM"));
					options.add(LocalizationUtils.getString("button.cancel"));					

					AcceptCertPanel acc = new AcceptCertPanel(LocalizationUtils.getString("CERT_HTTPS_FROM") + " " + hostname,
							Utils.toCertInfo(chain[0]), hexFingerprint, certChanged, true);

					final String title = LocalizationUtils.getString("CERT_HTTPS_CONFIRM");
					int choice = JOptionPane.showOptionDialog(null, acc, title, JOptionPane.YES_NO_CANCEL_OPTION,
							certChanged ? JOptionPane.WARNING_MESSAGE : JOptionPane.QUESTION_MESSAGE, null, options.toArray(new String[0]),
							options.get(0));

					// The choice index follows the options list order: 0 accepts for this
					// connection only, 1 stores the fingerprint and saves the file, and any other
					// value, including the dialog being closed, rejects.
					switch (choice)
					{
						case 0:
							// Only connect this time.
							accept = true;
							break;

						case 1:
							// save the certificate.							
							database.addCertToKnownHosts(hostname, socket.getPort(), hexFingerprint);
							// An IOException while saving is swallowed, so the certificate is
							// still accepted for this connection even if it was not persisted.
							try
							{
								database.save();
							}
							catch (IOException e)
							{
								;
							}

							accept = true;
							break;

						default:
							// Cancel pressed or dialog closed
							accept = false;
							break;
					}
				}
			}

			return accept;
		}
		
	    /**
	     * Digests the certificate's DER encoding with the named algorithm and renders the digest
	     * as colon-separated hex.
	     */
	    private static String makeCertFingerprint(String authAlgorithm, X509Certificate cert)
	            throws NoSuchAlgorithmException, CertificateEncodingException {
		    MessageDigest md;

		    md = MessageDigest.getInstance(authAlgorithm);

		    byte[] encoded = cert.getEncoded();
		    md.update(encoded);
		    return toHexString(md.digest());
		}

		/**
		 * Each byte becomes two uppercase hex digits, with a colon between bytes and none
		 * trailing; for example bytes 0x0A and 0xFF give "0A:FF".
		 */
		private static String toHexString(byte[] data) {
		    char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
		            'E', 'F' };
		    StringBuilder result = new StringBuilder();
		    for (int i = 0; i < data.length; i++) {
		        // Masking before the shift keeps negative bytes in range: byte -1 masks to 0xF0,
		        // which shifts to 15 and yields 'F'.
		        result.append(hexDigits[(data[i] & 0xF0) >> 4]);
		        result.append(hexDigits[data[i] & 0x0F]);
		        if (i + 1 < data.length) {
		            result.append(":");
		        }
		    }
		    return result.toString();
		}
	


}
