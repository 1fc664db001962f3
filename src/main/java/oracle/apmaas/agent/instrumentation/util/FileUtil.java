package oracle.apmaas.agent.instrumentation.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class to perform I/O operation on files.
 *
 */
public class FileUtil {
    private static final String FILE_SEPARATOR= File.separator;

    /**
     * Copies a from a source file to a specifed target file. In case the source file is a directory
     * all its sub-folders and sub-files will be copied.
     * 
     * @param source a source file to be copied 
     * @param target a target file where source will be copied 
     * @param overwrite overwrite or not target file
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void copy(File source, File target, boolean overwrite) throws FileNotFoundException, IOException {

        // A file copies onto an existing file or a new path; the directory branches below handle a
        // directory source.
        if (source.isFile() && (target.isFile() || !target.exists())) {
            copyInternal(source, target, overwrite);
        } else if (source.isDirectory() && target.isFile()) {
            throw new IOException("Can't copy directory to a file.");
        } else if (source.isDirectory() && (target.isDirectory() || !target.exists())) {
            if (!target.exists()) {
                // The result of mkdirs is not checked; a failed create shows up later as an
                // IOException when a child file is opened.
                target.mkdirs();
            }
            // listFiles returns null if the directory cannot be read.
            File[] files = source.listFiles();
            if (files == null) {
                throw new IOException("Can't list directory " + source);
            }
            for (int i = 0; i < files.length; i++) {
                File newFrom = files[i];
                File newTo = new File(target, newFrom.getName());
                if (newFrom.isDirectory()) {
                    // Recurses so nested folders keep their structure under the target; the
                    // overwrite flag applies at every level.
                    copy(newFrom, newTo, overwrite);
                } else {
                    copyInternal(newFrom, newTo, overwrite);
                }
            }
        } else if (source.isFile() && target.isDirectory()) {
            // A file copied into a directory keeps its own name, for example a.txt into /tmp gives
            // /tmp/a.txt.
            copyInternal(source, new File(target.getPath() + File.separator + source.getName()), overwrite);
        }
    }

    private static void copyInternal(File source, File target, boolean overwrite) throws FileNotFoundException, IOException {

        // With overwrite off, an existing target is kept unchanged and no error is raised.
        if (!overwrite && target.exists()) {
            return;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);

            byte[] chunk = new byte[1024];
            int length = 0;
            // read returns -1 at end of stream; a 0-byte read cannot happen for a non-empty
            // buffer, so "> 0" ends the loop correctly.
            while ((length = in.read(chunk)) > 0) {
                out.write(chunk, 0, length);
            }
        } finally {
            // Both streams are closed in finally; if closing in throws, out is left unclosed.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
    
    /**
     * Append a parent path to a child
     * 
     * @param parentPath
     * @param childPath
     * @return the joined path
     */
    public static String appendPath(String parentPath, String childPath) {
        // Only the parent must be non-null; a null or empty child returns the trimmed parent
        // alone.
        if (parentPath == null) {
            throw new NullPointerException("parent path parameter is null");
        }
        parentPath  = parentPath.trim();
        if (parentPath.endsWith(FILE_SEPARATOR)) {
            // Only one trailing separator is removed, for example "/opt/" with "lib/" gives
            // "/opt/lib".
            parentPath = parentPath.substring(0, parentPath.length() -1);
        }
        
        if (StringUtil.isEmpty(childPath)) {
            return parentPath;
        }
        
        childPath = childPath.trim();
        // Only one leading separator is removed from the child, so "//x" keeps one slash.
        if (childPath.startsWith(FILE_SEPARATOR)) {
            childPath = childPath.substring(1);
        }
        
        if (childPath.endsWith(FILE_SEPARATOR)) {
            childPath = childPath.substring(0, childPath.length() - 1);
        }
        
        return parentPath + FILE_SEPARATOR + childPath;
    }
}
