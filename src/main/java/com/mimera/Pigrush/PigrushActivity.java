/*
 * Hosts the game and bridges its engine to Android services. The capitalized public methods take
 * requests such as showing ads, purchases, sharing, dialogs and analytics events, and post that
 * work to the UI thread with runOnUiThread, mostly through a lowercase private twin. Lifecycle
 * callbacks set up the store-specific pieces, chosen by TargetPlatform.Store, which onCreate fixes
 * from the package name before anything reads it. Google Play builds get ChartBoost, a MoPub
 * banner and Google billing; Amazon builds get Amazon billing, set up in onStart. Results go back
 * to the engine through UnityPlayer.UnitySendMessage calls on "ManagerObject".
 */
package com.mimera.Pigrush;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.dalmevia.amazon.pigrush.PurchasingObserver;
import com.dalmevia.google.pigrush.BillingService;
import com.dalmevia.google.pigrush.Consts;
import com.dalmevia.google.pigrush.PurchaseObserver;
import com.dalmevia.google.pigrush.ResponseHandler;
import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;
import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;
import com.mopub.mobileads.MoPubView;
import com.tapjoy.tapjoyPlugin.TapjoyPluginActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class PigrushActivity extends TapjoyPluginActivity {

	/**
	 * Permissions handed to the FacebookManager when facebookPost first creates it.
	 */
	private static final String[] FB_PERMISSIONS = {"publish_stream","offline_access"};
	
	/**
	 * Set only by PigrushPurchaseObserver.onBillingSupported, in reply to the check started in
	 * initGoogleIAP; until that reply arrives it stays false, and PurchaseItem shows the
	 * billing-not-supported dialog.
	 */
	private Boolean isBillingSupported = false;
	/**
	 * Ids passed to showDialog(int) and turned into dialogs by onCreateDialog.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	public static final String TAG = "PigrushActivity";
	
	public static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String CHARTBOOST_APP_ID = "YOUR_CHARTBOOST_APP_ID";
	public static final String CHARTBOOST_APP_SECRET = "YOUR_CHARTBOOST_APP_SIGNATURE";
	public static final String AMAZON_FLURRY_ID = "YOUR_AMAZON_FLURRY_API_KEY";
	public static final String GOOGLEPLAY_FLURRY_ID = "YOUR_GOOGLEPLAY_FLURRY_API_KEY";
	
	/**
	 * Last scene reported through OpenedScene; static, so every instance shares it, and
	 * ChartBoostDel reads it to decide whether an interstitial may appear.
	 */
	public static String CurrentScene;

	// MoPub:
	private boolean isAdVisible;
	/**
	 * Created only in Google Play builds by createAd and null otherwise, which ShowAd, HideAd,
	 * showAd, hideAd and onDestroy all check.
	 */
	private MoPubView mAdView;
	public static final String MOPUB_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";
	
	// ChartBoost:
	private boolean chartboostCachedInterstitial;
	
	// Billing Store:
	private BillingService mBillingService;
    /**
     * Created in initGoogleIAP during onCreate and handed to the purchase observer.
     */
    private Handler mHandler;
    private PigrushPurchaseObserver mPigrushPurchaseObserver;
    /**
     * Developer payload sent with each Google purchase request; nothing in this class assigns it,
     * so requests carry null.
     */
    private String mPayloadContents = null;
    
    // flurry
    private AppCircle appcircle;
    
    /**
     * Set only in Google Play builds; null otherwise, which showInterstitial and cacheInterstitial
     * check before use.
     */
    public ChartBoost chartBoost;
    
    /**
     * Created lazily by the first facebookPost; onResume and onActivityResult skip their Facebook
     * calls while it is null.
     */
    private FacebookManager facebookM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"OnCreate");
        
        // Must run before every Store check below and before onStart, which also branches on the
        // store value set here.
        TargetPlatform.setPackageName(this.getPackageName());
        // Stored so TargetPlatform.getDeviceId can hand the ANDROID_ID out later.
        TargetPlatform.DeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
        
        // A package matching neither store leaves Store unset, so none of these branches run and
        // chartBoost stays null.
        if(TargetPlatform.Store == TargetPlatform.StoreType.GooglePlay)
        {
        	chartBoost = ChartBoost.getSharedChartBoost(this);
        	
        	chartBoost.setAppId(CHARTBOOST_APP_ID);
            chartBoost.setAppSignature(CHARTBOOST_APP_SECRET);

            chartBoost.install();
            
            Log.d(TAG,"chartboost created: " + chartBoost.toString());
        }

        if(TargetPlatform.Store == TargetPlatform.StoreType.GooglePlay)
        {
	        // Google billing starts once per creation, while Amazon billing is registered from
	        // onStart.
	        initGoogleIAP();
        }
        else if(TargetPlatform.Store == TargetPlatform.StoreType.Amazon)
        {
        	// Amazon billing is set up in onStart
        }
    }
    
    @Override
    protected void onResume() {
    	Log.d(TAG,"onResume");
      	super.onResume();
        // Sent to the engine on every resume, whatever caused the pause.
        UnityPlayer.UnitySendMessage("ManagerObject", "userCancel", "");
        
        if(TargetPlatform.Store == TargetPlatform.StoreType.Amazon) {
	        // Asks Amazon for the user id on each resume; the reply goes to the PurchasingObserver
	        // registered in onStart, which runs before onResume.
	        PurchasingManager.initiateGetUserIdRequest();
	        Log.v("Amazon-IAP", "initiateGetUserIdRequest");
        }
        
        if(facebookM != null) {
        	// Refreshes the Facebook token only once a post has created the manager.
        	facebookM.facebook.extendAccessTokenIfNeeded(this, null);
        }
    }
 
	public void onDestroy() {
    	
    	// Releases the banner and unbinds billing before super.onDestroy; each is null in builds
    	// that never created it.
    	if (mAdView != null) {
    	    mAdView.destroy();
    	}
    	
    	if (mBillingService != null) {
            mBillingService.unbind();
    	}
        
      	super.onDestroy();
    }
	
    @Override
    public void onStart() {
    	//Called when the activity is starting.
        super.onStart();

        // The Flurry session opens with the key for this build's store, while onStop ends it for
        // any store.
        if(TargetPlatform.Store == TargetPlatform.StoreType.GooglePlay)
        {
	        // Flurry notifications are based on Activity callbacks.
	        FlurryAgent.onStartSession(this, GOOGLEPLAY_FLURRY_ID);
	        Log.d(TAG,"flurry start session GooglePlay");
        }
        else if(TargetPlatform.Store == TargetPlatform.StoreType.Amazon)
        {
        	// Flurry notifications are based on Activity callbacks.
	        FlurryAgent.onStartSession(this, AMAZON_FLURRY_ID);
	        Log.d(TAG,"flurry start session Amazon");
	        
	        // Runs on every onStart, so a new observer is registered each time the activity
	        // becomes visible.
	        initAmazonIAP();
        }
    }

    @Override
    public  void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Resource ids are looked up by name at runtime; any id other than the two constants
        // yields null, so showDialog shows nothing for it.
        Dialog dialog;
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(
                		getResources().getIdentifier("cannot_connect_title", "string", getPackageName()),
                		getResources().getIdentifier("cannot_connect_message", "string", getPackageName()));
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(
                		getResources().getIdentifier("billing_not_supported_title", "string", getPackageName()),
                		getResources().getIdentifier("billing_not_supported_message", "string", getPackageName()));
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }
    
    /**
     * Builds a non-cancelable warning dialog whose OK button only closes it and whose learn-more
     * button opens the localized help_url string with whatever app handles ACTION_VIEW for it.
     */
    private Dialog createDialog(int titleId, int messageId) {
    	int help_url_id = getResources().getIdentifier("help_url", "string", getPackageName());
        String helpUrl = replaceLanguageAndRegion(getString(help_url_id));
        Log.i(TAG, helpUrl);
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int learn_more_id = getResources().getIdentifier("learn_more", "string", getPackageName());
        
        builder.setTitle(titleId)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(learn_more_id, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                    startActivity(intent);
                }
            });
        return builder.create();
    }

    /**
     * Fills the %lang% and %region% tokens from the default locale in lower case; a French-Canada
     * locale turns "help/%lang%_%region%" into "help/fr_ca". Strings without either token come
     * back unchanged.
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
    
    private void initGoogleIAP()
    {
        // create the store service
        mHandler = new Handler();
        // The observer receives the Handler created just above.
        mPigrushPurchaseObserver = new PigrushPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        
        // register the observer with the purchase manager
        ResponseHandler.register(mPigrushPurchaseObserver);
        // check if store service is available
        if (!mBillingService.checkBillingSupported()) {
            // Shown when checkBillingSupported returns false; the supported flag itself arrives
            // later through onBillingSupported.
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
    }
    
    private void initAmazonIAP()
    {
		// Amazon responses, including the user id requested in onResume and purchase results, are
		// delivered to this observer.
		PurchasingObserver pObserver = new PurchasingObserver(this);
		PurchasingManager.registerObserver(pObserver);
		Log.v("Amazon-IAP", "registering observer: " + pObserver.toString());
    }
    
    /**
     * Google Play builds only: lays a full-screen RelativeLayout over the existing content, parks
     * the banner in it off screen, starts loading, and leaves it hidden until showAd.
     */
    private void createAd()
    {
    	if (TargetPlatform.Store == TargetPlatform.StoreType.GooglePlay)
    	{
    		mAdView = new MoPubView(this);
    	    mAdView.setAdUnitId(MOPUB_UNIT_ID);
    	    
    	    RelativeLayout layout = new RelativeLayout(this);
    	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    	    addContentView(layout, layoutParams);
    	    
    	    isAdVisible = false;
    	    Size size = getScreenSize();    	    
    	    
    	    RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	    // Margins equal to the display size put the ad's top-left corner at the bottom-right
    	    // edge, so it lies beyond the screen; on an 800x480 display the margins are 800 and
    	    // 480.
    	    adParams.leftMargin = size.width;
    	    adParams.topMargin = size.height;
    	    
    	    // The ad starts off screen until it is shown.
    	    layout.addView(mAdView, adParams);
    	    
    	    // Both listeners only log; a load success or failure changes neither isAdVisible nor
    	    // the ad's position.
    	    mAdView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener() {
          		@Override
          		
          		public void OnAdLoaded(MoPubView mpv) {
          			Log.d(TAG,"mopub ad loaded" + mAdView.toString());
          		}
    	    });
    	    
    	    mAdView.setOnAdFailedListener(new MoPubView.OnAdFailedListener() {
          		@Override
          		
          		public void OnAdFailed(MoPubView mpv) {
          			Log.d(TAG,"mopub ad failed" + mAdView.toString());
          		}
    	    });
    	    
    	    
    	    mAdView.loadAd();
    	    
    	    Log.d(TAG,"mopub Created: " + mAdView.toString());
    	}
    }
    
    /**
     * Width and height of the default display, used only to place the ad off screen in createAd
     * and hideAd.
     */
    private Size getScreenSize() {
    	Display display = getWindowManager().getDefaultDisplay();
    	int width = display.getWidth();
    	int height = display.getHeight();
    	
    	return new Size(width, height);
    }
    
    /**
     * Plain width and height pair returned by getScreenSize.
     */
    private class Size {
    	public int width;
    	public int height;
    	
    	public Size(int width, int height) {
    		this.width = width;
    		this.height = height;
    	}
    }
    
    /**
     * Does nothing when no ad exists or it is already visible; otherwise swaps the off-screen
     * margins for rules that pin it to the top and centre, then fades it in over 400 ms.
     */
    private void showAd()
    {
    	if(mAdView != null)
    	{
    		if(!isAdVisible)
    		{
    			Log.d(TAG, "showing ad");
    			
	    		// Set before the animation starts, so a second call during the fade is ignored.
	    		isAdVisible = true;
        	    
        	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            	
            	mAdView.setLayoutParams(layoutParams);
            	
    			
	    		AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
	    		alpha.setDuration(400);
	    		// fillAfter keeps full opacity once the animation ends instead of reverting.
	    		alpha.setFillAfter(true);
	    		alpha.setInterpolator(new AccelerateInterpolator());
	    		
	    		mAdView.startAnimation(alpha);
    		}
    	}
    	
    	
    }
    
    /**
     * Mirror of showAd: fades the ad out over 400 ms and moves it back off screen only when the
     * fade ends, so the view stays in place while it fades.
     */
    private void hideAd()
    {
    	if(mAdView != null)
    	{
    		if(isAdVisible)
    		{
    			// Cleared before the fade starts, so repeated hide calls are ignored.
    			isAdVisible = false;
    			
    			AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
	    		alpha.setDuration(400);
	    		alpha.setFillAfter(true);
	    		alpha.setInterpolator(new AccelerateInterpolator());
    			alpha.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {

						// move the ad back off screen once it has faded out
						Size size = getScreenSize();
		
	    	    	    RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	    	    // Same off-screen placement as createAd, recomputed from the current
	    	    	    // display size.
	    	    	    adParams.leftMargin = size.width;
	    	    	    adParams.topMargin = size.height;
	    	    	    
	    	    	    mAdView.setLayoutParams(adParams);
					}
				});
    			
	    		mAdView.startAnimation(alpha);
    		}
    	}
    }
    
    /**
     * True only when an active network exists and is connected or connecting; getActiveNetworkInfo
     * gives null with no active network, which yields false.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    /**
     * These public entry points may be called off the UI thread, so view and dialog work is posted
     * with runOnUiThread; on the UI thread itself runOnUiThread runs the work at once.
     */
    public void CreateAd()
    {
    	Log.d(TAG,"Create Ad");
    	runOnUiThread(new Runnable() { public void run() {
    		createAd();
    	}});
    }

    public void ShowAd()
    {
    	Log.d(TAG,"Show Ad");
    	// mAdView is checked before posting, so a ShowAd sent from a background thread before the
    	// posted createAd has run is dropped.
    	if(mAdView != null)
    	{
    		runOnUiThread(new Runnable() { public void run() {
    			showAd();
    		}});
    	}
    }
    
    public void HideAd()
    {
    	Log.d(TAG,"Hide Ad");
    	if(mAdView != null)
    	{
    		runOnUiThread(new Runnable() { public void run() {
    			hideAd();
    		}});
    	}
    }

    public void OpenedScene(final String sceneid)
    {
    	Log.d(TAG,"OpenedScene: " + sceneid);
    	runOnUiThread(new Runnable() { public void run() {
    		// Written on the UI thread; ChartBoostDel compares this value with "main".
    		CurrentScene = sceneid;
    	}});
    }
    
    /**
     * Opens the system chooser titled "Share via" for a plain-text ACTION_SEND carrying content.
     */
    private void shareIt(String content)
    {
    	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
    	sharingIntent.setType("text/plain");
    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
    	startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }
    
    public void ShareIt(final String message)
    {
    	runOnUiThread(new Runnable() { public void run() {
    		shareIt(message);
    	}});
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG, "onActivityResult: requestCode -> " + requestCode + " - resultCode -> " + resultCode);
    	
    	// The base activity handles the result first; the Facebook login result is then passed on
    	// when a manager exists.
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if(facebookM != null) {
    		facebookM.facebook.authorizeCallback(requestCode, resultCode, data);
    	}
    }
    
    
    /**
     * Scene names; MAIN_VIEW's value "main" is the only scene in which ChartBoostDel lets an
     * interstitial display.
     */
    public class GameScene
    {
    	public static final String SPLASH = "splash";
    	public static final String MAIN_MENU = "main_menu";
    	public static final String MAIN_VIEW = "main";
    	public static final String HIGH_SCORE = "high_score";
    	public static final String SKIN_SELECTOR = "skin_selector";
    	public static final String TUTORIAL = "tutorial";
    }
    
    /**
     * Later posts reuse the same manager and overwrite its postDialogMessage before calling
     * postDialog.
     */
    private void facebookPost(String message)
    {
    	if (facebookM == null) {
    		facebookM = new FacebookManager(this, FB_APP_ID, FB_PERMISSIONS);
    	}
    	
    	facebookM.postDialogMessage = message;
    	
        facebookM.postDialog();
    }
    
    public void FBStreamPublish(final String attachment)
    {
    	Log.d(TAG, "PostToFacebook: " + attachment);
    	
    	runOnUiThread(new Runnable() { public void run() {
    		facebookPost(attachment);
    	}});
    }
    
    /**
     * Google Play: with billing supported, requests the purchase; a false return, or billing not
     * supported, shows the billing dialog and sends UserCanceled to the engine. Amazon: starts the
     * purchase, whose result reaches the PurchasingObserver. With Store unset, nothing happens.
     */
    public void PurchaseItem(final String itemid)
    {
    	Log.d(TAG, "PurchaseItem: " + itemid);
    	runOnUiThread(new Runnable() { public void run() {
    		if(TargetPlatform.Store == TargetPlatform.StoreType.GooglePlay)
    		{
	    		// check Store billing availability
		    	if(isBillingSupported == true)
		        {
		            // Carries mPayloadContents as the developer payload; outcomes arrive later in
		            // PigrushPurchaseObserver.
		            if (!mBillingService.requestPurchase(itemid, mPayloadContents)) {
		                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		                UnityPlayer.UnitySendMessage("ManagerObject", "UserCanceled", "");
		            }
		        }
		        else
		        {
		            // show billing not supported
		        	showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		        	UnityPlayer.UnitySendMessage("ManagerObject", "UserCanceled", "");
		        }
    		}
	        else if(TargetPlatform.Store == TargetPlatform.StoreType.Amazon)
	        {
	        	Log.v("Amazon-IAP", "initiate purchase request: " + itemid);
	        	PurchasingManager.initiatePurchaseRequest(itemid);
	        }
    	}});
    }
    
    public void FlurryLogEvent(final String eventname)
    {
    	Log.d(TAG,"FlurryLogEvent: " + eventname);
    	runOnUiThread(new Runnable() { public void run() {
    		// The true argument logs this as a timed Flurry event.
    		FlurryAgent.logEvent(eventname, true);
    	}});
    }
    
    public void FlurryOpenCatalog(final String hook)
    {
    	Log.d(TAG,"FlurryOpenCatalog: " + hook);
    	runOnUiThread(new Runnable() { public void run() {
    		flurryOpenCatalog(hook);
    	}});
    }

    /**
     * Fetches the AppCircle once and reuses it for later catalog calls.
     */
    private void flurryOpenCatalog(String hook) {
    	if(appcircle == null) {
    		appcircle = FlurryAgent.getAppCircle();
    	}
    	
		appcircle.openCatalog(this, hook);
    }
    
    public void ShowInterstitial()
    {
    	runOnUiThread(new Runnable() { public void run() {
    		showInterstitial();
    	}});
    }
   
   /**
    * A fresh delegate is set before each show so the scene check in ChartBoostDel applies; builds
    * without ChartBoost do nothing.
    */
   private void showInterstitial()
   {
   	   if(chartBoost != null) {
   		   Log.d(TAG, "charboost ShowInterstitial");
   		   chartBoost.setDelegate(new ChartBoostDel());
           chartBoost.showInterstitial();
   	   }
   }
   
   /**
    * ChartBoost callbacks that gate interstitials on the current scene and take the banner away
    * while one is on screen.
    */
   private class ChartBoostDel extends ChartBoostDelegate {
	   /**
	    * Always allows the request.
	    */
	   public boolean shouldRequestInterstitial(){
		   Log.d(TAG, "Chartboost delegate should request");
		   return true;
	   }
	   
	   /**
	    * Allows display only in the "main" scene, then hides the banner and clears
	    * chartboostCachedInterstitial so the next CacheInterstitial asks for a new one; any other
	    * scene, including null, refuses.
	    */
	   public boolean shouldDisplayInterstitial(View interstitialView){
		   boolean shouldDisplay = false;
		   Log.d(TAG, "Chartboost delegate should display");
		   if("main".equals(CurrentScene)) {
			   Log.d(TAG, "Chartboost delegate will display");
			   hideAd();
			   chartboostCachedInterstitial = false;
			   shouldDisplay = true;
		   }
		   else {
			   Log.d(TAG, "Chartboost delegate wont display");
		   }
		   return shouldDisplay;
	   }
	   
	   /**
	    * Closing or clicking the interstitial brings the banner back; showAd ignores the call when
	    * no banner exists.
	    */
	   public void didCloseInterstitial(View interstitialView){
		   Log.d(TAG, "Chartboost delegate did close");
		   showAd();
	   }
	   
	   public void didClickInterstitial(View interstitialView){
		   Log.d(TAG, "Chartboost delegate did click");
		   showAd();
	   }
	}
   
   public void CacheInterstitial()
   {
	   runOnUiThread(new Runnable() { public void run() {
		   cacheInterstitial();
	   }});
   }
   
   /**
    * Requests a cache only when none is pending; the flag stays set until
    * shouldDisplayInterstitial clears it, so repeated calls before a display send nothing.
    */
   private void cacheInterstitial()
   {
   	   if(chartBoost != null) {
   		   Log.d(TAG, "chartboost CacheInterstitial");
   		   if(!chartboostCachedInterstitial)
   		   {
   			   chartboostCachedInterstitial = true;
   			   chartBoost.cacheInterstitial();
   		   }
   	   }
   }
   
   /**
    * Expects "title;message": "Saved;Your score was stored" gives title "Saved" and message "Your
    * score was stored". Text after a second ';' is dropped, and a string with no ';' has no
    * parts[1].
    */
   public void ShowDialog(final String dialogMessage)
   {
	   runOnUiThread(new Runnable() { public void run() {
		   String[] parts = dialogMessage.split(";");
		   String title = parts[0];
		   String message = parts[1];
		   
		   showDialog(title, message);
	   }});
   }
   
   /**
    * Unlike the id-based dialogs, this one keeps the builder's default cancelable setting and has
    * only an OK button that dismisses it.
    */
   private void showDialog(String title, String message) {
	   Log.d(TAG,"showDialog: " + title + " -- " + message);
	   
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);

	   builder.setTitle(title);
	   builder.setMessage(message);
	   builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
	   {
		   public void onClick(DialogInterface dialog, int id)
		   {
			   dialog.dismiss();
		   }
	   });

	   builder.show();
   }
   
   	/**
   	 * Receives Google billing callbacks and turns them into engine messages; registered with
   	 * ResponseHandler in initGoogleIAP.
   	 */
   	private class PigrushPurchaseObserver extends PurchaseObserver {
        public PigrushPurchaseObserver(Handler handler) {
            super(PigrushActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        	Log.i(TAG, "supported: " + supported);
            // Stores the reply to the check started in initGoogleIAP; PurchaseItem reads it.
            if (supported) {
                isBillingSupported = true;
            } else {
                isBillingSupported = false;
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
        	if (developerPayload == null) {
                Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            } else {
                Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
                        + purchaseState + "\n\t" + developerPayload);
            }
        	
        	// Only PURCHASED and CANCELED notify the engine, with the item id on purchase; any
        	// other state is only logged.
        	if (purchaseState == Consts.PurchaseState.PURCHASED)
        	{
        		// valuable item is ordered successfully
	  			// notifies the user
        		UnityPlayer.UnitySendMessage("ManagerObject", "PurchaseOrderConfirmed", itemId);
        	}
        	else if(purchaseState == Consts.PurchaseState.CANCELED)
        	{
        		UnityPlayer.UnitySendMessage("ManagerObject", "UserCanceled", "");
        	}
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            
            // A user cancel is only logged here; every other non-OK code sends
            // PurchaseOrderFailed.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");
            } else {
                Log.i(TAG, "purchase failed");
                UnityPlayer.UnitySendMessage("ManagerObject", "PurchaseOrderFailed", "");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // Restore results are only logged; the engine is not told.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");
            } else {
               Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
   }
}
