package com.zennobex.android.jgxcore;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JNIFileLoader {
/**
 * Gates most informational logging; load errors are logged even when this is false.
 */
public static Boolean mDebug = false;
private final String TAG = "FileLoader";

public final int PRIORITY_MAX = 1000;
/**
 * PRIORITY_RES is the base priority of a batched POST, which endBatch raises by one per batched
 * file.
 */
public final int PRIORITY_PAGE = 800;
public final int PRIORITY_DWR = 500;
public final int PRIORITY_RES = 200;
public final int PRIORITY_MIN = 0;
public String mDKTPath = null;
/**
 * Mixed into the cache-name lookups of loadFile, getCacheFile, saveCacheFile, saveDataAsCache and
 * clearmAppCache; code segments and clearSystemCache pass null instead.
 */
public String mAppCache = null;
public TimeZone mTimeZone = null;
public Calendar mCalendar = null;
/**
 * Both queues are consumed from index 0 by update, so requests run in the order they were queued.
 */
private Vector<FileStub> mAsyncList = new Vector();
private Vector<FileStub> mSyncList = new Vector();
/**
 * Holds every in-flight HTTP stub so reset can cancel them; the listener callbacks remove their
 * stub on done, error or cancel.
 */
private Vector<JNIHttpStub> vHttpList = new Vector();
/**
 * Filled by batchFile during one update pass; sendBatches sends and empties it at the end of that
 * pass.
 */
public Vector<BatchStub> vBatchList = new Vector();
public JNIApp mMainApp = null;
public File mCacheDir = null;
public File mCookieDir = null;
public File mTempDir = null;
public File mCodeSegDir = null;
/**
 * Request flags form a bitmask. NO_CACHE (3) equals NO_CACHECHECK | NO_CACHESAVE, so a test
 * against it is zero only when both bits are clear.
 */
public final int NO_CACHECHECK = 1;
public final int NO_CACHESAVE = 2;
public final int NO_UPDATECHECK = 4;
public final int NO_CACHE = 3;
/**
 * Parallel lists: mask i pairs with batch endpoint URL i, and setHttpBatch adds and removes both
 * at the same index to keep them aligned.
 */
private Vector<String> vBatchURLMasks = new Vector();

private Vector<String> vBatchURLs = new Vector();

private final starFileFilter myFilter;

/**
 * Chooses the external app files directory only when storage is mounted, write permission is
 * granted and a two-byte test file can be written. Otherwise, or on any exception, it uses
 * internal storage. It then creates the cookie, temp, codeseg and slot folders, because
 * FileOutputStream does not create missing parent folders when a cache file is saved.
 */
public JNIFileLoader(JNIApp app)
{
  this.myFilter = new starFileFilter();

  this.mMainApp = app;
  try
  {
    if ((Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) && (this.mMainApp.mMainActivity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
      this.mCacheDir = this.mMainApp.mMainActivity.getExternalFilesDir(null);
      if (!this.mCacheDir.exists()) {
        this.mCacheDir.mkdirs();
      }
      File testfile = new File(this.mCacheDir, "test.dat");
      if (testfile.exists()) {
        testfile.delete();
      }
      // If this test write throws, the catch below switches mCacheDir to internal storage.
      byte[] testdata = new byte[2];
      try (FileOutputStream fos = new FileOutputStream(testfile)) {
        fos.write(testdata);
        fos.flush();
      }
      if (testfile.exists())
        testfile.delete();
    }
    else {
      this.mCacheDir = this.mMainApp.mMainActivity.getFilesDir();
    }
  }
  catch (Exception e)
  {
    e.printStackTrace();
    this.mCacheDir = this.mMainApp.mMainActivity.getFilesDir();
  }

  if (!this.mCacheDir.exists()) {
    this.mCacheDir.mkdirs();
  }
  this.mCookieDir = new File(this.mCacheDir, "cookie");
  if (!this.mCookieDir.exists()) {
    this.mCookieDir.mkdirs();
  }
  this.mTempDir = new File(this.mCacheDir, "temp");
  if (!this.mTempDir.exists()) {
    this.mTempDir.mkdirs();
  }
  this.mCodeSegDir = new File(this.mCacheDir, "codeseg");
  if (!this.mCodeSegDir.exists()) {
    this.mCodeSegDir.mkdirs();
  }
  this.mTimeZone = TimeZone.getDefault();
  this.mCalendar = Calendar.getInstance();

  // Creates the slot folders "00" to "31". Cache paths format the slot number with %02d, so slot 7
  // writes to "07/<name>".
  for (int i = 0; i < 32; i++) {
    File subdir = new File(this.mCacheDir, String.format("%02d", i));
    if (!subdir.exists())
      subdir.mkdirs();
  }
}

/**
 * Drops queued requests without calling native code back, cancels each in-flight HTTP stub and
 * discards pending batches.
 */
public void reset()
{
  this.mAsyncList.removeAllElements();
  this.mSyncList.removeAllElements();
  for (int i = 0; i < this.vHttpList.size(); i++) {
    JNIHttpStub stub = this.vHttpList.elementAt(i);
    stub.cancel();
  }
  this.vHttpList.removeAllElements();
  this.vBatchList.removeAllElements();
}

/**
 * Builds "Www Mmm dd HH:mm:ss yyyy" from the shared mCalendar, which was created with the device's
 * default zone. A Tuesday, day 5 of March at 09:07:03 gives "Tue Mar 05 09:07:03" plus the
 * unpadded year. BatchStub sends this text as the per-file cached time.
 */
public String getDateString(Date time)
{
  String ret = "";
  this.mCalendar.setTime(time);
  switch (this.mCalendar.get(Calendar.DAY_OF_WEEK)) {
  case Calendar.SUNDAY:
    ret = ret + "Sun";
    break;
  case Calendar.MONDAY:
    ret = ret + "Mon";
    break;
  case Calendar.TUESDAY:
    ret = ret + "Tue";
    break;
  case Calendar.WEDNESDAY:
    ret = ret + "Wed";
    break;
  case Calendar.THURSDAY:
    ret = ret + "Thu";
    break;
  case Calendar.FRIDAY:
    ret = ret + "Fri";
    break;
  case Calendar.SATURDAY:
    ret = ret + "Sat";
  }

  ret = ret + " ";
  switch (this.mCalendar.get(Calendar.MONTH)) {
  case Calendar.JANUARY:
    ret = ret + "Jan";
    break;
  case Calendar.FEBRUARY:
    ret = ret + "Feb";
    break;
  case Calendar.MARCH:
    ret = ret + "Mar";
    break;
  case Calendar.APRIL:
    ret = ret + "Apr";
    break;
  case Calendar.MAY:
    ret = ret + "May";
    break;
  case Calendar.JUNE:
    ret = ret + "Jun";
    break;
  case Calendar.JULY:
    ret = ret + "Jul";
    break;
  case Calendar.AUGUST:
    ret = ret + "Aug";
    break;
  case Calendar.SEPTEMBER:
    ret = ret + "Sep";
    break;
  case Calendar.OCTOBER:
    ret = ret + "Oct";
    break;
  case Calendar.NOVEMBER:
    ret = ret + "Nov";
    break;
  case Calendar.DECEMBER:
    ret = ret + "Dec";
  }

  ret = ret + " ";
  // dm is reused for day, hour, minute and second; any value below 10 gets a leading zero, so 7
  // becomes "07".
  int dm = this.mCalendar.get(Calendar.DAY_OF_MONTH);
  if (dm < 10)
    ret = ret + "0";
  ret = ret + dm;
  ret = ret + " ";
  dm = this.mCalendar.get(Calendar.HOUR_OF_DAY);
  if (dm < 10)
    ret = ret + "0";
  ret = ret + dm;
  ret = ret + ":";
  dm = this.mCalendar.get(Calendar.MINUTE);
  if (dm < 10)
    ret = ret + "0";
  ret = ret + dm;
  ret = ret + ":";
  dm = this.mCalendar.get(Calendar.SECOND);
  if (dm < 10)
    ret = ret + "0";
  ret = ret + dm;
  ret = ret + " ";
  ret = ret + this.mCalendar.get(Calendar.YEAR);
  return ret;
}

/**
 * Reads the record layout shared with saveCacheFile and saveDataAsCache: UTF URL, UTF content
 * type, long last-used, long stored time, int max-age, then the body. Returns null when there is
 * no cache folder, the file is unreadable or any read throws.
 */
public CacheStub getCacheFile(String url)
{
  if (this.mCacheDir == null) {
    return null;
  }

  CacheStub stub = null;
  DataInputStream fin = null;
  try {
    String filename = TextKit.getURLCacheName(url, this.mAppCache);
    // The relative path is the two-digit slot plus the cache name, e.g. slot 3 gives "03/<name>".
    filename = String.format("%02d/%s", TextKit.getCacheSlotNum(url), filename);
    File newfile = new File(this.mCacheDir, filename);
    if (!newfile.canRead()) {
      return stub;
    }
    fin = new DataInputStream(new FileInputStream(newfile));
    stub = new CacheStub();
    stub.sURL = fin.readUTF();
    stub.sContentType = fin.readUTF();
    stub.iLastUsed = fin.readLong();
    stub.iTime = fin.readLong();
    stub.iMaxAge = fin.readInt();
    // The body length is taken from available() once the header fields are consumed.
    int len = fin.available();
    stub.fileData = new byte[len];
    fin.read(stub.fileData);
    fin.close();
  } catch (Exception e) {
    e.printStackTrace();
    stub = null;
    if (fin != null)
      try {
        fin.close();
      }
      catch (Exception ignored)
      {
      }
  }

  return stub;
}

/**
 * Writes the fields in the order getCacheFile reads them, replacing any existing record;
 * exceptions are swallowed after the stream is closed.
 */
public void saveCacheFile(CacheStub stub)
{
  DataOutputStream data = null;
  try {
    String fname = TextKit.getURLCacheName(stub.sURL, this.mAppCache);
    fname = String.format("%02d/%s", TextKit.getCacheSlotNum(stub.sURL), fname);
    File cfile = new File(this.mCacheDir, fname);
    if (cfile != null) {
      data = new DataOutputStream(new FileOutputStream(cfile));
      data.writeUTF(stub.sURL);
      data.writeUTF(stub.sContentType);
      data.writeLong(stub.iLastUsed);
      data.writeLong(stub.iTime);
      data.writeInt(stub.iMaxAge);
      data.write(stub.fileData);
    }
    data.close();
  }
  catch (Exception e)
  {
    if (data != null)
      try {
        data.close();
      }
      catch (Exception ignored)
      {
      }
  }
}

/**
 * Deletes every top-level file and, for each top-level folder, the entries inside it (empty start
 * and end match every name); the top-level folders themselves stay, so the slot structure
 * survives.
 */
public void clearCache()
{
  File[] files = this.mCacheDir.listFiles();
  if (files == null) return;
  for (int i = 0; i < files.length; i++)
    try {
      if (files[i].isDirectory())
        clearCache(files[i].getName(), "", "");
      else
        files[i].delete();
    }
    catch (Exception ignored)
    {
    }
}

public void flushAllCache(int level)
{
}

public void freeCache()
  throws Exception
{
}

/**
 * The value affects cache names for later loads and lookups, including onFileLoad's fallback
 * through getCacheFile.
 */
public void setmAppCache(String app)
{
  this.mAppCache = app;
}

public void closemAppCache() {
  this.mAppCache = null;
}

/**
 * Deletes entries in one subfolder whose names start with start and end with end; an empty string
 * disables that side. With start "ab" and end ".x", "ab1.x" is deleted and "b1.x" is not.
 */
private void clearCache(String subfolder, String start, String end)
{
  File sf = new File(this.mCacheDir, subfolder);
  File[] files = sf.listFiles();
  if (files == null) return;
  for (int i = 0; i < files.length; i++)
    try {
      String fn = files[i].getName();
      if (((start.length() <= 0) || (fn.startsWith(start))) && ((end.length() <= 0) || (fn.endsWith(end))))
        files[i].delete();
    } catch (Exception e) {
      e.printStackTrace();
    }
}

/**
 * Computes the cache name without the app prefix. A '*' in that name acts as a wildcard: the text
 * before and after it becomes a prefix and suffix matched in all 32 slot folders, since no single
 * slot can be derived. Without '*' only the one slot file is deleted. The code segment cache is
 * cleared in both cases.
 */
public void clearSystemCache(String domain) {
  if ((this.mDKTPath != null) && (domain.startsWith("dkt_")) && (domain.length() > this.mDKTPath.length() + 4)) {
    domain = "dkt://" + domain.substring(this.mDKTPath.length() + 4);
  }
  String fn = TextKit.getURLCacheName(domain, null);
  int pos = fn.indexOf('*');
  if (-1 == pos) {
    fn = String.format("%02d/%s", TextKit.getCacheSlotNum(domain), fn);
    File file = new File(this.mCacheDir, fn);
    if (file.exists())
      file.delete();
  } else {
    // For a name "abc*xyz", start is "abc" and end is "xyz".
    String start = fn.substring(0, pos);
    String end = fn.substring(pos + 1);
    for (int i = 0; i < 32; i++) {
      clearCache(String.format("%02d", i), start, end);
    }
  }
  clearCodeSegCache();
}

/**
 * Same steps as clearSystemCache, but the cache name includes mAppCache, so it targets entries
 * saved while that app prefix was set.
 */
public void clearmAppCache(String domain) {
  if ((this.mDKTPath != null) && (domain.startsWith("dkt_")) && (domain.length() > this.mDKTPath.length() + 4)) {
    domain = "dkt://" + domain.substring(this.mDKTPath.length() + 4);
  }
  String fn = TextKit.getURLCacheName(domain, this.mAppCache);
  int pos = fn.indexOf('*');
  if (-1 == pos) {
    fn = String.format("%02d/%s", TextKit.getCacheSlotNum(domain), fn);
    File file = new File(this.mCacheDir, fn);
    if (file.exists())
      file.delete();
  } else {
    String start = fn.substring(0, pos);
    String end = fn.substring(pos + 1);
    for (int i = 0; i < 32; i++) {
      clearCache(String.format("%02d", i), start, end);
    }
  }
  clearCodeSegCache();
}

/**
 * Only creates and queues the request; nothing is loaded until update runs. The returned FileStub
 * is the handle that cancel expects. Any non-zero async value selects the async queue.
 */
public Object loadFile(String url, int flag, int version, int async, int priotiry, int cobj)
{
  FileStub stub = new FileStub();
  stub.sURL = url;
  stub.iFlag = flag;
  stub.iSHACode = SHACode.getCode(TextKit.getURLCacheName(url, this.mAppCache));
  stub.iVersion = version;
  stub.iCObject = cobj;
  stub.setPriority(priotiry);
  if (async != 0)
    this.mAsyncList.addElement(stub);
  else {
    this.mSyncList.addElement(stub);
  }

  return stub;
}

/**
 * Same as loadFile, plus a POST body that FileStub.OnHttpOpen sends when it is non-empty.
 */
public Object loadFileWithPost(String url, int flag, int version, int async, int priotiry, int cobj, byte[] postdata)
{
  FileStub stub = new FileStub();
  stub.sURL = url;
  stub.iFlag = flag;
  stub.iSHACode = SHACode.getCode(TextKit.getURLCacheName(url, this.mAppCache));
  stub.iVersion = version;
  stub.iCObject = cobj;
  stub.aPostData = postdata;
  stub.setPriority(priotiry);
  if (async != 0)
    this.mAsyncList.addElement(stub);
  else {
    this.mSyncList.addElement(stub);
  }

  return stub;
}

/**
 * Removes the stub from both queues and cancels its HTTP request if one was issued; native code
 * gets no callback. An object that is not a FileStub fails the cast.
 */
public void cancel(Object stubobj) {
  FileStub stub = (FileStub)stubobj;
  this.mSyncList.removeElement(stub);
  this.mAsyncList.removeElement(stub);
  if ((stub != null) && (stub.oHttpStub != null))
    stub.oHttpStub.cancel();
}

/**
 * Reads the whole file from the codeseg folder, named by the cache name without the app prefix;
 * returns null when it is absent or reading throws.
 */
public byte[] loadCodeSeg(String url)
{
  FileInputStream fis = null;
  try {
    String filename = TextKit.getURLCacheName(url, null);
    File file = new File(this.mCodeSegDir, filename);
    if (!file.exists()) {
      return null;
    }
    fis = new FileInputStream(file);
    byte[] data = new byte[fis.available()];
    fis.read(data);
    return data;
  }
  catch (Exception e)
  {
    e.printStackTrace();
  }
  finally {
    if (fis != null) try {
        fis.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
  }
  return null;
}

  /**
   * Writes only when no file of that name exists, so an existing segment is never overwritten. On
   * any exception the file is deleted, so a half-written segment is not returned later by
   * loadCodeSeg.
   */
  public void saveCodeSeg(String url, byte[] data) {
    boolean failed = false;
    FileOutputStream fos = null;
    String filename = TextKit.getURLCacheName(url, null);
    try {
      File file = new File(this.mCodeSegDir, filename);
      if (!file.exists()) {
        file.createNewFile();
        fos = new FileOutputStream(file);
        fos.write(data);
      }
    } catch (Exception e) {
      failed = true;
      e.printStackTrace();
    } finally {
      if (fos != null) try {
          fos.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
    if (failed)
      try {
        File file = new File(this.mCodeSegDir, filename);
        file.delete();
      } catch (Exception e) {
        e.printStackTrace();
      }
  }

  /**
   * Deletes the files directly under codeseg; loadCodeSeg then returns null until saveCodeSeg runs
   * again.
   */
  public void clearCodeSegCache()
  {
    try {
      File[] files = this.mCodeSegDir.listFiles();
      if (files != null)
        for (File file : files)
          file.delete();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void clearTemp() {
    try {
      File[] files = this.mTempDir.listFiles();
      if (files != null)
        for (File file : files)
          file.delete();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stores the data in the normal cache record layout, with the content type from the URL's
   * extension, both times set to now and max-age -1. loadFile treats a negative max-age as always
   * fresh, so these entries never trigger a network check.
   */
  public void saveDataAsCache(byte[] filedata, String url) {
    DataOutputStream data = null;
    long time = System.currentTimeMillis();
    try {
      String fname = TextKit.getURLCacheName(url, this.mAppCache);
      fname = String.format("%02d/%s", TextKit.getCacheSlotNum(url), fname);
      File cfile = new File(this.mCacheDir, fname);
      data = new DataOutputStream(new FileOutputStream(cfile));
      data.writeUTF(url);
      data.writeUTF(TextKit.getFileExt(url));
      data.writeLong(time);
      data.writeLong(time);
      data.writeInt(-1);
      data.write(filedata); } catch (Exception e) {
      if (mDebug) {
        Log.i(TAG, e.getMessage());
      }
    }
    finally {
      if (data != null)
        try {
          data.close();
        }
        catch (Exception ignored)
        {
        }
    }
  }

  /**
   * Each call runs the sync queue, then the async queue, then sends the batches those loads
   * filled, so same-mask requests handled in one call share one POST. It always returns 0.
   */
  public int update()
  {
    // Synchronous requests keep being processed until 16 of them have completed immediately.
    int i = 0;
    while ((i < 16) && (!this.mSyncList.isEmpty())) {
      FileStub stub = this.mSyncList.elementAt(0);
      this.mSyncList.removeElementAt(0);
      if (2 == loadFile(stub)) {
        i++;
      }
    }
    // The counter rises before each load, so at most 16 async stubs are taken per call.
    i = 0;
    while (i < 16) {
      i++;
      if (this.mAsyncList.isEmpty()) {
        break;
      }
      FileStub stub = this.mAsyncList.elementAt(0);
      this.mAsyncList.removeElementAt(0);
      if (2 == loadFile(stub)) {
        i++;
      }
    }

    // Must follow both loops, because loadFile only adds matching stubs to batches and nothing is
    // requested until endBatch.
    sendBatches();

    flushAllCache(1);
    return 0;
  }

  /**
   * Returns 2 when the native callback has already been made, and 0 when the result will arrive
   * through the HTTP listener methods. Cache lookups use the original stub.sURL, while file, asset
   * and HTTP access use the rewritten url.
   */
  public int loadFile(FileStub stub) {
    Date nowtime = new Date();
    String url = stub.sURL;
    if (stub.sURL.startsWith("dkt://")) {
      if (this.mDKTPath != null)
        url = this.mDKTPath + url.substring(6);
      else {
        url = "res://" + url.substring(6);
      }
    }

    if ((url.startsWith("cam://")) || (url.startsWith("capture://audio"))) {
    }
    else if (url.startsWith("file://")) {
      String fname = url.substring(7);

      int pos = fname.indexOf("?");
      if (pos >= 0) {
        fname = fname.substring(0, pos);
      }
      pos = fname.indexOf(";");
      if (pos >= 0) {
        fname = fname.substring(0, pos);
      }
      pos = fname.indexOf("#");
      if (pos >= 0) {
        fname = fname.substring(0, pos);
      }
      stub.sContentType = TextKit.getFileExt(fname);
      File file = new File(fname);
      if ((file.exists()) && (file.canRead())) {
        // The file size is cast to int and the whole file is read in one call before native code
        // is notified.
        int len = (int)file.length();
        stub.aData = new byte[len];
        try (FileInputStream fis = new FileInputStream(file)) {
          fis.read(stub.aData);
          nativeOnFileDone(stub.iCObject, stub.aData, null);
        } catch (Exception e) {
          e.printStackTrace();
          nativeOnFileError(stub.iCObject);
        }
      } else {
        Log.i(TAG, String.format("load error, %s", url));
        nativeOnFileError(stub.iCObject);
      }


      // Returns 2 even after an error, because native code has already received an error callback.
      return 2;
    }if (url.startsWith("res://")) {
      // Assets are looked up under the "res/" folder with the same query, parameter and fragment
      // stripping as file URLs.
      String fname = url.substring(6);

      int pos = fname.indexOf("?");
      if (pos >= 0) {
        fname = fname.substring(0, pos);
      }
      pos = fname.indexOf(";");
      if (pos >= 0) {
        fname = fname.substring(0, pos);
      }
      pos = fname.indexOf("#");
      if (pos >= 0) {
        fname = fname.substring(0, pos);
      }
      stub.sContentType = TextKit.getFileExt(fname);
      InputStream in = null;

      try
      {
        in = this.mMainApp.mAssetManager.open("res/" + fname);
      }
      catch (IOException ignored) {
      }
      if (in == null) {
        Log.i(TAG, String.format("load error, %s", url));
        nativeOnFileError(stub.iCObject);
      }
      else {
        try {
          // Copies the asset in 256-byte chunks until read returns -1; zero-length reads just loop
          // again.
          byte[] buf = new byte[256];
          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          boolean more = true;
          while (more) {
            int len = in.read(buf);
            if (len > 0) {
              stream.write(buf, 0, len);
            }
            more = len >= 0;
          }
          stub.aData = stream.toByteArray();
          stream.close();
          in.close();
          in = null;
          nativeOnFileDone(stub.iCObject, stub.aData, null);
        } catch (IOException e) {
          Log.i(TAG, String.format("load error, %s", url));
          nativeOnFileError(stub.iCObject);
        }
        finally {
          if (in != null) {
            try {
              in.close();
            } catch (IOException ignored) {
            }
          }
        }
      }
      return 2;
    }long cachetime = 0L;
    // A cached entry is served without the network when NO_UPDATECHECK is set, max-age is
    // negative, or stored time plus max-age is still ahead. Stored at t with max-age 60, it is
    // served until t+60000 ms.
    if ((stub.iFlag & NO_CACHECHECK) == 0) {
      CacheStub cstub = getCacheFile(stub.sURL);
      if (cstub != null) {
        // Multiplying by 1000L makes the product a long, so a large max-age in seconds cannot
        // overflow int.
        long age = cstub.iMaxAge * 1000L;

        if (((stub.iFlag & NO_UPDATECHECK) != 0) || (cstub.iMaxAge < 0) || (cstub.iTime + age > nowtime.getTime())) {
          if ((cstub.sContentType != null) && (!"".equals(cstub.sContentType)))
            stub.sContentType = cstub.sContentType;
          else {
            stub.sContentType = TextKit.getFileExt(stub.sURL);
          }
          if (mDebug) {
            Log.i(TAG, String.format("load file via cache : %s", url));
          }
          nativeOnFileDone(stub.iCObject, cstub.fileData, stub.sContentType);
          return 2;
        }
        // A stale entry's stored time is passed to the HTTP hub as the cache time, and a later 304
        // reply reuses its body in onFileLoad.
        cachetime = cstub.iTime;
      }
    }
    stub.cacheTime = cachetime;

    // batchFile claims the stub when a registered mask prefixes the url; otherwise the request
    // goes out now and is tracked in vHttpList for reset.
    if (!batchFile(stub, url)) {
      if (mDebug) {
        Log.i(TAG, String.format("load file via http : %s", url));
      }
      stub.oHttpStub = this.mMainApp.mHttpHub.request(url, stub, cachetime, true, stub.iPriority);
      this.vHttpList.addElement(stub.oHttpStub);
    }
    return 0;
  }

  /**
   * Shared completion for single and batched requests. Null data, 304, status 400 and above, or
   * code 0 (which the error paths pass) fall back to the cached copy. Its last-used time is
   * refreshed and rewritten; on 304 its max-age and stored time are renewed so it counts as fresh
   * again. With no cached copy, native code gets an error.
   */
  public void onFileLoad(FileStub stub, byte[] data, long date, int httpcode, int maxage, String ctype)
  {
    if ((data == null) || (httpcode == HttpURLConnection.HTTP_NOT_MODIFIED) || (httpcode >= HttpURLConnection.HTTP_BAD_REQUEST) || (httpcode == 0)) {
      CacheStub cstub = getCacheFile(stub.sURL);
      if (cstub != null) {
        cstub.iLastUsed = System.currentTimeMillis();
        if (httpcode == HttpURLConnection.HTTP_NOT_MODIFIED) {
          cstub.iMaxAge = maxage;
          cstub.iTime = cstub.iLastUsed;
        }
        data = cstub.fileData;
        saveCacheFile(cstub);
        if ((cstub.sContentType != null) && (!"".equals(cstub.sContentType)))
          stub.sContentType = cstub.sContentType;
        else {
          stub.sContentType = TextKit.getFileExt(stub.sURL);
        }
        nativeOnFileDone(stub.iCObject, data, stub.sContentType);
      }
      else {
        Log.i(TAG, String.format("load error, %s", stub.sURL));
        nativeOnFileError(stub.iCObject);
      }
    }
    else {
      stub.sContentType = ctype;
      nativeOnFileDone(stub.iCObject, data, ctype);
      int flag = stub.iFlag;
      if (ctype == null)
        ctype = "";
      // Because NO_CACHE covers both bits, a request made with NO_CACHECHECK alone is not saved
      // either. Error paths pass date 0, and batch replies pass the current time, so only real
      // responses are stored.
      if (((flag & NO_CACHESAVE) == 0) && ((flag & NO_CACHE) == 0) && (date > 0L)) {
        CacheStub cstub = new CacheStub();
        cstub.sURL = stub.sURL;
        cstub.iLastUsed = System.currentTimeMillis();
        cstub.iTime = System.currentTimeMillis();
        cstub.iMaxAge = maxage;
        cstub.sContentType = ctype;
        cstub.fileData = data;
        saveCacheFile(cstub);
      }
    }
  }

  /**
   * Reuses the first open batch for this mask unless it already holds more than 10 stubs, so a
   * batch can reach 11 before a new one starts. Masks are compared by reference, and batchFile
   * passes the same string object stored in vBatchURLMasks.
   */
  public BatchStub getBatch(String mask, String url)
  {
    int n = this.vBatchList.size();
    for (int i = 0; i < n; i++) {
      BatchStub stub = this.vBatchList.elementAt(i);
      if ((stub.sURLMask != mask) || (stub.iStubList.size() > 10))
      {
        continue;
      }

      return stub;
    }
    BatchStub stub = new BatchStub();
    stub.sURLMask = mask;
    stub.sURL = url;
    this.vBatchList.addElement(stub);
    return stub;
  }

  /**
   * The first mask that prefixes url wins. getBatch always returns a batch, so a match returns
   * true, and false means no mask applied.
   */
  public boolean batchFile(FileStub stub, String url) {
    int n = this.vBatchURLMasks.size();
    for (int i = 0; i < n; i++) {
      String mask = this.vBatchURLMasks.elementAt(i);
      if (!url.startsWith(mask))
      {
        continue;
      }

      BatchStub bstub = getBatch(mask, this.vBatchURLs.elementAt(i));
      if (bstub != null) {
        bstub.iStubList.addElement(stub);
        return true;
      }

      return false;
    }
    return false;
  }

  /**
   * Batches live only for one update pass. A sent batch stays alive as the listener of its POST
   * after the list is cleared.
   */
  public void sendBatches() {
    int n = this.vBatchList.size();
    for (int i = 0; i < n; i++) {
      BatchStub stub = this.vBatchList.elementAt(i);
      stub.endBatch();
    }
    this.vBatchList.removeAllElements();
  }

  /**
   * A non-empty url registers the mask or replaces its endpoint; a null or empty url removes the
   * mask and its endpoint at the same index.
   */
  public void setHttpBatch(String mask, String url)
  {
    int n = this.vBatchURLMasks.size();
    for (int i = 0; i < n; i++) {
      String bmask = this.vBatchURLMasks.elementAt(i);
      if (!bmask.equals(mask))
      {
        continue;
      }

      if ((url != null) && (url.length() > 0)) {
        this.vBatchURLs.setElementAt(url, i);
      } else {
        this.vBatchURLMasks.removeElementAt(i);
        this.vBatchURLs.removeElementAt(i);
      }
      return;
    }

    this.vBatchURLMasks.addElement(mask);
    this.vBatchURLs.addElement(url);
  }

  /**
   * Blocks the calling thread until the worker finishes. It returns 0 when done, -1 when
   * cancelled, -2 on error and -3 when the server answers 300 or above.
   */
  public int downloadPackage(String url, String basepath, String dltext, String unziptext, String canceltext)
  {
    PackageDownloader dl = new PackageDownloader();
    return dl.download(url, basepath, dltext, unziptext, canceltext);
  }

  private native void nativeOnFileDone(int cobj, byte[] data, String ctype);

  private native void nativeOnFileError(int cobj);

  /**
   * In-memory form of one cache record: iTime and iLastUsed are milliseconds, iMaxAge is seconds,
   * and -1 means the entry is never treated as stale.
   */
  public class CacheStub
  {
    public String sURL = null;
    public String sContentType = null;
    public long iLastUsed = 0L;
    public long iTime = 0L;
    public int iMaxAge = -1;
    public byte[] fileData = null;

    public CacheStub()
    {
    }
  }

  /**
   * Groups FileStubs bound for one endpoint into a single POST. The request body lists each URL
   * with its cached time, and the reply carries one record per file in the same order.
   */
  public class BatchStub
    implements JNIHttpListener
  {
    public String sURL = null;
    public String sURLMask = null;
    public Vector<JNIFileLoader.FileStub> iStubList = new Vector();

    public JNIHttpStub oHttpStub = null;

    public BatchStub()
    {
    }

    /**
     * An empty batch is just cleared, and a single file is requested directly. Otherwise one POST
     * goes to sURL with priority PRIORITY_RES + n, e.g. 203 for three files. Cache time 0 is used
     * here because each file's cached time travels in the body.
     */
    public void endBatch()
    {
      int n = this.iStubList.size();
      if (n == 0) {
        this.sURL = null;
        this.sURLMask = null;
     return;
      }

      if (n == 1) {
        FileStub fstub = this.iStubList.elementAt(0);
        fstub.oHttpStub = mMainApp.mHttpHub.request(fstub.sURL, fstub, fstub.cacheTime, true, fstub.iPriority);
        JNIFileLoader.this.vHttpList.addElement(fstub.oHttpStub);
        this.sURL = null;
        this.sURLMask = null;
        return;
      }
      this.oHttpStub = JNIFileLoader.this.mMainApp.mHttpHub.request(this.sURL, this, 0L, true, PRIORITY_RES + n);
      this.oHttpStub.setMethod("POST");
      JNIFileLoader.this.vHttpList.addElement(this.oHttpStub);
    }

    /**
     * The body is an int count, then for each file its URL and getDateString of its cacheTime. A
     * file with no cached copy has cacheTime 0, which formats as the epoch in the local zone.
     */
    public int OnHttpOpen(JNIHttpStub stub)
    {
      OutputBuf buf = new OutputBuf();

      int n = this.iStubList.size();
      try {
        buf.WriteInt(n);
      } catch (IOException e) {
        e.printStackTrace();
      }
      for (int i = 0; i < n; i++) {
        try {
          FileStub fstub = this.iStubList.elementAt(i);
          buf.WriteUTF8(fstub.sURL);
          Date date = new Date(fstub.cacheTime);
          String datetxt = JNIFileLoader.this.getDateString(date);
          buf.WriteUTF8(datetxt);
        }
        catch (Exception ignored) {
        }
      }
      stub.setRequestContent(buf.ToByteArray());
      buf.close();
      return 0;
    }

    /**
     * On 200, each record is read in list order: int status, content type, int max-age, int size,
     * then size bytes. Each is passed to onFileLoad with the current time so it can be saved. A
     * read failure sends just that file down the fallback path. Any other status sends every file
     * there.
     */
    public int OnHttpDone(JNIHttpStub stub) {
      int code = stub.getStatusCode();

      int n = this.iStubList.size();
      if (code == HttpURLConnection.HTTP_OK) {
        InputBuf buf = new InputBuf();
        byte[] content = stub.getRespondContent();
        buf.SetBuf(content);

        for (int i = 0; i < n; i++)
          try {
            code = buf.ReadInt();
            String ctype = buf.ReadUTF8();
            int age = buf.ReadInt();
            FileStub fstub = this.iStubList.elementAt(i);
            long date = System.currentTimeMillis();
            int size = buf.ReadInt();
            byte[] data = null;
            if (size > 0) {
              // A size larger than the whole response cannot be valid, so it is rejected before
              // the buffer is allocated.
              if ((content == null) || (size > content.length)) {
                throw new IOException("Invalid entry size: " + size);
              }
              data = new byte[size];
              buf.ReadData(data);
            }
            JNIFileLoader.this.onFileLoad(fstub, data, date, code, age, ctype);
          }
          catch (IOException e) {
            e.printStackTrace();
            JNIFileLoader.this.onFileLoad(this.iStubList.elementAt(i), null, 0L, 0, 0, "");
          }
        buf.close();
      }
      else {
        for (int i = 0; i < n; i++) {
          FileStub fstub = this.iStubList.elementAt(i);

          JNIFileLoader.this.onFileLoad(fstub, null, 0L, 0, 0, "");
        }
      }
      JNIFileLoader.this.vHttpList.removeElement(stub);
      return 0;
    }

    /**
     * Every batched file goes through onFileLoad's failure path, which serves its cached copy or
     * reports an error.
     */
    public int OnHttpError(JNIHttpStub stub) {
      int n = this.iStubList.size();
      for (int i = 0; i < n; i++) {
        FileStub fstub = this.iStubList.elementAt(i);
        JNIFileLoader.this.onFileLoad(fstub, null, 0L, 0, 0, "");
      }
      JNIFileLoader.this.vHttpList.removeElement(stub);
      return 0;
    }

    public int OnHttpCancel(JNIHttpStub stub)
    {
      JNIFileLoader.this.vHttpList.removeElement(stub);
      return 0;
    }
  }

  /**
   * One queued request; it is also the listener for its own direct HTTP request.
   */
  public class FileStub
    implements JNIHttpListener
  {
    public String sURL = null;

    public long iSHACode = 0L;
    public byte[] aPostData = null;
    public byte[] aData = null;
    public int iFlag = 0;
    public int iVersion = 0;
    public JNIHttpStub oHttpStub = null;
    public String sContentType = "";

    public int iPriority = 0;

    public long cacheTime = 0L;
    public int iCObject = 0;

    public FileStub()
    {
    }

    public int getPriority() {
      return this.iPriority;
    }

    /**
     * Also updates the request already in flight, if there is one.
     */
    public void setPriority(int priority)
    {
      this.iPriority = priority;
      if (this.oHttpStub != null)
        this.oHttpStub.setPriority(priority);
    }

    public int OnHttpOpen(JNIHttpStub stub)
    {
      // Switches to POST only for a non-empty body.
      if ((this.aPostData != null) && (this.aPostData.length > 0)) {
        stub.setMethod("POST");
        stub.setRequestContent(this.aPostData);
      }
      return 0;
    }

    public int OnHttpDone(JNIHttpStub stub)
    {
      int age = -1;
      // Parses Cache-Control. A "max-age=0" or "no-cache" anywhere sets both NO_CACHE bits, so
      // onFileLoad does not store the reply. Otherwise the digits after "max-age=" up to a comma
      // are used: "public, max-age=300, private" gives 300. A missing or unparsable value leaves
      // -1, which makes a stored entry never expire.
      String cachectrl = stub.getRespondHeader("Cache-Control");
      String ctype = stub.getRespondHeader("Content-Type");
      if (cachectrl != null) {
        if ((-1 != cachectrl.indexOf("max-age=0")) || (-1 != cachectrl.indexOf("no-cache"))) {
          this.iFlag |= NO_CACHE;
        }
        else {
          try {
            int pos = cachectrl.indexOf("max-age=");
            if (pos >= 0) {
              cachectrl = cachectrl.substring(pos + "max-age=".length()).trim();
              pos = cachectrl.indexOf(',');
              if (pos >= 0)
                cachectrl = cachectrl.substring(0, pos);
              age = Integer.parseInt(cachectrl);
            }
          }
          catch (Exception e) {
          }
        }
      }
      // The stub is removed from vHttpList before onFileLoad runs.
      JNIFileLoader.this.vHttpList.removeElement(stub);
      JNIFileLoader.this.onFileLoad(this, stub.getRespondContent(), stub.getDate(), stub.getStatusCode(), age, ctype);
      return 0;
    }

    public int OnHttpError(JNIHttpStub stub) {
      JNIFileLoader.this.vHttpList.removeElement(stub);
      JNIFileLoader.this.onFileLoad(this, null, 0L, 0, 0, "");
      return 0;
    }

    public int OnHttpCancel(JNIHttpStub stub)
    {
      JNIFileLoader.this.vHttpList.removeElement(stub);
      return 0;
    }
  }

  /**
   * Downloads a zip on its own thread and reports a status code. kOneM (1 MiB) is both the read
   * buffer size and the unit of the download progress.
   */
  class PackageDownloader
    implements Runnable, DialogInterface.OnClickListener
  {
    private final int EStatus_Done = 0;

    private final int EStatus_Cancel = -1;

    private final int EStatus_Error = -2;

    private final int EStatus_NotFound = -3;

    private final int kOneM = 1048576;

    private ProgressDialog mProgress = null;
    private String mURL = "";

    private String mTextDownload = "";

    private String mTextExtract = "";

    private String mTextCancel = "";

    private String mBasePath = "";

    private boolean mCancel = false;

    private int mStatusCode = 0;

    public Object mLocker = new Object();

    PackageDownloader()
    {
    }

    /**
     * The worker is started while this thread holds mLocker. Its final notifyAll needs the same
     * lock, so it cannot fire until wait has released it, and the wake-up is not lost. An
     * interrupt returns the current status early.
     */
    public int download(String url, String basepath, String dltext, String unziptext, String canceltext)
    {
      this.mURL = url;
      this.mBasePath = basepath;
      this.mTextDownload = dltext;
      this.mTextExtract = unziptext;
      this.mTextCancel = canceltext;
      this.mStatusCode = EStatus_Done;
      synchronized (this.mLocker) {
        new Thread(this).start();
        try {
          this.mLocker.wait();
        }
        catch (InterruptedException ignored)
        {
        }
      }
      return this.mStatusCode;
    }

    /**
     * The worker sees the flag at its next checkCancel, between chunks or entries, and mStatusCode
     * stays -1.
     */
    public void cancel() {
      this.mStatusCode = EStatus_Cancel;
      this.mCancel = true;
    }

    /**
     * A new dialog is built on the UI thread. Its cancel button calls onClick, which calls cancel.
     */
    protected void showProgress(String text, String textformat, final int value, final int maxvalue)
    {
      JNIFileLoader.this.mMainApp.mMainActivity.runOnUiThread(new Runnable() {
        public void run() {
          try {
            PackageDownloader.this.mProgress = new ProgressDialog(JNIFileLoader.this.mMainApp.mMainActivity);
            PackageDownloader.this.mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            PackageDownloader.this.mProgress.setProgress(value);
            PackageDownloader.this.mProgress.setMax(maxvalue);
            PackageDownloader.this.mProgress.setMessage(text);
            PackageDownloader.this.mProgress.setCancelable(true);
            PackageDownloader.this.mProgress.setProgressNumberFormat(textformat);
            PackageDownloader.this.mProgress.setButton(PackageDownloader.this.mTextCancel, JNIFileLoader.PackageDownloader.this);
            PackageDownloader.this.mProgress.show(); } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }

    /**
     * Does nothing until the dialog exists, because showProgress creates it asynchronously on the
     * UI thread.
     */
    protected void updateProgress(String text, String textformat, final int value, final int maxvalue)
    {
      JNIFileLoader.this.mMainApp.mMainActivity.runOnUiThread(new Runnable() {
        public void run() {
          if (PackageDownloader.this.mProgress != null) {
            PackageDownloader.this.mProgress.setMessage(text);
            PackageDownloader.this.mProgress.setProgress(value);
            PackageDownloader.this.mProgress.setMax(maxvalue);
            PackageDownloader.this.mProgress.setProgressNumberFormat(textformat);
          }
        }
      });
    }



    protected void dimissProgressDialog()
    {
      JNIFileLoader.this.mMainApp.mMainActivity.runOnUiThread(new Runnable() {
        public void run() {
          try {
            if (PackageDownloader.this.mProgress != null)
              PackageDownloader.this.mProgress.cancel();
          }
          catch (Exception ignored)
          {
          }
        }
      });
    }

    /**
     * Throws to unwind the read loops; the catch blocks skip the error status when mCancel is set,
     * so the result stays -1.
     */
    private void checkCancel()
      throws Exception
    {
      if (this.mCancel) {
        throw new Exception("User cancel!");
      }
    }

    public void onClick(DialogInterface dialog, int which) {
      cancel();
    }

    // Downloads the package (resuming a partial file with a Range request), then unpacks every entry into the cache.
    public void run()
    {
      // pos first marks where the host ends, then counts bytes downloaded, then bytes extracted.
      File file = null;
      InputStream is = null;

      RandomAccessFile fos = null;
      int length = 0;
      int actual = 0;
      int pos = 0;
      boolean downloaddone = false;
      byte[] buf = new byte[kOneM];
      try
      {
        showProgress(this.mTextDownload, "%1dM/%2dM", 0, 1);

        String url = this.mURL;
        pos = url.indexOf("/", 7);
        if (pos < 0)
          pos = url.length();
        String host = url.substring(7, pos);

        String proxy = null;
        WifiInfo wi = null;
        WifiManager wm = (WifiManager)JNIFileLoader.this.mMainApp.mMainActivity.getSystemService(Context.WIFI_SERVICE);
        if ((wm != null) && (wm.isWifiEnabled())) {
          wi = wm.getConnectionInfo();
        }
        // Without Wi-Fi connection info, the system default proxy is used if one is set, with port
        // 80 omitted. The URL is then sent to the proxy and the real host is passed in
        // X-Online-Host.
        if (wi == null)
        {
          int port = Proxy.getDefaultPort();
          if (port > 0) {
            proxy = Proxy.getDefaultHost();
            if (80 != Proxy.getDefaultPort())
              proxy = proxy + ":" + Proxy.getDefaultPort();
          } }
        if ((proxy != null) && (proxy.length() > 0)) {
          url = "http://" + proxy + url.substring(pos);
        }
        URL tempurl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)tempurl.openConnection();
        connection.setDoInput(true);
        connection.setUseCaches(false);
        if (proxy != null) {
          connection.setRequestProperty("X-Online-Host", host);
          connection.setRequestProperty("Accept", "*/*");
        }
        connection.setRequestProperty("Content-type", "application/octet-stream");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Pragma", "no-cache");
        int existsize = 0;
        // The partial download is kept in the cache root, named after the URL with '/', ':', '\\',
        // '#' and '?' replaced by '_'.
        file = new File(JNIFileLoader.this.mCacheDir, this.mURL.replace('/', '_').replace(":", "_").replace("\\", "_").replace("#", "_").replace("?", "_"));
        // An existing partial file's size becomes the Range start. If it cannot be read, the file
        // is deleted and a full download is requested.
        if (file.exists())
        {
          FileInputStream existfis = null;
          try {
            existfis = new FileInputStream(file);
            existsize = existfis.available();
            connection.setRequestProperty("Range", String.format("bytes=%d-", existsize));
          } catch (Exception e) {
            existsize = 0;
            file.delete();
          } finally {
            try {
              if (existfis != null)
                existfis.close();
            }
            catch (Exception ignored)
            {
            }
          }
        }

        length = connection.getContentLength();
        int code = connection.getResponseCode();

        // 416 means the range starts at or past the end, so the existing file is taken as
        // complete. A 200 reply ignores the range, so the file is restarted from 0, and 206
        // appends at existsize.
        if (code == 416) {
          downloaddone = true;
        } else {
          if (code >= HttpURLConnection.HTTP_MULT_CHOICE) {
            this.mStatusCode = EStatus_NotFound;
          } else {
            if (HttpURLConnection.HTTP_OK == code) {
              file.delete();
              existsize = 0;
            }
            is = connection.getInputStream();
            pos = 0;
            fos = new RandomAccessFile(file, "rw");

            fos.seek(existsize);

            // Progress is in whole MiB. length counts only this response, so existsize is added: 3
            // MiB on disk plus 5 MiB remaining shows a maximum of 8.
            updateProgress(this.mTextDownload, "%1dM/%2dM", (pos + existsize) / kOneM, (length + existsize) / kOneM);

            while ((actual = is.read(buf)) != -1) {
              fos.write(buf, 0, actual);
              pos += actual;
              updateProgress(this.mTextDownload, "%1dM/%2dM", (pos + existsize) / kOneM, (length + existsize) / kOneM);

              checkCancel();
            }

            downloaddone = true;
          }
        }
      } catch (Exception e) {
        if (JNIFileLoader.mDebug) {
          Log.i(TAG, e.getMessage());
        }
        // A cancelled download keeps its partial file, so a later call can resume it with Range.
        if (!this.mCancel) {
          if (downloaddone) {
            file.delete();
          }
          this.mStatusCode = EStatus_Error;
        }
      }
      finally {
        try {
          if (fos != null) {
            fos.close();
          }
          if (is != null) {
            is.close();
          }
        }
        catch (Exception ignored)
        {
        }
      }

      // Each file entry is read fully into memory and stored with saveDataAsCache under mBasePath
      // plus the entry name, so it becomes a cache record that never expires. Progress counts
      // directory entries too.
      if ((downloaddone) && (!this.mCancel)) {
        int i = 0;
        ZipFile zipfile = null;
        try {
          checkCancel();
          zipfile = new ZipFile(file);
          int n = zipfile.size();
          updateProgress(this.mTextExtract, "%1d/%2d", 0, n);
          Enumeration<? extends ZipEntry> e = zipfile.entries();
          if (e == null) throw new Exception("zip file was Crashed!");
          while (e.hasMoreElements()) {
            checkCancel();
            ZipEntry ze = e.nextElement();
            if (!ze.isDirectory())
            {
              ByteArrayOutputStream filedata = new ByteArrayOutputStream();
              InputStream zis = zipfile.getInputStream(ze);
              while ((actual = zis.read(buf)) != -1) {
                filedata.write(buf, 0, actual);
                pos += actual;
                checkCancel();
              }
              zis.close();
              JNIFileLoader.this.saveDataAsCache(filedata.toByteArray(), this.mBasePath + ze.getName());
            }
            i++;
            updateProgress(this.mTextExtract, "%1d/%2d", i, n);
          }
        }
        catch (Exception e) {
          if (JNIFileLoader.mDebug) {
            Log.i(TAG, e.getMessage());
          }
          // On an extraction error the zip is deleted, so the next call downloads it again;
          // entries already saved stay in the cache.
          if (!this.mCancel) {
            if (downloaddone) {
              file.delete();
            }
            this.mStatusCode = EStatus_Error;
          }
        }
        finally {
          try {
            if (zipfile != null) {
              zipfile.close();
            }
          }
          catch (Exception ignored)
          {
          }
        }
      }

      // Runs after success, error or cancel alike, so download() always wakes up.
      dimissProgressDialog();
      synchronized (this.mLocker) {
        this.mLocker.notifyAll();
      }
    }
  }

  /**
   * Accepts names that start with prefix and, when endfix is set, end with it after the prefix is
   * removed. With prefix "ab" and endfix ".c", "abx.c" passes, but "ab.c" fails because the
   * remaining ".c" is not longer than endfix. A null endfix accepts any name that passes the
   * prefix check.
   */
  static class starFileFilter
    implements FilenameFilter
  {
    public String prefix = "";

    public String endfix = null;

    starFileFilter()
    {
    }

    public boolean accept(File dir, String url)
    {
      if (this.prefix != null) {
        if (!url.startsWith(this.prefix)) {
          return false;
        }
        url = url.substring(this.prefix.length());
      }
      String uex = null;
      if (this.endfix != null) {
        int len = url.length();
        if (len > this.endfix.length()) {
          uex = url.substring(len - this.endfix.length(), len);
        }
      }

      return ((this.endfix != null) && (this.endfix.equals(uex))) || (this.endfix == null);
    }
  }
}
