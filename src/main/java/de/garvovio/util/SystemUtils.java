package de.garvovio.util;

import de.garvovio.io.ComparingOutputStream;
import de.garvovio.io.NullOutputStream;
import de.garvovio.io.Streams;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemUtils {

    public static <E> E[] getReversedArray(E[] array) {
        if (array != null) {
            // clone keeps the array's runtime component type, and every slot is then overwritten
            // in reverse order.
            E toReturn[] = array.clone();
            for (int i = 0; i < array.length; i++)
                toReturn[i] = array[array.length - 1 - i];
            return toReturn;
        }
        return null;
    }

    public static <E> List<E> getReversedList(List<E> list) {
        if (list != null) {
            List<E> reversedList = new ArrayList<E>();
            reversedList.addAll(list);
            Collections.reverse(reversedList);
            return reversedList;
        }
        return null;
    }

    /**
     * Compares two files.
     *
     * @return true if files are equal
     */
    public static boolean filesAreEqual(File file1, File file2) {
        InputStream in1 = null;
        InputStream in2 = null;
        try {
            in1 = new FileInputStream(file1);
            in2 = new FileInputStream(file2);
            // Equality is signalled by compare returning normally. Any exception, including a
            // missing file, yields false.
            ComparingOutputStream.compare(in1, in2);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(in1);
            close(in2);
        }
    }

    /**
     * Copy file. If target file is already exists, it is overwritten. Target file is removed, if exception occurs.
     * When the target file could not be written (e.g. if target file is read-only), then the file is not touched on
     * exception.
     */
    public static void copyFile(File original, File target) throws IOException {
        FileInputStream in = new FileInputStream(original);
        copyStream(in, target, true);
    }

    /**
     * Copy stream into the file. If target file is already exists, it is overwritten. Target file is removed, if exception occurs.
     * When the target file could not be written (e.g. if target file is read-only), then the file is not touched on
     * exception.
     */
    public static void copyStream(InputStream in, File target, boolean closeStream) throws IOException {
        // This is decided before the target is opened. A read-only existing target is left in
        // place on failure, while a new or writable one is deleted.
        boolean deleteOnError = !target.exists() || target.canWrite();
        try {
            // If opening the target fails, nothing is deleted, and the outer catch may close the
            // input.
            FileOutputStream out = new FileOutputStream(target);
            try {
                Streams.copy(in, out);
            } catch (IOException ioe) {
                close(out);
                if (deleteOnError) {
                    // delete incomplete target file
                    target.delete();
                }
                throw ioe;
            }
        } catch (IOException ioe) {
            // close in input stream
            if (closeStream) {
                close(in);
            }
            throw ioe;
        }
    }

    /**
     * calculate hash (digest) of an input stream
     */
    public static String calculateHash(InputStream input, String algorithm) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        DigestInputStream dig = new DigestInputStream(input, digest);
        // Reading through DigestInputStream feeds the digest while the data is discarded. The hash
        // is returned as upper-case hex.
        Streams.copy(dig, new NullOutputStream(), true);
        return HexTool.toHex(dig.getMessageDigest().digest());
    }

    /**
     * Closes closeable and ignore IOException. Usable for finally section.
     */
    public static void close(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ioe) {
            // ignore exception
        }
    }

    public static File locateJarDir(Class c) {
        // Class a.b.C gives "/a/b/C.class". Inside a jar the path ends
        // "file:/x/lib.jar!/a/b/C.class", which becomes /x/lib.jar, and the parent returned is /x.
        // For a class directory "/x/classes/a/b/C.class", the result is also /x.
        String rn = '/' + c.getName().replace('.', '/') + ".class";
        String s = c.getResource(rn).getPath();
        s = s.substring(0, s.length() - rn.length());
        if (s.startsWith("file:")) {
            s = URLDecoder.decode(s);
            s = s.substring(5);
        }
        if (s.endsWith("!")) {
            s = s.substring(0, s.length() - 1);
        }
        return new File(s).getParentFile();
    }

    /**
     * Deletes directory recursive.
     */
    public static boolean deleteRecursive(File dir) {
        if (!dir.isDirectory()) {
            return false;
        }
        File[] dirList = dir.listFiles();
        for (int i = 0; i < dirList.length; i++) {
            File f = dirList[i];
            // Deletion stops at the first failure, leaving the remaining entries and this
            // directory in place.
            if (f.isDirectory() ? !deleteRecursive(f) : !f.delete()) {
                return false;
            }
        }
        return dir.delete();
    }

    public static Process tryExecs(String[][] messageFormats, Object args[], File workDir) {
        Runtime rt = Runtime.getRuntime();
        // The command sets are tried in order, with args substituted for {0}. The first one that
        // starts is returned, and null is returned if none starts.
        for (int i = 0; i < messageFormats.length; i++) {
            String commands[] = new String[messageFormats[i].length];
            for (int j = 0; j < commands.length; j++) {
                commands[j] = MessageFormat.format(messageFormats[i][j], args);
            }
            try {
                return rt.exec(commands, null, workDir);
            } catch (IOException ioe) {
                // try the next command
            }
        }
        return null;
    }

    private static final String pdfCommands[][] = {
        {"cmd", "/C", "{0}"},
        {"gpdf", "{0}"},
        {"xpdf", "{0}"},
        {"kpdf", "{0}"},
        {"acroread", "{0}"},
    };

    public static Process printPDF(File f) {
        return tryExecs(pdfCommands, new Object[]{f}, new File("."));
    }

    public static void throwRuntimeException(Exception e) {
        // Unchecked exceptions are rethrown as they are, and checked ones are wrapped. This method
        // never returns normally.
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
    }

    /**
     * Converts a file name to valid file name. Replaces not allowed characters (from http://msdn.microsoft.com/en-us/library/aa365247(VS.85).aspx):
     * \  /  :  *  ?	"  <  >  |
     * <p/>
     * Don't use a trailing space or a trailing period in a file name
     * <p/>
     * (From http://en.wikipedia.org/wiki/Filename#Reserved_characters_and_words):
     * Naming of files using the listed reserved words may cause problems when attempting to access files.
     * Reserved words on MS-DOS and MS-DOS compatible systems: (Others that apply on most systems: CON, nul, aux, com1, prn, etc.)
     * CON, PRN, AUX, NUL, COM1, COM2, COM3, COM4, COM5, COM6, COM7, COM8, COM9, LPT1, LPT2, LPT3, LPT4, LPT5, LPT6,
     * LPT7, LPT8, and LPT9. Also avoid these names followed immediately by an extension; for example,
     * NUL.txt is not recommended.
     * <p/>
     * (From http://en.wikipedia.org/wiki/Filename#Comparison_of_filename_limitations):
     * Note that Microsoft Windows has more limitations than the NT Kernel. Filenames on Windows cannot be named
     * CON , PRN , AUX , NUL , COM0 - COM9 or LPT0 - LPT9 (or other special named devices with extensions), with
     * trailing period or space (these are not written to disk), not containing any of the following characters:
     * "*", ".", "/", "\", "[", "]", ":", ";", "|", ",", "=", and additionally not containing characters in the
     * range 0-31 (except "FAT32, where 127 is allowed").
     */
    public static String toFilename(String name) {
        if (name == null) {
            return null;
        }
        // Trailing whitespace is removed before the device-name check.
        name = StringUtils.trimRight(name);
        // Device names are checked on the part before the first dot. So "con.txt" becomes
        // "con_.txt", and "LPT1.log" becomes "LPT1_.log".
        int i = name.indexOf('.');
        if (i < 0) {
            i = name.length();
        }
        if (i == 3) {
            String s = name.substring(0, 3).toUpperCase();
            // COM0 - COM9 or LPT0 - LPT9 are handled later
            if (s.equals("AUX") || s.equals("CON") || s.equals("NUL") || s.equals("PRN")) {
                name = name.substring(0, 3) + '_' + name.substring(3);
            }
        }
        // COM0 - COM9 or LPT0 - LPT9
        else if (i == 4 && Character.isDigit(name.charAt(3))) {
            String s = name.substring(0, 3).toUpperCase();
            if (s.equals("COM") || s.equals("LPT")) {
                name = name.substring(0, 4) + '_' + name.substring(4);
            }
        }
        // Each of these nine characters is replaced by an underscore.
        return name
            .replace('?', '_')
            .replace('<', '_')
            .replace('>', '_')
            .replace(':', '_')
            .replace('|', '_')
            .replace('*', '_')
            .replace('/', '_')
            .replace('\\', '_')
            .replace('"', '_');
    }

}
