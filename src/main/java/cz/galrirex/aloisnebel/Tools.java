package cz.galrirex.aloisnebel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class Tools {
	
	/**
	 * Each axis is scaled on its own, so the aspect ratio can change. For example, 200x100 to
	 * 100x100 uses scales 0.5 and 1.0.
	 */
	public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
		int tmpW = source.getWidth();
		int tmpH = source.getHeight();
		Log.i(MainActivity.LOG_TAG, "Scale image from: " + tmpW + "x" + tmpH + " to: " + width + ", " + height);
		
		float scaleWidth = ((float) width) / tmpW;
		float scaleHeight = ((float) height) / tmpH;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(source, 0, 0, tmpW, tmpH, matrix, true);
	}
	
	public static int getScaledPosition(int srcLimit, int dstScaledLimit, int srcAt) {
		// Multiplying first keeps integer precision: 240 of 480 mapped onto 320 gives 160. A
		// srcLimit of 0 throws ArithmeticException, and a large product can overflow int.
		return (srcAt * dstScaledLimit) / srcLimit;
	}

	public static String getVideoName(int index) {
		// index 0 -> video1.mp4
		return Constants.FILE_VIDEO_BASE.replace(Constants.FILE_VIDEO_NUM_PARAM, "" + (index+1));
	}

	public static String getString(int id) {
		return MainActivity.instance.getString(id);
	}

	public static int getScreenWidth(){
		Display display = MainActivity.instance.getWindowManager().getDefaultDisplay(); 
		return display.getWidth();
	}
	
	public static int getScreenHeight(){
		Display display = MainActivity.instance.getWindowManager().getDefaultDisplay(); 
		return display.getHeight();
	}	
	
	/**
	 * For example, 10 dip at density 1.5 gives 15 px, rounded to the nearest pixel.
	 */
	public static int dipsToPixels(float dips){
		// Convert the dps to pixels, based on density scale
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, MainActivity.instance.getResources().getDisplayMetrics()));
	}
	
	public static void setInfoMessage(String msg, Activity parent){
		// The dialog cannot be cancelled with Back; only OK closes it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setMessage(msg)
	       .setCancelable(false)
	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(final DialogInterface dialog, final int id) {
	                dialog.cancel();
	           }
	       });
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * This shrinks the image until its shorter side equals minSize, keeping the ratio. For
	 * example, 800x1200 with minSize 400 gives 400x600, truncated by integer division. If either
	 * side is already at or below minSize, the source itself is returned.
	 */
	public static Bitmap scaleBitmapSized(Bitmap source, int minSize) {
		Bitmap resultImage = source; // default image
		
		int tmpW = source.getWidth();
		int tmpH = source.getHeight();
		if(tmpW > minSize && tmpH > minSize){
			int newW = minSize, newH = minSize;
			if(tmpW <= tmpH){ // for width mod
				newH = tmpH * minSize / tmpW;
			} else {
				newW = tmpW * minSize / tmpH;
			}
			Log.i(MainActivity.LOG_TAG, "Scale image from: " + tmpW + "x" + tmpH + " to: " + newW + ", " + newH);		
			
			float scaleWidth = ((float) newW) / tmpW;
			float scaleHeight = ((float) newH) / tmpH;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);

			// "RECREATE" THE NEW BITMAP
			resultImage = Bitmap.createBitmap(source, 0, 0, tmpW, tmpH, matrix, true);
		} else {
			Log.i(MainActivity.LOG_TAG, "Don't scale image: " + tmpW + "x" + tmpH);
		}

		return resultImage;
	}
	
	/**
	 * Only these four types count as no network; any other IOException does not.
	 */
	public static boolean isNoNetworkException(Throwable dloadException){
		return (dloadException instanceof UnknownHostException 
				|| dloadException instanceof NoRouteToHostException 
				|| dloadException instanceof SocketTimeoutException
				|| dloadException instanceof ConnectException);
	}

	/**
	 * 
	 * @param x
	 * @param y
	 * @param targetX
	 * @param targetY
	 * @return
	 */
	public static double distance(float x, float y, float targetX, float targetY) {
		float tmpX = x - targetX;
		float tmpY = y - targetY;
		return Math.sqrt(tmpX*tmpX + tmpY*tmpY);
	}
	
	
	
	/**
	 * Reads stream, return bytearray of downloaded data.
	 * @param in
	 * @return
	 * @throws IOException
	 */
	static byte[] readStream(InputStream in, int bufsize) throws IOException {
		byte[] buf = new byte[bufsize];
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		int len;
		// read the stream to end ...
		while (((len = in.read(buf)) > 0) || in.available() > 0) {
			if(len > 0) bas.write(buf, 0, len);
		}
		return bas.toByteArray();
	}
	
	/**
	 * Read input stream as string in given encoding
	 * @param in
	 * @param enc
	 * @return
	 * @throws IOException
	 */
	static String readStreamAsString(InputStream in, int bufsize, String enc) throws IOException {
		byte[] buf = new byte[bufsize];
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		int len;
		// read the stream to end ...
		while (((len = in.read(buf)) > 0) || in.available() > 0) {
			if(len > 0) bas.write(buf, 0, len);
		}
		return (enc != null) ? new String(bas.toByteArray(), enc) : new String(bas.toByteArray()); // work in default charset if no encoding is provided
	}
	
	/**
	 * Day remap from Calendar.DAY_OF_WEEK (1 = sunday) to 0 = monday:
	 */
	static int[] daysRemap = new int[]{
		-1,	// unused
		6, // sunday
		0, // monday
		1, // tuesday
		2, // wednesday
		3, // thursday
		4, // friday
		5	 // saturday
	};	
	
	/**
	 * Remaps day index, 1 = sunday to 0 = monday: 
	 * @param d
	 * @return
	 */
	public static int getDayInWeek(Date d){
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int dayIndex = c.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 to 7, so slot 0 is never read. Sunday (1) maps to 6 and Monday
		// (2) maps to 0.
		return daysRemap[dayIndex];
	}
	
	/**
	 * Convert days to miliseconds: 1000*60*60*24
	 * @param i
	 * @return
	 */
	public static long daysToMs(int i){
		// The cast comes before the multiplication, so the product is computed as a long. 30 days
		// is 2,592,000,000 ms, which is beyond int range.
		return (long) i*1000*60*60*24;
	} 
	
	public static String getFirstJSONKey(JSONObject o){
		// "First" is whatever JSONObject's key iterator yields first. An empty object throws
		// NoSuchElementException.
		return o.keys().next().toString();
	}
	
}
