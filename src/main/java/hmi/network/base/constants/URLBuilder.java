/*
 * Builds the URL of the device's upload or download page, with the file type and optional format,
 * location and profile as query parameters. The setters store each part in a field and return the
 * same builder, so calls can be chained in any order. build() then checks that mode and file type
 * are set and assembles the string from whatever fields are non-null. Each enum maps its constants
 * to the text written into the query.
 */
package hmi.network.base.constants;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class URLBuilder implements URLBuilderInterface{
	/**
	 * Mode chooses both the page name and whether the location is sent as "destination" (upload)
	 * or "source" (download).
	 */
	public enum Mode {UPLOAD, DOWNLOAD}

    private static final String SEPERATOR = "&";
	/**
	 * protocol and host are set together by setAbsoluteURL; while protocol is null the URL starts
	 * at "/" and is relative.
	 */
	private String protocol;
    private String host;
    private URLBuilder.Mode mode;
	private URLBuilder.FileType fileType;
	private URLBuilder.Format format;
    private URLBuilder.Location location;
	private String profileName;

    /**
     * Each call returns a new builder with every field null, so nothing carries over from an
     * earlier URL.
     */
    public static URLBuilder create() {
        return new URLBuilder();
    }

    public URLBuilder setMode(URLBuilder.Mode mode) {
		this.mode = mode;
		return this;
	}

    public URLBuilder setFileType(URLBuilder.FileType fileType) {
		this.fileType = fileType;
		return this;
	}

    public URLBuilder setFormat(URLBuilder.Format format) {
		this.format = format;
		return this;
	}

    public URLBuilder setAbsoluteURL(String protocol, String host) {
        this.protocol = protocol;
        this.host = host;
		return this;
	}

    public URLBuilder setLocation(URLBuilder.Location location) {
        this.location = location;
		return this;
	}

    public URLBuilder setProfileName(String profileName) {
		this.profileName = profileName;
		return this;
	}

	@Override
	public String build() {
		// Only mode and fileType are required; format, location and profileName are each left out
		// of the query when null.
		if(mode == null || fileType == null){
			throw new IllegalArgumentException("mode and fileType must not be null");
		}
		StringBuilder builder = new StringBuilder();
        if (null != protocol) {
            builder.append(protocol);
            builder.append("://");
            builder.append(host);
        }
		builder.append("/");

		if(mode.equals(URLBuilder.Mode.UPLOAD)) {
			builder.append("upload.html");
		}else{
			builder.append("download.html");
		}

		builder.append("?");
		builder.append("filetype=");
		builder.append(fileType.getDescription());

		if(format != null){
			builder.append(SEPERATOR);
			builder.append("format=");
			builder.append(format.getDescription());
		}

		if(location != null){
			builder.append(SEPERATOR);
			// Example: DOWNLOAD, CONFIG, CSV and NMV with no protocol give
			// "/download.html?filetype=config&format=csv&source=nvm".
			builder.append(mode.equals(URLBuilder.Mode.UPLOAD) ? "destination=" : "source=");
			builder.append(location.getDescription());
		}

        // An empty profile name counts as unset, so no empty "profile=" parameter is written. A
        // non-empty name is appended URL-encoded.
        if (profileName != null && profileName.isEmpty() == false) {
            builder.append(SEPERATOR);
			builder.append("profile=");
			builder.append(URLEncoder.encode(profileName, StandardCharsets.UTF_8));
		}

		return builder.toString();
	}

    public static enum FileType {
        CONFIG("config"),
        SUPPORT_INFO("supportinfo"),
        SYSTEM_LOG("systemlog"),
        /**
         * CONFIG_SCRIPT and SCRIPT both write "script", so they produce the same URL.
         */
        CONFIG_SCRIPT("script"),
        AUDIT_TRAIL("audittrail"),
        SYSTEM_INFO("systeminfo"),
        SSH_KEY("sshkey"),
        HTTPS_CERT("httpscert"),
        FIRMWARE("firmware"),
        BRIDGE_IED("bridge_ied"),
        BRIDGE_CID("bridge_cid"),
        CAM_CERT("camcert"),
        LDAP_CERT("ldapcert"),
        VPN_CERT("vpncert"),
        EDS_FILE("edsfile"),
        SCRIPT("script"),
        GSDML_FILE("gsdmlprofinet"),
        FLM_DATA("flmdata"),
        MAIL_CERT("mailcert"),
        SYSLOG_CA_CERT("syslogcacert");

        private final String description;

        private FileType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
    ;

    public static enum Format {
        CSV("csv");

        private final String description;

        private Format(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
    ;

    public static enum Location {
        ENVM("envm"),
        /**
         * NMV writes the text "nvm", not "nmv".
         */
        NMV("nvm"),
        RUNNING_CONFIG("running-config"),
        DEFAULT_CONFIG("default-config");

        private final String description;

        private Location(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
    ;
}
