/*
 * Downloads an applet's jar and the jars its manifest class path lists, loads the applet class
 * through a separate class loader, checks its signature and package prefix, then creates,
 * initializes and starts it. createApplet drives the whole path: the inspector reads the HTML
 * page, save fetches each jar into the local directory, the query string and login data become
 * stub parameters, and AppletCreator builds the applet. When useAppContext is set, class loading
 * and applet creation each run on a thread of the loader's thread group. The getters that read the
 * inspector work only after createApplet has set it.
 */
package hmi.appletLauncher;

import hmi.appletLauncher.exceptions.UnauthorizedAppletException;
import hmi.appletLauncher.utils.KnownProperties;
import hmi.appletLauncher.utils.Utils;
import hmi.appletLauncher.wrappers.AppContextWrapper;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.browserLauncher.components.AcceptCertPanel;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.common.utils.jar.PackUtilities;
import hmi.network.http.Query;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JApplet;
import javax.swing.JOptionPane;

import org.glavo.pack200.Pack200;

public class AppletManager {
	/**
	 * When true, loading and creation run on threads of the loader's thread group, and init and
	 * start run through EventQueue.invokeAndWait.
	 */
	private final boolean useAppContext;
	private final URL htmlURL;
	/**
	 * Written by AppletCreator.run and returned by createApplet.
	 */
	private JApplet applet;
	private AppletInspector inspector;
	private AppContextWrapper appContextWrapper;
	protected final static Logger LOGGER = Logger.getLogger(AppletManager.class.getName());
	/**
	 * Set only on the useAppContext path of createApplet, so it stays null otherwise.
	 */
	private ThreadGroup appletThreadGroup;
	/**
	 * Index 0 holds the local copy of the main archive, and indexes 1 onward hold the manifest
	 * class path jars in their listed order.
	 */
	private URL[] urls;
	/**
	 * Creates a new instance
	 *
	 * @param htmlURL the html url
	 * @param useAppContext whether an application context should be created
	 */
	public AppletManager(URL htmlURL, boolean useAppContext) {
		this.htmlURL = htmlURL;
		this.useAppContext = useAppContext;
	}

	/***
	 * Get the local URLs
	 * @return the local Urls
	 */
	public URL[] getLocalURLs(){
		// Null until createApplet has run.
		return this.urls;
	}

	/**
	 * Get the applet stub.
	 * @return the applet stub.
	 */
	public AppletStarterStub getAppletStub(){
		// Needs createApplet to have set the inspector first.
		return this.inspector.getAppletStub();
	}

	/**
	 * returns the app inspector
	 * @return the inspector
	 */
	public AppletInspector getInspector() {
		return this.inspector;
	}

	/**
	 * Rejects unsigned applets and asks the user to accept the signer of signed ones.
	 * @param appletClass the loaded applet class
	 */
	private void checkSignature(Class<JApplet> appletClass){
		// A code source with no certificates yields null here, which is treated as an unsigned
		// applet.
		Certificate[] appletCerts = appletClass.getProtectionDomain().getCodeSource().getCertificates();
		if(appletCerts != null){
			// The first certificate is taken as the signer's own, and the first code signer
			// supplies the chain that is checked against the JVM's trusted authorities.
			acceptCert((X509Certificate)appletCerts[0], appletClass.getProtectionDomain().getCodeSource().getCodeSigners()[0].getSignerCertPath());
		}else{
			throw new UnauthorizedAppletException("No signature found in applet");
		}
	}

	/**
	 * Accepts the certificate if its fingerprint is already known, otherwise asks the user.
	 * @param cert the signer certificate
	 * @param certPath the signer's certificate chain
	 */
	private void acceptCert(X509Certificate cert, CertPath certPath){
		String sha256 = "";
		try {
			// The SHA-256 fingerprint is the key under which accepted signers are stored.
			sha256 = Utils.getFingerprint("SHA-256", cert);
		} catch (CertificateEncodingException | NoSuchAlgorithmException ex) {
			throw new UnauthorizedAppletException("No valid signature found in applet");
		}
		// The relative path resolves against the process working directory, and the file is
		// re-read on every check.
		KnownProperties signatures = new KnownProperties("./known_applet_signatures");
		switch (signatures.isKnown(sha256)) {
			// A fingerprint the user accepted permanently before skips the dialog.
			case KNOWN:
				return;
			case UNKNOWN:
			default:
				List<Object> options = new ArrayList<>();
	            options.add(LocalizationUtils.getString("FINGERPRINT_ACCEPT"));
	            options.add(LocalizationUtils.getString("FINGERPRINT_ACCEPT_PERM"));
	            options.add(LocalizationUtils.getString("button.cancel"));
	            String signer = Utils.getSigner(cert);
	            // A vendor counts as trusted only if the chain validates and the signer's
	            // organization contains one of the configured subject strings.
	            boolean isTrustedVendor = isTrustedChain(certPath) && Stream.of((String[]) AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_APPLET_CERT_SUBJECTS")).anyMatch(certSubject -> signer.contains(certSubject));
	            AcceptCertPanel acc = new AcceptCertPanel(LocalizationUtils.getString("CERT_APPLET_FROM") + " " + signer, hmi.browserLauncher.utils.Utils.toCertInfo(cert), sha256, false, isTrustedVendor);
	            String title = LocalizationUtils.getString("CERT_APPLET_CONFIRM");

	            // Option 0 accepts once, option 1 accepts and stores the fingerprint, and anything
	            // else, including closing the dialog, throws.
	            int choice = JOptionPane.showOptionDialog(null, acc, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options.toArray(new String[0]), options.get(0));
	            switch (choice) {
	                	case 0:
	                		break;
	                    case 1:
	                    	// The stored value records the signer and the certificate's validity
	                    	// dates for a person reading the file, while only the key is used by
	                    	// isKnown.
	                    	DateFormat df = DateFormat.getDateInstance();
	                        signatures.addProperty(sha256, signer + ", valid from " + df.format(cert.getNotBefore()) + " until " + df.format(cert.getNotAfter()));
	                        try {
	                            signatures.save();
	                        } catch (IOException ex1) {
	                        }
	                        break;
	                    default:
	                    	throw new UnauthorizedAppletException("Accepting signature was canceled by user");
				}
				break;
			}
	}

	/**
	 * @param certPath the signer's certificate chain
	 * @return whether the chain leads to a certificate authority trusted by this JVM
	 */
	private static boolean isTrustedChain(CertPath certPath){
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			// Passing a null KeyStore loads the JVM's default trust store.
			tmf.init((KeyStore) null);
			Set<TrustAnchor> anchors = new HashSet<>();
			for (X509Certificate ca : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()) {
				anchors.add(new TrustAnchor(ca, null));
			}
			PKIXParameters params = new PKIXParameters(anchors);
			// Revocation checking is off, so validation needs no CRL or OCSP data.
			params.setRevocationEnabled(false);
			CertPathValidator.getInstance("PKIX").validate(certPath, params);
			return true;
		} catch (GeneralSecurityException ex) {
			return false;
		}
	}

	/**
	 * Checks that the applet class name starts with one of the configured package prefixes.
	 * @param appletClass the loaded applet class
	 * @throws UnauthorizedAppletException if no prefix matches
	 */
	private void checkPrefix(Class<JApplet> appletClass) throws UnauthorizedAppletException {
		String[] packagePathPrefixes = (String[])AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_GLOBAL_JAR_CLASS_PACKAGE_PREFIX");
		boolean valid;
		// With no prefixes configured, every class name passes.
		if(packagePathPrefixes == null){
			valid = true;
		}else{
			valid = false;
			for(String packagePathPrefix: packagePathPrefixes){
				// A plain string prefix test, so the prefix "a.b" also admits a class named
				// "a.bc.Main".
				if(appletClass.getName().startsWith(packagePathPrefix)){
					valid = true;
				}
			}
		}
		if(!valid){
			throw new UnauthorizedAppletException("No valid prefix path found");
		}
	}

	/**
	 * Null unless the applet was created with useAppContext.
	 */
	ThreadGroup getThreadGroup(){
		return this.appletThreadGroup;
	}

	URL getAddress() {
		return this.inspector.getBaseURL();
	}

	/**
	 * For "lib/a.jar" this returns "a.jar".
	 */
	private static String getFileName(String name) {
		File f = new File(name);
		return f.getName();
	}

	/**
	 * For "lib/a.jar" this returns "lib", and for "a.jar" it returns null.
	 */
	private static String getPath(String name) {
		File parent = new File(name).getParentFile();
		return parent== null?null:parent.getPath();
	}

	/**
	 * Runnable that instantiates, wires and starts the applet, either on the caller's thread or on
	 * a thread of the loader's group; because run cannot throw, any exception is kept in throwable
	 * for createApplet to rethrow.
	 */
	private class AppletCreator implements Runnable{
		private Class<JApplet> appletClass;
		private Throwable throwable = null;
		@Override
		public void run() {
			try{
				applet = appletClass.newInstance();
				// The stub must be set before init so the applet can read its parameters and code
				// base.
				applet.setStub(inspector.getAppletStub());
				if(useAppContext){
					// invokeAndWait blocks until init and start finish on the event dispatch
					// thread, and their exceptions arrive wrapped and are stored like any other.
					EventQueue.invokeAndWait(new Runnable(){
						@Override
						public void run() {
							applet.init();
							applet.start();
						}
					});
				}else{
					applet.init();
					applet.start();
				}
			}catch(Exception e){
				throwable = e;
			}
		}
	}

	/**
	 * Creates the applet
	 *
	 * @param saveDir the directory where the jar files sould be saved
	 * @param connectionTimeout timeout in ms
	 * @param user the username for authentication
	 * @param password the password for authentication
	 * @return the applet instance
	 * @throws InterruptedException
	 * @throws ConnectException
	 * @throws UnknownHostException
	 * @throws Exception
	 */
	public JApplet createApplet(File saveDir, final int connectionTimeout, final String user, final String password) throws InterruptedException, ConnectException, UnknownHostException, Exception{
		inspector = new AppletInspector(htmlURL);
		// Reading the page supplies the archive, code, code base and jar URL used below.
		inspector.inspect(connectionTimeout);
		String manifestClasspath = AppletInspector.getManifestClasspath(inspector.getJarURL());
		String[] libs = new String[0];
		if(manifestClasspath!=null){
			// Splits on runs of whitespace or NUL characters, so "a.jar  lib/b.jar" gives two
			// entries and urls gets length 3.
			libs  = manifestClasspath.split("[\\s\0]+");
			urls = new URL[libs.length + 1];
		}else{
			urls = new URL[1];
		}
		String archiveName = getFileName(inspector.getArchive());
		File localFile = save(inspector.getJarURL(), saveDir, archiveName);
		urls[0] = localFile.toURL();
		for(int i=0;i<libs.length;i++){
			String archiveDirectoryPath = getPath(inspector.getArchive());
			String lib = libs[i];
			URL jar;
			try{
				if(archiveDirectoryPath==null){
					jar = new URL(inspector.getAppletStub().getCodeBase() + "/" + lib);
				}else{
					jar = new URL(inspector.getAppletStub().getCodeBase() + "/" + archiveDirectoryPath + "/" + lib);
				}
			}catch(MalformedURLException mfe){
				// If that string is not a valid URL, the host and protocol of the page are
				// combined with the code base and library name as a file path.
				jar = new URL(this.inspector.getBaseURL().getProtocol(), this.inspector.getBaseURL().getHost(), this.inspector.getAppletStub().getCodeBase() + lib);
			}
			localFile = save(jar, saveDir, getFileName(lib));
			urls[i+1] = localFile.toURL();
		}
		try {
			// Query parameters of the page URL become applet parameters; any parse failure leaves
			// the stub's parameters as they are.
			Query params = Query.parse(htmlURL.getQuery());
			for(String param : params.stringPropertyNames()) {
				inspector.getAppletStub().addParameter(param, params.getStringValue(param));
			}
		} catch (Exception e) { }
		if(AppletLauncher.isManagementSoftwareApplet(this)) {
			inspector.getAppletStub().addParameter("exitItem","true");
			inspector.getAppletStub().addParameter("webIfItem","false");
			inspector.getAppletStub().addParameter("hiConfigItem","true");
		}
		// Credentials are passed only when both are non-empty.
		if(user != null && !user.isEmpty() && password != null && !password.isEmpty()) {
			inspector.getAppletStub().addParameter("user",user);
			inspector.getAppletStub().addParameter("password",password);
		}
		// The parent is the parent of this class's loader, so delegation skips the loader that
		// holds this class.
		final AppletClassLoader cl = new AppletClassLoader(urls, this.getClass().getClassLoader().getParent(), useAppContext);
		final AppletCreator creator = new AppletCreator();
		// A load failure leaves appletClass null, which is reported as ClassNotFoundException
		// below.
		Runnable r = () -> {
            try {
            	creator.appletClass = (Class<JApplet>) cl.loadClass(inspector.getCode());
            }catch(ClassNotFoundException e){
            }
        };
		if(useAppContext){
			// The class is loaded from a thread of the loader's group, and join waits for that to
			// finish.
			Thread t = new Thread(cl.getThreadGroup(), r);
			t.start();
			t.join();
		}else{
			r.run();
		}
		if(creator.appletClass == null){
			throw new ClassNotFoundException(inspector.getCode());
		}
		// Both checks run after loading but before any instance is created, so a rejected applet's
		// constructor never runs.
		checkSignature(creator.appletClass);
		checkPrefix(creator.appletClass);
		if(useAppContext){
			appletThreadGroup = cl.getThreadGroup();
			Thread t = new Thread(appletThreadGroup, creator);
			t.start();
			t.join();
			appContextWrapper = cl.appContextWrapper;
		}else{
			creator.run();
		}
		// Network and authorization failures are rethrown as their own types, and every other
		// failure is wrapped in a RuntimeException.
		if(creator.throwable != null){
			if(creator.throwable instanceof java.net.ConnectException){
				throw (ConnectException)creator.throwable;
			}else if(creator.throwable instanceof java.net.UnknownHostException){
				throw (UnknownHostException)creator.throwable;
			}else if(creator.throwable instanceof UnauthorizedAppletException){
				throw (UnauthorizedAppletException)creator.throwable;
			}else{
				throw new RuntimeException(creator.throwable);
			}
		}
		return applet;
	}

	private File save(final URL url, final File directory, String child) throws IOException{
		final URLConnection aConnection = url.openConnection();
		aConnection.setDoInput(true);
		aConnection.setDoOutput(false);
		// Caching is turned off so each call fetches the current resource.
		aConnection.setUseCaches(false);
		aConnection.setDefaultUseCaches(false);
		aConnection.connect();
		// Any HTTP status other than 200 fails the whole download.
		if(aConnection instanceof HttpURLConnection) {
			int responseCode = ((HttpURLConnection) aConnection).getResponseCode();
			if (HttpURLConnection.HTTP_OK != responseCode) {
				System.err.println(url.toString() + " -> ResponseCode: " + responseCode);
				throw new IOException(Integer.toString(responseCode));
			}
		}
		final int length = aConnection.getContentLength();
		// The content length goes into the local name: "a.jar" with 1234 bytes becomes
		// "a__1234.jar", so a file of the same name and size is reused without downloading it
		// again, and an unknown length gives "a__-1.jar".
		final File outputFile = new File(directory, child.substring(0, child.indexOf(".jar")) + "__"+length+".jar" );
		if(!outputFile.exists()){
			// The stream is passed to PackUtilities.extract together with a new Pack200 unpacker,
			// which writes the result to outputFile.
			PackUtilities.extract(Pack200.newUnpacker(), aConnection.getInputStream(), outputFile);
		}else{
			// When the copy already exists, the opened stream is closed without being read.
			aConnection.getInputStream().close();
		}
		return outputFile;
	}
}
