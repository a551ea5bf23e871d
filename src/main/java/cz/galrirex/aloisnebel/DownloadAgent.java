/*
 * Downloads per-comic data and index files over HTTP into the app's folder on external storage,
 * resuming partial files with HTTP Range requests, and answers questions about how much data is
 * present, missing or needed. A small sizes file, holding one big-endian int per comic, records
 * each data file's expected length; the static helpers load it lazily into the shared dataSizes
 * array, and most size and completeness checks depend on it. Run as a thread, the agent first
 * ensures real sizes are known. It then fetches the chosen comic, then every other unlocked
 * incomplete one, reporting each step to MainActivity. staticInit must run before any download,
 * because the URLs embed actDir.
 */
package cz.galrirex.aloisnebel;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadAgent extends Thread {
	static final String METHOD = "GET";
	/**
	 * Base URL of the server; a system property can override the built-in default.
	 */
	final static String DataRoot = System.getProperty("dataRoot", "http://data.example/files/");
	private static final int RTIMEOUT = 20000;
	
	private MainActivity mainActivity;
	
	/**
	 * Path segment from ComixManager, placed between the package name and the file name in every
	 * download URL.
	 */
	static String actDir;
	static int COMIC_COUNT=1;
	static String TAG = "NEBEL_DOWN";
	/**
	 * Estimated data size per comic, one entry per comic index; DataSizesEstimate picks one of
	 * these two arrays for a screen match.
	 */
	static final int[] DataSizesEstimate0 = { 46000000 };
	static final int[] DataSizesEstimate1 = { 27000000 };
	
	/**
	 * Both log overloads have empty bodies, so every log message in this class is discarded.
	 */
	static void log(String s) {
	}
	static void log(String s, Throwable ex) {
	}
	/**
	 * Caches the data segment for URLs and creates the root storage directory if needed; failures
	 * to create it are ignored.
	 */
	static void staticInit() {
		actDir = ComixManager.getDataDir();
		String dir = getRootDir();
		File file = new File(dir);
		if (!file.exists())
		{
			try
			{
				file.mkdirs();
			}
			catch (Exception e) {}
		}
	}
	/**
	 * A '$' in these templates is replaced by the comic index, so comic 0 maps to "0.rar" for data
	 * and "b.0" for its index.
	 */
	static String DataFileTemplate = "$.rar";
	static String IndexFileTemplate = "b.$";
	int BUFSIZE = 4096;
	
	/**
	 * Set by abortDownload() or internally after a failed first step; the read loops and the
	 * per-comic loop in run() poll it to stop early.
	 */
	private boolean abortDownload=false;
	private boolean threadFinished=false;
	private boolean allowResume = true;

	/**
	 * Expected byte length of each comic's data file, or null until loaded; it may also hold one
	 * of the estimate arrays, which checks detect by reference.
	 */
	static int[] dataSizes = null;
							
	static String InfoFileName="i.0";
	
	private ProgressDialog progressDlg;
	
	private int comicsToDownloadFirst;
	
	private boolean infoOnly;

	/**
	 * Error from the current download step only; run() clears it at the start of each step.
	 */
	private Exception exception;
	
	/**
	 * Daemon so the thread cannot hold the process open; infoOnly limits the run to fetching the
	 * sizes file, and comicsFirst picks the comic fetched before the rest.
	 */
	public DownloadAgent(MainActivity main, boolean infoOnly, int comicsFirst) {
		this.mainActivity = main;
		setDaemon(true);
		this.comicsToDownloadFirst = comicsFirst;
		this.infoOnly = infoOnly;
	}

	public int getComicsToDownloadFirst() {
		return comicsToDownloadFirst;
	}

	public boolean isInfoOnly() {
		return infoOnly;
	}

	public Exception getException() {
		return exception;
	}

	
	/**
	 * Sums, for unlocked comics, the bytes still missing from each data file. With an expected
	 * 46000000 and 10000000 on disk, 36000000 is added; an overlong file adds nothing. It returns
	 * -1 when no sizes can be loaded.
	 */
	private static int computeCombinedDownloadSize() {
		if (dataSizes == null) {
			loadSizes();
			if (dataSizes == null)
				return -1;
		}
		int sizeLeft = 0;
		for (int idx=0; idx<COMIC_COUNT; idx++) {
			if (SettingsManager.isComixUnlocked(idx)) {
				long s = getDownloadedDataSize(idx);
				if (s < dataSizes[idx])
					sizeLeft += dataSizes[idx] - s;
			}
		}
		return sizeLeft;
	}
	
	/**
	 * Same as the combined sum but for one comic; a locked comic yields 0.
	 */
	private static int computeDownloadSize(int comix) {
		if (dataSizes == null) {
			loadSizes();
			if (dataSizes == null)
				return -1;
		}
		int sizeLeft = 0;
		if (SettingsManager.isComixUnlocked(comix)) {
			long s = getDownloadedDataSize(comix);
			if (s < dataSizes[comix])
				sizeLeft += dataSizes[comix] - s;
		}
		return sizeLeft;
	}
	
	/**
	 * Converts to KB and rounds down, but never below 1, so 500 bytes or even 0 bytes left both
	 * give 1; -1 passes through when sizes are unknown.
	 */
	public static int getDownloadSizeKB() {
		int s = computeCombinedDownloadSize();
		if (s != -1)
			return Math.max(1, s/1024);
		return -1;
	}
	
	public static int getDownloadSizeKB(int comix) {
		int s = computeDownloadSize(comix);
		if (s != -1)
			return Math.max(1, s/1024);
		return -1;
	}

	/**
	 * Compares whole MB: with 45000 KB needed, 45000/1024+1 = 44, so at least 45 MB must be free.
	 * An unknown size (-1) divides to 0 and needs just over 1 MB.
	 */
	public static boolean isExternalStorageFreeSpaceOK()
	{
		int kbNeeded = getDownloadSizeKB();
		long avMB = getExternalStorageFreeSpaceMB();
		return (avMB > kbNeeded / 1024 + 1);
	}
	public static boolean isExternalStorageFreeSpaceOK(int comicsIndex)
	{
		int kbNeeded = getDownloadSizeKB(comicsIndex);
		long avMB = getExternalStorageFreeSpaceMB();
		return (avMB > kbNeeded / 1024 + 1);
	}
	/**
	 * Free space is blocks times block size in long arithmetic; a negative product is treated as
	 * 10000 MB free.
	 */
	public static long getExternalStorageFreeSpaceMB()
	{
	    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    long sdAvailSize = (long)statFs.getAvailableBlocks()
	             *statFs.getBlockSize(); 
	    if (sdAvailSize < 0)
	    	return 10000;
	    return sdAvailSize / 1048576;
	}
	public static long getExternalStorageFreeSpaceKB()
	{
	    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    long sdAvailSize = (long)statFs.getAvailableBlocks()
	             *statFs.getBlockSize(); 
	    if (sdAvailSize < 0)
	    	return 10000 * 1024;
	    return sdAvailSize / 1024;
	}
	
	/**
	 * Total expected bytes for unlocked comics, loading sizes on demand; -1 if they cannot be
	 * loaded.
	 */
	public static int getTotalDataSize() {
		if (dataSizes == null)
			loadSizes();
		if (dataSizes != null) {
			int total = 0;
			for (int idx=0; idx<COMIC_COUNT; idx++) {
				if (SettingsManager.isComixUnlocked(idx)) {
					total += dataSizes[idx];
				}
			}
			return total;
		}
		return -1;
	}
	
	/**
	 * Removes each comic's data and index file and then the sizes file, all under the same
	 * directory that getRootDir builds.
	 */
	public static void deleteDataFiles() {
		String dir = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "Android" +
				File.separator + "data" + File.separator + MainActivity.instance.getPackageName();
		for (int idx=0; idx<COMIC_COUNT; idx++) {
			try {
				File fileBin = new File(dir + File.separator + getDataFileName(idx));
				if (fileBin.exists()) {
					fileBin.delete();
				}
				fileBin = new File(dir + File.separator + getIndexFileName(idx));
				if (fileBin.exists()) {
					fileBin.delete();
				}
			} catch (Exception e) {}
		}
		File fileBin = new File(dir + File.separator + InfoFileName);
		fileBin.delete();
		dataSizes = null;	// force reload on next check
	}
	
	/**
	 * Depends on MainActivity.instance being set, as do the URL builders and getSizesFile.
	 */
	public static String getRootDir() {
		return Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "Android" +
				File.separator + "data" + File.separator + MainActivity.instance.getPackageName();
	}
	
	/**
	 * Sums the on-disk length of data files for unlocked comics; missing files count as 0.
	 */
	public static long getDownloadedDataSize() {
		long dataAvailable = 0;
		for (int idx=0; idx<COMIC_COUNT; idx++) {
			if (SettingsManager.isComixUnlocked(idx)) {
				File fileData = new File(getRootDir() + File.separator + getDataFileName(idx));
				if (fileData.exists()) {
					dataAvailable += fileData.length();
				}
			}
		}
		return dataAvailable;
	}
	
	public static long getDownloadedDataSize(int idx) {
		String rootDir = getRootDir();
		File file = new File(rootDir + File.separator + DownloadAgent.getDataFileName(idx));
		if (!file.exists())
			return 0;
		return file.length();
	}
	
	/**
	 * Estimated sizes are never enough to call files complete, so this returns false until real
	 * sizes are loaded; otherwise every unlocked comic must pass the per-comic check.
	 */
	public static boolean areFilesOk() {
		if (dataSizes == null) {
			loadSizes();
			if (dataSizes == null)
				return false;
		} else
			if (dataSizes == DataSizesEstimate())
				return false;
		for (int idx=0; idx<COMIC_COUNT; idx++) {
			if (SettingsManager.isComixUnlocked(idx)) {
				if (!areFilesOk(idx))
					return false;
			}
		}
		return true;
	}

	/**
	 * Returns one of the two shared static arrays rather than a copy, which is what lets the
	 * reference comparisons elsewhere recognise estimates.
	 */
	private static int[] DataSizesEstimate() {
		return ComixManager.MATCHED_SIZE == ComixManager.INDEX_480_800? DataSizesEstimate0: DataSizesEstimate1; 
	}
	
    public void abortDownload() {
        abortDownload = true;
    }

    public void setAllowResume(boolean allowResume) { this.allowResume = allowResume; }
    
	/**
	 * Valid only with exactly four bytes per comic, e.g. 4 bytes when COMIC_COUNT is 1; any other
	 * length makes loadSizes ignore the file.
	 */
	public static boolean isSizesFileOk() {
		File f = getSizesFile();
		return f.exists() && f.length() == (COMIC_COUNT) * 4; 
	}

	private PowerManager _powerManagement;
	private PowerManager.WakeLock _wakeLock;
	private WifiManager.WifiLock _wifiLock;

	/**
	 * Holds a partial wake lock and a full Wi-Fi lock so the CPU and radio stay on during a long
	 * download. The wake lock is created at most once per start; lock failures are ignored and the
	 * download proceeds without them.
	 */
	private void _keepOnStart()
	{
	    if (_powerManagement == null)
	        _powerManagement = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);

	    try
	    {
	        if (_wakeLock == null)
	        {
	            _wakeLock = _powerManagement.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Alois Nebel");
	            _wakeLock.acquire();
	        }
	    }
	    catch (Exception e) { }

	    WifiManager wifi = (WifiManager) mainActivity.getSystemService(Context.WIFI_SERVICE);
	    if (wifi != null)
	    {
	        try
	        {
	            _wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Alois Nebel");
	            _wifiLock.acquire();
	        }
	        catch (Exception e) { }
	    }
	}

	/**
	 * Releases only locks still held, then clears the references so a later start creates fresh
	 * ones.
	 */
	private void _keepOnStop()
	{
	    try
	    {
	        if (_wifiLock != null && _wifiLock.isHeld())
	            _wifiLock.release();
	    }
	    catch (Exception e) { }

	    try
	    {
	        if (_wakeLock != null && _wakeLock.isHeld())
	            _wakeLock.release();
	    }
	    catch (Exception e) { }

	    _wifiLock = null;
	    _wakeLock = null;
	    _powerManagement = null;
	}

	@Override
	public void run() {
		_keepOnStart();
	try {
		this.exception = null;
		InputStream is = null;
		boolean download = false;
		DataInputStream isd;
		log ("download thread takeoff");
		// Info-only mode downloads the sizes file only if the local copy is missing or the wrong
		// length, then reports and ends the thread.
		if (infoOnly) {
			if (!isSizesFileOk()) {
				ByteArrayOutputStream baos = null;
				FileOutputStream fout = null;
				try {
					// Sizes are collected in memory and written to disk only after every int was
					// read, so a broken transfer never leaves a short sizes file.
					baos = new ByteArrayOutputStream(12);
					DataOutputStream dout = new DataOutputStream(baos);
					String fileUrl = DataRoot + MainActivity.instance.getPackageName() + actDir + File.separator + InfoFileName;
					URL url = new URL(fileUrl);
					log("downloading " + fileUrl);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	                urlConnection.setReadTimeout(RTIMEOUT);
	                urlConnection.setRequestMethod(METHOD);
	                is = urlConnection.getInputStream();
	                isd = new DataInputStream(is);
	                int[] dataSz = new int[DownloadAgent.COMIC_COUNT];
					for (int idx = 0; idx < DownloadAgent.COMIC_COUNT; idx++) {
						int val = isd.readInt();
						dataSz[idx] = val;
						dout.writeInt(val);
					}
					dout.flush();
					dataSizes = dataSz;
					
					try
					{
						fout = new FileOutputStream (getSizesFile());
						fout.write(baos.toByteArray());
					}
					catch (Exception e) {}
					log ("Sizes info download complete");
				} catch (Exception ex) {
					log ("download error: " + ex, ex);
					exception = ex;
				}
				finally
				{
					try
					{
						fout.close();
					} catch (Exception e) {}
					try
					{
						is.close();
					} catch (Exception e) {}
				}
			}
			// Success is judged by the file on disk, so a failed write is reported as failure even
			// if dataSizes was updated in memory.
			mainActivity.downloadStepFinished(this, isSizesFileOk(), DownloadStep.SizesInfoFile, exception, -1, false);
			
            threadFinished = true;
            mainActivity.downloadAgentFinished(this);
			log ("download agent finished");
			return;
		}
		int[] dataSizesTemp = dataSizes;
		if (dataSizesTemp == null || dataSizesTemp == DataSizesEstimate()) { // real sizes unknown, fetch the info file first
			ByteArrayOutputStream baos = null;
			FileOutputStream fout = null;
			try {
				baos = new ByteArrayOutputStream(12);
				DataOutputStream dout = new DataOutputStream(baos);
				// Same fetch as the info-only path: the server file holds COMIC_COUNT big-endian
				// ints, copied unchanged to the local sizes file.
				String fileUrl = DataRoot + MainActivity.instance.getPackageName() + actDir + File.separator + InfoFileName;
				URL url = new URL(fileUrl);
				log("downloading " + fileUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(RTIMEOUT);
                urlConnection.setRequestMethod(METHOD);
                is = urlConnection.getInputStream();
                isd = new DataInputStream(is);
                int[] dataSz = new int[DownloadAgent.COMIC_COUNT];
				for (int idx = 0; idx < DownloadAgent.COMIC_COUNT; idx++) {
					int val = isd.readInt();
					dataSz[idx] = val;
					dout.writeInt(val);
				}
				dout.flush();
				dataSizes = dataSz;
				
				try
				{
					fout = new FileOutputStream (getSizesFile());
					fout.write(baos.toByteArray());
				}
				catch (Exception e) {}
				log ("Sizes info download complete");
			} catch (Exception ex) {
				log ("download error: " + ex, ex);
				exception = ex;
			}
			finally
			{
				try
				{
					fout.close();
				} catch (Exception e) {}
				try
				{
					is.close();
				} catch (Exception e) {}
			}
			// Without real sizes nothing can be checked, so the failure is reported against the
			// first-comic step and the thread ends.
			if (exception != null) {
				mainActivity.downloadStepFinished(this, false, DownloadStep.ComixToDownload, exception, comicsToDownloadFirst, false);
				mainActivity.dismissDownloadProgressDialog();
	            threadFinished = true;
	            mainActivity.downloadAgentFinished(this);
				log ("download agent finished");
				return;
			}
		}
		// Steps run in enum order: ComixToDownload, then RestOfData, after which the loop breaks.
		for (DownloadStep step: DownloadStep.values())
		{
			exception = null;
			ArrayList<Integer> listToDownload = new ArrayList<Integer>();
			// The first step always targets the chosen comic. The second takes every other
			// unlocked comic whose data file is short.
			if (step == DownloadStep.ComixToDownload)
			{
				listToDownload.add(comicsToDownloadFirst);
			}
			else
			{
				for (int i = 0; i < COMIC_COUNT; i++)
				{
					if (SettingsManager.isComixUnlocked(i))
					{
						// Excluding comicsToDownloadFirst keeps the second step from repeating the
						// first.
						if (i != comicsToDownloadFirst && !areFilesOk(i))
						{
							listToDownload.add(i);
						}
					}
				}
			}

			download = false;
			String rootDir = getRootDir();
			// Only decides whether any listed comic needs work; once one does, the next pass of
			// the loop exits.
			for (int idx : listToDownload) {
				if (download)
					break;
				File dataFile = new File (rootDir + File.separator + getDataFileName(idx));
				File indexFile = new File (rootDir + File.separator + getIndexFileName(idx));
				log ("Data file " + idx + " exists = " + dataFile.exists()
						+ ", len = " + dataFile.length());
				log ("Index file " + idx + " exists = " + indexFile.exists()
						+ ", len = " + indexFile.length());
				// Turning off resume forces a fresh download decision even for files that look
				// complete.
				if (!dataFile.exists() || !allowResume)
				{
					log ("Downloading data file from scratch: " + idx);
					download = true;
					continue;
				}
				// A data file of the right length still needs work if its index file is missing.
				if (dataFile.length() < dataSizes[idx]) {
					log ("Data file not complete, resuming download: " + idx);
					download = true;
					continue;
				}
				if (!indexFile.exists()) {
					download = true;
					continue;
				}
				log ("Data file OK: " + idx);
			}
			if (download) {
				computeCombinedDownloadSize();
				// Bytes already on disk for this step's comics, used as the starting point of the
				// progress value so a resumed download does not restart the bar at 0.
				int size = 0;
				if (step == DownloadStep.ComixToDownload)
				{
					size = (int)getDownloadedDataSize(listToDownload.get(0));
				}
				else
				{
					for (int idx : listToDownload) {
						size += (int) getDownloadedDataSize(idx);
					}
				}
				// A set abort flag skips all remaining comics; after a failed first step it also
				// empties the rest-of-data step.
				for (int idx : listToDownload) {
					if (abortDownload)
						break;
					BufferedOutputStream fos = null;
					FileOutputStream fosIdx = null;
					is = null;
					try {
						File dataFile = new File(rootDir + File.separator + getDataFileName(idx));
						File indexFile = new File(rootDir + File.separator + getIndexFileName(idx));
						String fileUrl = DataRoot + MainActivity.instance.getPackageName() + actDir + File.separator + getDataFileName(idx);
						String idxUrl = DataRoot + MainActivity.instance.getPackageName() + actDir + File.separator + getIndexFileName(idx);
                        byte[] b = new byte[BUFSIZE];
                        int tmpLen = 0;
                        long tProc = System.currentTimeMillis();
                        long interval = 250;
                        
                        URL url = new URL(fileUrl);
						log("downloading " + fileUrl);
                        // Each pass opens a new connection; it ends as soon as the data file
                        // reaches its expected length, which also skips files already complete.
                        while (true) { // autoresume loop
                        	if (dataFile.exists() && dataFile.length() >= dataSizes[idx])
                        	{
                        		break;
                        	}
                        	
                        	int declaredLength = 0, readed = 0;
                        	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setReadTimeout(RTIMEOUT);
                            urlConnection.setRequestMethod(METHOD);
                            urlConnection.setDoInput(true);
                            // With resume allowed, an existing file is continued from its current
                            // length via a Range header and opened in append mode; otherwise it is
                            // opened fresh. An open stream from a previous pass is reused.
                            if (dataFile.exists() && allowResume) {
    	                    	urlConnection.setRequestProperty("Range", "bytes=" + dataFile.length() + "-");
    	                    	log ("Resuming download at " + dataFile.length());
    							if (fos == null)
    								fos = new BufferedOutputStream(new FileOutputStream(dataFile, true), 100000) ;
                            } else {
                            	if (fos == null)
                            		fos = new BufferedOutputStream(new FileOutputStream(dataFile), 100000) ;
                            }
                            is = urlConnection.getInputStream();
                            // The read loop stops once this many bytes arrived on this connection,
                            // counted separately from tmpLen, which spans all passes for the
                            // comic.
                            declaredLength = urlConnection.getContentLength();
                            boolean reconnect = false;
							while (readed < declaredLength) {
								try
								{
    								if (abortDownload)
    									break;
    								int len1 = is.read(b);
    								if (len1 < 0)
    								{
    									log ("error - readed '-1'");
    									break;
    								}
    								fos.write(b, 0, len1);
    								readed += len1;
    								tmpLen += len1;
    								
    								// Only the first comic drives the dialog, at most once every
    								// 250 ms. The value is copied to a final local for the
    								// UI-thread Runnable.
    								if (progressDlg != null && idx == comicsToDownloadFirst)
    								{
	    								long tNow = System.currentTimeMillis();
	    								if (tNow - tProc > interval) {
	    									tProc = tNow;
	    									final int value = tmpLen + size;
	    									mainActivity.runOnUiThread(
	    											new Runnable() {
	    												@Override
	    												public void run() {
	    													// Checked again on the UI thread because the dialog
	    													// may be cleared between posting and running.
	    													if (progressDlg != null)
	    														progressDlg.setProgress(value);
	    												}
	    											}
	    											);
	    								}
								    }
								}
								catch (Exception e)
								{
									// Any read or write failure ends this connection.
									// IllegalArgumentException is not logged.
									if (!(e instanceof IllegalArgumentException))
										log("" + e);
							    	// Flushing first makes the file length on disk equal the bytes
							    	// received, so the next Range offset is right.
							    	fos.flush();
							    	// a larger batch got through, so reconnect and resume
							    	if (readed > 200000) {
							    		log("autoresume connection");
							    		try
							    		{
								    		is.close();
							    		}
							    		catch (Exception ee) {}
							    		// A reconnect keeps the output stream open and skips the
							    		// close below, so the same appending stream continues on
							    		// the next pass.
							    		reconnect = true;
							    	}
							    	break;
								}
							}
							
							if (reconnect)
								continue;
                        	
    	                    fos.close();
    	                    fos = null;
    	                    // After a normal end of connection both streams are closed; unless
    	                    // aborted, the outer loop checks the length again and reconnects if
    	                    // the file is still short.
    	                    if (!abortDownload)
    	                    	log("Downloaded '" + fileUrl + "', length = "+ tmpLen + " bytes"
                                         + ", declared length = " + declaredLength);
    	                    is.close();
    	                    is = null;
							if (abortDownload) {
								break;
							}
						}
                        
                        // The index file is fetched only after its data file is complete.
                        if (abortDownload)
                        	break;
						log ("Downloading index file");
                        url = new URL(idxUrl);
						log("downloading " + idxUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setReadTimeout(RTIMEOUT);
                        urlConnection.setRequestMethod(METHOD);
                        is = urlConnection.getInputStream();
                        // The index is always downloaded whole and overwrites any earlier copy; no
                        // Range is used.
                        fosIdx = new FileOutputStream(indexFile);
                        int declaredLength = urlConnection.getContentLength();
					    int length = 0;
					    int iter = 0;
					    while (length < declaredLength && !abortDownload) {
							int len1 = is.read(b);
							if (len1 < 0)
							{
								log ("error - readed '-1'");
								break;
							}
						    fosIdx.write(b, 0, len1);
						    length += len1;
						    // Pauses 10 ms on the 1st, 31st, 61st read and so on, as iter counts
						    // from 0.
						    if (iter++ % 30 == 0)
						    	Thread.sleep(10);
					    }
					    fosIdx.close();
					    fosIdx = null;
					    if (!abortDownload)
					    	log("Downloaded '" + idxUrl + "', length = "+ length + " bytes" + ", declared length = " + declaredLength);
	                    is.close();
	                    is = null;
					} catch (Exception e) {
						log ("download error: " + e, e);
						exception = e;
					}
					// Closes whatever an exception left open, so each comic starts with fresh
					// streams.
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e) {}
					}
					if (fosIdx != null) {
						try {
							fosIdx.close();
						} catch (Exception e) {}
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {}
					}

					boolean progDlgAvailable = progressDlg == null;
					if (step == DownloadStep.ComixToDownload)
						mainActivity.dismissDownloadProgressDialog();
					
					// Unless aborted, the first step reports whether the chosen comic is complete.
					// An incomplete comic, or too little free space for the remaining unlocked
					// data, sets the abort flag, which stops the rest-of-data step.
					if (step == DownloadStep.ComixToDownload) {
						if (!abortDownload)
							mainActivity.downloadStepFinished(this, areFilesOk(comicsToDownloadFirst), step, exception, idx, progDlgAvailable);
						if (abortDownload || !areFilesOk(idx)) {
							abortDownload = true;
							break;
						}
						if (!isExternalStorageFreeSpaceOK()) {
							abortDownload = true;
							break;
						}
					}

					// Each finished comic in the second step is reported with the overall
					// completeness of all unlocked comics.
					if (step == DownloadStep.RestOfData && !abortDownload) {
						mainActivity.downloadStepFinished(this, areFilesOk(), step, exception, idx, progDlgAvailable);
					}
				}
			}
			
			// the sizes info file is handled before the data steps
			if (step == DownloadStep.RestOfData)
				break;
			
		}
        // Reached only when the data steps finish without an early return; the two early paths set
        // this flag and call the same callback themselves.
        threadFinished = true;
        mainActivity.downloadAgentFinished(this);
		log ("download agent finished");
	} finally {
		_keepOnStop();
	}
	}
	
	public static void debugCorruptData() {
	}

	/**
	 * Order matters: run() walks values() and stops after RestOfData, so SizesInfoFile is used
	 * only as a report tag in info-only mode.
	 */
	public enum DownloadStep
	{
		ComixToDownload,
		RestOfData,
		SizesInfoFile
	}
	
	public boolean isThreadFinished() {
		return threadFinished;
	}

	public boolean isAbortDownload() {
		return abortDownload;
	}
	
	/**
	 * Same directory as getRootDir, with the fixed info file name.
	 */
	static File getSizesFile()
	{
		String dir = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "Android" +
				File.separator + "data" + File.separator + MainActivity.instance.getPackageName();
		return new File(dir + File.separator + InfoFileName);
	}
			

	/**
	 * Reads the sizes only when the file has exactly the expected length; otherwise dataSizes
	 * stays as it was, and I/O errors are swallowed.
	 */
	static void loadSizes() {
		try {
			if (isSizesFileOk()) {
				FileInputStream fis = new FileInputStream(getSizesFile());
				DataInputStream dis = new DataInputStream(fis);
				dataSizes = new int[COMIC_COUNT];
				for (int idx = 0; idx < COMIC_COUNT; idx++) {
					dataSizes[idx] = dis.readInt();
				}
				fis.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * Decides completeness from the data file's length alone, at least the expected size;
	 * estimated sizes and unloaded sizes both give false.
	 */
	public static boolean areFilesOk(int comicsNo)
	{
		if (dataSizes == null) {
			loadSizes();
			if (dataSizes == null)
				return false;
		} else
			if (dataSizes == DataSizesEstimate())
				return false;
		
		String rootDir = getRootDir();
		File dataFile = new File (rootDir + File.separator + getDataFileName(comicsNo));
		if (dataFile.exists() && dataFile.length() >= dataSizes[comicsNo]) {
			return true;
		}
		return false;
	}

	/**
	 * The dialog receives byte counts during the first comic's download; null turns progress
	 * updates off.
	 */
	public void setProgressDialog(ProgressDialog pdlg) {
		progressDlg = pdlg;
	}
	
	public static String getIndexFileName(int comixIndex) {
		return IndexFileTemplate.replace("$", "" + comixIndex);
	}

	public static String getDataFileName(int comixIndex) {
		return DataFileTemplate.replace("$", "" + comixIndex);
	}
	
	/**
	 * Installs estimates only when nothing is loaded. Size sums then use them, but completeness
	 * checks treat them as unknown, and run() fetches real sizes first.
	 */
	public static void useSizeEstimates() {
		if (dataSizes == null)
			dataSizes = DataSizesEstimate();
	}

}
