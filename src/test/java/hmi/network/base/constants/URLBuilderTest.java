/*
 * Checks that the builder composes device URLs. The mode picks the page, and file type, format,
 * location and profile become query parameters in a fixed order. An absolute URL adds the scheme
 * and host in front, and a build without a mode is refused.
 */
package hmi.network.base.constants;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class URLBuilderTest {

    @Test
    void buildsDeviceURL() {
        // Location.NMV is written as destination=nvm for an upload.
        assertEquals("/upload.html?filetype=config&destination=nvm", URLBuilder.create().setMode(URLBuilder.Mode.UPLOAD)
                .setFileType(URLBuilder.FileType.CONFIG).setLocation(URLBuilder.Location.NMV).build());
        // For a download the location is written as source, and the scheme and host go before the
        // path.
        assertEquals("https://10.0.0.1/download.html?filetype=config&format=csv&source=running-config&profile=p1",
                URLBuilder.create().setMode(URLBuilder.Mode.DOWNLOAD).setFileType(URLBuilder.FileType.CONFIG)
                        .setFormat(URLBuilder.Format.CSV).setLocation(URLBuilder.Location.RUNNING_CONFIG)
                        .setProfileName("p1").setAbsoluteURL("https", "10.0.0.1").build());
        // An empty profile name adds no profile parameter.
        assertEquals("/download.html?filetype=systemlog", URLBuilder.create().setMode(URLBuilder.Mode.DOWNLOAD)
                .setFileType(URLBuilder.FileType.SYSTEM_LOG).setProfileName("").build());
        // Without setMode, build throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> URLBuilder.create().setFileType(URLBuilder.FileType.CONFIG).build());
    }
}
