package hmi.common.utils.jar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import org.glavo.pack200.Pack200;

/**
 * Utilities for extracting packed JAR files.
 *
 */
public class PackUtilities
{
    private PackUtilities()
    {
        // Not instantiable
    }

    /**
     * Only the upper three bytes are compared: the fourth byte of GZIP is masked off, so 1F 8B 08
     * followed by any flags byte matches.
     */
    private static final long GZIP = 0x1F8B0800l;

    private static final long PACK200 = 0xCAFED00Dl;

    private static final long ZIP = 0x504B0304l;

    private enum FILE_TYPE
    {
        UNKNOWN,
        GZIP,
        PACK200,
        ZIP
    }

    /**
     * Return file type by magic.
     * 
     * @param in
     *            Input stream
     * @return File type
     * @throws IOException
     */
    private static FILE_TYPE getMagic(PushbackInputStream in) throws IOException
    {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();

        // If any of the four reads returned -1 the OR is negative, so a stream shorter than four
        // bytes is rejected.
        if ((ch1 | ch2 | ch3 | ch4) < 0)
        {
            throw new EOFException();
        }

        int magic = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
        // The four bytes are pushed back so the decoders still see the full header, which is why
        // the pushback buffer holds exactly 4.
        in.unread(new byte[] { (byte) ch1, (byte) ch2, (byte) ch3, (byte) ch4 });

        FILE_TYPE fileType = FILE_TYPE.UNKNOWN;

        if ((magic & 0xFFFFFF00) == GZIP)
        {
            fileType = FILE_TYPE.GZIP;
        }
        else if ((magic & 0xFFFFFFFFL) == PACK200)
        {
            fileType = FILE_TYPE.PACK200;
        }
        else if (magic == ZIP)
        {
            fileType = FILE_TYPE.ZIP;
        }

        return fileType;
    }

    /**
     * Extracts Pack200 file type (ZIP, PACK, or GZIP) to regular JAR.
     * 
     * @param unpacker
     *            JAR unpacker
     * @param isSource
     *            JAR stream
     * @param dest
     *            JAR file
     * @throws IOException
     */
    public static void extract(Pack200.Unpacker unpacker, InputStream isSource, File dest) throws IOException
    {
        PushbackInputStream source = new PushbackInputStream(isSource, 4);
        FILE_TYPE fileType = getMagic(source);

        if (fileType == FILE_TYPE.UNKNOWN)
        {
            throw new IOException("Unknown FileType");
        }

        if (fileType == FILE_TYPE.ZIP)
        {
            // A ZIP input is already a JAR, so its bytes are copied to dest unchanged and the
            // unpacker is never used.
            InputStream is = new BufferedInputStream(source);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buf = new byte[512];
            int bytesRead;
            try
            {
                while ((bytesRead = is.read(buf)) != -1)
                {
                    baos.write(buf, 0, bytesRead);
                }
            }
            finally
            {
                is.close();
            }

            // The output file is created only after the whole input was read, so a read failure
            // leaves no file and no open output stream.
            FileOutputStream fos = new FileOutputStream(dest);
            baos.writeTo(fos);
            fos.close();
        }
        else
        {
            // A GZIP input is decompressed first, and the Pack200 data inside it is then unpacked.
            InputStream is = (FILE_TYPE.GZIP == fileType) ? new BufferedInputStream(new GZIPInputStream(source)) : new BufferedInputStream(source);
            FileOutputStream fos = new FileOutputStream(dest);
            JarOutputStream jarOut = new JarOutputStream(new BufferedOutputStream(fos));
            boolean unpacked = false;
            try
            {
                unpacker.unpack(is, jarOut);
                unpacked = true;
            }
            finally
            {
                is.close();
                jarOut.close();
                // A failed unpack leaves no partial JAR, as a failed ZIP copy leaves no file.
                if (!unpacked)
                {
                    dest.delete();
                }
            }
        }
    }
}
