/*
 * Runs the app's single main screen: it shows a splash image, then flips the root ViewFlipper to
 * the main menu once a background thread started from onResume has loaded download size data, read
 * the purchase state and built the ComixManager, waiting at least two seconds in all. Purchase
 * state comes from BillingController through an observer and is stored as SettingsManager's
 * unlocked flag for comic 0, which decides whether the locked or the unlocked bottom bar is
 * visible. Opening an unlocked comic whose data files are missing leads through confirmation
 * dialogs about size, storage and Wi-Fi before a DownloadAgent is started; the shared
 * downloadAgent field marks a transfer in progress and is cleared by the agent callbacks or by the
 * user stopping it. Videos play on another page of the root flipper and the back key unwinds
 * video, comic overlays, comic and finally the app in that order. The static instance field is set
 * in onCreate and is used by the static dialog helpers.
 */
package cz.galrirex.aloisnebel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import cz.galrirex.debug.IDebugSwitch;
import cz.galrirex.security.GalrirexSecurity;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.WeakHashMap;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class MainActivity extends Activity implements Runnable, IDebugSwitch {
	/**
	 * Static cache shared by all code in the process; WeakHashMap holds keys weakly, so an entry
	 * can disappear once its key string is no longer strongly referenced elsewhere.
	 */
	public static WeakHashMap<String, Bitmap> bitmapWeakCache = new WeakHashMap<String, Bitmap>();
	
	/**
	 * Set to the newest activity in onCreate; createExitAppConfirmation, buyComicsPressed, the
	 * toasts and the flip animations reach the activity through it.
	 */
	public static MainActivity instance;
	public static final String LOG_TAG = "cz.galrirex.aloisnebel";
	public SettingsManager settingsManager;
	
	/**
	 * dispHeight always holds the longer screen side and dispWidth the shorter, whatever the
	 * orientation at startup: 480x800 and 800x480 both give dispHeight 800 and dispWidth 480.
	 */
	static int dispHeight;
	static int dispWidth;
	/**
	 * Set to true when the user confirms exit; downloadStepFinished then ignores further download
	 * callbacks. run resets it to false on startup.
	 */
	static boolean isFinished;
	static DisplayMetrics displayMetrics;
	
	/**
	 * When true, run marks comic 0 unlocked directly and neither reads transactions nor asks
	 * whether billing is supported.
	 */
	boolean DEBUG_COMIXES_UNLOCKED = false;
	
	enum BuyItems {
		item_0
	}
	
	/**
	 * Index i holds the billing item id for comic i; onPurchaseStateChanged2 sizes its result
	 * array by this table, and createBuyComicsConfirmation picks the id by comic number.
	 */
	static String BuyItemsIDS[] = {
		"alois"
	};
	
	private boolean splashDisplayed;
	private Display display;
	private ImageView splashView;
	ShareManager shareManager;
	
	/**
	 * Not handed to the billing library as is: getPublicKey in the billing configuration passes it
	 * through GalrirexSecurity.vratSpravnyPublicKey together with the application context.
	 */
	private String publicKey = "36DM0LZdgEPAlQh1SVhxj0ZnlHNRvUFV2w8WUE8Mro+CjiOe6186nHx0xzGxNoeqeBCDxBTkQS6zRaYLqxJmv7vZi42g2GkqcfrIJqkzk2+kCcy+TXmaSVReeAmYtSDn+WfzC8QUD7Sppcye8y9Esg4eFHsM3s/Sq1mt+neOMwgdAfjGbF5bvsIlkCZ4Niz8eWsUdIH1RlrSEZdbaQwXYsbNKl/lOED6Ci4AGvL+mlH6n7gRijJuLuWpubOzqm3NSzKCPf2tuFt3R6aznBHpJrhI1/+OB+5VrFK9zRwd000Hzj6gi12tQpodK4ereTeJ2r1sdQ6qnCaahKCZ46Ck8h2jsuuxX11v/RUtSIqyKvCGS5RfquJ0Oaelxf8cbrn1hiWKUwCooIZ8K26sK+AG/p7HSaWUO1PkmZZQL5GpmTgk4WgcPoV3Iq1bJSVbyR6i31JtlwPGsCa7cB597J3KTFpc2j6yxgK7VnnbdhU+2qJ27INAjF1W1rw3djWGsp+Dej5C8EUVgS+Vv5hT3+2R13sBikGNLVIALYsIY0Nlk7geLDVkI42+hx1MFB2bE7itw6px18fUZfi/HVZV9sFodQ==";
	EventHandler eventHandler;
	
	/**
	 * The progress dialog and agent of the current transfer; a non-null downloadAgent means a size
	 * fetch or data download is running, and startDownloadComicsDataProcess refuses to start
	 * another while it is set.
	 */
	ProgressDialog downloadProgressDialog;
	DownloadAgent downloadAgent;
	ComixManager comixManager;
	ComixView comixView;

	/**
	 * Guards onResume so that the loading thread in run is started only on the first resume of
	 * this activity instance.
	 */
	private boolean firstTimeDisplayed=false;
	private boolean helpWasDisplayed;
	/**
	 * While true, list-form purchase callbacks are skipped; onTransactionsRestored clears it and
	 * recomputes the state once.
	 */
	private boolean restoringTransactionsFromServer;
	/**
	 * Set when a purchase is requested so that a later CANCELLED state shows one failure toast;
	 * cleared after that toast and by onBillingChecked.
	 */
	private boolean waitingBillingResponse;
	private boolean billingSupported;
	
	/**
	 * True while the comic page of mainmenu_viewflipper is shown; onKeyDown, onPrepareOptionsMenu
	 * and createBuyComicsConfirmation branch on it.
	 */
	boolean comixDisplayed=false;
	private VideoView videoView;
	/**
	 * Filled only by askDialogResultEvent for dialog code 1; run resets dialogDissmised to false.
	 */
	private int dlgAnswer;
	private boolean dialogDissmised;

	private RelativeLayout videoPanel;
	private LinearLayout videoFrameFullscreen;
	private ImageView videoThumbnailView;
	
	/**
	 * Skryti helpu, kdyz user klikne na OK
	 * @param helpCloseButton
	 */
	public void helpClicked(View helpCloseButton) {
		helpCloseButton.setVisibility(View.GONE); // neviditelne nastavim, aby user po dalsim doteku nezaskocil opet sem
		// Remembered so setComixView does not show the help again while this activity lives; run
		// resets it on startup.
		helpWasDisplayed=true;
		comixView.dismissHelp();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // jedina polozka menu - smazani dat komiksu
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Confirmation before deleting downloaded comic data; a failure in deleteDataFiles is
		// reported as a toast that appends the exception's localized message.
		builder.setMessage(R.string.opravdu_smazat_data_komiks_)
		   .setCancelable(true)
		   .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {
		    	   try {
		    		   DownloadAgent.deleteDataFiles();
		    		   notifyUser(getString(R.string.data_smazana));
				   } catch (Exception e) {
					   notifyUser(getString(R.string.data_delete_error)+" "+e.getLocalizedMessage());
				   }
		    	   dialog.dismiss();
		       }
		   })
		   .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {
		            dialog.dismiss();
		       }
		   });
		AlertDialog alert = builder.create();
		alert.show();
	    return true;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu holds only the data-delete item, so it is offered only when comic 0 is
		// unlocked, no comic is open and no video view exists; returning false keeps the menu from
		// showing.
		return SettingsManager.isComixUnlocked(0) && !comixDisplayed && videoView==null;
	}
	
	
	@Override
	/**
	 * Volano pri prvnim vytvoreni a v priprade zruseni aktivity a jejiho obnoveni po navratu do Aloise
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		instance = this;
		
 		// Metrics are read once here and stored statically; ComixManager.initSizes receives the
 		// same metrics.
 		displayMetrics = new DisplayMetrics();
 		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
 		dispHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
 		dispWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
 		ComixManager.initSizes(displayMetrics);
 		
 		// provedu nastaveni pro DownloadAgenta
 		DownloadAgent.staticInit();

		this.settingsManager=new SettingsManager(this);

		this.eventHandler= new EventHandler();


		setContentView(R.layout.rootview); // samotny rootview

		// Kept so that onConfigurationChanged can read the rotation again and swap the splash
		// image.
		this.display = MainActivity.instance.getWindowManager().getDefaultDisplay();
		// zobrazim splash
		this.splashView= (ImageView) findViewById(R.id.splashview);

		// Rotations 0 and 180 pick the portrait splash, 90 and 270 the landscape one.
		if (this.display.getOrientation() == Surface.ROTATION_0 || this.display.getOrientation() == Surface.ROTATION_180)
	         this.splashView.setImageResource(R.drawable.splash_portrait);
	       else
	         this.splashView.setImageResource(R.drawable.splash_landscape);
		this.splashDisplayed = true;
		
		// *******************************
		// hlavni menu - v druhe strance viewflipperu
		// *******************************
		
		ViewGroup root = (ViewGroup) findViewById(R.id.root_viewflipper);
		LayoutInflater inflater =
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with the flipper as parent only for layout parameters (attach is false), then
		// added to rootviewpage2, the page the flipper shows after the splash.
		LinearLayout panel = (LinearLayout) inflater.inflate(R.layout.mainmenu, root, false);
		panel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		LinearLayout mainMenuPanel = (LinearLayout) findViewById(R.id.rootviewpage2);
		
		mainMenuPanel.addView(panel);
		
		comixView=new ComixView(this);
		LinearLayout comixPanel = (LinearLayout) findViewById(R.id.comixviewpanel);
		comixPanel.addView(comixView);
	
		videoFrameFullscreen = (LinearLayout) findViewById(R.id.fullscreenvideopanel);
				
		// actualVideoNo is 0 here, so the first thumbnail is shown; the first call also installs
		// the thumbnail's tap listener.
		createVideoThumbnail(actualVideoNo);
		
		BillingController.setDebug(false);
		
		// The billing library asks this configuration for its salt, taken from settingsManager,
		// and for the public key.
		BillingController.setConfiguration(new BillingController.IConfiguration() {
			
			@Override
			public byte[] getObfuscationSalt() {
				return settingsManager.getObfuscationSalt();
			}
			
			@Override
			public String getPublicKey() {
				return GalrirexSecurity.vratSpravnyPublicKey(publicKey, getApplicationContext());
			}
		});

		// Forwards billing events to the activity's own methods; purchase request responses need
		// no action because results arrive as purchase state changes.
		mBillingObserver = new AbstractBillingObserver(this) {
			@Override
			public void onBillingChecked(boolean supported) {
				MainActivity.this.onBillingChecked(supported);
			}
			
			@Override
			public void onRequestPurchaseResponse(String itemId,
					BillingRequest.ResponseCode response) {
			}
			
			@Override
			public void onPurchaseStateChanged(List<Transaction> transactions) {
				MainActivity.this.onPurchaseStateChanged(transactions);
			}
			
			@Override
			public void onPurchaseStateChanged(String itemId,
					Transaction.PurchaseState state) {
				// The toast is shown only for a purchase this activity requested; clearing the
				// flag keeps further cancellations silent.
				if (state == Transaction.PurchaseState.CANCELLED && waitingBillingResponse) {
					try {
						notifyUserLT(getString(R.string.payfailed));
					} catch (Exception e) {
						// ignoruju
					}
					waitingBillingResponse=false;
     			}

			}
			
			@Override
			public void onTransactionsRestored() {
				// The flag is cleared before recomputing so that later list-form purchase
				// callbacks are processed again.
				restoringTransactionsFromServer=false;
				// aktualizuj nam stav polozek
				onPurchaseStateChanged2();
				notifyUser(getString(R.string.purchases_restored));
			}
			
			@Override
			public void onResponseCode(BillingRequest request,
					BillingRequest.ResponseCode responseCode) {
				// Only the service-unavailable response code produces a toast; all other codes are
				// ignored here.
				if (BillingRequest.ResponseCode.RESULT_SERVICE_UNAVAILABLE == responseCode) {
					notifyUser(getString(R.string.billinnotavailable));
				}
			}
		};

		BillingController.registerObserver(mBillingObserver);

	}
	
	
	/**
	 * The flag is set before the request so that purchase callbacks arriving during the restore
	 * are skipped until onTransactionsRestored recomputes once.
	 */
	private void restoreTransactions() {
		restoringTransactionsFromServer=true;
		BillingController.restoreTransactions(this);
	}
	
	/** Observer */
	private AbstractBillingObserver mBillingObserver;
	
	/**
	 * List-form purchase callback; the list itself is not used, the full state is recomputed from
	 * stored transactions instead.
	 */
	protected void onPurchaseStateChanged(List<Transaction> transactions) {
		if (!restoringTransactionsFromServer)
			onPurchaseStateChanged2();
	}
	
	/**
	 * Inverts the unlocked flag of comic 0, rebuilds the ComixManager and refreshes the bottom
	 * bars on the UI thread, without consulting any transactions.
	 */
	public void onPurchaseStateChanged2_test() {
		SettingsManager.setComixUnlocked(0, !SettingsManager.isComixUnlocked(0));
		this.comixManager.release();
		this.comixManager=new ComixManager();
		runOnUiThread(new Runnable() {
			
			public void run() {
				updateComicsButtons();
			}
		});
	}
	
	/**
	 * Recomputes whether comic 0 is bought from the newest stored transaction of each item id.
	 * Example: transactions for the first id at purchase time 100 with PURCHASED and at 200 with
	 * REFUNDED give newest 200, so the comic ends up locked. Ties keep the earlier transaction in
	 * the list because the comparison is strict. The flag is cleared first, so an item with no
	 * transactions stays locked.
	 */
	protected void onPurchaseStateChanged2() {
		boolean prevPurchased = SettingsManager.isComixUnlocked(0);
		// jen zjistim aktualni stav zakoupeni
		boolean[] purchasedNow = new boolean[BuyItemsIDS.length];
		SettingsManager.setComixUnlocked(0, false);
		
		for (int i=0; i<purchasedNow.length; i++) {
			List<Transaction> trans = BillingController.getTransactions(this, BuyItemsIDS[i]);
			// z transakci najit tu nejnovejsi
			Transaction newest = null;
			if (trans != null && trans.size()>0) {
				for (Transaction t: trans) {
					if (newest==null || t.purchaseTime > newest.purchaseTime)
						newest=t;
				}
				if (newest != null)
				purchasedNow[i] = newest.purchaseState == Transaction.PurchaseState.PURCHASED;
			}
		}
		boolean comixUnlocked = purchasedNow[0];
		SettingsManager.setComixUnlocked(0, comixUnlocked);
		// pri nove odemknutem komiksu znovu vytvorim ComixManager
		try {
			// ComixManager is rebuilt only on a change from locked to unlocked and only if one
			// already exists; at startup run calls this before creating the manager, so no rebuild
			// happens then. Exceptions during the rebuild are swallowed.
			if (SettingsManager.isComixUnlocked(0) && !prevPurchased && (comixManager!=null)) {
				this.comixManager.release();
				this.comixManager=new ComixManager();
			}
		} catch (Exception e) { }
		
		// Posted to the UI thread because this method runs on the loading thread and in billing
		// callbacks.
		runOnUiThread(new Runnable() {
			
			public void run() {
				updateComicsButtons();
			}
		});

	}
	
	/**
	 * Stores whether in-app billing works; createBuyComicsConfirmation and
	 * restorePurchasesButtonPressed refuse to call the billing library while it is false.
	 */
	protected void onBillingChecked(boolean supported) {
		this.billingSupported=supported;
		this.waitingBillingResponse=false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.comixView.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Settings are written when the activity stops, after any changes made while it was
		// visible.
		this.settingsManager.saveSettings();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!firstTimeDisplayed) {
			firstTimeDisplayed=true;
 			// Loading runs on its own thread because run sleeps and reads data before switching
 			// away from the splash.
 			Thread thread=new Thread(this);
 			thread.start();
		}
		this.comixView.onResume();
		
	}

	@Override
	protected void onDestroy() {
		try {
			// Unregistering is wrapped so that a failure here cannot prevent super.onDestroy from
			// running.
			if (mBillingObserver!=null)
				BillingController.unregisterObserver(mBillingObserver);
		} catch (Exception e) {}
		super.onDestroy();
		}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// reakce na back button
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (videoView != null) {
				videoFullScreenButtonPressed(null);
			} else if (comixDisplayed) {
				if (comixView.isMiniaturesDisplayed())
					comixView.hideMiniatures();
				else if (comixView.isFrameMode())
					comixView.cancelFrameMode();
				else
					hideComixView();
			} else
				MainActivity.createExitAppConfirmation(this);
			ret= true;
		} else {
			// reakce na tlacitko hledani
			if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
				// The search key acts as a single tap at the origin of the comic view and is still
				// passed on to the default handling.
				comixView.handleSingleTap(0, 0);
			}
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
		// The splash image is swapped only while the splash is still on screen; errors here and in
		// the comic view's layout update are ignored.
		if (this.splashDisplayed) {
			runOnUiThread(new Runnable() {
			    public void run() {
			        if(MainActivity.this.display.getOrientation() == Surface.ROTATION_0 || MainActivity.this.display.getOrientation() == Surface.ROTATION_180) {
			        	MainActivity.this.splashView.setImageResource(R.drawable.splash_portrait);
			        } else { // It's landscape
			        	MainActivity.this.splashView.setImageResource(R.drawable.splash_landscape);
			        }
			    }
			});
			
		}
		} catch (Exception e) {}
		// orientace - upravim layout ve view
		if (comixView!=null)
			try {
				comixView.orientationChanged();
		} catch (Exception e) {}
	}
	
	
	/**
	 * Startup work on the background thread: reset state, load sizes and the default preview
	 * drawable, settle purchase state, build ComixManager, update the bars, then hand over to the
	 * UI thread. onPurchaseStateChanged2 must run before ComixManager is created so that the
	 * manager is built with the current unlocked flag.
	 */
	public void run() {
		long t0=System.currentTimeMillis();
		dialogDissmised=false;

		helpWasDisplayed=false;
		
		this.downloadAgent=null;
		this.downloadProgressDialog=null;
		
		isFinished=false;
		
		// Clearing the sizes first makes loadSizes start from nothing instead of reusing values
		// from an earlier run.
		DownloadAgent.dataSizes=null;
		DownloadAgent.loadSizes();
		
		Page.DefaultPreviewImg= getResources().getDrawable(R.drawable.emptypreview);
		
		try {
			Thread.sleep(250);
		} catch (Exception ex) {}
		
		if (!DEBUG_COMIXES_UNLOCKED) {
			onPurchaseStateChanged2();
			BillingController.checkBillingSupported(this);
		} else {
			SettingsManager.setComixUnlocked(0, true);
		}
		
		comixManager=new ComixManager();
		
		runOnUiThread(new Runnable() {
			public void run() {
				updateComicsButtons();
			}
		});
		
		// splash zustane zobrazen, dokud od startu neuplynou 2 sekundy, pak provedeme prechod
		long pauza=2000;
		// Waits in 100 ms steps until two seconds have passed since t0: if loading took 700 ms the
		// loop sleeps about 13 times; if it took 3 seconds it does not wait at all.
		while (System.currentTimeMillis()-t0<pauza)
			try {
				Thread.sleep(100);
		} catch (Exception ex) {}

		// The handler was created in onCreate, so MSG_APP_LOADING_DONE is handled on the UI thread,
		// where the flipper can be switched safely.
		Message msg=this.eventHandler.obtainMessage();
		msg.arg1=Constants.MSG_APP_LOADING_DONE;
		this.eventHandler.sendMessage(msg);
	}
		
	/**
	 * Exactly one of the two bottom bars is visible depending on the unlocked flag of comic 0;
	 * must run on the UI thread because it changes views.
	 */
	private void updateComicsButtons() {
		if (SettingsManager.isComixUnlocked(0)) {
			findViewById(R.id.bottomlista_unlocked).setVisibility(View.VISIBLE);
			findViewById(R.id.bottomlista_locked).setVisibility(View.GONE);
		} else {
			findViewById(R.id.bottomlista_unlocked).setVisibility(View.GONE);
			findViewById(R.id.bottomlista_locked).setVisibility(View.VISIBLE);			
		}
	}
	
	/**
	 * Created in onCreate on the UI thread, so its messages run there; it dispatches on arg1 and
	 * ignores codes it does not know.
	 */
	private class EventHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case Constants.MSG_APP_LOADING_DONE:
				ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.root_viewflipper);
				// These fade animations stay set on the flipper; playVideo later clears them,
				// after which flips of the root flipper are instant.
				viewFlipper.setOutAnimation(MainActivity.instance, R.anim.fade_out_slow);
				viewFlipper.setInAnimation(MainActivity.instance, R.anim.fade_in_slow);
				viewFlipper.showNext();
				MainActivity.this.splashDisplayed=false;
				break;
			
			}
		}
	}

	
	/**
	 * Spusti downloandovani komiksu, ktery si user zakoupil, ktere uz ale nema stahnuty na scard
	 * @param comixToDownloadFirst
	 */
	protected void startDownloadComicsDataProcess(final int comixToDownloadFirst) {
		// While a transfer is running, the method only shows a progress toast at most once per 2.5
		// seconds. Example: a toast at 10000 ms sets the next allowed time to 12500, so a call at
		// 11000 stays silent and one at 13000 shows the toast. The initial value 0 lets the first
		// call through.
		if (downloadAgent!=null) {
			long now = System.currentTimeMillis();
			// toast zobrazim nejvys jednou za 2,5 s
			if (now>nextDataToastTime || nextDataToastTime==0) {
				runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(MainActivity.instance, getString(R.string.data_toast_inprogress), Toast.LENGTH_SHORT).show();
				}});
				nextDataToastTime=System.currentTimeMillis()+2500;
			}
			return; // nejedeme dal, neco uz bezi
		} else {
			// overuju, jestli existuji zakoupene, ale nestahnute komixy
			if (DownloadAgent.dataSizes==null) DownloadAgent.loadSizes();
			// Without server size data the agent is started in size-fetch mode (second argument
			// true); downloadStepFinished re-enters this method once that step ends, so the
			// dialogs below then run.
			if (DownloadAgent.dataSizes==null) {
				// nemam serverova data o velikosti
				downloadAgent=new DownloadAgent(this, true, comixToDownloadFirst);
				downloadAgent.start();
				return;
				
			} else if (!DownloadAgent.areFilesOk() && SettingsManager.isComixUnlocked(0)) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Checked again on the UI thread because the files can change between
						// posting this runnable and running it.
						if (!DownloadAgent.areFilesOk()) {
							
							final Activity activity = MainActivity.this;
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							// The placeholder $1 is replaced by the total download size in
							// megabytes using integer division: 52736 KB gives 51.
							builder.setMessage(activity.getString(R.string.data_info).replace("$1", DownloadAgent.getDownloadSizeKB()/1024+""))
							   .setCancelable(false)
							   .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int id) {
							    	   // uzivatel odsouhlasil stahnuti dat
							    	   dialog.cancel();
							    	   
							    	   // zjistit stav SDCARD karty. Jsou zde dve situace: karta je nedostupna fyzicky, nebo je read-only
							    	    String state = Environment.getExternalStorageState();
							    	    // Both unmounted and read-only storage show the same
							    	    // no-card message.
							    	    if (!state.equals(Environment.MEDIA_MOUNTED)) {
							    	    	if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
						        	    		MainActivity.this.showMessageDialog(null,getString(R.string.data_no_card), null, null);
						        	    	} else {
						        	    		MainActivity.this.showMessageDialog(null,getString(R.string.data_no_card), null, null);
							    	    	}
							    	    } else if (!DownloadAgent.isExternalStorageFreeSpaceOK(comixToDownloadFirst)) {
							    	    	MainActivity.this.showMessageDialog(null,activity.getString(R.string.data_not_enough_space).replace("$1", DownloadAgent.getDownloadSizeKB(comixToDownloadFirst)/1024+""), null, null);
							    	   } else {
							    	    	// Pokud uzivatel nebude mit WiFi pripojeni, nabidne se mu moznost doopravdy stahnout data
							    	    	if (!wifiAvailable()) {
							    	    		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							    	    		builder.setIcon(android.R.drawable.ic_dialog_alert);
										       	builder.setTitle(R.string.data_wifi_warning_title);
										       	builder.setMessage(activity.getString(R.string.data_wifi_warning))
							    	    		.setCancelable(false)
											       	.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
											       		public void onClick(DialogInterface dialog, int id) {
											       			dialog.cancel();
											       			startDataDownload(comixToDownloadFirst);
											       		}
											       })
											       .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
											       		public void onClick(DialogInterface dialog, int id) {
											       			dialog.cancel();
											       		}
											       });
								    	    	AlertDialog alert = builder.create();
								    	    	alert.show();	
								    	    	
							    	    	} else {
							    	    		// vse je ok, je Wifi, nechat stahnout
							    	    		startDataDownload(comixToDownloadFirst);
							    	    	}      
							    	   }
							       }
							   })
							   .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id)
								   {
									   
									   dialog.cancel();
								   }
							   }); 
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				});
				
							
			}
			// jinak neni co stahovat
			return;
		}
	}

	/**
	 * Earliest time in milliseconds for the next in-progress toast; 0 means none has been shown
	 * yet.
	 */
	long nextDataToastTime;


 
	/**
	 * Metoda vola zobrazeni progress dialogu a zahajeni stahovani
	 */
	protected void startDataDownload(int comixToDownloadFirst) {
		// A second transfer is never started while one exists; the call only logs an error.
		if (downloadAgent!=null)
			Log.e(LOG_TAG, "ERROR: startDataDownload downagent NENI NULL");
		else {
	     // Jednoduchy dialog zobrazujici stav stahovani dat
		    dismissDownloadProgressDialog();
			downloadAgent = new DownloadAgent(this, false, comixToDownloadFirst);
		    // The progress dialog takes its context from the main scroll view.
		    downloadProgressDialog = new ProgressDialog(MainActivity.this.findViewById(R.id.mainScrollView).getContext());
	    	downloadProgressDialog.setCancelable(true);
			downloadProgressDialog.setMessage(this.getString(R.string.data_downloading));
			downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadProgressDialog.setProgress(0);
			// The bar's maximum is the size recorded for the chosen comic; the agent receives the
			// dialog below and updates progress through it.
			downloadProgressDialog.setMax(DownloadAgent.dataSizes[comixToDownloadFirst]);
	    	
			// Cancelling with the back key only hides the dialog; the download keeps running.
			downloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					MainActivity.this.dismissDownloadProgressDialog();
				}
			});
			
		  	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		  		public void onClick(DialogInterface dialog, int which) {
		  			// Stop aborts the agent and clears the field without waiting for its thread to
		  			// end; Hide only closes the dialog and leaves the download running.
		  			if (which==DialogInterface.BUTTON_NEGATIVE) {
		  				MainActivity.this.downloadAgent.abortDownload();
			  			// nechci delat cekani, mel by to zabrzdit samo
		  				MainActivity.this.downloadAgent=null;
			  			MainActivity.this.dismissDownloadProgressDialog();
		  			} else if (which==DialogInterface.BUTTON_POSITIVE) {
			  			MainActivity.this.dismissDownloadProgressDialog();
		  			}
		  		}
		  	};
			downloadProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.data_btHide), listener);
			downloadProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.data_btStop), listener);
			downloadProgressDialog.show();
			downloadAgent.setProgressDialog(downloadProgressDialog);
			downloadAgent.start();
		}
	}

/**
 * Besides closing the dialog, detaches it from the running agent so that progress updates no
 * longer target a dismissed dialog.
 */
public void dismissDownloadProgressDialog() {
	if (downloadProgressDialog!=null) {
		downloadProgressDialog.dismiss();
		downloadProgressDialog=null;
	}
	if (downloadAgent!=null)
		downloadAgent.setProgressDialog(null);
}

/**
 * True only when the Wi-Fi network info exists and reports a connection.
 */
protected boolean wifiAvailable() {
	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	// zarizeni bez WiFi vraci null
	return mWifi != null && mWifi.isConnected();
}

/**
 * Clears the shared field so that a new download can be started.
 */
public void downloadAgentFinished(DownloadAgent which) {
	this.downloadAgent = null;
}

 /**
  * Index of the selected video, 0 or 1 here; it offsets the thumbnail drawable id and names the
  * raw resource played.
  */
 private int actualVideoNo=0;
 
	
	/**
	 * The read and preview buttons both open comic 0 through setComixView.
	 */
	public void readComicsPressed(View view) {
		setComixView(0);
	}
	
	public void previewComicsPressed(View view) {
		setComixView(0);		
	}
	
	public void buyComicsPressed(View view) {
		createBuyComicsConfirmation(instance, 0, false);
	}
	

	/**
	 * Zobrazi komiks; pokud je odemceny, ale chybi data, spusti jejich stahovani
	 */
	public void setComixView(final int index) {
		try {
			// The splash drawable is dropped here since the splash is no longer shown; any failure
			// is ignored.
			splashView.setImageDrawable(null);
			
		} catch (Exception ex) {}

		boolean noData=SettingsManager.isComixUnlocked(index) && !DownloadAgent.areFilesOk(index);
		
		if (noData) {
    	    		MainActivity.this.startDownloadComicsDataProcess(index);
		} else {
			// vlastni zobrazeni komiksu, uz je vse otestovane
			final Comix comix=comixManager.getComix(index);
			comixView.setComix(comix, index);
			comixView.setVisibility(View.VISIBLE);
			if (!helpWasDisplayed)
				comixView.displayHelp();
			// The comic lives on the next page of mainmenu_viewflipper; hideComixView uses
			// showPrevious to return to the menu.
			ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.mainmenu_viewflipper);
			viewFlipper.showNext();
			comixDisplayed=true;

		}
	}
	
	public void hideComixView() {
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.mainmenu_viewflipper);
		viewFlipper.showPrevious();
		comixDisplayed=false;
		comixView.setVisibility(View.INVISIBLE);
	}


/**
 * Passing -1 reuses the current video, any other value selects that video; either way the
 * thumbnail is refreshed.
 */
private void setVideoFile(int videoNo) {
	if (videoNo==-1)
		videoNo=actualVideoNo;
	else
		actualVideoNo = videoNo;
	createVideoThumbnail(videoNo);
}

/**
 * The inflated layout's first child must be the VideoView; the panel is placed in the fullscreen
 * frame, which videoFullScreenButtonPressed empties again.
 */
protected void createVideoView() {
	LayoutInflater inflater =
			(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	videoPanel = (RelativeLayout) inflater.inflate(R.layout.videoview, null);
	videoView = (VideoView) videoPanel.getChildAt(0);
	
	MediaController mediaController = new MediaController(this);
	mediaController.setAnchorView(videoView);        
	videoView.setMediaController(mediaController);
	
	videoFrameFullscreen.addView(videoPanel);
}




protected void createVideoThumbnail(int videoNo) {
	if (videoThumbnailView==null) {
		this.videoThumbnailView = (ImageView) findViewById(R.id.videoThumbnailView);
		// The listener is installed only on the first call because the view is cached in the
		// field. A tap plays the selected video only when the press lasted under 200 ms: down at
		// 1000 and up at 1150 gives 150 and plays, a 300 ms press does nothing.
		videoThumbnailView.setOnTouchListener(new View.OnTouchListener() {
			
			boolean wasDown;
			
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					wasDown=true;
				} else if (wasDown && event.getAction()==MotionEvent.ACTION_UP) {
					if (event.getEventTime()-event.getDownTime()<200)
						playVideo(actualVideoNo);
					wasDown=false;
				}
				return true;
			}
		});
	}
	// Assumes the thumbnail drawable ids are consecutive: videoNo 0 gives videothumb0, 1 gives
	// the next id.
	videoThumbnailView.setImageDrawable(getResources().getDrawable(R.drawable.videothumb0+videoNo));	
}


	/**
	 * Static so that it can be called with any activity, but it always reaches the download agent
	 * through instance; the 200 ms sleep gives the aborted agent time to stop before the activity
	 * finishes.
	 */
	public static void createExitAppConfirmation(final Activity activity) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setMessage(activity.getString(R.string.exit_app_confirmation))
	    	.setCancelable(true)
	    	.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int id) {
		            // bezpecne preruseni threadu
		        		if (instance.downloadAgent!=null) {
		        			instance.downloadAgent.abortDownload();
		        			instance.downloadAgent=null;
		        			// sleep
		        			try {
								Thread.sleep(200);
							} catch (InterruptedException e) {}
		        		}
		            isFinished=true;
		    		activity.finish();
		    	   }
		       })
		    .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog, int id) {
	    		   dialog.cancel();
	    	   }
	       }); 
	    AlertDialog alert = builder.create();
	    alert.show();
		
	}

	/**
	 * Shows a translucent dialog; the buy button requests the purchase of the item id for
	 * comicsNo, and the outcome arrives later through the billing observer.
	 */
	public void createBuyComicsConfirmation(final MainActivity activity, final int comicsNo, boolean fromComics) {
		final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.dlg_end_preview);
		final View stornoButton = d.findViewById(R.id.serepesButtonInDialog);
		final View buyOneButton = d.findViewById(R.id.buyButtonInDialog);
		final View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v==stornoButton)
					d.dismiss();
				else if (v==buyOneButton) {
					d.dismiss();
					if (!billingSupported) {
						notifyUser(getString(R.string.billinnotsuported));
					} else {
						// Both flags are set before the request so that purchase callbacks are
						// processed and a cancellation shows the failure toast.
						restoringTransactionsFromServer=false;
						waitingBillingResponse=true;
						BillingController.requestPurchase(MainActivity.this, BuyItemsIDS[comicsNo], true);
						if (comixDisplayed)
							hideComixView();
					}
				}
			}
		};
		stornoButton.setOnClickListener(listener);
		buyOneButton.setOnClickListener(listener);
		d.show();
	}

/**
 * Obecna (volatelna) konfirmace Yes-No
 * Metoda vzdy zobrazi dialog, i kdyz ten už nejaky zobrazen je!!!
 * @param message
 * @param dlgCode
 * @param yesCode
 * @param noCode
 */
public static void createAskDialog(final MainActivity activity, final String message, final int dlgCode, final int yesCode, final int noCode) {
	// Posts to the UI thread, so it may be called from a background thread; the chosen answer code
	// is passed to askDialogResultEvent together with dlgCode.
	activity.runOnUiThread(new Runnable() {
		
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message)
			   .setCancelable(false)
			   .setPositiveButton("yes", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			    	   dialog.cancel();
			    	   activity.askDialogResultEvent(dlgCode, yesCode);
			       }
			   })
			   .setNegativeButton("no", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			            dialog.cancel();
			    	   activity.askDialogResultEvent(dlgCode, noCode);
			       }
			   }); 
			AlertDialog alert = builder.create();
			alert.show();
		}
	});
}

/**
 * Only dialog code 1 is recorded; answers to any other code are dropped.
 */
protected void askDialogResultEvent(int dlgCode, int answerCode) {
	if (dlgCode==1) {
		this.dialogDissmised=true;
		this.dlgAnswer=answerCode;
	}
}

public void facebookButtonPressed(View view) {
	// The share manager is created on first use and reused afterwards.
	if (this.shareManager == null)
		this.shareManager = new ShareManager(this);
	this.shareManager.shareFacebook();
}


/**
 * The first press selects video 1 and shows its thumbnail; a press while video 1 is already
 * selected plays it.
 */
public void video1ButtonPressed(View view) {
	boolean active=actualVideoNo==1;
	setVideoFile(1);
	if (active)
		playVideo(actualVideoNo);
}

/**
 * This button works like video1ButtonPressed but selects video 0.
 */
public void video2ButtonPressed(View view) {
	boolean active=actualVideoNo==0;
	setVideoFile(0);
	if (active)
		playVideo(actualVideoNo);
}

/**
 * This button asks for confirmation and then starts restoring purchases.
 */
public void video3ButtonPressed(View view) {
 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(getString(R.string.buy_comix_restore_purchases)+"?")
	 .setCancelable(true)
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
					restorePurchasesButtonPressed(null);
				}
				}
			)
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}
				);
	AlertDialog alert = builder.create();
	alert.show();
}


/**
 * Switches the root flipper to the next page without animation and plays the raw resource
 * video(n+1): videoNo 0 plays video1.
 */
private void playVideo(int videoNo) {
	
	if (this.videoView==null) {
		createVideoView();
	}
	
	ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.root_viewflipper);
	viewFlipper.setOutAnimation(null);
	viewFlipper.setInAnimation(null);
	viewFlipper.showNext();
	
	Uri video = Uri.parse("android.resource://"+getPackageName()+"/raw/video"+(videoNo+1));

	this.videoView.setVideoURI(video);
	this.videoView.start();

}

/**
 * Stops playback, removes the panel and returns the root flipper to the menu page; clearing
 * videoView is what onKeyDown and onPrepareOptionsMenu read as no video playing. The back key
 * calls this with a null view.
 */
public void videoFullScreenButtonPressed(View view) {
	videoView.stopPlayback();
	videoFrameFullscreen.removeAllViews();
	
	ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.root_viewflipper);
	viewFlipper.showPrevious();
	videoView=null;
	videoPanel=null;
}


/**
 * Volano po dokonceni jednoho kroku stahovani
 * @param which
 */
public void downloadStepFinished(DownloadAgent which, boolean filesDownloadedOK, DownloadAgent.DownloadStep downloadStep, Exception exception, int comixBeingDownloaded, boolean dataDownloadedOK) {
	// Once the app is exiting, callbacks only clear the agent and do nothing else.
	if (isFinished || isFinishing()) {
		downloadAgent=null;
		return;
	}
	// After the size step, the agent is cleared and the download flow re-entered either way; on
	// failure estimated sizes are used instead of server data.
	if (downloadStep==DownloadAgent.DownloadStep.SizesInfoFile) {
		if (filesDownloadedOK) {
			downloadAgent=null;
			startDownloadComicsDataProcess(which.getComicsToDownloadFirst());
			
		} else  {
			DownloadAgent.useSizeEstimates();
			downloadAgent=null;
			startDownloadComicsDataProcess(which.getComicsToDownloadFirst());
		}
	} else {
		// An error dialog appears only when the comic data step fails; a successful data download
		// shows a ready toast.
		if (!filesDownloadedOK && downloadStep==DownloadAgent.DownloadStep.ComixToDownload) {
			
			showDownloadErrorMessage(which, downloadStep);
		} else if (dataDownloadedOK) {
			runOnUiThread(new Runnable() { public void run() {
				Toast.makeText(MainActivity.instance, getString(R.string.data_toast_ready), Toast.LENGTH_SHORT).show();
			}});
			return;
		}
	}
}

private void showDownloadErrorMessage(
		DownloadAgent which, final DownloadAgent.DownloadStep downloadStep) {
	// Unknown host, no route and timeout exceptions count as no connection and get their own
	// message; any other exception gets the general one.
	final boolean noConnection = which.getException() instanceof UnknownHostException ||
								 which.getException() instanceof NoRouteToHostException ||
								 which.getException() instanceof SocketTimeoutException;
	
	runOnUiThread(new Runnable() {
		
		public void run() {
			final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		       	alertDialog.setTitle(getString(R.string.data_error_title));
			if (noConnection) 
				alertDialog.setMessage(getString(R.string.data_error_nohost));
			else
				alertDialog.setMessage(getString(R.string.data_error_general));
			alertDialog.setButton(getString(R.string.back), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			alertDialog.show();
		}
	});

	
}


/**
 * Restoring is started only when billing was reported as supported.
 */
public void restorePurchasesButtonPressed(View view) {
	if (this.billingSupported) {
	    notifyUser(getString(R.string.restoringtransactions));
	    restoreTransactions();
	} else {
	    notifyUser(getString(R.string.billinnotsuported));
	}
}

/**
 * Toast length depends on message length: 39 characters give a short toast, 40 or more a long one;
 * null messages are ignored.
 */
public void notifyUser(final String message) {
	if (message!=null)
		runOnUiThread(new Runnable() { public void run() {
			Toast.makeText(MainActivity.this,
					message,
					message.length() < 40 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
		}});
}

public void notifyUserLT(final String message) {
	if (message!=null)
		runOnUiThread(new Runnable() { public void run() {
			Toast.makeText(MainActivity.this,
					message,
					Toast.LENGTH_LONG).show();
		}});
}


/**
 * Body is empty, so calls have no effect.
 */
public static void debugToast(final String message) {
	
}

/**
 * Does nothing until an activity instance has been created.
 */
public static void debugToastNotImpl() {
	if (MainActivity.instance!=null)
		MainActivity.instance.runOnUiThread(new Runnable() { public void run() {
			Toast.makeText(MainActivity.instance,
					"Funkce je\u0139\u02c7t\u00c4\u203a nen\u0102\u00ad implementov\u0102\u02c7na.",
			       Toast.LENGTH_SHORT).show();
		}});
}

/**
 * Posts to the UI thread; a null buttonText uses the back label, and the callback runs after the
 * dialog has been dismissed.
 */
public void showMessageDialog(final String title, final String message, final String buttonText, final Runnable callback) {
	runOnUiThread(new Runnable() {public void run() {

		final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
	       	alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(buttonText==null?getString(R.string.back):buttonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				if (callback!=null)
					callback.run();
			}
		});
		alertDialog.show();
	}});

	
}

public static void debug(String message) {
	Log.d(LOG_TAG, message);
}


public void infoButtonPressed(View view) {
	Intent intent = new Intent();
	intent.setClass(this, InfoActivity.class);
	// InfoActivity is started as a separate screen.
	startActivity(intent); // po skonceni InfoActivity se user vrati sem
}


/**
 * These three button handlers only write a debug log line.
 */
public void buttonBuyOneComicsPressed(View view) {
	debug("buttonBuyOneComicsPressed");
}

public void buttonBuyAllComicsPressed(View view) {
	debug("buttonBuyAllComicsPressed");
}

public void buttonCancelBuyPressed(View view) {
	debug("buttonCancelBuyPressed");
}

}
