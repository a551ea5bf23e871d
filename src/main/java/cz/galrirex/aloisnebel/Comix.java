/*
 * Reads a comic's description from a raw resource: a format short, the name, a page count, then
 * one record per page that each Page parses from the same stream. init runs from the constructor
 * and marks the comic initialized even when reading fails, so it never retries. getPageBitmap
 * loads a page's full image on demand and releases the previously active page's image when the
 * active page changes. Previews are decoded either during init or later through ensurePreviews.
 */
package cz.galrirex.aloisnebel;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.InputStream;

public class Comix {

    private boolean              initialized;
    private boolean              previewsLoaded;
    String              name;
    int comixIndex;
    Page[]              pages;
    int lastActivePage = -1;
    int lastActiveFrame = -1;
    int dataFile;
    String rootDir;

    /**
     * Reading happens here, so MainActivity.instance must already be set; preview true also
     * decodes every page preview while parsing.
     */
    public Comix(int dataFile, String rootDir, int comixIndex, boolean preview) {
        this.dataFile = dataFile;
        this.rootDir = rootDir;
        this.comixIndex = comixIndex;
        init(preview);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void ensurePreviews() {
        if(!previewsLoaded) {
            loadPreviews();
        }
    }

    public int getComixIndex() {
        return comixIndex;
    }

    public void init(boolean preview) {
        if(!initialized) {
            try {
                InputStream in = MainActivity.instance.getResources().openRawResource(dataFile);
                DataInputStream din = new DataInputStream(in);
                //format information
                din.readUnsignedShort();
                //comix name
                name = din.readUTF();
                //pages
                int cnt = din.readUnsignedShort();
                if(cnt == 4) cnt = 3; // a count of four is capped at three pages
                pages = new Page[cnt];
                for(int i = 0; i < pages.length; i++) {
                    // Page records follow one another with no length prefix, so each Page must
                    // consume exactly its own bytes or every later page is misread.
                    pages[i] = new Page(din, rootDir, i, this);
                    if(preview) pages[i].loadPreview();
                }
                din.close();
            }
            catch(Throwable e) {
            }
            // Any read failure lands here with pages null or partly filled, yet the comic is still
            // marked initialized.
            lastActiveFrame = -1;
            lastActivePage = -1;
            initialized = true;
            previewsLoaded = preview;
        }
    }
    
    private void loadPreviews() {
        if(!previewsLoaded)
        for(int i = 0; i < pages.length; i++) {
            pages[i].loadPreview();
        }
        previewsLoaded = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Bitmap getPageBitmap(int index) {
        return getPageBitmap(index, false);
    }

    /**
     * force reloads even a cached image. Example: with page 2 active, a request for page 5
     * releases page 2's image, loads page 5 and records 5 as active.
     */
    public Bitmap getPageBitmap(int index, boolean force) {
        try {
            if(!force && pages[index].getImage() != null) {
                return pages[index].getImage();
            }
        }
        catch (Exception e) {
        }
        if((index != lastActivePage) || force) {
            try {
                if(lastActivePage >= 0) {
                    pages[lastActivePage].releaseImage();
                }
            }
            catch(Exception e) {
            }
            pages[index].initImage();
            lastActivePage = index;
        }
        return pages[index].getImage();
    }

    public int getPagesCount() {
        return pages.length;
    }

    public Page getPage(int i) {
        if((i >= 0) && (i < pages.length)) {
            return pages[i];
        }
        else {
            return null;
        }
    }

    public int getActivePageIndex() {
        return lastActivePage;
    }

    public String getName() {
        return name;
    }
}
