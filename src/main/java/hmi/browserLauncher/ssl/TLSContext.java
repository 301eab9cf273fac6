/*
 * Configures JVM-wide TLS settings once, when the class is loaded, and logs them before and after
 * the change. Each option comes from a system property, then from ./security.properties, then from
 * a built-in default. The options can remove SHA1 entries from the certificate-path and jar
 * disabled-algorithm lists and enable TLSv1, TLSv1.1 or TLSv1.3. The resulting protocol lists are
 * written into the https.protocols, jdk.tls.client.protocols and jdk.tls.server.protocols system
 * properties. Because getSSLContext is a static method, its first call triggers this setup, so
 * callers always see the adjusted properties.
 */
package hmi.browserLauncher.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

public class TLSContext {

	   private static final Logger LOGGER = Logger.getLogger(TLSContext.class.getName());
	
	/**
	 * Defaults used when an option is set neither as a system property nor in security.properties;
	 * only TLSv1.3 for clients is on by default.
	 */
	static final boolean reenableSHA1_default = false; 
	static final boolean activateTLSv10Client_default = false;
	static final boolean activateTLSv11Client_default  = false;
	static final boolean activateTLSv13Client_default  = true;
	static final boolean activateTLSv10Server_default = false;
	static final boolean activateTLSv11Server_default = false;

	static {
		// Any exception escaping this block is logged as a warning and the remaining steps are
		// skipped, since the block has no other exit path.
		try {
			String lineSep = System.getProperty("line.separator");
			String sep = "====================================================================================="
					+ lineSep;
			String sslInfo = lineSep + sep + "Initial SSL Security/System settings:" + lineSep + sep
					+ "jdk.certpath.disabledAlgorithms: " + Security.getProperty("jdk.certpath.disabledAlgorithms") + lineSep
					+ "jdk.jar.disabledAlgorithms: " + Security.getProperty("jdk.jar.disabledAlgorithms") + lineSep
					+ "jdk.tls.disabledAlgorithms: " + Security.getProperty("jdk.tls.disabledAlgorithms") + lineSep + "https.protocols: "
					+ System.getProperty("https.protocols") + lineSep + "jdk.tls.client.protocols: "
					+ System.getProperty("jdk.tls.client.protocols") + lineSep + "jdk.tls.server.protocols: "
					+ System.getProperty("jdk.tls.server.protocols") + lineSep + sep;
			LOGGER.info(sslInfo);
			
			String cypherInfo = lineSep + sep + "Initial SSL CypherSuites System settings:" + lineSep + sep
					+ "https.cipherSuites: " + System.getProperty("https.cipherSuites") + lineSep 
					+ "jdk.tls.client.cipherSuites: " + System.getProperty("jdk.tls.client.cipherSuites") + lineSep 
					+ "jdk.tls.server.cipherSuites: " + System.getProperty("jdk.tls.server.cipherSuites") + lineSep 
					+ sep;
			LOGGER.fine(cypherInfo);

			// A system property takes precedence; the file below is consulted only for options
			// still empty here.
			Optional<String> reenableSHA1 = Optional.ofNullable(System.getProperty("sha.reenableUnsecureSHA_Algorithms"));
			Optional<String> activateTLSv10Client = Optional.ofNullable(System.getProperty("tls_v10.client.activate"));
			Optional<String> activateTLSv11Client = Optional.ofNullable(System.getProperty("tls_v11.client.activate"));
			Optional<String> activateTLSv13Client = Optional.ofNullable(System.getProperty("tls_v13.client.activate"));
			Optional<String> activateTLSv10Server = Optional.ofNullable(System.getProperty("tls_v10.server.activate"));
			Optional<String> activateTLSv11Server = Optional.ofNullable(System.getProperty("tls_v11.server.activate"));

			// A missing or unreadable file leaves the options as they are, so the defaults apply.
			try (FileInputStream in = new FileInputStream("./security.properties")) {
				Properties p = new Properties();
				p.load(in);
				if (!reenableSHA1.isPresent())
					reenableSHA1 = Optional.ofNullable(p.getProperty("sha.reenableUnsecureSHA_Algorithms"));
				if (!activateTLSv10Client.isPresent())
					activateTLSv10Client = Optional.ofNullable(p.getProperty("tls_v10.client.activate"));
				if (!activateTLSv11Client.isPresent())
					activateTLSv11Client = Optional.ofNullable(p.getProperty("tls_v11.client.activate"));
			    if (!activateTLSv13Client.isPresent())
			        activateTLSv13Client = Optional.ofNullable(p.getProperty("tls_v13.client.activate"));
				if (!activateTLSv10Server.isPresent())
					activateTLSv10Server = Optional.ofNullable(p.getProperty("tls_v10.server.activate"));
				if (!activateTLSv11Server.isPresent())
					activateTLSv11Server = Optional.ofNullable(p.getProperty("tls_v11.server.activate"));
			} catch (IOException e) {
				// no properties file, the defaults apply
			}

			// Boolean.parseBoolean yields true only for "true" ignoring case, so any other value
			// counts as false.
			boolean bReenableSHA1 = reenableSHA1.map(Boolean::parseBoolean).orElse(reenableSHA1_default);
			if (bReenableSHA1) {
				Security.setProperty("jdk.certpath.disabledAlgorithms",
						removePartFromCSV(Security.getProperty("jdk.certpath.disabledAlgorithms"), "SHA1"));
				Security.setProperty("jdk.jar.disabledAlgorithms",
						removePartFromCSV(Security.getProperty("jdk.jar.disabledAlgorithms"), "SHA1"));
			}

			// Written when SHA1 is re-enabled, or overwritten when it already exists; in the
			// latter case without SHA1 re-enabled it is left with no SHA1 entries.
			File jsop = new File("./java-security-override.properties");
			if (bReenableSHA1 || jsop.exists()) {
				try (FileOutputStream os = new FileOutputStream(jsop)) {
					// Holds an exclusive lock on the file until the stream closes at the end of
					// the try block.
					os.getChannel().lock();
					Properties p = new Properties();
					if (bReenableSHA1) {
						p.setProperty("jdk.certpath.disabledAlgorithms", Security.getProperty("jdk.certpath.disabledAlgorithms"));
						p.setProperty("jdk.jar.disabledAlgorithms", Security.getProperty("jdk.jar.disabledAlgorithms"));
					}
					p.store(os, null);
				} catch (Exception ex) {
		            LOGGER.log(Level.WARNING,ex.toString());
				}
			}

			// TLSv1.2 is always included; TLSv1 and TLSv1.1 are appended and TLSv1.3 is put first,
			// so the defaults give "TLSv1.3,TLSv1.2", and enabling both older versions gives
			// "TLSv1.3,TLSv1.2,TLSv1,TLSv1.1".
			List<String> tlsClientProtocols = new ArrayList<>();
			tlsClientProtocols.add("TLSv1.2");
			if (activateTLSv10Client.map(Boolean::parseBoolean).orElse(activateTLSv10Client_default)) {

				String disabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
				// Enabling a protocol also removes it from jdk.tls.disabledAlgorithms, otherwise
				// the JDK would still refuse it even though it is listed.
				disabledAlgorithms = removeFromCSV(disabledAlgorithms, "TLSv1");
				Security.setProperty("jdk.tls.disabledAlgorithms", disabledAlgorithms);

				tlsClientProtocols.add("TLSv1");
			}

			if (activateTLSv11Client.map(Boolean::parseBoolean).orElse(activateTLSv11Client_default)) {

				String disabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
				disabledAlgorithms = removeFromCSV(disabledAlgorithms, "TLSv1.1");
				Security.setProperty("jdk.tls.disabledAlgorithms", disabledAlgorithms);

				tlsClientProtocols.add("TLSv1.1");
			}

            if (activateTLSv13Client.map(Boolean::parseBoolean).orElse(activateTLSv13Client_default)) {
                tlsClientProtocols.add(0, "TLSv1.3");
            }

			String clientProtocols = tlsClientProtocols.stream().collect(Collectors.joining(","));
			System.setProperty("https.protocols", clientProtocols); 
			System.setProperty("jdk.tls.client.protocols", clientProtocols);

			// Server protocols always contain TLSv1.3 and TLSv1.2, with no option to turn TLSv1.3
			// off.
			List<String> tlsServerProtocols = new ArrayList<>();
			tlsServerProtocols.add("TLSv1.2");
            tlsServerProtocols.add(0, "TLSv1.3");
			if (activateTLSv10Server.map(Boolean::parseBoolean).orElse(activateTLSv10Server_default)) {

				String disabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
				disabledAlgorithms = removeFromCSV(disabledAlgorithms, "TLSv1");
				Security.setProperty("jdk.tls.disabledAlgorithms", disabledAlgorithms);

				tlsServerProtocols.add("TLSv1");
			}

			if (activateTLSv11Server.map(Boolean::parseBoolean).orElse(activateTLSv11Server_default)) {

				String disabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
				disabledAlgorithms = removeFromCSV(disabledAlgorithms, "TLSv1.1");
				Security.setProperty("jdk.tls.disabledAlgorithms", disabledAlgorithms);

				tlsServerProtocols.add("TLSv1.1");
			}

			String serverProtocols = tlsServerProtocols.stream().collect(Collectors.joining(","));
			System.setProperty("jdk.tls.server.protocols", serverProtocols); 

			// The override report is logged only when at least one option was given explicitly,
			// not when every value came from the defaults.
			if (Stream.of(reenableSHA1, activateTLSv10Client, activateTLSv11Client, activateTLSv13Client, activateTLSv10Server,
					activateTLSv11Server).anyMatch(option -> option.isPresent()))
			{
				StringBuilder overrideInfo = new StringBuilder(lineSep + sep);
				overrideInfo.append("Override SSL Security/System settings:").append(lineSep);
				overrideInfo.append(sep);

				reenableSHA1.ifPresent(value ->
				{
					overrideInfo.append("jdk.certpath.disabledAlgorithms: ").append(Security.getProperty("jdk.certpath.disabledAlgorithms"))
							.append(lineSep);
					overrideInfo.append("jdk.jar.disabledAlgorithms: ").append(Security.getProperty("jdk.jar.disabledAlgorithms"))
							.append(lineSep);
				});

				// TLSv1.3 is left out of this test because enabling it never touches
				// jdk.tls.disabledAlgorithms.
				if (Stream.of(activateTLSv10Client, activateTLSv11Client, activateTLSv10Server, activateTLSv11Server)
						.anyMatch(option -> option.isPresent()))
				{
					overrideInfo.append("jdk.tls.disabledAlgorithms: ").append(Security.getProperty("jdk.tls.disabledAlgorithms"))
							.append(lineSep);
				}

				if (Stream.of(activateTLSv10Client, activateTLSv11Client,activateTLSv13Client).anyMatch(option -> option.isPresent()))
				{
					overrideInfo.append("https.protocols: ").append(System.getProperty("https.protocols")).append(lineSep);
					overrideInfo.append("jdk.tls.client.protocols: ").append(System.getProperty("jdk.tls.client.protocols"))
							.append(lineSep);
				}
				if (Stream.of(activateTLSv10Server, activateTLSv11Server).anyMatch(option -> option.isPresent()))
				{
					overrideInfo.append("jdk.tls.server.protocols: ").append(System.getProperty("jdk.tls.server.protocols"))
							.append(lineSep);
				}

				overrideInfo.append(sep);
				LOGGER.info(overrideInfo.toString());
			}

			SSLContext context;
			String sslCypherSuites = "None";
			String sslProtocols = "None";
			try
			{
				context = getSSLContext();

				// Null managers and random source select the defaults; the context is initialised
				// only to read which cipher suites and protocols it supports for the log.
				context.init(null, null, null);

				sslCypherSuites = Stream.of(context.getSupportedSSLParameters().getCipherSuites())
						.collect(Collectors.joining(","));

				sslProtocols = Stream.of(context.getSupportedSSLParameters().getProtocols()).collect(Collectors.joining(","));
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.WARNING,ex.toString());
			}

			sslInfo = lineSep + sep + "this JVM's SSL Security/System settings are now:" + lineSep + sep
					+ "jdk.certpath.disabledAlgorithms: " + Security.getProperty("jdk.certpath.disabledAlgorithms") + lineSep
					+ "jdk.jar.disabledAlgorithms: " + Security.getProperty("jdk.jar.disabledAlgorithms") + lineSep
					+ "jdk.tls.disabledAlgorithms: " + Security.getProperty("jdk.tls.disabledAlgorithms") + lineSep
					+ "supported SSL protocols: " + sslProtocols + lineSep
					+ "https.protocols: " + System.getProperty("https.protocols") + lineSep
					+ "jdk.tls.client.protocols: " + System.getProperty("jdk.tls.client.protocols") + lineSep
					+ "jdk.tls.server.protocols: " + System.getProperty("jdk.tls.server.protocols") + lineSep + sep;
			LOGGER.info(sslInfo);

			cypherInfo = lineSep + sep + "this JVM's SSL CypherSuites System settings are now:" + lineSep + sep
					+ "supported SSL cipherSuites: " + sslCypherSuites + lineSep 
					+ "https.cipherSuites: " + System.getProperty("https.cipherSuites") + lineSep 
					+ "jdk.tls.client.cipherSuites: " + System.getProperty("jdk.tls.client.cipherSuites") + lineSep 
					+ "jdk.tls.server.cipherSuites: " + System.getProperty("jdk.tls.server.cipherSuites") + lineSep 
					+ sep;
			LOGGER.fine(cypherInfo);
			
		} catch (Exception ex) {
            LOGGER.log(Level.WARNING,ex.toString(), ex);
		}
	}

	/**
	 * Drops entries equal to the value after trimming, while kept entries retain their spacing:
	 * "SSLv3, TLSv1, TLSv1.1" without "TLSv1" becomes "SSLv3, TLSv1.1". A null csv throws
	 * NullPointerException, which lands in the static block's outer catch.
	 */
	private static String removeFromCSV(String csv, String remValue) {
		return Stream.of(csv.split(",")).filter(value -> !value.trim().equals(remValue))
				.collect(Collectors.joining(","));
	}

	/**
	 * Drops every entry containing the text, so constrained entries go too: "MD2, SHA1 jdkCA &
	 * usage TLSServer, RSA keySize < 1024" without "SHA1" becomes "MD2, RSA keySize < 1024".
	 */
	private static String removePartFromCSV(String csv, String part) {
		return Stream.of(csv.split(",")).filter(value -> !value.trim().contains(part)).collect(Collectors.joining(","));
	}

	/**
	 * Returns a new, uninitialised context on each call; callers must call init before using it.
	 */
	public static SSLContext getSSLContext() throws NoSuchAlgorithmException {		
		return SSLContext.getInstance("TLS");
	}

}
