/*
 * Plays one music track at a time through an Android MediaPlayer, loading it from an app asset or
 * from a file in the loader's cache directory. onCompletion replays the track until mLoopCount
 * goes negative, then sets mPlayDone, and checkDone later reports the end to native code. Pausing
 * mutes the player instead of stopping it, and setVolume keeps it muted until onResume.
 */
package com.zennobex.android.jgxcore;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class JNIMusicPlayer implements MediaPlayer.OnCompletionListener
{
	private JNIApp 				mMainApp = null;
	private MediaPlayer 		mMediaPlayer = null;
	private String				mURL = "";
	
	/**
	 * Volume runs from 0 to 256, where 256 maps to a MediaPlayer volume of 1.0.
	 */
	private int					mVolume = 256;
	private boolean				mPlayDone = false;
	private int 				mLoopCount = 1;
	private boolean				mLoop = false;
	private boolean				mPause = false;
	
	public JNIMusicPlayer( JNIApp app )
	{
		mMainApp = app;
	}
	
	public void onPause()
	{
		mPause = true;

		try
		{
			if ( mMediaPlayer != null )
			{
				mMediaPlayer.setVolume(0, 0);
			}
		}
		catch ( Exception e ){}
	}
	
	public void onResume()
	{
		mPause = false;
		
		setVolume(mVolume);
		
		try
		{
			if ( mMediaPlayer != null )
			{
				mMediaPlayer.setLooping(mLoop);
			}
		}
		catch ( Exception e ){}
	}
	
	public int play( String url, int loopcount )
	{
		// Returns 0 on success or when nothing is played, and 1 when opening or preparing the
		// source fails. A negative loopcount loops forever; otherwise the track plays loopcount +
		// 1 times.
		mURL = url;
		mLoopCount = loopcount;
		mLoop = false;

		//dkt sound?
		if ( url.startsWith("dkt://") )
		{
			if ( mMainApp.mFileLoader.mDKTPath != null )
			{
				url = mMainApp.mFileLoader.mDKTPath + url.substring(6);
			}
			else
			{
				url = "res://" + url.substring(6);
			}
		}
		
		//asset sound?
		if ( url.startsWith("res://"))
		{
			url = url.substring(6);
			// Strips any query, ';' parameter or '#' fragment so only the asset name remains; for
			// example, "bgm.mp3?v=2" becomes "bgm.mp3".
			if ( url.indexOf("?") >= 0 )
			{
				url = url.substring(0, url.indexOf("?"));
			}
			if ( url.indexOf(";") >= 0 )
			{
				url = url.substring(0, url.indexOf(";"));
			}
			if ( url.indexOf("#") >= 0 )
			{
				url = url.substring(0, url.indexOf("#"));
			}
			
			try
			{
				AssetFileDescriptor afd = mMainApp.mAssetManager.openFd("res/" + url);
				
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.reset();
				mMediaPlayer.setOnCompletionListener(this);
				
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mMediaPlayer.prepare();
				
				if ( mLoopCount < 0 )
				{
					mLoop = true;
					mMediaPlayer.setLooping(true);
				}
				
				setVolume(mVolume);
				mMediaPlayer.start();
			}
			catch (Exception e)
			{
				return 1;
			}
			
			return 0;
		}
		
		if ( mMainApp.mFileLoader.mCacheDir != null )
		{
			File file = null;
			FileInputStream fis = null;
			DataInputStream dis = null;
			
			try
			{
		        String fileName = TextKit.getURLCacheName( url, mMainApp.mFileLoader.mAppCache );
		        String fileKey = String.format("%02d/%s", 
		        		TextKit.getCacheSlotNum(url), 
		        		fileName);
		        
				file = new File( mMainApp.mFileLoader.mCacheDir, fileKey );
				if ( file.canRead() )
				{				
					int ncount = 0;
					int nlength = 0;
					
					fis = new FileInputStream( file );
					dis = new DataInputStream( fis );
					
					// Counts the bytes left before the header, whose fields (two UTF strings, two
					// longs and an int) are read only to move past them. Subtracting what remains
					// afterwards gives the offset where audio begins.
					ncount = dis.available();
					
					// skip the cache entry header
					dis.readUTF();
					dis.readUTF();
					
					dis.readLong();
					
					dis.readLong();
					dis.readInt();

					nlength = dis.available();
					
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.reset();
					mMediaPlayer.setOnCompletionListener(this);
					
					// For example, a 1000-byte file with a 40-byte header gives offset 40 and
					// length 960, so the player reads only the audio bytes of the descriptor.
					mMediaPlayer.setDataSource( fis.getFD(), ncount - nlength, nlength );
					mMediaPlayer.prepare();
					
					if ( mLoopCount < 0 )
					{
						mLoop = true;
						mMediaPlayer.setLooping(true);
					}
					
					setVolume(mVolume);
					mMediaPlayer.start();
				}
				
				// An unreadable cache file still returns 0, with nothing started.
				return 0;
			}
			catch( Exception e )
			{				
				return 1;
			}
			finally
			{
				try { dis.close();} catch ( Exception e ){}
				try { fis.close();} catch ( Exception e ){}
			}
		}		
		
		return 0;
	}
	
	public void stop()
	{
		try
		{
			if ( mMediaPlayer != null )
			{
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
		}
		catch (Exception e)
		{}

		try
		{
			if ( mMediaPlayer != null )
			{
				mMediaPlayer.release();
			}
		}
		catch (Exception e)
		{}
		mMediaPlayer = null;
	}
	
	public void pause()
	{
		try
		{
			if ( mMediaPlayer != null )
			{
				mMediaPlayer.pause();
			}
		}
		catch (Exception e)
		{}
	}
	
	public void resume()
	{
		try
		{
			if ( mMediaPlayer != null )
			{
				mMediaPlayer.start();
			}
		}
		catch (Exception e)
		{}
	}
	
	public void setVolume( int volume )
	{
		try
		{
			// The level is stored even while muted so onResume can restore it; for example, 128
			// gives 0.5.
			mVolume = volume;
			
			float fvolume = mVolume / 256.f;
			
			if ( mMediaPlayer != null )
			{
				if ( mPause )
				{
					mMediaPlayer.setVolume(0, 0);
				}
				else
				{
					mMediaPlayer.setVolume(fvolume, fvolume);
				}
			}
		}
		catch ( Exception e)
		{}
	}
	
	public void checkDone()
	{
		// onCompletion only raises mPlayDone; the native callback fires here, on whichever thread
		// polls checkDone.
		if ( mPlayDone )
		{
			nativeMusicPlayDone( mURL );
			mPlayDone = false;
		}
	}
	
	@Override public void onCompletion(MediaPlayer mp)
	{
		// For example, with loopcount 1 the first completion drops it to 0 and replays from the
		// start, and the second drops it to -1 and ends playback. A failed restart also ends
		// playback.
		mLoopCount--;
		if ( mLoopCount < 0 )
		{
			mPlayDone = true;

			if( mMediaPlayer != null )
			{
				mMediaPlayer.release();
				mMediaPlayer = null;
			} 
		}
		else
		{			
			try
			{
				if ( mMediaPlayer != null )
				{
					mMediaPlayer.seekTo(0);
					mMediaPlayer.start();
				}
			}
			catch ( Exception e )
			{
				mPlayDone = true;

				if( mMediaPlayer != null )
				{
					mMediaPlayer.release();
					mMediaPlayer = null;
				} 
			}
		}
	}		
	
	//
	// native function
	//
	private native void nativeMusicPlayDone( String url );
}
