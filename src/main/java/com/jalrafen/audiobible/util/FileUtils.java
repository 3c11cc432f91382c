/*
 * File helpers that accept both ordinary paths and paths beginning with /android_asset/, which are
 * routed to the app's AssetManager with that prefix stripped. Reads go through getInputStream, and
 * writes go through getOutputStream, which creates missing parent folders. The stream-to-stream
 * copy flushes its output and syncs file outputs. Directory copies recurse through list and
 * isDirectory, and zip extraction checks each entry name with combineInside against the target
 * folder. Deletes rename each file before removing it, and copy never deletes an asset source.
 */
package com.jalrafen.audiobible.util;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class FileUtils
{
    /**
     * Created lazily by getLogger on first use.
     */
    private static Logger _logger;

    private static Logger getLogger()
    {
        if (_logger == null) _logger = LoggerFactory.getLogger(FileUtils.class);
        return _logger;
    }

    private FileUtils()
    {
        // hide constructor
    }

    /**
     * Returns null when the path has no parent component, e.g. a bare "file.txt".
     */
    public static String getParentDir(String filePath)
    {
        File file = new File(filePath);
        return file.getParent();
    }

    public static String getFilename(String filePath)
    {
        File file = new File(filePath);
        return file.getName();
    }

    public static String combine(String basePath, String fileName)
    {
        File file = new File(basePath, fileName);
        // The result is absolute, so a relative basePath is resolved against the process working
        // directory.
        return file.getAbsolutePath();
    }

    /**
     * Never throws: a null path gives false, and any other error is logged and reported as false.
     */
    public static boolean exists(String filePath)
    {
        boolean bExists = false;
        try
        {
            if (filePath != null)
            {
                // AssetManager has no exists call, so an asset counts as present if it lists
                // children (a folder) or can be opened (a file); an IOException from open means it
                // is absent.
                if (filePath.startsWith("/android_asset/"))
                {
                    try
                    {
                        String[] children = list(filePath);
                        bExists = (children != null && children.length > 0);
                        if (!bExists)
                        {
                            getInputStream(filePath).close();
                            bExists = true;
                        }
                    }
                    catch (IOException ex)
                    {
                        // no exception needed
                    }
                }
                else
                {
                    bExists = new File(filePath).exists();
                }
            }
        }
        catch (Exception ex)
        {
            getLogger().error("Error checking if path exists: " + filePath, ex);
        }
        return bExists;
    }

    /**
     * For assets the prefix is removed before listing, so "/android_asset/audio" lists the asset
     * folder "audio"; for plain paths File.list returns null when the path is not a readable
     * directory.
     */
    public static String[] list(String parentPath) throws IOException
    {
        if (parentPath.startsWith("/android_asset/"))
        {
            return BibleApplication.getContext().getAssets().list(parentPath.replace("/android_asset/", ""));
        }
        else
        {
            return new File(parentPath).list();
        }
    }

    public static void mkdir(String dirPath)
    {
        File file = new File(dirPath);
        file.mkdir();
    }

    /**
     * An asset folder with no children and an asset file both list as empty, so both report false
     * here.
     */
    public static boolean isDirectory(String path) throws IOException
    {
        if (path.startsWith("/android_asset/"))
        {
            String[] listArray = list(path);
            return listArray.length != 0;
        }
        else
        {
            return new File(path).isDirectory();
        }
    }

    public static void copy(String source, String destination) throws IOException
    {
        copy(source, destination, false);
    }

    /**
     * When the source is to be deleted, tries a rename first. When it succeeds nothing is copied
     * and the source path no longer exists. Asset sources are never deleted.
     */
    public static void copy(String source, String destination, boolean deleteSource) throws IOException
    {
        // A rename is tried only when the source is to be deleted. If it succeeds the copy is
        // skipped entirely. If it fails (for example across filesystems, or for an asset path),
        // the content is copied and the source deleted afterwards.
        if (!(deleteSource && new File(source).renameTo(new File(destination))))
        {
            if (isDirectory(source))
            {
                mkdir(destination);
                String[] listArray = list(source);
                for (String file : listArray)
                {
                    // Children are copied with deleteSource false, so the tree is removed only
                    // once, by the delete below, after all of it has been copied.
                    copy(combine(source, file), combine(destination, file), false);
                }
            }
            else
            {
                try (InputStream input = getInputStream(source); OutputStream output = getOutputStream(destination))
                {
                    copy(input, output);
                }
            }
        }

        // delete also runs after a successful rename; the source path is gone by then and the call
        // simply returns false.
        if (deleteSource && !source.startsWith("/android_asset/"))
        {
            delete(source);
        }
    }

    /**
     * Both buffered wrappers are left open, so the caller keeps ownership of the streams; for a
     * ZipInputStream the read returns -1 at the end of the current entry, so exactly one entry is
     * copied.
     */
    private static void copy(InputStream inputIn, OutputStream outputOut) throws IOException
    {
        BufferedInputStream input = new BufferedInputStream(inputIn);
        BufferedOutputStream output = new BufferedOutputStream(outputOut);
        byte[] buffer = new byte[8192];
        int len;
        while ((len = input.read(buffer, 0, buffer.length)) != -1)
        {
            output.write(buffer, 0, len);
        }
        output.flush();

        // Syncing the descriptor forces the bytes onto the storage device before returning, not
        // just into OS buffers.
        if (outputOut instanceof FileOutputStream)
        {
            ((FileOutputStream) outputOut).getFD().sync();
        }
    }

    /**
     * With no whitelist every entry is streamed out; when names are given, only those entries are
     * looked up by exact name and any missing ones are skipped. Targets are always resolved under
     * targetDir.
     */
    public static void unzip(String zipLocation, String targetDir, String... fileWhiteList) throws IOException
    {
        if (zipLocation.startsWith("/android_asset/"))
        {
            String filename = zipLocation.substring(zipLocation.lastIndexOf("/") + 1);
            // ZipFile needs a real file path, so an asset zip is first copied into the cache
            // folder under its own file name, and the call repeats on that copy.
            String localZipLocation = combine(Managers.get(StorageManager.class).getCachePath(), filename);

            delete(localZipLocation);   // delete if exists already

            copy(zipLocation, localZipLocation);

            unzip(localZipLocation, targetDir, fileWhiteList);
        }
        else
        {
            InputStream zipStream = null;
            OutputStream fileStream = null;
            ZipFile zipFile = null;

            try
            {
                // if no file white list is given, expand all zip contents
                if (null == fileWhiteList || fileWhiteList.length <= 0)
                {
                    //create input stream
                    zipStream = new ZipInputStream(getInputStream(zipLocation));

                    //extract zip content
                    for (ZipEntry ze = ((ZipInputStream) zipStream).getNextEntry(); ze != null; ze = ((ZipInputStream) zipStream).getNextEntry())
                    {
                        // Throws before any write when the entry name would land outside
                        // targetDir, which aborts the whole extraction.
                        String targetFile = combineInside(targetDir, ze.getName());
                        // Directory entries write nothing; their folders appear when a file below
                        // them is opened, since getOutputStream creates parents.
                        if (!ze.isDirectory())
                        {
                            //create and write output stream
                            try
                            {
                                // If the first open fails, a second attempt is made; an exception
                                // from the retry leaves the loop, and the finally block closes the
                                // zip stream.
                                fileStream = getOutputStream(targetFile);
                            }
                            catch (Exception ex)
                            {
                                //try getting it again to ensure folder was created, etc
                                fileStream = getOutputStream(targetFile);
                            }
                            copy(zipStream, fileStream);

                            //close output and read next item
                            fileStream.close();
                        }

                        ((ZipInputStream) zipStream).closeEntry();
                    }
                }
                else // file white list has values, extract only those files
                {
                    // Random access by name needs ZipFile, which reads the central directory
                    // instead of scanning the stream.
                    zipFile = new ZipFile(zipLocation);
                    for (String fileName : fileWhiteList)
                    {
                        ZipEntry zipEntry = zipFile.getEntry(fileName);
                        if (null == zipEntry) continue;

                        //create input stream
                        zipStream = zipFile.getInputStream(zipEntry);

                        String targetFile = combineInside(targetDir, fileName);
                        try
                        {
                            fileStream = getOutputStream(targetFile);
                        }
                        catch (Exception ex)
                        {
                            //try getting it again to ensure folder was created, etc
                            fileStream = getOutputStream(targetFile);
                        }
                        FileUtils.copy(zipStream, fileStream);

                        //close output and read next item
                        zipStream.close();
                        fileStream.close();
                        // Nulling after each close stops the finally block from closing the same
                        // streams a second time.
                        zipStream = null;
                        fileStream = null;
                    }
                }
            }
            finally
            {
                // If an exception occurs midway, whichever streams are still open are closed here.
                if (zipStream != null) zipStream.close();
                if (fileStream != null) fileStream.close();
                if (zipFile != null) zipFile.close();
            }
        }
    }

    /**
     * Guards against entry names containing .. or absolute parts. Both paths are canonicalised,
     * then the target must equal the base or start with base plus a separator. With base /data/x,
     * "../y" resolves to /data/y and is rejected, and the added separator stops /data/xy from
     * matching /data/x. Returns the plain combined path, not the canonical one.
     */
    private static String combineInside(String baseDir, String entryName) throws IOException
    {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(baseDir, entryName).getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
        {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return combine(baseDir, entryName);
    }

    /**
     * Each entry is named by the part after the last '/', so folders are flattened and two inputs
     * sharing a file name make putNextEntry throw a ZipException for a duplicate entry.
     */
    public static void zip(String[] _files, String zipFile) throws IOException
    {
        int BUFFER = 2048;

        BufferedInputStream input = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;

        try
        {
            dest = new FileOutputStream(zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for (String file : _files)
            {
                FileInputStream fi = new FileInputStream(file);
                input = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = input.read(data, 0, BUFFER)) != -1)
                {
                    out.write(data, 0, count);
                }
                input.close();
                input = null;
            }
        }
        finally
        {
            // Closing out finishes the archive and writes its central directory.
            if (input != null) input.close();
            if (out != null) out.close();
            if (dest != null) dest.close();
        }
    }

    /**
     * ZipEntryNumber counts only file entries, starting from zero: with entries "d/", "a.txt",
     * "b.txt", number 1 extracts b.txt. Returns false if the zip has fewer files than that;
     * extractToPath is overwritten when a match is found.
     */
    public static boolean extractFile(int ZipEntryNumber, String zipFile, String extractToPath) throws IOException
    {
        try (FileInputStream fis = new FileInputStream(zipFile); ZipInputStream zis = new ZipInputStream(fis))
        {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[2048];
            boolean bExtracted = false;
            boolean bKeepInternalLoop = true;
            int nItemNumber = 0;
            // The flag stops the scan right after the wanted entry instead of reading the rest of
            // the archive.
            while (bKeepInternalLoop && (ze = zis.getNextEntry()) != null)
            {
                if (!ze.isDirectory())
                {
                    if (nItemNumber == ZipEntryNumber)
                    {
                        FileOutputStream fout = new FileOutputStream(extractToPath);
                        while ((count = zis.read(buffer, 0, buffer.length)) != -1)
                        {
                            fout.write(buffer, 0, count);
                        }
                        fout.close();
                        bExtracted = true;
                        bKeepInternalLoop = false;
                    }
                    zis.closeEntry();
                    nItemNumber++;
                }
            }
            return bExtracted;
        }
    }

    /**
     * Reads a file's entire contents
     *
     * @param filePath Path of the file to read
     * @return String of the file's entire contents
     * @throws IOException
     */
    public static String read(String filePath) throws IOException
    {
        return read(getInputStream(filePath));
    }

    /**
     * Reads a file's entire contents
     *
     * @param fileObject file object to read
     * @return String of the file's entire contents
     * @throws IOException
     */
    public static String read(File fileObject) throws IOException
    {
        return read(new FileInputStream(fileObject));
    }

    /**
     * Reads the full contents of a stream to a string
     *
     * @param stream the stream to read
     * @return string of the stream's contents
     */
    public static String read(InputStream stream)
    {
        // The \\A delimiter matches only at the start of input, so the first token is the whole
        // stream decoded as UTF-8. An empty stream gives null rather than an empty string. Closing
        // the Scanner also closes the stream, which the two overloads above rely on.
        java.util.Scanner s = new java.util.Scanner(stream, "UTF-8").useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : null;
        s.close();
        return result;
    }

    /**
     * Write data out to a file
     *
     * @param data     string to write out to the file
     * @param filePath path of the file to write out to
     * @throws IOException
     */
    public static void write(String data, String filePath) throws IOException
    {
        BufferedOutputStream stream = null;
        try
        {
            // Opening the stream truncates any existing file and creates missing parent folders.
            stream = new BufferedOutputStream(getOutputStream(filePath), 2048);
            // UTF-8, the same charset read() uses.
            byte[] buffer = data.getBytes(StandardCharsets.UTF_8);
            stream.write(buffer, 0, buffer.length);
        }
        finally
        {
            if (stream != null) stream.close();
        }
    }

    public static boolean delete(String filePath)
    {
        return delete(new File(filePath));
    }

    /**
     * Deletes depth first, removing children before their folder because a folder must be empty to
     * delete. Returns only whether this top-level item was deleted.
     */
    public static boolean delete(File file)
    {
        if (file.isDirectory())
        {
            String[] children = file.list();
            if (children != null)
            {
                for (String child : children)
                {
                    delete(new File(file, child));
                }
            }
        }
        return _delete(file);
    }

    private static boolean _delete(File file)
    {
        // The file is first renamed to its own path with the current time in milliseconds
        // appended, and that new name is then deleted. If the rename fails, the new name does not
        // exist and the result is false.
        File sd = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(sd);
        return sd.delete();
    }

    /**
     * Assets open through AssetManager with the prefix stripped; every other path opens as a
     * FileInputStream.
     */
    private static InputStream getInputStream(String filePath) throws IOException
    {
        InputStream inputStream;

        if (filePath.startsWith("/android_asset/"))
        {
            String fileName = filePath.replace("/android_asset/", "");
            inputStream = BibleApplication.getContext().getAssets().open(fileName);
        }
        else
        {
            inputStream = getInputStream(new File(filePath));
        }

        return inputStream;
    }

    private static InputStream getInputStream(File file) throws IOException
    {
        return new FileInputStream(file);
    }

    private static OutputStream getOutputStream(String filePath) throws IOException
    {
        return getOutputStream(new File(filePath));
    }

    private static OutputStream getOutputStream(File file) throws IOException
    {
        // mkdirs returns false when the folders already exist, so the debug line only logs newly
        // created folders.
        File pathFile = file.getParentFile();
        if (pathFile.mkdirs())
        {
            getLogger().debug("dirs made for " + file.getAbsolutePath());
        }

        return new FileOutputStream(file);
    }

    /**
     * Unlike list, returns absolute paths, and returns an empty array, never null, when srcPath is
     * not a readable directory.
     */
    public static String[] listWithPath(String srcPath)
    {
        File src = new File(srcPath);
        File[] srcFiles = src.listFiles();
        if (null != srcFiles)
        {
            List<String> result = new ArrayList<>();
            for (File file : srcFiles)
            {
                result.add(file.getAbsolutePath());
            }
            return result.toArray(new String[0]);
        }
        return new String[0];
    }

}
