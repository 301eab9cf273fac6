/*
 * Checks that PackUtilities.extract writes a readable jar file from three input forms: a plain
 * jar, a Pack200 stream and a gzip-compressed Pack200 stream. It also checks that input in none of
 * these forms, or too short to tell, fails with IOException. All inputs come from one small jar
 * built in memory. Each result is opened as a JarFile, and its single entry is compared with the
 * original bytes.
 */
package hmi.common.utils.jar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;

import org.glavo.pack200.Pack200;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackUtilitiesTest
{
    /**
     * Payload of the one entry a/b.txt, and the bytes every extracted jar must give back.
     */
    private static final byte[] CONTENT = "hello jar".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit supplies a new temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void zipPack200AndGzippedPack200BecomeReadableJars() throws Exception
    {
        byte[] jar = jar();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Reads the jar through a JarInputStream and writes its Pack200 form into memory.
        Pack200.newPacker().pack(new JarInputStream(new ByteArrayInputStream(jar)), packed);
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        // Closing the gzip stream in try-with-resources writes its trailer, so the gzipped bytes
        // are read only after the block.
        try (GZIPOutputStream gz = new GZIPOutputStream(gzipped))
        {
            gz.write(packed.toByteArray());
        }
        for (byte[] input : new byte[][] { jar, packed.toByteArray(), gzipped.toByteArray() })
        {
            File dest = dir.resolve("out.jar").toFile();
            PackUtilities.extract(Pack200.newUnpacker(), new ByteArrayInputStream(input), dest);
            try (JarFile result = new JarFile(dest))
            {
                assertArrayEquals(CONTENT, result.getInputStream(result.getEntry("a/b.txt")).readAllBytes());
            }
        }
    }

    @Test
    void unknownOrShortInputIsRefused()
    {
        File dest = dir.resolve("x.jar").toFile();
        // Nine bytes of plain text are neither a jar, nor Pack200, nor gzip, so extract refuses
        // them.
        assertThrows(IOException.class, () -> PackUtilities.extract(Pack200.newUnpacker(),
                new ByteArrayInputStream("not a jar".getBytes(StandardCharsets.UTF_8)), dest));
        // Two zero bytes are too short for extract to recognise any of the three forms.
        assertThrows(IOException.class,
                () -> PackUtilities.extract(Pack200.newUnpacker(), new ByteArrayInputStream(new byte[2]), dest));
    }

    /**
     * Builds a jar with one entry in memory, and takes the bytes only after the stream is closed
     * so that they form a complete archive.
     */
    private static byte[] jar() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes))
        {
            out.putNextEntry(new ZipEntry("a/b.txt"));
            out.write(CONTENT);
            out.closeEntry();
        }
        return bytes.toByteArray();
    }
}
