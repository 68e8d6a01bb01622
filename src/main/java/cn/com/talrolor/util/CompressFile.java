/*
 * Packs either one file or a whole folder tree into a zip file, through a single shared instance
 * with no state of its own. Both public zip methods open the output with open, which creates
 * missing parent folders and truncates any existing file, and then hand entries to addFile
 * directly or through the recursive addFolder. Folder zips get an explicit entry for every folder,
 * and they skip the output file by comparing canonical paths. As a result, a zip can be written
 * inside the folder it packs.
 */
package cn.com.talrolor.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a file or a whole folder into a zip file.
 */
public class CompressFile {
    private static final CompressFile instance = new CompressFile();

    private CompressFile() {
    }

    public static CompressFile getInstance() {
        return instance;
    }

    /** Zips the single file srcFile into zipPath (replaced if present). */
    public void zip(String srcFile, String zipPath) throws IOException {
        File src = new File(srcFile);
        // isFile is false for folders as well as missing paths, so a folder passed as a String is
        // rejected; folders go through the File overload.
        if (!src.isFile()) {
            throw new FileNotFoundException(srcFile);
        }
        // Closing the stream writes the zip's central directory; if addFile throws, the stream is
        // still closed, and the file already created at zipPath stays behind.
        try (ZipOutputStream out = open(zipPath)) {
            addFile(out, src, src.getName());
        }
    }

    /** Zips the folder with everything below it; entry names start with the folder's name. */
    public void zip(File folder, String zipPath) throws IOException {
        if (!folder.isDirectory()) {
            throw new FileNotFoundException(folder.getPath());
        }
        // The canonical form resolves relative parts, so the comparison in addFolder still matches
        // when zipPath is spelled differently from the listed child.
        File zipFile = new File(zipPath).getCanonicalFile();
        try (ZipOutputStream out = open(zipPath)) {
            // Example: folder data holding a.txt and sub/b.txt gives the entries data/,
            // data/a.txt, data/sub/ and data/sub/b.txt, in listFiles order.
            addFolder(out, folder, folder.getName() + "/", zipFile);
        }
    }

    private static ZipOutputStream open(String zipPath) throws IOException {
        // Making the path absolute first gives a bare name like out.zip the working directory as
        // its parent, instead of null.
        File parent = new File(zipPath).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new ZipOutputStream(new FileOutputStream(zipPath));
    }

    private static void addFolder(ZipOutputStream out, File folder, String prefix, File zipFile)
            throws IOException {
        // A name ending in "/" marks a folder entry, so empty folders survive unzipping.
        out.putNextEntry(new ZipEntry(prefix));
        out.closeEntry();
        File[] children = folder.listFiles();
        // listFiles gives null when the folder cannot be read; such a folder stays in the zip as
        // an empty entry.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addFolder(out, child, prefix + child.getName() + "/", zipFile);
            } else if (!child.getCanonicalFile().equals(zipFile)) {
                // the zip being written is never packed into itself
                addFile(out, child, prefix + child.getName());
            }
        }
    }

    private static void addFile(ZipOutputStream out, File file, String entryName) throws IOException {
        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(file.lastModified());
        out.putNextEntry(entry);
        // Files.copy does not close the target stream, so further entries can still be written
        // after this one.
        Files.copy(file.toPath(), (OutputStream) out);
        out.closeEntry();
    }
}
