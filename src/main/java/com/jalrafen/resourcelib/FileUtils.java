/*
 * Provides static file helpers for a resource provider. They pull one file out of a ZIP archive,
 * copy files through channels, drop a .nomedia marker into a directory, and read or write a whole
 * file as a string. Every stream opened by a method is closed within that method, except the empty
 * stream in createNoMediaFile when writing fails.
 */
package com.jalrafen.resourcelib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils
{

	/**
	 * Here path is the output file, not a directory. Directory entries are skipped, and only the
	 * first non-directory entry is written to path, overwriting it, after which the loop stops and
	 * true is returned. An archive with no file entries returns false and creates nothing.
	 */
	public static boolean extractFile(String zipFile, String path) throws IOException
	{
		boolean bExtractedAtLeastOneFile = false;
		boolean bQuit                    = false;

		// Open the ZIP file
		FileInputStream   inputFileStream = null;
		ZipInputStream zipInputStream = null;

		try
		{
			inputFileStream        = new FileInputStream(zipFile);

			zipInputStream = new ZipInputStream(inputFileStream);

			while(! bQuit)
			{
				ZipEntry entry = zipInputStream.getNextEntry();

				if(entry == null)
				{
					bQuit = true;
				}
				else
				{
					if(!entry.isDirectory())
					{
						FileOutputStream fileOutFileStream = new FileOutputStream(path);
						try
						{

						int size;
						byte[] buffer = new byte[2048];

						while(true)
						{
							size = zipInputStream.read(buffer, 0, buffer.length);

							if(size != -1)
							{
								fileOutFileStream.write(buffer, 0, size);
							}
							else
							{
								break;
							}
						}

						}
						finally
						{
							fileOutFileStream.close();
						}

						bExtractedAtLeastOneFile = true;

						// Only the first file entry is extracted
						bQuit = true;
					}

					zipInputStream.closeEntry();
				}
			}
		}
		finally
		{
			if(zipInputStream != null)
			{
				zipInputStream.close();
			}

			if(inputFileStream != null)
			{
				inputFileStream.close();
			}
		}

		return bExtractedAtLeastOneFile;
	}

	public static void copy(File src, File dst) throws IOException
	{
		FileInputStream  inStream  = null;
		FileOutputStream outStream = null;

		try
		{
			// The target is deleted first so an existing file is replaced.
			dst.delete();

			inStream  = new FileInputStream(src);
			outStream = new FileOutputStream(dst);

			FileChannel inChannel  = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();

			// The whole source is passed to a single transferTo call from position zero.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally
		{
			if(inStream != null)  inStream.close();
			if(outStream != null) outStream.close();
		}
	}

	/**
	 * Creates an empty ".nomedia" file inside an existing directory. A missing directory or an
	 * existing marker leaves everything unchanged, and I/O errors are ignored.
	 */
	public static void createNoMediaFile(String path)
	{
		File   audioDir   = new File(path);
		File   audioNomedia;
		String noMediaName = "/.nomedia";

		if(audioDir.exists())
		{
			audioNomedia = new File(audioDir + noMediaName);

			if(! audioNomedia.exists())
			{
				try
				{
					FileOutputStream outStream = new FileOutputStream(audioNomedia);

					outStream.flush();
					outStream.close();
				}
				catch(IOException e)
				{}
			}
		}
	}

	public static String read(String path) throws IOException
	{
		return read(new File(path));
	}

	public static String read(File file) throws IOException
	{
		// The stream opened here is closed by the read(InputStream) overload through its Scanner.
		return read(new FileInputStream(file));
	}

	public static String read(InputStream stream) throws IOException
	{
		Scanner scanner    = new Scanner(stream, "UTF-8");
		// The delimiter matches only the start of input, so one next() call returns the entire
		// stream as UTF-8 text. An empty stream gives null rather than "".
		String  scannerStr = "\\A";

		scanner.useDelimiter(scannerStr);

		String result = scanner.hasNext() ? scanner.next() : null;

		scanner.close();

		return result;
	}

	public static void write(String data, File target) throws IOException
	{
		BufferedOutputStream stream = null;

		try
		{
			// Overwrites target through a 2 KB buffer. getBytes uses the platform default charset,
			// not UTF-8 as read does.
			stream = new BufferedOutputStream(new FileOutputStream(target), 2 * 1024);

			byte[] bytes = data.getBytes();

			stream.write(bytes, 0, bytes.length);
		}
		finally
		{
			if(stream != null) stream.close();
		}
	}

}
