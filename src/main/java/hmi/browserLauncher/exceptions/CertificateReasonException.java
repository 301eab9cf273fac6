/*
 * Describes a server certificate that was refused, with one flag per reason found and the chain
 * the server presented. The setters fill the exception in after construction, and getMessage
 * builds its text from whatever is set when it is called.
 */
package hmi.browserLauncher.exceptions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A server certificate that was not accepted, with the reasons found for it.
 */
public class CertificateReasonException extends CertificateException {
    private static final long serialVersionUID = 1L;

    private boolean hostCheckFail;
    private boolean selfsigned;
    private boolean unknownCA;
    /**
     * Transient, so a deserialized copy has no chain, and its message loses the subject name.
     */
    private transient X509Certificate[] certificateChain;

    public void setHostCheckFail(boolean hostCheckFail) {
        this.hostCheckFail = hostCheckFail;
    }

    public void setSelfsigend(boolean selfsigned) {
        this.selfsigned = selfsigned;
    }

    public void setUnknownCA(boolean unknownCA) {
        this.unknownCA = unknownCA;
    }

    public void setCertificateChain(X509Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder("Certificate not accepted");
        if (certificateChain != null && certificateChain.length > 0) {
            // The first certificate of a chain is the server's own, so its subject names the
            // refused certificate.
            sb.append(": ").append(certificateChain[0].getSubjectX500Principal().getName());
        }
        // Reasons are appended in a fixed order. For example, subject CN=dev, self-signed, with a
        // host mismatch, gives "Certificate not accepted: CN=dev, self-signed, host name does not
        // match".
        if (selfsigned) {
            sb.append(", self-signed");
        }
        if (unknownCA) {
            sb.append(", unknown certificate authority");
        }
        if (hostCheckFail) {
            sb.append(", host name does not match");
        }
        return sb.toString();
    }
}
