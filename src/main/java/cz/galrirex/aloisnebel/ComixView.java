/*
 * Displays one comic page at a time with OpenGL, drawing the page as tiles and supporting panning,
 * pinch zoom, inertial flings, swipe page turns and a frame mode that zooms onto single frames
 * while four cover rectangles blank out everything around them. MyGestureDetector turns raw
 * touches into drags, flings, taps and swipes. Swipes and double taps run handleSwipeLeft,
 * handleSwipeRight or handleDoubleTap on fresh threads, and these post messages to EventHandler so
 * that setPage, zoomToFrame and the buy dialog run on the handler's thread. zoomToFrame and
 * zoomOut only compute per-step increments; each call of paint applies one step, clears
 * isAnimating when the count reaches zero, eases the camera toward its target and draws. Camera,
 * scale, frameMode and isAnimating are plain fields shared by the touch thread, the handler
 * thread, worker threads and paint.
 */
package cz.galrirex.aloisnebel;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class ComixView extends GLSurfaceView {

	/**
	 * Created in the constructor and installed with setRenderer; page bitmaps and tile drawing go
	 * through static GLRenderer methods.
	 */
	GLRenderer glRenderer;
	MainActivity mainActivity;

	/**
	 * Gesture thresholds in pixels, all derived from the display diagonal in the constructor.
	 */
	private int SWIPE_MIN_DISTANCE;
	private int INERTIA_MIN_DIST;
	private int TAP_TOLERANCE;
	private int displayDiameter;

	private Display display;

	/**
	 * Top, bottom, left and right rectangles painted black over the page, used as x, y, width,
	 * height throughout; they have zero thickness in full page mode and grow to the margins around
	 * a frame in frame mode.
	 */
	private CoverView coverViews[];

	EventHandler eventHandler;

	Comix comix;
	/**
	 * Key for the per-comic settings such as the last page and the unlocked state.
	 */
	int comixIndex;

	int frameIndex; //index ramecku kam jsme prave zoomnuti

	/**
	 * True while zoomed onto a frame; dragging, flinging and pinch zoom are ignored then, and
	 * swipes and taps step through frames instead.
	 */
	boolean frameMode;

	/**
	 * Set when a zoom or page transition starts; paint clears it when the zoom steps run out, and
	 * setPage clears it itself. The swipe handlers poll it while waiting for a zoom out.
	 */
	boolean isAnimating;
	private boolean swipeInProgress; // Zda probiha zpracovani swipnuti

	/**
	 * Page fit scale from getMinimalScale, used as the lower bound for pinch zoom and as the
	 * fullscreen scale when leaving frame mode.
	 */
	float minimalScale;

	/**
	 * Screen pixel translation applied before the scale in paint, so a page point p is drawn at
	 * camera + p * scale.
	 */
	float cameraX, cameraY;

	// cilovy stav, k nemuz se camera blizi
	float cameraTargetX, cameraTargetY;

	// Pocatecni pozice kamery v plnem zobrazeni stranky
	float cameraBaseOriginX, cameraBaseOriginY;

	float scale;
	/**
	 * Per-step camera increments of the zoom animation, chosen so that STEPS_COUNT steps reach the
	 * target.
	 */
	float stepX, stepY;

	/**
	 * Remaining zoom animation steps; each paint call applies one step and decrements it.
	 */
	int animationSteps;
	/**
	 * The fling moves the camera target by inertiaDx and inertiaDy per paint call, and both shrink
	 * by inertiaBrakeFactor each time; at 0.975 they fall to about 8 percent after 100 calls.
	 */
	boolean inertiaScrollOn;
	float inertiaDx, inertiaDy;
	float inertiaBrakeFactor;
	float inertiaBrakeFactorStart = 0.975f;

	/**
	 * Pixel size of the current page bitmap, set in setBitmap and used for fitting and scroll
	 * limits.
	 */
	float bitmapW, bitmapH;
	float scaleStep;

	/**
	 * Also serves as the time unit of the gesture detector: 5 units make the 125 ms quiet period
	 * after a multitouch, 9 units make the 225 ms fling lookback.
	 */
	public static final int ANIMATION_STEP_DURATION = 25;
	public static final int ANIMATION_FPS = 40;

	// pocet kroku animace zoomu
	private static final int STEPS_COUNT = 16;
	int dcnt;

	private static final int ZOOM_DURATION = 400;

	// Maximalni zoom
	private static final int SCALE_MAX = 2;

	// Po zmene stranky se ignoruje nasledujici nastaveni setrvacneho posunu
	private boolean cancelNextSetInertia;

	private MyGestureDetector gestureDetector;

	// meritko, na ktere se vraci pri opusteni frameMode
	float fullscreenScale;

	//pozice kamery pri fullscreenu
	float fullscreenCamX, fullscreenCamY;

	//scroll pozice, pro frame
	float scrollX, scrollY;

	//pruhlednost nahledu stranek
	private static final int ALPHA_PAGE_SELECTED = 128;
	/**
	 * Alpha on the 0 to 255 scale of ImageView.setAlpha; thumbnails of locked pages are drawn
	 * dimmer than the selected page.
	 */
	private static final int ALPHA_PAGE_LOCKED = 96;

	private DisplayMetrics displayMetrics;

	/**
	 * Message codes travel in arg1, and a page or frame index, when one is needed, travels in
	 * arg2.
	 */
	private static final int MSG_SINGLE_TAP = 0;
	private static final int MSG_SET_PAGE = 1;
	private static final int MSG_SET_PAGE_FRAME = 2;
	private static final int MSG_ZOOM_TO_FRAME = 3;
	private static final int MSG_SHOW_BUY_DIALOG = 4;




	/**
	 * Konstruktor ComixView.
	 * 
	 * @param mainActivity
	 */
	public ComixView(MainActivity mainActivity) {
		super(mainActivity);

		this.mainActivity = mainActivity;
		display = mainActivity.getWindowManager().getDefaultDisplay();

		// uhlopricka displeje v pixelech
		int diam = display.getWidth() * display.getWidth() + display.getHeight() * display.getHeight();
		// For a 480 x 800 display the sum is 870400 and the diagonal is 932, giving a swipe
		// distance of 103, an inertia distance of 93 and a tap tolerance of 31 pixels.
		diam = (int) Math.sqrt(diam);
		SWIPE_MIN_DISTANCE = diam / 9;
		INERTIA_MIN_DIST = diam / 10;
		TAP_TOLERANCE = diam / 30; // okruh, v ramci ktereho je dotek brany jako klik
		displayDiameter = diam;

		displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		// GLSurfaceView requires setRenderer before it is used, so the renderer is installed here
		// in the constructor.
		glRenderer = new GLRenderer(this, mainActivity);
		setRenderer(glRenderer);
		eventHandler = new EventHandler();

		gestureDetector = new MyGestureDetector();
		setOnTouchListener(gestureDetector);

		// All four covers start with zero thickness along their edges, so nothing is masked until
		// a frame is zoomed.
		coverViews = new CoverView[4];
		coverViews[0] = new CoverView(0, 0, display.getWidth(), 0);
		coverViews[1] = new CoverView(0, display.getHeight(), display.getWidth(), 0);
		coverViews[2] = new CoverView(0, 0, 0, display.getHeight());
		coverViews[3] = new CoverView(display.getWidth(), 0, 0, display.getHeight());

	}//konstruktor




	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Textures may have been released while paused, so the active page is reloaded; in frame
		// mode zoomToFrame then animates from the reset page fit back onto the current frame. Any
		// exception, including one from a null comix before setComix, is dropped.
		try {
			ensureTextures();
			if (frameMode) {
				//prekreslit frame
				zoomToFrame(comix.getPage(comix.getActivePageIndex()).getFrame(frameIndex));
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Reloads only when the renderer holds no bitmap and the activity reports a displayed comic;
	 * going through setBitmap also resets scale and camera to the page fit.
	 */
	private void ensureTextures() {
		if ((GLRenderer.getBitmap() == null) && mainActivity.comixDisplayed) {
			//textury byly uvolneny, nacist znovu aktivni stranku
			try {
				Bitmap bitmap = comix.getPageBitmap(comix.getActivePageIndex());
				setBitmap(bitmap);
			}
			catch (Exception ex) {
			}
		}//if (bitmap == null)
	}

	/**
	 * 
	 * @param comix komix k zobrazeni
	 * @param comixIndex index komixu
	 */
	public void setComix(Comix comix, int comixIndex) {
		this.comix = comix;
		this.comixIndex = comixIndex;

		// A new comic starts in page mode at frame zero with no animation pending.
		frameIndex = 0;
		frameMode = false;
		isAnimating = false;

		Display display = mainActivity.getWindowManager().getDefaultDisplay();

		// A stored page that is negative or past the last page falls back to page 0.
		int page = SettingsManager.getLastComixPage(comixIndex);
		if (page < 0)
			page = 0;
		else if (page >= comix.getPagesCount())
			page = 0;

		//Novy komix musim dekodovat
		comix.getPageBitmap(page >= 0 ? page : 0);

		// Thumbnails are prepared before the loop reads them with getPreviewImage.
		comix.ensurePreviews();
		//GUI pro zobrazeni jednotlivych stranek
		LinearLayout previewPanel = (LinearLayout)mainActivity.findViewById(R.id.page_preview_panel);
		// Removes the previous comic's thumbnails before rebuilding the strip.
		previewPanel.removeAllViews();

		// Thumbnail size in dp, enlarged on displays at least 480 pixels wide.
		int newPreviewWidth = Tools.dipsToPixels(86);
		int newPreviewHeight = Tools.dipsToPixels(120);
		//na vetsich displejich nahledy zvetsit
		if (MainActivity.dispWidth >= 480) {
			newPreviewWidth = Tools.dipsToPixels(114);
			newPreviewHeight = Tools.dipsToPixels(160);
		}

		// Each page adds its panel and every page but the last adds a spacer, so the panel of page
		// i is always child 2 * i; setPage and the strip scrolling in handleSingleTap rely on this
		// layout.
		for (int i = 0; i < comix.getPagesCount(); i++) {

			LinearLayout bgPanel = new LinearLayout(mainActivity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			bgPanel.setLayoutParams(params);

			Page p = comix.getPage(i);

			//Maly nahled
			ImageView imw = new ImageView(mainActivity);
			imw.setImageDrawable(p.getPreviewImage());
			imw.setLayoutParams(new ViewGroup.LayoutParams(newPreviewWidth, newPreviewHeight));
			bgPanel.addView(imw);

			TextView textView = new TextView(mainActivity);
			textView.setTextColor(Color.WHITE);
			textView.setText(Integer.toString(i + 1));

			textView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			bgPanel.addView(textView);

			previewPanel.addView(bgPanel);
			// Marks the starting page; setPage recomputes every thumbnail's alpha afterwards.
			if (i == page)
				imw.setAlpha(ALPHA_PAGE_SELECTED);

			if (i < comix.getPagesCount() - 1) {
				LinearLayout spaceLayout = new LinearLayout(mainActivity);

				ViewGroup.LayoutParams lparams =
						new ViewGroup.LayoutParams((int) (5.0f * displayMetrics.density), ViewGroup.LayoutParams.FILL_PARENT);
				spaceLayout.setLayoutParams(lparams);
				previewPanel.addView(spaceLayout);
			}//jeste neni posledni, pridam mezeru

			// Final copy of the loop index so the click listener sees its own page.
			final int pageIndex = i;
			imw.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Clicking the active page does nothing; the first three pages open even for a
					// locked comic, other pages of a locked comic open the buy dialog.
					if (pageIndex != comix.getActivePageIndex()) {
						//stranka je bud koupena nebo free
						boolean pageUnlocked = SettingsManager.isComixUnlocked(comixIndex) || (pageIndex < 3);
						if (pageUnlocked) {
							setPage(pageIndex);
						}
						else {
							// zobrazit dialog, nabizejici nakup
							MainActivity.instance.createBuyComicsConfirmation(mainActivity, comixIndex, true);
						}
					}
				}
			});//onClickListener

		}//for

		// The thumbnail strip and the top panel start hidden; a single tap in the lower half shows
		// them.
		LinearLayout scrollView = (LinearLayout)mainActivity.findViewById(R.id.page_preview_scrollview_panel);
		scrollView.setVisibility(View.GONE);

		LinearLayout topPanel = (LinearLayout)mainActivity.findViewById(R.id.comixview_toppanel);
		scrollView.setVisibility(View.GONE);

		TextView textview_comix_name = (TextView)mainActivity.findViewById(R.id.textview_comix_name);
		textview_comix_name.setText("");

		TextView textview_comix_page = (TextView)mainActivity.findViewById(R.id.textview_comix_page);
		// Counter is 1-based, so page index 0 of a 20-page comic shows 1/20.
		textview_comix_page.setText((page + 1) + "/" + comix.getPagesCount());

		topPanel.setVisibility(View.GONE);

		// Covers collapse again since a new comic always starts in page mode.
		coverViews[0].reset(0, 0, display.getWidth(), 0);
		coverViews[1].reset(0, display.getHeight(), display.getWidth(), 0);
		coverViews[2].reset(0, 0, 0, display.getHeight());
		coverViews[3].reset(display.getWidth(), 0, 0, display.getHeight());

		// Loads and fits the starting page and selects its thumbnail.
		setPage(page);

	}//setComix


	public void orientationChanged() {
		if (comix == null)
			return;

		// The fit scale depends on the display width, so it is recomputed after rotation.
		scale = getMinimalScale();
		minimalScale = scale;
		Display display = mainActivity.getWindowManager().getDefaultDisplay();

		// In frame mode the current frame is re-fitted at once with no animation, and the
		// fullscreen return state is rebuilt for the new orientation.
		if (frameMode) {
			if (SettingsManager.isOrientationPortrait()) {
				cameraX = 0;
				// In portrait the page is centred vertically: cameraY = (height - bitmapH * scale)
				// / 2.
				cameraY = (display.getHeight() - bitmapH * scale) / 2;
			}
			else {
				cameraX = 0;
				cameraY = 0;
			}

			cameraTargetX = cameraX;
			cameraTargetY = cameraY;
			cameraBaseOriginX = cameraX;
			cameraBaseOriginY = cameraY;

			float f = display.getWidth();
			coverViews[0].reset(0, 0, f, 0);
			coverViews[1].reset(0, display.getHeight(), f, 0);
			coverViews[2].reset(0, 0, 0, display.getHeight());
			coverViews[3].reset(display.getWidth(), 0, 0, display.getHeight());

			//Go to frame.
			Page page = comix.getPage(comix.getActivePageIndex());
			Frame frame = page.getFrame(frameIndex);

			// Takes the smaller of the two ratios so the whole frame fits. On an 800 x 480 display
			// a 400 x 300 frame gives 2 and 1.6, so 1.6 is used, leaving margins of 80 and 0
			// pixels and putting the camera at -frame.x * 1.6 + 80.
			float s1 = display.getWidth() / (float)frame.width;
			float s2 = display.getHeight() / (float)frame.height;
			if (!(s1 < s2)) {
				s1 = s2;
			}//zoom podle vysky


			float fscrX = (display.getWidth() - frame.width * s1) / 2f;
			float fscrY = (display.getHeight() - frame.height  * s1) / 2f;
			float x1 = -frame.x * s1 + fscrX;
			float y1 = -frame.y * s1 + fscrY;

			scale = s1;
			cameraX = x1;
			cameraY = y1;

			// Covers are sized to the margins computed above so only the frame stays visible.
			coverViews[0].reset(0, 0, f, fscrY);
			coverViews[1].reset(0, display.getHeight() - fscrY, f, fscrY);
			coverViews[2].reset(0, 0, fscrX, display.getHeight());
			coverViews[3].reset(display.getWidth() - fscrX, 0, fscrX, display.getHeight());

			// The base origin is computed from the page fit scale, not from the frame scale now in
			// effect, so scrolling and zoom out return to the fitted page.
			if (SettingsManager.isOrientationPortrait()) {
				cameraBaseOriginX = 0;
				cameraBaseOriginY = (display.getHeight() - bitmapH * minimalScale) / 2;
			}
			else {
				cameraBaseOriginX = 0;
				cameraBaseOriginY = 0;
			}


			//Scroll x a y se nastavi na pocatecni pozici
			scrollX = cameraBaseOriginX;
			scrollY = cameraBaseOriginY;

			// zoomOut animates toward these values, which are now the fitted page.
			fullscreenScale = minimalScale;
			fullscreenCamX = cameraBaseOriginX;
			fullscreenCamY = cameraBaseOriginY;


		}
		else {

			// Page mode only refits the camera and collapses the covers.
			if (comix != null) {
				if (SettingsManager.isOrientationPortrait()) {
					cameraX = 0;
					cameraY = (display.getHeight() - bitmapH * scale) / 2;
				}
				else {
					cameraX = 0;
					cameraY = 0;
				}
				cameraTargetX = cameraX;
				cameraTargetY = cameraY;
				cameraBaseOriginX = cameraX;
				cameraBaseOriginY = cameraY;

				coverViews[0].reset(0, 0, display.getWidth(), 0);
				coverViews[1].reset(0, display.getHeight(), display.getWidth(), 0);
				coverViews[2].reset(0, 0, 0, display.getHeight());
				coverViews[3].reset(display.getWidth(), 0, 0, display.getHeight());
			}
		}//if not frameMode

	}

	/**
	 * Dereferences the bitmap at once, so it must not be null. Resets scale to the fit and the
	 * camera to the base origin, with the targets equal to the camera so updateCamera has nothing
	 * left to move.
	 */
	private void setBitmap(Bitmap bitmap) {
		bitmapW = bitmap.getWidth();
		bitmapH = bitmap.getHeight();
		scale = getMinimalScale();
		minimalScale = scale;

		Display display = mainActivity.getWindowManager().getDefaultDisplay();

		if (SettingsManager.isOrientationPortrait()) {
			cameraX = 0;
			cameraY = (display.getHeight() - bitmap.getHeight() * scale) / 2;
		}
		else {
			cameraX = 0;
			cameraY = 0;
		}

		cameraTargetX = cameraX;
		cameraTargetY = cameraY;
		cameraBaseOriginX = cameraX;
		cameraBaseOriginY = cameraY;

		GLRenderer.setBitmap(bitmap);
	}

	/**
	 * Divides the display width by both bitmap dimensions and returns the larger ratio. For width
	 * 480 and a 1024 x 1536 bitmap the ratios are 0.469 and 0.3125, so 0.469 is returned.
	 */
	private float getMinimalScale() {
		Display display = mainActivity.getWindowManager().getDefaultDisplay();

		float s1 = display.getWidth() / bitmapW;
		float s2 = display.getWidth() / bitmapH;

		if (s1 > s2) return s1; // vetsi z obou meritek
		return s2;
	}

	/**
	 * Zmeni aktualni zobrazenou stranku.
	 * 
	 * @param nextPage index nove stranky
	 */
	private void setPage(int nextPage) {
		//Zjistit jakym smerem k nove strance jedeme
		int oldPage = comix.getActivePageIndex();

		// Out-of-range indices are ignored, so a swipe past the first or last page changes
		// nothing.
		if ((nextPage < 0) || (nextPage >= comix.getPagesCount()))
			return;

		//Stranka neni stazena?
		if (nextPage >= 3 && !DownloadAgent.areFilesOk(comixIndex)) {
			//pokud je zakoupena, spustim download
			//pokud ne, zobrazim dialog pro nakup

			if (SettingsManager.isComixUnlocked(comixIndex)) {
				// Pages from index 3 on need downloaded files: an unlocked comic starts the
				// download, a locked one gets the buy dialog, and the page stays as it is in both
				// cases.
				mainActivity.startDownloadComicsDataProcess(comixIndex);
			}
			else {
				// The dialog is posted through the handler rather than shown directly.
				Message msg = eventHandler.obtainMessage();
				msg.arg1 = MSG_SHOW_BUY_DIALOG;
				eventHandler.sendMessage(msg);
			}

			return;
		}

		isAnimating = true;

		int offsetEnd = 0;
		int focusedElementCenterX = 0;

		LinearLayout previewPanel = (LinearLayout)mainActivity.findViewById(R.id.page_preview_panel);
		// A locked comic counts only 2 pages as available in the strip.
		int pagesInPreview = comix.getPagesCount();

		if (!SettingsManager.isComixUnlocked(comixIndex))
			pagesInPreview = 2;

		//oznacit vybranou stranku v nahledech a zjistit jeji pozici
		for (int i = 0; i < previewPanel.getChildCount(); i += 2) {

			// Steps over the spacers by moving 2 children at a time.
			LinearLayout bgPanel = (LinearLayout)previewPanel.getChildAt(i);

			ImageView image = (ImageView)bgPanel.getChildAt(0);
			image.setAlpha(255);

			// With a locked comic the limit is child 4, so pages with index 3 and above are
			// dimmed, while page 2 keeps full alpha unless selected.
			if (i > pagesInPreview * 2) {
				image.setAlpha(ALPHA_PAGE_LOCKED);
			}//nezaplacene

			else if (i == nextPage * 2) {
				//Vybrana, pruhledna
				image.setAlpha(ALPHA_PAGE_SELECTED);

				// Despite its name, the second value holds the whole thumbnail width; it is halved
				// below.
				offsetEnd = bgPanel.getLeft();
				focusedElementCenterX = image.getMeasuredWidth();
			}
		}

		// Centres the selected thumbnail: on a 480 pixel display a panel at left 600 with width
		// 114 scrolls to 600 - (240 - 57) = 417.
		offsetEnd -= display.getWidth() / 2 - focusedElementCenterX / 2;

		HorizontalScrollView previewScrollView = (HorizontalScrollView)mainActivity.findViewById(R.id.page_preview_scrollview);
		previewScrollView.scrollTo(offsetEnd, 0);

		TextView textview_comix_page = (TextView)mainActivity.findViewById(R.id.textview_comix_page);
		textview_comix_page.setText((nextPage + 1) + "/" + comix.getPagesCount());

		// Stores the new page before loading it, so it is remembered even if decoding returns
		// null.
		SettingsManager.setLastComixPage(comixIndex, nextPage);

		// Slide out: 40 steps of width / 40 pixels (the division is done on ints, e.g. 480 / 40 =
		// 12), moving left when going forward. Each step sleeps 7 ms, so this pass blocks the
		// calling thread for about 280 ms while paint draws the moving camera.
		int steps = 40;
		float ds = display.getWidth() / steps;
		if (oldPage < nextPage)
			ds = -ds;

		for (int i = 0; i < steps; i++) {
			cameraX += ds;
			long delay = 7;
			try {
				Thread.sleep(delay);
			}
			catch (Exception ex) {
			}
		}

		//Nacist bitmapu nove stranky
		if (comix != null) {
			// Loading the bitmap resets the camera to the base origin, which the next statement
			// overrides for the slide in.
			Bitmap bitmap = comix.getPageBitmap(nextPage);
			if (bitmap != null) {
				setBitmap(bitmap);
				SettingsManager.setLastComixPage(comixIndex, nextPage);
			}
		}
		else {
			setBitmap(null);
		}

		// The new page enters from the opposite edge.
		if (oldPage < nextPage)
			cameraX = display.getWidth();
		else
			cameraX = -display.getWidth();

		// Slide in: forward starts at +width with ds = -12 and ends at 0 after 40 steps, backward
		// starts at -width and also ends at 0, matching the base origin x.
		for (int i = 0; i < steps; i++) {

			cameraX += ds;

			long delay = 7;
			try {
				Thread.sleep(delay);
			}
			catch (Exception ex) {
			}
		}


		isAnimating = false;

		//stranka se zmenila, zrusit inertia scroll
		clearInertia();
		cancelNextSetInertia = true;

	}//setPage


	/**
	 * Only prepares the animation; paint applies the steps and clears isAnimating when they run
	 * out.
	 */
	private void zoomToFrame(Frame frame) {
		Display display = mainActivity.getWindowManager().getDefaultDisplay();

		frameMode = true;
		isAnimating = true;

		// Fits the frame by the smaller of the width and height ratios.
		float s1 = (float)display.getWidth() / frame.width;
		float s2 = (float)display.getHeight() / frame.height;
		if (!(s1 < s2)) {
			s1 = s2;
		}//zoom podle vysky

		//scale se animuje po krocich od aktualni hodnoty
		scaleStep = (s1 - scale) / STEPS_COUNT;

		//zbyly prostor v obou osach se rozdeli rovnomerne na obe strany ramecku

		float s = s1;//planovany novy scale
		// Leftover space is split evenly, so the frame is centred with margins xspace and yspace.
		float xspace = (display.getWidth() - frame.width *s) / 2; //volny x-ovy prostor
		float yspace = (display.getHeight() - frame.height *s) / 2; //volny y-ovy prostor
		// Camera position that puts the frame's left and top edges at those margins under the new
		// scale.
		float x1 = -frame.x * s + xspace;
		float y1 = -frame.y * s + yspace;

		// Increments from wherever the camera is now, so a zoom can start from any scroll
		// position.
		stepX = (x1 - cameraX) / STEPS_COUNT;
		stepY = (y1 - cameraY) / STEPS_COUNT;

		// Covers animate to exactly the margins, masking everything outside the frame.
		coverViews[0].setAnimationTarget(0, 0, display.getWidth(), yspace);
		coverViews[1].setAnimationTarget(0, display.getHeight() - yspace, display.getWidth(), yspace);
		coverViews[2].setAnimationTarget(0, 0, xspace, display.getHeight());
		coverViews[3].setAnimationTarget(display.getWidth() - xspace, 0, xspace, display.getHeight());

		// Camera and covers get the same count, so both finish together after 16 paint calls.
		animationSteps = STEPS_COUNT;
		CoverView.animationSteps = STEPS_COUNT;
	}//zoomToFrame


	/**
	 * Animates back to fullscreenScale and fullscreenCamX/Y, which the caller must have set;
	 * double tap uses those saved by MSG_ZOOM_TO_FRAME, the swipe handlers overwrite them with the
	 * page fit.
	 */
	private void zoomOut() { //zoom out

		frameMode = false;
		isAnimating = true;

		float ds = fullscreenScale - scale;
		float dx = fullscreenCamX - cameraX;
		float dy = fullscreenCamY - cameraY;

		stepX = dx / STEPS_COUNT;
		stepY = dy / STEPS_COUNT;
		scaleStep = ds / STEPS_COUNT;

		// Covers shrink back to zero thickness at the display edges.
		coverViews[0].setAnimationTarget(0, 0, display.getWidth(), 0);
		coverViews[1].setAnimationTarget(0, display.getHeight(), display.getWidth(), 0);
		coverViews[2].setAnimationTarget(0, 0, 0, display.getHeight());
		coverViews[3].setAnimationTarget(display.getWidth(), 0, 0, display.getHeight());

		animationSteps = STEPS_COUNT;
		CoverView.animationSteps = STEPS_COUNT;

	}//zoomOut





	/**
	 * Runs on its own thread started by the gesture detector, or on the handler thread through a
	 * single tap in frame mode. swipeInProgress makes canSwipe refuse further swipes meanwhile.
	 */
	public void handleSwipeLeft() {
		swipeInProgress = true;
		if (!isAnimating) {
			if (frameMode) {
				// In frame mode the swipe moves to the next frame; after the last frame it zooms
				// out and turns the page.
				Page page = comix.getPage(comix.getActivePageIndex());
				//ziskat ramecek, ktery je na rade k zoomnuti a zoomnout
				if ((frameIndex + 1) >= page.getFramesCount()) {
					//zoom out

					fullscreenScale = minimalScale;
					// The zoom out goes to the page fit rather than to the state saved before
					// zooming in.
					fullscreenCamX = cameraBaseOriginX;
					fullscreenCamY = cameraBaseOriginY;

					zoomOut();

					// Polls until paint finishes the zoom out, so it only returns while paint
					// keeps being called.
					while (isAnimating) {
						try {
							Thread.sleep(100);
						}
						catch (Exception ex) {
						}
					}

					// A locked comic cannot go past page index 2; the buy dialog is shown instead.
					boolean cmxUnlocked = SettingsManager.isComixUnlocked(comixIndex);

					//neni cmx odemcen a chce prejit na dalsi kdyz je puvodni stranka cislo 2?
					if (!cmxUnlocked && (comix.getActivePageIndex() >= 2)) {
						Message msg = eventHandler.obtainMessage();
						msg.arg1 = MSG_SHOW_BUY_DIALOG;
						eventHandler.sendMessage(msg);
					}
					else {
						//prepnuti strany:
						int newPageIndex = comix.getActivePageIndex() + 1;
						// MSG_SET_PAGE_FRAME also zooms onto the first frame of the next page once
						// it is loaded.
						if (newPageIndex < comix.getPagesCount()) {
							Message msg = eventHandler.obtainMessage();
							msg.arg1 = MSG_SET_PAGE_FRAME;
							msg.arg2 = newPageIndex;
							eventHandler.sendMessage(msg);
						}
					}
				}
				else {
					// Frames advance in the order of the page's frame list.
					frameIndex++;
					zoomToFrame(page.getFrame(frameIndex));
				}
			}
			else {

				//neni cmx odemcen a chce prejit na dalsi kdyz je puvodni stranka cislo 2?
				boolean cmxUnlocked = SettingsManager.isComixUnlocked(comixIndex);

				// Same lock rule as in frame mode.
				if (!cmxUnlocked && (comix.getActivePageIndex() >= 2)) {
					Message msg = eventHandler.obtainMessage();
					msg.arg1 = MSG_SHOW_BUY_DIALOG;
					eventHandler.sendMessage(msg);
				}
				else {
					// On the last page setPage rejects the index and nothing happens.
					Message msg = eventHandler.obtainMessage();
					msg.arg1 = MSG_SET_PAGE;
					msg.arg2 = comix.getActivePageIndex() + 1;
					eventHandler.sendMessage(msg);
				}
			}
		}

		swipeInProgress = false;
	}

	/**
	 * Mirror of handleSwipeLeft, without the lock check since it only goes back.
	 */
	public void handleSwipeRight() {
		swipeInProgress = true;
		Log.d(MainActivity.LOG_TAG, "Swipe right");

		if (!isAnimating) {
			if (frameMode) {
				Page page = comix.getPage(comix.getActivePageIndex());
				//ziskat ramecek, ktery je na rade k zoomnuti a zoomnout
				if ((frameIndex - 1) < 0) {
					//zoom out

					fullscreenScale = minimalScale;
					fullscreenCamX = cameraBaseOriginX;
					fullscreenCamY = cameraBaseOriginY;

					zoomOut();

					while (isAnimating) {
						try {
							Thread.sleep(100);
						}
						catch (Exception ex) {
						}
					}

					//prepnuti strany:
					int newPageIndex = comix.getActivePageIndex() - 1;
					// On the first page the index is -1, setPage rejects it, the handler sees the
					// page unchanged and skips the zoom, so the view stays zoomed out on the first
					// page.
					if (newPageIndex < comix.getPagesCount()) {
						Message msg = eventHandler.obtainMessage();
						msg.arg1 = MSG_SET_PAGE_FRAME;
						msg.arg2 = newPageIndex;
						eventHandler.sendMessage(msg);
					}
				}
				else {
					// Steps back to the previous frame of the same page.
					frameIndex--;
					zoomToFrame(page.getFrame(frameIndex));
				}
			}
			else {
				// setPage ignores -1, so on the first page this does nothing.
				Message msg = eventHandler.obtainMessage();
				msg.arg1 = MSG_SET_PAGE;
				msg.arg2 = comix.getActivePageIndex() - 1;
				eventHandler.sendMessage(msg);
			}
		}
		swipeInProgress = false;
	}




	/**
	 * In page mode toggles the thumbnail strip and top panel; in frame mode acts as a swipe to the
	 * next frame. The coordinates are not read.
	 */
	public void handleSingleTap(float x, float y) {

		if (!frameMode) {
			LinearLayout scrollView = (LinearLayout)mainActivity.findViewById(R.id.page_preview_scrollview_panel);
			LinearLayout topPanel = (LinearLayout)mainActivity.findViewById(R.id.comixview_toppanel);
			// Both panels share one loaded disappear animation.
			if (scrollView.getVisibility() == View.VISIBLE) {

				Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.bubble_disappear);

				scrollView.startAnimation(animation);
				scrollView.setVisibility(View.GONE);

				topPanel.startAnimation(animation);
				topPanel.setVisibility(View.GONE);
			}
			else {

				Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.bubble_appear);

				scrollView.startAnimation(animation);
				scrollView.setVisibility(View.VISIBLE);

				topPanel.startAnimation(animation);
				topPanel.setVisibility(View.VISIBLE);

				// Once the appear animation ends and the strip is visible, it is scrolled to
				// centre the active page's thumbnail with the same formula as setPage.
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation anim) {
					}
					@Override
					public void onAnimationRepeat(Animation anim) {
					}

					@Override
					public void onAnimationEnd(Animation anim) {
						//stranka, kterou focuju
						int focusPage = comix.getActivePageIndex();

						LinearLayout previewPanel = (LinearLayout)mainActivity.findViewById(R.id.page_preview_panel);

						int offsetEnd = 0;
						int focusedElementCenterX = 0;

						Display display = mainActivity.getWindowManager().getDefaultDisplay();
						// Only even children are page panels, so i / 2 is the page index.
						for (int i = 0; i < comix.getPagesCount() * 2; i += 2) {

							if (i == focusPage * 2) {
								LinearLayout bgPanel = (LinearLayout)previewPanel.getChildAt(i);
								ImageView image = (ImageView)bgPanel.getChildAt(0);

								offsetEnd = bgPanel.getLeft();
								focusedElementCenterX = image.getMeasuredWidth();
							}
						}

						offsetEnd -= display.getWidth() / 2 - focusedElementCenterX / 2;

						HorizontalScrollView previewScrollView = (HorizontalScrollView)mainActivity.findViewById(R.id.page_preview_scrollview);
						previewScrollView.scrollTo(offsetEnd, 0);
					}
				});//animationListener


			}
		}
		else {
			handleSwipeLeft();
		}
	}//handleSingleTap




	/**
	 * The caller passes touch coordinates minus the camera, so they are in scaled page space.
	 */
	public void handleDoubleTap(float x, float y) {
		//pokud nejsme v rezimu zoom, zoomnout na ramecek pod klikem, jinak zpet do celkoveho zobrazeni
		//x, y jsou souradnice vuci pozici kamery
		Log.d(MainActivity.LOG_TAG, "Double tap");

		// Ignored during any zoom or page transition.
		if (isAnimating)
			return;

		if (!frameMode) {

			int pg = comix.getActivePageIndex();
			Page page = comix.getPage(pg);

			//hledat ramecek, do ktereho se kliklo
			for (int i = 0; i < page.getFramesCount(); i++) {
				Frame f = page.getFrame(i);

				// Hit-tests frames in screen scale and takes the first match in frame order. At
				// scale 0.5 a frame at 100, 200 sized 400 x 300 covers x 50 to 250 and y 100 to
				// 250.
				float traX = f.x * scale;
				float traY = f.y * scale;

				float ww = f.width * scale;
				float hh = f.height * scale;

				if (x >= traX && y >= traY && x <= (traX + ww) && y <= (traY + hh)) {
					//ok, toto je ramek

					frameIndex = i;
					// Posted so the handler saves the fullscreen state and starts the zoom on its
					// own thread.
					Message msg = eventHandler.obtainMessage();
					msg.arg1 = MSG_ZOOM_TO_FRAME;
					msg.arg2 = frameIndex;
					eventHandler.sendMessage(msg);
					return;
				}
			}//for frames
		}
		else {
			// Returns to the fullscreen state saved when the frame was zoomed.
			zoomOut();
		}
	}//handleDoubleTap






	/**
	 * Per paint call: advances one zoom step, one cover step, or in free page mode the camera
	 * easing and fling, then draws the page tiles and the covers.
	 */
	public void paint(GL10 gl) {

		if (animationSteps > 0) {
			scale += scaleStep;
			cameraX +=stepX;
			cameraY +=stepY;
			animationSteps--;
			// Zoom animations clear isAnimating here; setPage clears it on its own.
			if (animationSteps == 0) {
				isAnimating = false;
			}
		}

		// While covers animate, camera easing is skipped.
		if (CoverView.animationSteps > 0) {
			for (int i = 0; i < coverViews.length; i++) {
				coverViews[i].update();
			}
			CoverView.animationSteps--;
		}
		else {
			// Easing and fling run only in free page mode with no animation.
			if (!isAnimating && !frameMode) {
				//plynuly posun kamery a setrvacnost
				updateCamera();
			}//camera inertia
		}


		// Camera and scale apply only to the page; the pop restores the matrix before the covers
		// are drawn in screen pixels.
		gl.glPushMatrix();

		gl.glColor4f(1, 1, 1, 1);

		// Translate before scale, so the camera is in screen pixels and page pixels are multiplied
		// by scale.
		gl.glTranslatef(cameraX, cameraY, 0);
		if ((!isAnimating) && frameMode) {
			gl.glScalef(scale, scale, 1);
		}
		else {
			// zmensuju obrazek do view
			gl.glScalef(scale, scale, 1);
		}


		// vykresleni stranky po dlazdicich 1024x1024
		int pIndex = 0;
		
		// Tiles are indexed row by row and each is placed at its column and row times TEXTURE_SIZE
		// in page pixels.
		for (int y = 0; y < GLRenderer.texturesCountY; y++) {
			for (int x = 0; x < GLRenderer.texturesCountX; x++) {	
				GLRenderer.drawImage(pIndex++, x * GLRenderer.TEXTURE_SIZE, y * GLRenderer.TEXTURE_SIZE);
			}
		}
		

		gl.glPopMatrix();

		// Covers are drawn in opaque black.
		gl.glColor4f(0f, 0f, 0f, 1);

		gl.glScalef(1f, 1f, 1);

		for (int i = 0; i < coverViews.length; i++) {
			coverViews[i].paint();
		}

	}//paint


	/**
	 * Clamps the current camera target so the page cannot scroll past its edges. With width 480,
	 * bitmapW 1024 and scale 0.75 the page is 768 wide and the target x is held between -288 and
	 * the base origin.
	 */
	private void setCameraTarget(float x, float y, boolean smooth) {
		// Hranice mimo obrazovku 
		if (cameraTargetX > (cameraBaseOriginX)) {
			//Pokud scrollnuju doleva k pocatku x
			cameraTargetX = cameraBaseOriginX;
		}
		float t = (display.getWidth() - bitmapW * scale);
		if (cameraTargetX < t) {
			//Pokud scrollnuju doprava k xmax konci
			cameraTargetX = t;
		}

		float scaledBitmapH = bitmapH * scale;

		// A page taller than the display may scroll vertically between height - scaledHeight and
		// 0.
		if (scaledBitmapH > display.getHeight()) {
			//Strana je vetsi nez display, tedy scollovani podle aktualni pozice y je volne
			float t2 = display.getHeight() - scaledBitmapH;

			if (cameraTargetY > 0) {
				//Pokud scrollnuju nahoru k pocatku y
				cameraTargetY = 0;
			}
			else if (cameraTargetY < t2) {
				//Pokud scrollnuju dolu k ymax konci
				cameraTargetY = t2;
			}
		}
		else {
			//Strana je mensi nez display

			float maxTop = display.getHeight() - scaledBitmapH;

			// A page shorter than the display is kept fully on screen, between 0 and height -
			// scaledHeight.
			if (cameraTargetY > maxTop) {
				cameraTargetY = maxTop;
			}
			if (cameraTargetY < 0) {
				cameraTargetY = 0;
			}
		}

		// Without smoothing the camera jumps straight to the clamped target.
		if (!smooth) {
			cameraX = cameraTargetX;
			cameraY = cameraTargetY;
		}

		// Any call stops the fling; updateCamera turns it back on after calling here.
		inertiaScrollOn = false;
	}//setCameraTarget

	// posunuje kameru o cast vzdalenosti k cilovemu bodu
	private void updateCamera() {
		// Moves the camera a quarter of the remaining distance per call, so 100 pixels away
		// shrinks to 75, then 56.25, and so on.
		float dx = cameraTargetX - cameraX;
		float dy = cameraTargetY - cameraY;

		cameraX += dx / 4;

		cameraY += dy / 4;

		if (inertiaScrollOn) {
			// The fling pushes the target ahead of the camera by the current inertia offset.
			cameraTargetX = cameraX + inertiaDx;
			cameraTargetY = cameraY + inertiaDy;

			// Clamps and snaps the camera to the target, so the fling stops at the page edges.
			setCameraTarget(0, 0, false);

			// setCameraTarget cleared the flag, so it is set again.
			inertiaScrollOn = true;

			inertiaDx *= inertiaBrakeFactor;
			inertiaDy *= inertiaBrakeFactor;

			// The fling ends when both offsets fall below half a pixel.
			if (Math.abs(inertiaDx) < 0.5f && Math.abs(inertiaDy) < 0.5f) {
				inertiaScrollOn = false;
			}
		}
	}//updateCamera

	/**
	 * Setting the target to the camera stops the easing at the current position.
	 */
	public void clearInertia() {
		inertiaScrollOn = false;
		inertiaDx = 0;
		inertiaDy = 0;
		cameraTargetX = cameraX;
		cameraTargetY = cameraY;
	}//clearInertia

	/**
	 * setInertia.
	 * 
	 * @param dx posun v ose x
	 * @param dy posun v ose y
	 * @param velocity dosazena rychlost tahu v okamziku release
	 * @param dist vzdalenost tahu
	 */
	public void setInertiaScroll(float dx, float dy, float velocity, float dist) {
		// Consumes the flag set by setPage, so only one fling after a page turn is dropped.
		if (cancelNextSetInertia) {
			cancelNextSetInertia = false;

			return;
		}

		inertiaScrollOn = true;

		// konstanta podle hustoty displeje
		float f = 14f;//240 dpi
		// Divisor 14 for high density (240 dpi) screens, 11 for all others.
		if (displayMetrics.densityDpi != DisplayMetrics.DENSITY_HIGH) {
			f = 11f;
		}

		// Example: dx 100, velocity 1.5 pixels per ms, scale 1 and divisor 11 give a first offset
		// of about 13.6 pixels.
		inertiaDx = dx * velocity * scale / f;
		inertiaDy = dy * velocity * scale / f;

		// Above scale 1.1 the fling is damped, at scale 2 divided by sqrt(2) * 1.1, about 1.56;
		// below 0.9 it is boosted, at scale 0.5 multiplied by about 1.41.
		if (scale > 1.1) {
			float mul = 1.1f;
			
			inertiaDx = (float)(inertiaDx / (Math.sqrt(scale) * mul));
			inertiaDy = (float)(inertiaDy / (Math.sqrt(scale) * mul));
		}
		else if (scale < 0.9) {
			inertiaDx = (float)(inertiaDx / Math.sqrt(scale));
			inertiaDy = (float)(inertiaDy / Math.sqrt(scale));
		} 
	
		inertiaBrakeFactor = inertiaBrakeFactorStart;

	}//setInertiaScroll

	/**
	 * displayHelp.
	 */
	public void displayHelp() {
		try {
			// Chooses the help image by whether the screen is wider than tall; any failure leaves
			// the help hidden.
			boolean landscape = Tools.getScreenWidth() > Tools.getScreenHeight();

			((ImageView)mainActivity.findViewById(R.id.comixhelppanel)).setDrawingCacheEnabled(false);
			if (landscape)
				((ImageView)mainActivity.findViewById(R.id.comixhelppanel)).setImageResource(R.drawable.help2);
			else
				((ImageView)mainActivity.findViewById(R.id.comixhelppanel)).setImageResource(R.drawable.help1);

			mainActivity.findViewById(R.id.comixhelppanel).setVisibility(View.VISIBLE);
		}
		catch (Throwable ex) {
		}
	}//displayHelp

	/**
	 * dismissHelp.
	 */
	public void dismissHelp() {
		((ImageView)mainActivity.findViewById(R.id.comixhelppanel)).setImageBitmap(null);
		// Drops the image before hiding the panel.
		mainActivity.findViewById(R.id.comixhelppanel).setVisibility(View.GONE);
	}

	public boolean isFrameMode() {
		return frameMode;
	}


	public boolean isMiniaturesDisplayed() {
		LinearLayout scrollView = (LinearLayout)mainActivity.findViewById(R.id.page_preview_scrollview_panel);
		// The thumbnail strip's visibility stands for whether miniatures are shown.
		return scrollView.getVisibility() == VISIBLE;
	}


	/**
	 * cancelFrameMode.
	 * 
	 */
	public void cancelFrameMode() {
		// Zooms out to the saved fullscreen state.
		zoomOut();
	}

	public void hideMiniatures() {
		try {
			// Goes through handleSingleTap, which toggles the panels in page mode and advances a
			// frame in frame mode.
			handleSingleTap(100, 100);
		}
		catch (Exception ex) {
		}
	}



	/**
	 * Created in the constructor, so its messages run on the looper of the thread that built the
	 * view.
	 */
	private class EventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case MSG_SINGLE_TAP:
				handleSingleTap(0, 0);
				break;

			case MSG_SHOW_BUY_DIALOG:
				MainActivity.instance.createBuyComicsConfirmation(mainActivity, comixIndex, true);
				break;

			case MSG_SET_PAGE:
				setPage(msg.arg2);
				break;

				// pouzito pri prekliku mezi strankama v detailnim rezimu
			case MSG_SET_PAGE_FRAME: {
				// setPage can refuse a page (out of range, not downloaded, locked), so the active
				// index is compared before and after.
				int oldPageIndex = comix.getActivePageIndex();
				int newPageIndex = msg.arg2;

				setPage(newPageIndex);

				newPageIndex = comix.getActivePageIndex();

				if (oldPageIndex != newPageIndex) {
					// Going forward starts at the new page's first frame, going back at its last.
					if (oldPageIndex < newPageIndex) {
						//vpred: prvni ramecek nove stranky
						frameIndex = 0;
					}
					else {
						//vzad: posledni ramecek nove stranky
						frameIndex = comix.getPage(newPageIndex).getFramesCount() - 1;
					}
					zoomToFrame(comix.getPage(newPageIndex).getFrame(frameIndex));
				}
			}

			break;

			// Zoom to frame
			case MSG_ZOOM_TO_FRAME: {
				//Zapamatovat stav pro navrat z frameMode

				fullscreenScale = scale;
				// Saved so a double tap in frame mode returns to this exact view.
				fullscreenCamX = cameraX;
				fullscreenCamY = cameraY;

				int pg = comix.getActivePageIndex();
				Page page = comix.getPage(pg);
				Frame frame = page.getFrame(msg.arg2);

				LinearLayout scrollView = (LinearLayout)mainActivity.findViewById(R.id.page_preview_scrollview_panel);

				// The thumbnail strip is hidden before zooming; the top panel is left as it is.
				if (scrollView.getVisibility() == View.VISIBLE) {

					Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.bubble_disappear);

					scrollView.startAnimation(animation);
					scrollView.setVisibility(View.GONE);

				}

				// At the fit scale the actual camera is remembered, otherwise the base origin.
				if (scale == minimalScale) {
					scrollX = cameraX;
					scrollY = cameraY;
				}
				else {
					scrollX = cameraBaseOriginX;
					scrollY = cameraBaseOriginY;
				}

				zoomToFrame(frame);

				break;
			}
			}
		}
	}//handler




	/**
	 * Always returns true, consuming every touch on the view. It works only on events with one
	 * pointer of id 0 or with exactly two pointers.
	 */
	public class MyGestureDetector implements View.OnTouchListener {
		private boolean wasMultiTouch = false;
		private boolean wasMove = false;

		private float pointerX1, pointerX2, pointerY1, pointerY2;

		private float downX;
		private float downY;
		private float upX;
		private float upY;

		/**
		 * Updated on every two-pointer event, so it holds the time of the last one; single-pointer
		 * moves and releases within 125 ms after it are ignored.
		 */
		private long multitouchEndTime;

		// Po spusteni swipu se ceka na uvolneni prstu
		private boolean waitUntilRelease;

		/** Misto posledniho uvolneni. */
		float lastdownX;

		/** Misto posledniho uvolneni. */
		float lastdownY;

		/** Cas posledniho uvolneni.
		 */
		private long lastReleaseTime;

		/** Time when the last swipe was done.
		 */
		long lastSwipeTime;

		/** Max size of motion history. */
		static final int motionHistoryMaxSize = 30;

		/** Max doba mezi dvema tapy pro double tap. */
		static final int DOUBLE_TAP_DURATION = 250;

		/**
		 * Up to 30 recent move samples with time and camera x; cleared on touch down and release,
		 * read for swipe and fling detection.
		 */
		ArrayList<HistoryEvent> motionHistory = new ArrayList<HistoryEvent>();



		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// The first release after a multitouch is swallowed; the flag clears once one pointer
			// is left.
			if (wasMultiTouch && event.getAction() == MotionEvent.ACTION_UP) {
				if (event.getPointerCount() == 1)
					wasMultiTouch = false;
			}
			else {
				if ((event.getPointerCount() == 1) && (event.getPointerId(0) == 0)) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// Start point for tap distance; upX/Y start here and then track the
						// previous move for drag deltas.
						downX = event.getX();
						downY = event.getY();

						upX = event.getX();
						upY = event.getY();

						motionHistory.clear();
						// Touching the screen stops a running fling.
						inertiaScrollOn = false;
						break;
					}
					case MotionEvent.ACTION_UP: {
						if (wasMultiTouch) {
							wasMultiTouch = false;
							motionHistory.clear();
							wasMove = false;
							waitUntilRelease = false;

						}
						else if (event.getEventTime() - multitouchEndTime < ANIMATION_STEP_DURATION * 5) {
							// kratce po multitouchi se uvolneni ignoruje
							motionHistory.clear();
							wasMove = false;
							waitUntilRelease = false;
						}
						else {
							// The previous release time and place are kept for double-tap
							// detection.
							long prevLastRelease = lastReleaseTime;	
							float prevLastX = lastdownX;
							float prevLastY = lastdownY;

							lastReleaseTime = System.currentTimeMillis();
							lastdownX = event.getX();
							lastdownY = event.getY();

							upX = event.getX();
							upY = event.getY();



							float dispX, dispY, distance;

							dispX = downX - upX;
							dispY = downY - upY;
							distance = (float) Math.sqrt((dispX * dispX) + (dispY * dispY));

							long durationMs = event.getEventTime() - event.getDownTime();

							// Fling only in free page mode after a drag, when either the drag is
							// longer than INERTIA_MIN_DIST and lasts over 75 and up to 400 ms, or
							// it lasts 400 ms or more regardless of distance.
							if (!isAnimating && !frameMode && wasMove
									&& ((distance > INERTIA_MIN_DIST && durationMs > INERTIA_MIN_DUR && durationMs <= INERTIA_MAX_DUR) || (durationMs >= INERTIA_MAX_DUR))) {

								// Needs more than 4 samples; the oldest is the default start of
								// the gesture.
								if (motionHistory.size() > 4) {
									HistoryEvent last = motionHistory.get(0);

									//zacatek gesta se hleda cca 225 ms pred uvolnenim
									long breakTime = event.getEventTime() - ANIMATION_STEP_DURATION * 9;
									// Searches from newest to oldest for the first sample older
									// than 225 ms before release, so speed reflects only the final
									// part of the drag.
									for (int i = motionHistory.size() - 1; i >= 0; i--) {
										HistoryEvent he = motionHistory.get(i);
										if (he.time < breakTime) {
											last = he;
											break;
										}
									}

									long gestureMs = event.getEventTime() - last.time;

									float moveX = event.getX() - last.x;
									float moveY = event.getY() - last.y;

									float moveDist = (float) Math.sqrt(moveX * moveX + moveY * moveY);

									// Velocity in pixels per ms; 180 pixels over 150 ms gives 1.2.
									float velocity = moveDist / gestureMs;

									boolean swipeToNextPage = false;
									boolean swipeToPrevPage = false;

									// waitUntilRelease means a swipe already fired in this
									// gesture, so no fling is added.
									if (!swipeToNextPage && !swipeToPrevPage && !waitUntilRelease) {
										setInertiaScroll(moveX, moveY, velocity, moveDist);
									}
								}
							}//inertia scroll
							else if (durationMs < 200 && distance < TAP_TOLERANCE) {
								//tap

								long tapDiff = lastReleaseTime - prevLastRelease;
								// Cleared by every tap; a second quick tap sets it so the first
								// tap's delayed thread does nothing.
								singleTapCanceled = false;
								// A double tap needs the previous release within 250 ms and within
								// TAP_TOLERANCE of this one.
								if (tapDiff > 0 && tapDiff <= DOUBLE_TAP_DURATION) {

									float dispX2 = event.getX() - prevLastX;
									float dispY2 = event.getY() - prevLastY;
									float dist = (float) Math.sqrt(dispX2 * dispX2 + dispY2 * dispY2);
									if (dist < TAP_TOLERANCE) {

										//doubleTap
										singleTapCanceled = true;
										// Runs the double tap on a new thread with the touch point
										// made relative to the camera.
										new Thread() {
											@Override
											public void run() {
												handleDoubleTap(downX - cameraX, downY - cameraY);
											}
										}.start();

									}
								}//double tap
								else {
									//single tap (with delay)
									//sleep a zkontrolovat, jestli neprisel double tap
									new Thread() {
										// Waits the double-tap window, then acts only if no second
										// tap cancelled it.
										@Override
										public void run() {
											try {
												sleep(DOUBLE_TAP_DURATION);
											}
											catch (Exception ex) {
											}
											if (!singleTapCanceled) {

												LinearLayout scrollView = (LinearLayout)mainActivity.findViewById(R.id.page_preview_scrollview_panel);

												boolean msiDisplayed = scrollView.getVisibility() == View.VISIBLE;
												// In frame mode or with the strip shown, any tap
												// counts.
												if (frameMode || msiDisplayed) {
													Message msg = eventHandler.obtainMessage();
													msg.arg1 = MSG_SINGLE_TAP;
													eventHandler.sendMessage(msg);

												}
												else {

													//tap pouze v dolni polovine displeje zobrazi navigaci
													DisplayMetrics displaymetrics  = new DisplayMetrics();
													display.getMetrics(displaymetrics);
													int dispHeight = displaymetrics.heightPixels;
													// Otherwise only taps in the lower half of the
													// display open the navigation.
													if (upY >= dispHeight / 2) {
														Message msg = eventHandler.obtainMessage();
														msg.arg1 = MSG_SINGLE_TAP;
														eventHandler.sendMessage(msg);
													}
												}
											}//not single tap canceled
										}
									}.start();
								}
							}
							// Every release that reaches this branch resets the gesture state.
							motionHistory.clear();
							wasMove = false;
							waitUntilRelease = false;

						}
						break;
					}//case action up

					case MotionEvent.ACTION_MOVE: {
						// After a swipe fires, further moves are ignored until the finger lifts.
						if (waitUntilRelease) {
							break;
						}

						if (!frameMode && !isAnimating) {//musi byt v rezimu volneho zachazeni s obrazkem
							long timeSinceMP = event.getEventTime() - multitouchEndTime;
							// Moves within 125 ms of a multitouch are dropped so the pinch does
							// not turn into a drag.
							if (timeSinceMP < ANIMATION_STEP_DURATION * 5) { 
								// kratce po multitouchi se pohyb ignoruje
								break;
							}
							else {
								wasMove = true;

								// Adds the delta since the previous move to the target; the smooth
								// flag lets updateCamera ease toward it.
								float dx = event.getX() - upX;
								float dy = event.getY() - upY;

								cameraTargetX = cameraTargetX + dx;
								cameraTargetY = cameraTargetY + dy;


								setCameraTarget(0, 0, true);


								upX = event.getX();
								upY = event.getY();
							}
						}


						//podle historie pohybu rozpoznat horizontalni swipe
						if (canSwipe(event.getEventTime()) && motionHistory.size() > 3) {
							// The oldest sample marks the start of the swipe, and it must be less
							// than 250 ms old.
							HistoryEvent first = motionHistory.get(0);
							if (event.getEventTime() - first.time < 250) {
								float swipeDx = event.getX() - first.x;
								float swipeDy = event.getY() - first.y;

								// The horizontal travel must exceed SWIPE_MIN_DISTANCE.
								if (Math.abs(swipeDx) > SWIPE_MIN_DISTANCE) {
									// Horizontal if vertical travel is under 10 pixels or
									// horizontal travel is over twice the vertical; 150 against 60
									// gives 2.5 and passes.
									boolean horizontalSwipe = Math.abs(swipeDy) < 10;
									if (!horizontalSwipe) {
										horizontalSwipe = Math.abs(swipeDx) / Math.abs(swipeDy) > 2;
									}
									if (horizontalSwipe) {
										boolean canSwipe = true;
										float ratio = Math.abs(scale / minimalScale);

										// In page mode the swipe must start at a scroll edge,
										// judged from the camera x stored in the oldest sample.
										if (!frameMode) {
											//swipe je mozny jen na konci nebo na zacatku scrollu
											canSwipe = false;
											float t = (display.getWidth() - bitmapW * scale);
											// At the right end (within 4 pixels of the minimum
											// camera x) only a leftward swipe is allowed.
											if (Math.abs(first.cameraX - t) < 4) {//jsme u konce stranky
												if (swipeDx < 0) {
													canSwipe = true;
												}
											}
											else if (Math.abs(first.cameraX - cameraBaseOriginX) < 4 && swipeDx > 0) { //jsme u pocatku
												// At the left end (base origin) only a rightward
												// swipe is allowed.
												canSwipe = true;
											}

											//pri meritku blizkem minimalnimu je swipe mozny vzdy
											if (ratio > 0.99f && ratio < 1.25f) {
												// Near the fit scale, a ratio between 0.99 and 1.25,
												// swiping is always allowed.
												canSwipe = true;
											}
										}

										if (canSwipe) {
											// Starts the 300 ms pause enforced by canSwipe.
											lastSwipeTime = event.getEventTime();
											if (swipeDx < 0) {
												// Set before the thread starts so the following
												// moves are ignored at once.
												waitUntilRelease = true;

												// The swipe handlers may block while polling for the
												// zoom out, so they run on their own thread.
												new Thread() {
													@Override
													public void run() {
														handleSwipeLeft();
													}
												}.start();
											}
											else {
												waitUntilRelease = true;

												new Thread() {
													@Override
													public void run() {
														handleSwipeRight();
													}
												}.start();
											}
										}
									}
								}
							}
						}
						// Samples are not recorded during animations.
						if (!isAnimating) { 
							motionHistory.add(new HistoryEvent(event));	

							// The list is capped at 30 by dropping the oldest sample.
							if (motionHistory.size() > motionHistoryMaxSize) {
								motionHistory.remove(0);
							}
						}

						// In frame mode moves are not applied, but the gesture is still marked as
						// a move.
						if (frameMode) {
							wasMove = true;
						}
						break;
					}//case action move
					}//switch
				}//single touch
				else if (event.getPointerCount() == 2) {
					// Marks the gesture as multitouch so the final release is swallowed.
					wasMultiTouch = true;
					multitouchEndTime = event.getEventTime();

					// The masked action is needed for pointer down, which carries the pointer
					// index in its upper bits.
					int action = event.getAction() & MotionEvent.ACTION_MASK;

					// Records start positions by pointer id 0 and 1.
					if (action == MotionEvent.ACTION_POINTER_DOWN) {
						for (int i = 0; i < event.getPointerCount(); i++) {
							if (event.getPointerId(i) == 0) {
								pointerX1 = event.getX(i);
								pointerY1 = event.getY(i);
							}
							else if (event.getPointerId(i) == 1) {
								pointerX2 = event.getX(i);
								pointerY2 = event.getY(i);
							}
						}
					}
					else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						float newMultiTouchX1 = 0, newMultiTouchY1 = 0, newMultiTouchX2 = 0,
								newMultiTouchY2 = 0;

						for (int i = 0; i < event.getPointerCount(); i++) {
							if (event.getPointerId(i) == 0) {
								newMultiTouchX1 = event.getX(i);
								newMultiTouchY1 = event.getY(i);
							}
							else if (event.getPointerId(i) == 1) {
								newMultiTouchX2 = event.getX(i);
								newMultiTouchY2 = event.getY(i);
							}
						}

						float dx, dy;
						dx = Math.abs(pointerX2 - pointerX1);
						dy = Math.abs(pointerY2 - pointerY1);

						// d1 is the finger distance at the previous event, d2 the current one.
						float d1 = (float) Math.sqrt(dx * dx + dy * dy);

						dx = Math.abs(newMultiTouchX2 - newMultiTouchX1);
						dy = Math.abs(newMultiTouchY2 - newMultiTouchY1);

						float d2 = (float) Math.sqrt(dx * dx + dy * dy);

						pointerX1 = newMultiTouchX1;
						pointerX2 = newMultiTouchX2;
						pointerY1 = newMultiTouchY1;
						pointerY2 = newMultiTouchY2;

						// Converts the change in finger distance into a scale change: with a 932
						// pixel diagonal the divisor is 621, so spreading by 31 pixels adds 0.05.
						float scaleAdd = (d2 - d1) / (displayDiameter / 1.5f);

						//relative position of center of display calculated on scaled bitmap
						float camToCenterX = cameraX / scale;
						float camToCenterY = cameraY / scale;

						float widthCorrectionFactor = display.getWidth() / scale;
						float heightCorrectionFactor = display.getHeight() / scale;

						//get CAM relative position vs center
						widthCorrectionFactor /= 2f;
						heightCorrectionFactor /= 2f;

						camToCenterX -= widthCorrectionFactor;
						camToCenterY -= heightCorrectionFactor;
						float oldCamX = camToCenterX;
						float oldCamY = camToCenterY;

						// Pinch works only in free page mode, and jumps of 0.08 or more in one
						// event are ignored.
						if (!frameMode && !isAnimating && scaleAdd < 0.08f && scaleAdd > -0.08f) {

							// Above scale 0.7 the change is amplified by 1.5 * scale, at scale 1.2
							// by 1.8.
							if (scale > 0.7) {
								scaleAdd = (float)(scaleAdd * (1.5 * scale));
							}

							float oldScale = scale;
							scale += scaleAdd;

							if (scale > SCALE_MAX) {
								scale = SCALE_MAX;
							}
							if (scale < minimalScale) {
								scale = minimalScale;
							}

							if (oldScale != scale) {
								widthCorrectionFactor = display.getWidth() / scale;
								heightCorrectionFactor = display.getHeight() / scale;

								//get CAM relative position vs center

								widthCorrectionFactor /= 2f;
								heightCorrectionFactor /= 2f;

								// Rebuilds the camera under the new scale so (width / 2 - camera)
								// / scale, the page point at the centre, stays the same.
								float newCamX = oldCamX + widthCorrectionFactor;
								float newCamY = oldCamY + heightCorrectionFactor;
								//get result X and Y on scaled image
								cameraTargetX = scale * newCamX;
								cameraTargetY = scale * newCamY;
								// Snaps to the clamped position rather than easing.
								setCameraTarget(0, 0, false);

								float ratio = Math.abs(scale / minimalScale);
								Log.d("AAAA", "RATION = " + ratio);
							}
						}
					}
				}
			}

			return true;
		}//onTouch


		private class HistoryEvent {
			float x, y;
			long time;

			float cameraX;

			public HistoryEvent(MotionEvent event) {
				this.x = event.getX();
				this.y = event.getY();
				this.time = event.getEventTime();

				// Camera x at sample time lets the swipe check judge whether the gesture started
				// at a page edge.
				this.cameraX = ComixView.this.cameraX;
			}

		}





		private static final long INERTIA_MIN_DUR = 75L;
		private static final long INERTIA_MAX_DUR = 400L;

		/**
		 * Written on the touch thread and read by the delayed single-tap thread.
		 */
		private boolean singleTapCanceled;

		/**
		 * Not part of View.OnTouchListener; onTouch handles all events.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			return false;
		}

		//kontrola, jestli je mozne swipovat
		private boolean canSwipe(long eventTime) {
			// A swipe needs no swipe handler running, at least 300 ms since the last swipe and no
			// animation.
			return (!swipeInProgress && (eventTime - lastSwipeTime) >= 300L) && !isAnimating;
		}
	}

}//ComixView
