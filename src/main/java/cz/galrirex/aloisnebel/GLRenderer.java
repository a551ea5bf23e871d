/*
 * Renders through OpenGL ES 1.x with a pixel-space projection and draws page bitmaps as a grid of
 * 1024-pixel square textures. setBitmap, callable from any thread, parks a bitmap that the next
 * onDrawFrame uploads with createTexture before clearing the screen and calling ComixView.paint.
 * The GL handle is kept in a static field so the static helpers fillRect and drawImage can be
 * called from paint; they only work on the renderer thread after onSurfaceCreated. Tile names live
 * in the shared textureIDs array.
 */
package cz.galrirex.aloisnebel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

    private static GL10 gl;
    private int         viewWidth, viewHeight;
    private static volatile Bitmap bitmap;

    /**
     * Tile texture names filled by createTexture in row-major order, so a tile's slot is row *
     * texturesCountX + column, out of 256 slots.
     */
    static int[] textureIDs = new int[256];
    public static final int TEXTURE_SIZE = 1024;

    private ComixView   mainView;
    private Context context;

    /**
     * Grid size of the current upload, kept so the next upload deletes exactly those textures.
     */
    public static int texturesCountX;
    public static int texturesCountY;

    public GLRenderer(ComixView mainView, Context context) {
        this.mainView = mainView;
        this.context = context;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        GLRenderer.gl = gl;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLRenderer.gl = gl;
        viewWidth = width;
        viewHeight = height;
        gl.glViewport(0, 0, viewWidth, viewHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        // Top is 0 and bottom is viewHeight, so coordinates are pixels with y growing downward, as
        // in Bitmap coordinates.
        gl.glOrthof(0, viewWidth, viewHeight, 0, -1.0f, 1.0f);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_FOG);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_STENCIL_TEST);
        gl.glDisable(GL10.GL_ALPHA_TEST);
        gl.glDisable(GL10.GL_SCISSOR_TEST);

        gl.glEnable(GL10.GL_BLEND);
        // Source factor ONE treats colours as premultiplied by alpha, which is how Android bitmaps
        // store them.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glShadeModel(GL10.GL_SMOOTH);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLRenderer.gl = gl;
        // A bitmap handed over by setBitmap is uploaded here because GL calls only work on the
        // renderer thread. Clearing it afterwards stops it from being uploaded again every frame;
        // a newer one handed over during the upload is kept for the next frame.
        Bitmap uploading = bitmap;
        if(uploading != null) {
            createTexture(uploading);
            // Same monitor as the static synchronized setBitmap, so the compare-and-clear cannot
            // interleave with a store.
            synchronized(GLRenderer.class) {
                if(bitmap == uploading) bitmap = null;
            }
        }
        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        mainView.paint(gl);
    }

    /**
     * Vertices go (x,y), (x,y+h), (x+w,y), (x+w,y+h), which a triangle strip turns into two
     * triangles covering the rectangle in the current colour.
     */
    public static void fillRect(float x, float y, float w, float h) {
        float coords[] = new float[8];
        coords[0] = x;
        coords[1] = y;
        coords[2] = coords[0];
        coords[3] = coords[1] + h;
        coords[4] = coords[0] + w;
        coords[5] = coords[1];
        coords[6] = coords[4];
        coords[7] = coords[3];

        // 4 vertices x 2 floats x 4 bytes = 32 bytes, in a direct native-order buffer for
        // glVertexPointer.
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(4 * 2 * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = vertexByteBuffer.asFloatBuffer();
        vertexBuffer.put(coords);
        vertexBuffer.position(0);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * textureId is a tile index into textureIDs, not a GL name; the tile is drawn at its full 1024
     * size with texture coordinates 0 to 1.
     */
    public static void drawImage(int textureId, int x, int y) {
        float coords[] = new float[8];
        coords[0] = x;
        coords[1] = y;
        coords[2] = x + TEXTURE_SIZE;
        coords[3] = y;
        coords[4] = x;
        coords[5] = y + TEXTURE_SIZE;
        coords[6] = x + TEXTURE_SIZE;
        coords[7] = y + TEXTURE_SIZE;

        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(4 * 2 * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = vertexByteBuffer.asFloatBuffer();
        vertexBuffer.put(coords);
        vertexBuffer.position(0);

        float texCoords[] = new float[8];
        texCoords[0] = 0;
        texCoords[1] = 0;
        texCoords[2] = 1;
        texCoords[3] = 0;
        texCoords[4] = 0;
        texCoords[5] = 1;
        texCoords[6] = 1;
        texCoords[7] = 1;
        ByteBuffer texByteBuffer = ByteBuffer.allocateDirect(4 * 2 * 4);
        texByteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer texBuffer = texByteBuffer.asFloatBuffer();
        texBuffer.put(texCoords);
        texBuffer.position(0);

        // Texturing is switched on only for this draw so fillRect keeps drawing plain colour.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[textureId]);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    public static synchronized void setBitmap(Bitmap bitmap) {
        GLRenderer.bitmap = bitmap;
    }

    /**
     * Rounds each grid dimension up. Example: a 1500x2000 bitmap gives 2 x 2 = 4 tiles, the right
     * and bottom ones only partly covered by the image. Must run on the renderer thread, as
     * onDrawFrame does.
     */
    public static void createTexture(Bitmap bitmap) {
        int texturesX = bitmap.getWidth() / TEXTURE_SIZE;
        if(texturesX * TEXTURE_SIZE < bitmap.getWidth()) {
            texturesX++;
        }
        int texturesY = bitmap.getHeight() / TEXTURE_SIZE;
        if(texturesY * TEXTURE_SIZE < bitmap.getHeight()) {
            texturesY++;
        }
        int texturesCount = texturesX * texturesY;
        // Uses the previous grid size, so it must come before the counts are overwritten.
        gl.glDeleteTextures(texturesCountX * texturesCountY, textureIDs, 0);
        texturesCountX = texturesX;
        texturesCountY = texturesY;
        gl.glGenTextures(texturesCount, textureIDs, 0);
        int x = 0;
        int y = 0;
        int textureCount = 0;
        // split the bitmap into TEXTURE_SIZE tiles, row by row
        for(int j = 0; j < texturesY; j++) {
            for(int i = 0; i < texturesX; i++) {
                Bitmap bm = Bitmap.createBitmap(TEXTURE_SIZE, TEXTURE_SIZE,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                // Opaque black first, so the part of an edge tile outside the bitmap stays black;
                // drawing at (-x,-y) moves this tile's region to the tile origin.
                canvas.drawColor(0xff000000);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                canvas.drawBitmap(bitmap, -x, -y, paint);

                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[textureCount++]);

                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                // Clamping keeps edge samples from wrapping to the opposite side of the tile.
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bm, 0);

                // texImage2D has copied the pixels into GL, so the temporary tile can be freed at
                // once.
                bm.recycle();
                x += TEXTURE_SIZE;
            }
            x = 0;
            y += TEXTURE_SIZE;
        }
    }

    /**
     * Returns the bitmap still waiting for upload, or null once onDrawFrame has taken it.
     */
    public static Bitmap getBitmap() {
        return bitmap;
    }
}
