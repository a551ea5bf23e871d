/*
 * Parses one page record from the comic stream (title, description, image and preview file names,
 * frame count, then the frames) and loads the page's images on demand. initImage takes three image
 * names from bundled raw resources chosen by ComixManager.MATCHED_SIZE and reads other images from
 * the downloaded data file through its index, only when the comic is unlocked. Both paths share
 * MainActivity.bitmapWeakCache. loadPreview decodes a preview drawable from assets, and
 * getPreviewImage falls back to DefaultPreviewImg while none is loaded.
 */
package cz.galrirex.aloisnebel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cz.galrirex.vzpouramozku.safebigfile.BigFileIndex;
import cz.galrirex.vzpouramozku.safebigfile.BigFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Page {

    private String  title, desc, image, preview;
    private Frame[] frames;
    private Drawable previewImage;
    private Bitmap  bitmap;
    private String  rootDir;
    private int     pageindex;
    private Comix   parent;
    
    /**
     * Static with no initializer, so null until assigned; shown for every page lacking its own
     * preview.
     */
    public static Drawable DefaultPreviewImg;

    /**
     * A read error stops parsing and leaves the remaining fields null.
     */
    public Page(DataInputStream din, String rootDir, int pageindex, Comix parent) {
        this.rootDir = rootDir;
        this.pageindex = pageindex;
        this.parent = parent;
        try {
            //title, desc image, preview
            title = din.readUTF();
            desc = din.readUTF();
            image = din.readUTF();
            preview = din.readUTF();
            //frames
            int cnt = din.readUnsignedShort();
            frames = new Frame[cnt];
            for(int i = 0; i < frames.length; i++) {
                frames[i] = new Frame(din);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public int getFramesCount() {
        return frames.length;
    }

    public Frame getFrame(int i) {
        if((i >= 0) && (i < frames.length)) {
            return frames[i];
        }
        else {
            return null;
        }
    }

    public String getImageFileName() {
        return image;
    }

    public String getPreviewFileName() {
        return preview;
    }

    public void releaseImage() {
        bitmap = null;
    }

    /**
     * Clears the bitmap first, so any failure below leaves getImage returning null.
     */
    public void initImage() {
        bitmap = null;
        try {
        	// some pages are bundled as raw resources
        	int resid = 0;
        	// Example: MATCHED_SIZE 1 and image "1_50.jpg" select R.raw.g_1_50; any other name
        	// keeps resid 0.
        	if(ComixManager.MATCHED_SIZE == ComixManager.INDEX_480_800) {        		
        		if("1_16.jpg".equals(image)) {
        			resid = R.raw.pn_1_16;
        		}
        		if("1_50.jpg".equals(image)) {
        			resid = R.raw.pn_1_50;
        		}
        		if("1_80.jpg".equals(image)) {
        			resid = R.raw.pn_1_80;
        		}
        	}
        	else if(ComixManager.MATCHED_SIZE == ComixManager.INDEX_320_480) {
        		if("1_16.jpg".equals(image)) {
        			resid = R.raw.g_1_16;
        		}
        		if("1_50.jpg".equals(image)) {
        			resid = R.raw.g_1_50;
        		}
        		if("1_80.jpg".equals(image)) {
        			resid = R.raw.g_1_80;
        		}
        	}
        	if(resid > 0) {
        		// Keyed by the decimal resource id, which can't collide with the page keys below
        		// since those contain a dash.
        		String bmkey = "" + resid;                		
            	bitmap = MainActivity.bitmapWeakCache.get(bmkey);
            	if(bitmap == null) {
            		InputStream in = MainActivity.instance.getResources().openRawResource(resid);
	        		bitmap = BitmapFactory.decodeStream(in);
	        		in.close();
	        		MainActivity.bitmapWeakCache.put(bmkey, bitmap);
            	}
        	}
        	else {
	            // A locked comic whose image is not bundled gets no full image.
	            if (SettingsManager.isComixUnlocked(parent.getComixIndex())) {
                    // Example: page 3 of comic 0 is cached as "3-0".
                    String bmkey = pageindex + "-" + parent.comixIndex;                		
	            	bitmap = MainActivity.bitmapWeakCache.get(bmkey);
	            	if(bitmap == null) {
		                // The index and data file names come from DownloadAgent per comic; the
		                // stream is opened for the entry named by image and its bytes are decoded.
		                BigFileIndex bfi = new BigFileIndex(rootDir + File.separator + DownloadAgent.getIndexFileName(parent.getComixIndex()));
		                BigFileInputStream in = new BigFileInputStream(new FileInputStream(rootDir
		                        + File.separator + DownloadAgent.getDataFileName(parent.getComixIndex())), bfi, image);
		                byte[] buffer = in.read(null);
		                in.close();
		                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		                bitmap = BitmapFactory.decodeStream(bais);
		                MainActivity.bitmapWeakCache.put(bmkey, bitmap);
	            	}
	            }
        	}
        }
        catch (Exception e) {
        }
    }

    public Bitmap getImage() {
        return bitmap;
    }

    public void loadPreview() {
        // Loads only once, and for a locked comic only pages 0 to 2. Example: page 3 of a locked
        // comic is skipped and shows DefaultPreviewImg.
        if((previewImage == null) && (SettingsManager.isComixUnlocked(parent.getComixIndex()) || (pageindex <= 2))) {
            try {
            	// Displays narrower than 480 pixels use the asset named with every "m_" replaced
            	// by "mg_".
            	if(MainActivity.dispWidth < 480) {
	            	InputStream is = MainActivity.instance.getResources().getAssets()
	                        .open(preview.replace("m_", "mg_"));
	                previewImage = new BitmapDrawable(BitmapFactory.decodeStream(is));
	                is.close();
            	}
            	else {
	                InputStream is = MainActivity.instance.getResources().getAssets()
	                        .open(preview);
	                previewImage = new BitmapDrawable(BitmapFactory.decodeStream(is));
	                is.close();
            	}
            }
            catch (Throwable ex) {
            }
        }
    }

    public Drawable getPreviewImage() {
        return previewImage == null ? DefaultPreviewImg : previewImage;
    }
}
