package com.zennobex.android.jgxcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static file helpers for native code. They return 0 for success and -1 for failure.
 */
public class JNIOSKit
{
	public static int copyFile(String srcname, String dstname)
	{
		int			ret = 0;

		try
		{
			FileInputStream 	fis = new FileInputStream( new File(srcname) );
			FileOutputStream 	fos = new FileOutputStream( dstname );

			int bytesRead = 0;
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
	
	/**
	 * A move is a copy followed by a delete. The source is removed only if the whole copy finished
	 * without an exception.
	 */
	public static int moveFile(String srcname, String dstname)
	{
		int			ret = 0;

		try
		{
			File file = new File(srcname);
			
			FileInputStream 	fis = new FileInputStream( file );
			FileOutputStream 	fos = new FileOutputStream( dstname );

			int bytesRead = 0;
			byte[] b = new byte[1024 * 5 ];
			
			while ( (bytesRead = fis.read(b)) != -1)
			{
				fos.write(b, 0, bytesRead);
			}
			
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
		
		// The delete result is ignored, so this always returns 0.
		file.delete();
		
		return 0;
	}
	
	public static int mkDir(String dirname)
	{
		File dir = new File(dirname);
		dir.mkdirs();
		
		return 0;
	}
	
	public static int rmDir(String dirname)
	{
		int ret = -1;
		
		File dir = new File(dirname);
		if ( dir.exists() && dir.isDirectory() )
		{
			// File.delete removes only an empty directory. A return of 0 means a directory
			// existed, not that it is gone.
			dir.delete();
			ret = 0;
		}
		
		return ret;
	}
	
	public static File[] findFile(String filespec)
	{
		return null;
	}
}
