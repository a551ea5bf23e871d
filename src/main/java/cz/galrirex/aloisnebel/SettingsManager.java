package cz.galrirex.aloisnebel;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Store and load settings
 */
public class SettingsManager {
	
	public static boolean DELETE_DATA = false; 
	
	/**
	 * Kde je ulozeno, ze maji odemceny komix
	 */
	private static boolean comixUnlocked[];
	
	/**
	 * Na jake strance jsou ulozeni poslednim mistem procitani / ukonceni aplikaci 
	 */
	private static int lastComixPage[];
	
	private static MainActivity context;
	
	private byte obfuscationSalt[];

	private static Random random;
	
	/**
	 * Both arrays are sized to DownloadAgent.COMIC_COUNT before initManager, because loading and
	 * saving index them. These fields are static, so each new instance replaces them.
	 */
	public SettingsManager(MainActivity mainactivity){
		random = new SecureRandom();
		context = mainactivity;
		comixUnlocked = new boolean[DownloadAgent.COMIC_COUNT];
		lastComixPage = new int[DownloadAgent.COMIC_COUNT];
		initManager();
	}
	
	private void initManager(){
		// When no file exists, saveDataExist(true) has already written the defaults.
		if(saveDataExist(true)){
			loadSettings();
		} else {
			createObfuscationSalt();
		}
	}
	
	public byte[] getObfuscationSalt(){
		return obfuscationSalt;
	}
	
	private void createObfuscationSalt(){
		obfuscationSalt = new byte[20];
		// The salt takes the first bytes of ANDROID_ID, up to 20, in the default charset. Any
		// remaining places are random bytes from -128 to 127. With a 16-byte id, bytes 16 to 19
		// are random.
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		if(android_id == null)
			android_id = "" + System.currentTimeMillis();
		int bCount = 0;
		for(byte b : android_id.getBytes()){
			obfuscationSalt[bCount++] = b;
			if(bCount == obfuscationSalt.length) break;
		}
		for(int i=bCount; i<obfuscationSalt.length; i++){
			obfuscationSalt[i] = (byte) (random.nextInt(256) - 128);
		}
	}
	
	/**
	 * Ma smysl testovat existenci podla velkosti file-u. Potom sa da jednoducho rychlo mazat.
	 */
	public boolean saveDataExist(boolean store){
		// The file "0" counts as present only when it has bytes. An empty file, or any exception
		// while opening it, counts as missing. With store, a missing file is replaced by defaults:
		// all pages 0 and all comics locked. DELETE_DATA forces that reset and always reports
		// false.
		boolean exist = false;
		try{
			FileInputStream fin = context.openFileInput(Constants.FILE_SETTINGS);
			int len = fin.available();
			if(len > 0) exist = true;
			fin.close();
		}catch(Exception E){
			E.printStackTrace();

		}

		Log.d(MainActivity.LOG_TAG, "SAVE DATA EXIST: " + exist);
		if((!exist && store) || DELETE_DATA){
			for(int i=0; i<lastComixPage.length; i++)
				lastComixPage[i] = 0;
			comixUnlocked = new boolean[DownloadAgent.COMIC_COUNT];
			saveSettings();
		}
		if(DELETE_DATA){
			exist = false;
		}
		return exist;		
	}
	
	public void saveSettings(){
		try {  
			// The file holds one 16-bit page number per comic, followed by the 20 salt bytes.
			// writeShort keeps only the low 16 bits, so page 65536 is stored as 0.
			FileOutputStream fos = context.openFileOutput(Constants.FILE_SETTINGS, Context.MODE_PRIVATE);   
			DataOutputStream outputStream = new DataOutputStream(fos);  

			for(int i=0; i<comixUnlocked.length; i++){
				outputStream.writeShort(lastComixPage[i]);					
			}
			
			// This makes sure a salt always follows the pages.
			if(obfuscationSalt == null) createObfuscationSalt();
			if(obfuscationSalt != null){
				outputStream.write(obfuscationSalt);
			}

			outputStream.close();
			fos.close();

		}catch(Exception E){
			E.printStackTrace();

		}
	}
	
	public void loadSettings(){
		FileInputStream fin = null;
		try{
			fin = context.openFileInput(Constants.FILE_SETTINGS);

			DataInputStream inputStream = new DataInputStream(fin);		             

			// This must read the same count that saveSettings writes. Changing COMIC_COUNT moves
			// where the salt starts in the file.
			for(int i=0; i<comixUnlocked.length; i++){
				lastComixPage[i] = inputStream.readUnsignedShort();					
			}
			
			// If the file ends right after the pages, the salt is left as it was, or made below
			// when there is none.
			if(inputStream.available() > 0){
				obfuscationSalt = new byte[20];
				// If a single read returns fewer than 20 bytes, the salt is discarded and a new
				// one is made below.
				int len = inputStream.read(obfuscationSalt);
				if(len != obfuscationSalt.length)
					obfuscationSalt = null;

				if(obfuscationSalt == null){
					Log.e(context.getPackageName(), "obfuscation salt load err");
				}			
			}

			inputStream.close();
			fin.close();
		}catch(Exception E){
			E.printStackTrace();
			try{
				if(fin != null) fin.close();
			}catch(Exception e){
			}
		}
		// A file that ends before the salt, a short salt, or a file that could not be read still
		// leaves a salt.
		if(obfuscationSalt == null) createObfuscationSalt();
	}
	
	/**
	 * Nastavuje naposledy otevrenou stranku komiksu
	 * @param comixIndex
	 * @param page
	 */
	public static void setLastComixPage(int comixIndex, int page){
		// The index must be in 0..COMIC_COUNT-1. The change stays in memory until saveSettings.
		lastComixPage[comixIndex] = page;
	}

	/**
	 * Vraci poslednim mistem procitani komiksu, je-li nastaveno - jinak 0
	 * @param comixIndex
	 * @return
	 */
	public static int getLastComixPage(int comixIndex){
		return lastComixPage[comixIndex];
	}
	
	
	public static void setComixUnlocked(int comixIndex, boolean unlocked){
		comixUnlocked[comixIndex] = unlocked;
	}
	
	/**
	 * Je urceny komix odemceny
	 * @param comixIndex
	 * @return
	 */	
	public static boolean isComixUnlocked(int comixIndex){
		return comixUnlocked[comixIndex];
	}

	public static boolean isOrientationPortrait(){
		Display display = MainActivity.instance.getWindowManager().getDefaultDisplay(); 
		// Display rotations 0 and 2 count as portrait; 1 and 3 count as landscape.
		return (display.getOrientation() == Surface.ROTATION_0 || display.getOrientation() == Surface.ROTATION_180);
	}
	
	/**
	 * Delete all data and store fresh defaults.
	 */
	public void deleteData(){
		// Once the file is gone, saveDataExist(true) writes fresh defaults and keeps the in-memory
		// salt.
		context.deleteFile(Constants.FILE_SETTINGS);
		saveDataExist(true);
	}	
	
}
