/*
 * Static file-system helpers that copy, move and delete files, create and remove directories, and
 * look up files by wildcard, returning 0 on success and -1 on failure.
 */
package com.zennobex.android.jgxcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class JNIOSKit
{
	public static int copyFile(String srcname, String dstname)
	{
		int			ret = 0;

		try ( FileInputStream 	fis = new FileInputStream( new File(srcname) );
			  FileOutputStream 	fos = new FileOutputStream( dstname ) )
		{
			int bytesRead = 0;
			// Copies in 5 KB chunks. Any open, read or write error yields -1, and
			// try-with-resources closes both streams either way.
			byte[] b = new byte[1024 * 5 ];
			
			while ( (bytesRead = fis.read(b)) != -1)
			{
				fos.write(b, 0, bytesRead);
			}
		}
		catch (FileNotFoundException e)
		{
			ret = -1;
		}
		catch (IOException e)
		{
			ret = -1;
		}
		
		return ret;
	}
	
	public static int moveFile(String srcname, String dstname)
	{
		int			ret = 0;

		File file = new File(srcname);

		try ( FileInputStream 	fis = new FileInputStream( file );
			  FileOutputStream 	fos = new FileOutputStream( dstname ) )
		{
			int bytesRead = 0;
			byte[] b = new byte[1024 * 5 ];
			
			while ( (bytesRead = fis.read(b)) != -1)
			{
				fos.write(b, 0, bytesRead);
			}
			
			// The source is deleted only after every byte was copied without an exception.
			file.delete();
		}
		catch (FileNotFoundException e)
		{
			ret = -1;
		}
		catch (IOException e)
		{
			ret = -1;
		}
		
		return ret;
	}
	
	public static int deleteFile(String filename)
	{
		File file = new File( filename );
		
		return file.delete() ? 0 : -1;
	}
	
	public static int mkDir(String dirname)
	{
		File dir = new File(dirname);
		// An already existing directory counts as success, since mkdirs returns false in that
		// case.
		return ( dir.mkdirs() || dir.isDirectory() ) ? 0 : -1;
	}
	
	public static int rmDir(String dirname)
	{
		int ret = -1;
		
		File dir = new File(dirname);
		// File.delete removes a directory only when it is empty, so a non-empty directory gives
		// -1, as does a missing path.
		if ( dir.exists() && dir.isDirectory() )
		{
			ret = dir.delete() ? 0 : -1;
		}
		
		return ret;
	}
	
	/**
	 * The files in the spec's folder whose names match its last name, which may hold one '*'
	 * (JNIFileLoader.starFileFilter); without '*', the named file alone. Empty when none match.
	 */
	public static File[] findFile(String filespec)
	{
		File spec = new File(filespec).getAbsoluteFile();
		String name = spec.getName();
		int pos = name.indexOf('*');
		if ( pos < 0 )
		{
			return spec.exists() ? new File[] { spec } : new File[0];
		}
		JNIFileLoader.starFileFilter filter = new JNIFileLoader.starFileFilter();
		filter.prefix = name.substring(0, pos);
		// For example, "log*.txt" gives prefix "log" and endfix ".txt", while a trailing '*', as
		// in "log*", leaves endfix null.
		filter.endfix = ( pos + 1 < name.length() ) ? name.substring(pos + 1) : null;
		File[] files = spec.getParentFile().listFiles(filter);
		// listFiles returns null when the folder is missing or unreadable, and that becomes an
		// empty array.
		return ( files != null ) ? files : new File[0];
	}
}
