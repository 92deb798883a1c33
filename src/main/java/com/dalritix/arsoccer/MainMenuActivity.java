/*
 * Hosts the app's screens as a fixed set of fragment instances, swapping one at a time inside a
 * frame container in response to menu, profile, game and network callbacks. registerFragments
 * builds one instance per id in onCreate. setFragment and popFragment then look up an id, run the
 * will-appear and will-disappear hooks that change background, music and stats, commit a replace
 * transaction and record the id in m_actualFragment. PhotonController events reach the activity
 * through the helper callbacks: room updates drive the setup screen, a full room lets the master
 * client send teams, and onTeamsSet moves on to the start screen. m_actualFragment is kept across
 * recreation through the saved state and shown again in onResume.
 */
package com.dalritix.arsoccer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.dalritix.arsoccer.fragments.FragmentGameResult;
import com.dalritix.arsoccer.fragments.FragmentLogo;
import com.dalritix.arsoccer.fragments.FragmentMainMenu;
import com.dalritix.arsoccer.fragments.FragmentProfile;
import com.dalritix.arsoccer.fragments.FragmentSelectGame;
import com.dalritix.arsoccer.fragments.FragmentSetupGame;
import com.dalritix.arsoccer.fragments.FragmentSplashScreen;
import com.dalritix.arsoccer.fragments.FragmentStartGame;
import com.dalritix.arsoccer.fragments.FragmentUnityContainer;
import com.dalritix.arsoccer.game.GameDescriptor;
import com.dalritix.arsoccer.photon.PhotonController;
import com.dalritix.arsoccer.popups.CreditsPopup;
import com.dalritix.arsoccer.popups.SettingsPopup;
import com.dalritix.arsoccer.popups.StorePopup;
import com.dalritix.arsoccer.services.MusicService;
import com.dalritix.arsoccer.utils.AsyncHttpStats;
import com.dalritix.arsoccer.utils.Utilities;

import de.exitgames.api.loadbalancing.Player;
import de.exitgames.api.loadbalancing.RoomInfo;
import de.exitgames.client.photon.TypedHashMap;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Activity implementation.
 * 
 * This activity executes a fragment container and each fragment contains UI actions/views.
 * 
 * The current visualizing fragment is managed by this activity.
 * 
 * The layout of this activity is composed by 2 containers:
 *  Background container where the background for each fragment is managed.
 *  Fragment container that gives support to fragment inflation (one at time)
 *     Inflation/Destroy/Replace fragments is performed by this class.
 */

public class MainMenuActivity extends MainActivityHelper implements View.OnClickListener
{
	/**
	 * Background ids compared with actualBackground, so fragmentWillAppear fades in a new image
	 * only when the wanted background differs from the one already shown.
	 */
	public static final int EMPTY_BACKGROUND 		= 0;
	public static final int MAIN_BACKGROUND 		= 1;
	public static final int CAIMANERA_BACKGROUND 	= 2;
	public static final int TEAMS_BACKGROUND 		= 3;
	public static final String PREFS_NAME = "ARSOCCERWC";
	
	/**
	 * Fragment ids are boxed Integers so they can be used directly as registeredFragments keys;
	 * FRAGMENT_NONE also marks "no pending screen" in m_forceNextFragmentOnDisconnect.
	 */
	public static final Integer FRAGMENT_NONE 			= 0;
	public static final Integer FRAGMENT_MAINMENU 		= 1001;
	public static final Integer FRAGMENT_SELECTGAME 	= 1002;
	public static final Integer FRAGMENT_PROFILE 		= 1003;
	public static final Integer FRAGMENT_SETUPGAME 		= 1004;
	public static final Integer FRAGMENT_STARTGAME 		= 1005;
	public static final Integer FRAGMENT_GAMERESULT 	= 1006;
	public static final Integer FRAGMENT_UNITY_PLAYER 	= 1007;
	public static final Integer FRAGMENT_SPLASH_SCREEN 	= 1008;
	public static final Integer FRAGMENT_LOGO 			= 1009;
	
	// Holds our currently inflated fragment
	private Fragment _currentFragment = null;
	
	// TAG for log
	private final String TAG = "ARSoccerWC";
	
	/**
	 * One fragment instance per id, filled once by registerFragments; showing a screen again
	 * reuses the same instance instead of creating a new one.
	 */
	private final Hashtable<Integer, Fragment> registeredFragments = new Hashtable<Integer, Fragment>();
	
	/**
	 * Id of the screen most recently requested; it is set before the transaction commits, saved in
	 * onSaveInstanceState and shown again by onResume.
	 */
	private int m_actualFragment;
	
	private boolean backgroundInitialized;
	private int actualBackground;
	
	
	private Button 	_btnMainProfile;
	private Button 	_btnMainCoins;
	private ImageView _profileImage;
	private ImageButton _btnMorePoints;
	private TextView _txtUserName;
	private TextView _txtUserPoints;
	private AlphaAnimation _fadeIn;
	private AlphaAnimation _fadeOut;
	/**
	 * Screen to show when the next disconnect with reason 0 arrives; set by onStartGame and reset
	 * after use. Its default of 0 equals FRAGMENT_NONE, so nothing is pending until onStartGame
	 * sets it.
	 */
	private int m_forceNextFragmentOnDisconnect;
	private ImageButton logoBtn;

	private StartAppAd startAppAd = new StartAppAd(this);
	
	
	/**
	 * Shows the registered fragment for fragmentId with four transaction animations (enter, exit,
	 * pop enter, pop exit) and returns it, or null when the id is not registered.
	 */
	protected Fragment setFragment(int fragmentId, int animationEnter1, int animationExit1, int animationEnter2, int animationExit2)
	{
		Fragment fragmentToShow;
		
		// Screens change on the UI thread only: a call from a timer or network thread is handed to it.
		if ( Looper.myLooper() != Looper.getMainLooper() )
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() { setFragment(fragmentId, animationEnter1, animationExit1, animationEnter2, animationExit2); }
			});
			// The registered instance is returned at once, although the switch has not happened
			// yet; the posted task re-enters this method on the UI thread.
			return registeredFragments.get(fragmentId);
		}
		
		// Check if nothing to do, if the fragmentId is the same, we leave
		if ( _currentFragment != null && m_actualFragment != FRAGMENT_LOGO && m_actualFragment == fragmentId )
			return _currentFragment;
		
		// Recorded even when the id is not registered; in that case no fragment changes, but the
		// top bar is still positioned for this id.
		m_actualFragment = fragmentId;
		fragmentToShow = null;
		
		// Linear scan over the keys; the unboxed comparison matches at most one entry because keys
		// are unique.
		Enumeration<Integer> e = registeredFragments.keys();
		
		while( e.hasMoreElements() )
		{
			Integer i = e.nextElement();
			Fragment fragment = registeredFragments.get(i);
			if ( fragmentId == i )
			{
				fragmentToShow = fragment;
			}
		}
		
		if ( fragmentToShow != null )
		{
			
			// Call who is going to dissapear
			fragmentWillDissapear(_currentFragment);
			
			_currentFragment = fragmentToShow;
			
			final Fragment replacementFragment = fragmentToShow;
			fragmentWillAppear(replacementFragment);
			
			// This code already runs on the UI thread, so runOnUiThread executes the transaction
			// immediately instead of posting it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
					final android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();
					
					// If setting the animations throws, the failure is logged and the replace
					// still goes ahead without them.
					try {
						transaction.setCustomAnimations(animationEnter1, animationExit1, animationEnter2, animationExit2);
					} catch (Exception ex) {
						Log.d(TAG, "Transaction not allowed");
					}
					// Nothing is added to the back stack; the back button goes through
					// onBackPressed to popFragment instead.
					transaction.replace(R.id.mainActivityFrameContainer, replacementFragment).disallowAddToBackStack();
					transaction.commit();
					
					// Call who is going to appear
					fragmentDidAppear(replacementFragment);
				}
			});
		}
		
		setTopBarPosition(fragmentId);
		return fragmentToShow;
	}
	
	/**
	 * Replaces the current fragment using the default slide animations.
	 * 
	 * @param fragmentId	: Fragment to be the new menu.
	 */
	protected Fragment setFragment(int fragmentId)
	{
		return setFragment(fragmentId, R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	
	    
    /**
     * Back navigation without force: the start-game, logo and splash screens ignore it, and the
     * Unity screen is asked to quit instead of being replaced.
     */
    protected Fragment popFragment()
    {
    	return popFragment(false);
    }
	
	
	
	/**
	 * Goes back one level. Any screen other than the main menu disconnects from Photon and returns
	 * to the main menu, and the main menu finishes the activity. With force true, the screens that
	 * ignore back and the Unity screen also return to the main menu; for example,
	 * onGameResultClose on the result screen disconnects and shows the main menu. Returns the
	 * fragment shown, or null when nothing changed.
	 */
	protected Fragment popFragment(boolean force)
    {
		
    	final Fragment oldFragment;
    	Fragment fragmentToShow;
    	
    	// This special fragments should not accept back button, they just bail with no action left
    	if ( !force && (m_actualFragment==FRAGMENT_STARTGAME || m_actualFragment == FRAGMENT_LOGO || m_actualFragment==FRAGMENT_SPLASH_SCREEN ) )
    		return null;
    	
    	Integer nextFragment = null;
    	oldFragment = _currentFragment;
    	
    	if ( !force && m_actualFragment==FRAGMENT_UNITY_PLAYER )
    	{
    		((FragmentUnityContainer)_currentFragment).requestQuitGame();
    		// On the Unity screen the unforced request ends here; the screen can only be replaced
    		// through a forced pop or setFragment.
    		return null; // We consume here the popFragment request
    	}
    	else if ( m_actualFragment==FRAGMENT_MAINMENU )
    	{
        	// After finish, nextFragment stays null, so the method returns below without touching
        	// the fragments.
        	startAppAd.onBackPressed();
    		this.finish();
    	}
    	else
    	{	
    		// Every screen other than the main menu leaves the Photon session before going back to
    		// the main menu.
    		PhotonController.getInstance().disconnect(false);
    		nextFragment = FRAGMENT_MAINMENU;
        }
        
    	// No fragment to move to
    	if (nextFragment == null)
    		return null;
    	
    	// Proceed to change fragment
        m_actualFragment = nextFragment;
		fragmentToShow = null;
		
		Enumeration<Integer> e = registeredFragments.keys();
		
		while( e.hasMoreElements() )
		{
			Integer i = e.nextElement();
			Fragment fragment = registeredFragments.get(i);
			if ( m_actualFragment == i )
			{
				_currentFragment = fragment;
				fragmentToShow = fragment;
			}
		}
		
		if ( fragmentToShow != null )
			{
			final Fragment replacementFragment = fragmentToShow;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Here the appear hook runs before the disappear hook, and both run inside the
					// posted task.
					fragmentWillAppear(replacementFragment);
					fragmentWillDissapear(oldFragment);
					
					final android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
					android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();
					// Slides in the reverse direction of setFragment's default, so going back
					// moves the other way.
					transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_right);
					transaction.replace(R.id.mainActivityFrameContainer, replacementFragment);
					transaction.disallowAddToBackStack();
					transaction.commit();
					
					fragmentDidAppear(replacementFragment);
				}
			});
		}
		
		setTopBarPosition(nextFragment);
		// Refreshes name, points and avatar so changes made on the screen just left, such as a
		// saved profile, appear in the top bar.
		updateUserProfileData();
		return fragmentToShow;
    }
	
	
	/**
	 * Called once from onCreate; until then setFragment and popFragment find no matching fragment.
	 */
	private void registerFragments()
    {
		registeredFragments.put(FRAGMENT_MAINMENU, new FragmentMainMenu());
    	registeredFragments.put(FRAGMENT_SELECTGAME, new FragmentSelectGame());
    	registeredFragments.put(FRAGMENT_PROFILE, new FragmentProfile());
    	registeredFragments.put(FRAGMENT_SETUPGAME, new FragmentSetupGame());
    	registeredFragments.put(FRAGMENT_STARTGAME, new FragmentStartGame());
    	registeredFragments.put(FRAGMENT_GAMERESULT, new FragmentGameResult());
    	registeredFragments.put(FRAGMENT_UNITY_PLAYER, new FragmentUnityContainer());
    	registeredFragments.put(FRAGMENT_SPLASH_SCREEN, new FragmentSplashScreen());
    	registeredFragments.put(FRAGMENT_LOGO, new FragmentLogo());
    }
	
		    
    /**
     * Only the setup screen shows a player count; on any other screen the count is dropped.
     */
    private void updateActivePlayersInRoom(int activePlayers)
    {
    	if (_currentFragment instanceof FragmentSetupGame )
    		((FragmentSetupGame)_currentFragment).updateActivePlayers(activePlayers, null);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	
	
	/**************    ACTIVITY LIFE CIRCLE *******************/
	ArrayList<String> m_currentRoomListName = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The order matters: the fragment table is filled and m_actualFragment is set to
		// FRAGMENT_LOGO here, before onResume shows it.
		ApplicationManager.registerActivity(this);
		
		StartAppSDK.init(this, "YOUR_STARTAPP_DEV_ID", "YOUR_STARTAPP_APP_ID", true);
		
		
		setContentView(R.layout.activity_main_menu);
		backgroundInitialized = false;
		actualBackground = EMPTY_BACKGROUND;
		logoBtn = (ImageButton) findViewById(R.id.logoButton);
		registerFragments();
		m_actualFragment = FRAGMENT_LOGO;
		
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Setup Network Listener
		PhotonController p = PhotonController.getInstance();
		// The activity becomes the Photon listener so the network callbacks below reach it; the
		// client thread is started only when the client is not already running, so a recreated
		// activity does not start a second one.
		p.setListener(this);
		
		if (!p.getClient().isRunning)
		{
			Thread peerThread = new Thread(PhotonController.getInstance().getClient());
			peerThread.start();
		}
		
		findViewById(R.id.topContainer).setVisibility(View.GONE);
		_profileImage = (ImageView)findViewById(R.id.btnProfile);
		_btnMorePoints = (ImageButton)findViewById(R.id.moreCoinsButton);
		_btnMainProfile = (Button) findViewById(R.id.btnMainProfile);
    	_btnMainCoins = (Button) findViewById(R.id.btnMainCoins);
    	 	
		_btnMainProfile.setOnClickListener(this);
    	_btnMainCoins.setOnClickListener(this);
    	_profileImage.setOnClickListener(this);
    	_btnMorePoints.setOnClickListener(this);
		
		_txtUserName = (TextView)findViewById(R.id.textUserName);
		_txtUserPoints = (TextView)findViewById(R.id.totalCoins);
		// Quarter-second fades that keep their final alpha after they end.
		_fadeIn = new AlphaAnimation(0,1);
		_fadeIn.setFillAfter(true);
		_fadeIn.setDuration(250);
		
		_fadeOut = new AlphaAnimation(1,0);
		_fadeOut.setFillAfter(true);
		_fadeOut.setDuration(250);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under "fragmento" so onRestoreInstanceState can restore the same screen id before
		// onResume shows it.
		outState.putInt("fragmento", m_actualFragment);
		releaseWakeLock();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		checkWiFi();
		// Android calls this between onStart and onResume, so the restored id is the one onResume
		// shows.
		m_actualFragment = savedInstanceState.getInt("fragmento");
		acquireWakeLock();
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		releaseWakeLock();
		// Pairs with bindService in onResume; each pause unbinds the connection made on the
		// previous resume.
		unbindService(MusicServiceConnection);
		
		AsyncHttpStats t = new AsyncHttpStats();
		// A close stats event is sent on every pause, matched by an open event on every resume.
		t.execute(AsyncHttpStats.ACTION_CLOSE);
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		checkWiFi();
		// we refresh any fragment
		if ( m_actualFragment != FRAGMENT_NONE )
			setFragment(m_actualFragment);
		else
			setFragment(FRAGMENT_MAINMENU);
		
		Log.v(TAG, "onResume");
		acquireWakeLock();
		
		updateUserProfileData();
		
		Intent intent = new Intent(this, MusicService.class);
	    bindService(intent, MusicServiceConnection, Context.BIND_AUTO_CREATE);
				
		AsyncHttpStats t = new AsyncHttpStats();
		t.execute(AsyncHttpStats.ACTION_OPEN);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.v(TAG, "onDestroy");
		// Disconnects from Photon, then shuts down the Unity player and its shared activity, but
		// only if the player was created.
		PhotonController.getInstance().disconnect(true);
		
		if ( ApplicationManager.unityPlayer != null )
		{
			ApplicationManager.qcarSharedActivity.onDestroy();
			ApplicationManager.unityPlayer.quit();
		}
		
		releaseWakeLock();
	}
	
	/**
	 * Publishes the bound music service as ApplicationManager.soundController and clears it when
	 * the service disconnects.
	 */
	private ServiceConnection MusicServiceConnection = new ServiceConnection()
	{
	    public void onServiceConnected(ComponentName name, IBinder service)
	    {
	    	ApplicationManager.soundController = ((MusicService.ServiceBinder)service).getService();
	    }
	
	    public void onServiceDisconnected(ComponentName name)
	    {
	    	ApplicationManager.soundController = null;
	    }
	  };
	  
	 /**
	  * Each arrival at the main menu schedules a garbage collection request 100 ms later on a
	  * Timer thread.
	  */
	 private void fragmentDidAppear(Fragment f)
	 {
		 if ( f instanceof FragmentMainMenu )
		 {
			 Timer tt = new Timer();
			 tt.schedule(new TimerTask()
				 {
					 public void run() {
						 System.gc();
					 }
				 }, 100);
		 }
	 }
	 
	 /**
	  * Picks the background and music for the arriving screen. A fade runs only when
	  * actualBackground differs from the wanted image, so going from setup to result, where both
	  * use the caimanera background, leaves the background unchanged.
	  */
	 private void fragmentWillAppear(Fragment f)
	 {
		 final RelativeLayout rl = (RelativeLayout) findViewById(R.id.MainActivityContainer);
		 
		 if ( f instanceof FragmentMainMenu )
		 {
			 ApplicationManager.startMusic();
			 // The first main-menu appearance sets the image directly instead of fading it, and
			 // marks the background as initialized; later changes use the fade.
			 if ( ! backgroundInitialized )
			 {
				 runOnUiThread(new Runnable() {
					 @Override
					 public void run() { rl.setBackgroundResource(R.drawable.soccer_background); }
				 });
				 
				 backgroundInitialized = true;
				 actualBackground = MAIN_BACKGROUND;
			 }
			 else
			 {
				 if ( actualBackground != MAIN_BACKGROUND )
				 {
					 Utilities.setImageDrawableWithFade(rl, getResources().getDrawable(R.drawable.soccer_background) );
					 actualBackground = MAIN_BACKGROUND;
				 }
			 }
			 // The logo button is hidden on the main menu and shown on the game selection screen.
			 logoBtn.setVisibility(View.INVISIBLE);
		 }
		 else if ( f instanceof FragmentSelectGame )
		 {
			 if (actualBackground != MAIN_BACKGROUND)
			 {
				 Utilities.setImageDrawableWithFade(rl, getResources().getDrawable(R.drawable.soccer_background) );
				 actualBackground = MAIN_BACKGROUND;
			 }
			 logoBtn.setVisibility(View.VISIBLE);
		 }
		 else if ( f instanceof FragmentSetupGame )
		 {
			 if ( actualBackground != CAIMANERA_BACKGROUND )
			 {
				 Utilities.setImageDrawableWithFade(rl, getResources().getDrawable(R.drawable.caimanera_background) );
				 actualBackground = CAIMANERA_BACKGROUND;
			 }
		 }
		 else if ( f instanceof FragmentStartGame )
		 {
			 // Music pauses for the start-game and Unity screens and resumes on the result screen.
			 ApplicationManager.pauseMusic();
		 	 
		 	 if ( actualBackground != TEAMS_BACKGROUND )
		 	 {
		 		 Utilities.setImageDrawableWithFade(rl, getResources().getDrawable(R.drawable.teams_background) );
		 		 actualBackground = TEAMS_BACKGROUND;
	    	}
		 }
		 else if ( f instanceof FragmentGameResult )
		 {
			 ApplicationManager.resumeMusic();
			 
			 if ( actualBackground != CAIMANERA_BACKGROUND )
			 {
				 Utilities.setImageDrawableWithFade(rl, getResources().getDrawable(R.drawable.caimanera_background) );
		 		 actualBackground = CAIMANERA_BACKGROUND;
			}
		 }
		 else if ( f instanceof FragmentUnityContainer )
		 {
			 ApplicationManager.pauseMusic();
			 
			 // Entering the Unity screen sends a game-start stats event, matched by the game-end
			 // event in fragmentWillDissapear when the screen is left.
			 AsyncHttpStats s = new AsyncHttpStats();
			 s.execute(AsyncHttpStats.ACTION_GAMESTART);
		 }
	 }
	 
	 private void fragmentWillDissapear(Fragment f)
	 {
		 // Leaving the Unity screen sends the game-end stats event and requests garbage
		 // collection.
		 if ( f instanceof FragmentUnityContainer )
		 {
			 AsyncHttpStats s = new AsyncHttpStats();
			 s.execute(AsyncHttpStats.ACTION_GAMEEND);
			 System.gc();
		 }
		 else if ( f instanceof FragmentSetupGame )
		 {
		 }
		 
	 }
	
	/**************** INTERFACE ONCLICKLISTENER ****************************/
	 @Override
	 public void onClick(View v)
	{
		// The profile image and profile button open the profile screen; both coin buttons open the
		// store popup.
		if ( v == _profileImage || v == _btnMainProfile )
		{
			setFragment(FRAGMENT_PROFILE);
		}
		else if ( v == _btnMorePoints || v == _btnMainCoins )
		{
			new StorePopup(this, findViewById(R.id.MainActivityContainer), this);
		}
	}
	
	private void updateUserProfileData()
	{
		// Reads name, points and avatar from ApplicationManager.playerDescriptor inside a
		// UI-thread task, so this can be called from network or timer callbacks.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				_txtUserName.setText(ApplicationManager.playerDescriptor.playerName);
				_txtUserPoints.setText(String.valueOf(ApplicationManager.playerDescriptor.points));
				_profileImage.setImageBitmap(ApplicationManager.playerDescriptor.playerAvatar);
				
			}
		});
		
	}
	
	@Override
	public void onBackPressed()
	{
		// Here we manage the back stack of fragments.
		popFragment();
	}
	
	



	/**************** DERIVING METHODS FROM MainActivityHelper ****************************/
	@Override
	public void onLogoDisplayed()
	{
		// The logo screen hands over to the splash screen with fades instead of the default
		// slides.
		setFragment(FRAGMENT_SPLASH_SCREEN,  R.anim.alpha_fadein, R.anim.alpha_fadeout, R.anim.alpha_fadein, R.anim.alpha_fadein);
	}
	
	

	@Override
	public void onMainMenuPlaySingle()
	{
		setFragment(FRAGMENT_SELECTGAME);
	}
	
	@Override
	public void onShowCredits()
	{
		new CreditsPopup(this, findViewById(R.id.mainActivityFrameContainer));
	}
	
	@Override
	public void onInitGameType(int gameType)
	{
		// Practice games go straight to the Unity screen with the practice init string. Other
		// types show the setup screen and connect to Photon, after which room changes arrive
		// through onUpdateRoomList.
		ApplicationManager.gameDescriptor.initializeGame(gameType);
		
		if ( gameType != GameDescriptor.TYPE_PRACTICE )
		{
			setFragment(FRAGMENT_SETUPGAME);
			PhotonController.getInstance().connect(true);
		}
		else
		{
			Log.d(TAG, "PRACTICE GAME");
			ApplicationManager.gameDescriptor.setPracticeGameInitString();
			setFragment(FRAGMENT_UNITY_PLAYER);
		}
		
	}
	
	@Override
	public void onMainMenuProfileSelected()
	{
		setFragment(FRAGMENT_PROFILE);
	}
	
	@Override
	public void onProfileCancel()
	{
		popFragment();
	}

	@Override
	public void onSettingsPopup()
	{
		new SettingsPopup(this, findViewById(R.id.MainActivityContainer), this);
	}
	
	@Override
	public void onSelectGameCancel()
	{
		popFragment();
	}
	

	@Override
	public void onProfileSave(String userName, int headerId, int bodyId)
	{
		// The profile is saved before the refresh and the pop, so the main menu shows the new name
		// and avatar.
		ApplicationManager.playerDescriptor.set(userName, headerId, bodyId);
		updateUserProfileData();
		popFragment();
	}

	@Override
	public void onCancel()
	{
		// Forced so it also leaves screens that ignore back, such as the start-game screen.
		popFragment(true);
	}

	@Override
	public void onStartGame()
	{
		ApplicationManager.gameDescriptor.setGameInitString();
		// Set before disconnecting, because the disconnect callback with reason 0 reads this field
		// to switch to the Unity screen.
		m_forceNextFragmentOnDisconnect = FRAGMENT_UNITY_PLAYER;
		PhotonController.getInstance().disconnect(true);
	}

	@Override
	public void onGameResultClose()
	{
		popFragment(true);
	}

	@Override
	public void onGameFinished(String reason)
	{
		GameDescriptor descriptor = ApplicationManager.gameDescriptor;
		
		// The result screen appears only for the winner of a non-practice game that ended neither
		// by abandon nor by error. Every other ending is a forced pop, which disconnects and
		// returns to the main menu; for example, a non-practice game with reason abandon goes
		// straight to the main menu.
		if ( descriptor.gameType != GameDescriptor.TYPE_PRACTICE &&						/* If this is not a practice game */
				!descriptor.gameFinishReason.equalsIgnoreCase(GameDescriptor.FINISH_REASON_ABANDON) && /* and the user did not abandon */
				!descriptor.gameFinishReason.equalsIgnoreCase(GameDescriptor.FINISH_REASON_ERROR) )    /* and there was no ERROR */
		{
			if ( descriptor.gameResult == GameDescriptor.GAMERESULT_WINNER )
			{
				setFragment(FRAGMENT_GAMERESULT); 		/* we move to the game results. */
			}
			else
				popFragment(true);
		}
		else
			popFragment(true);		
	}
	
	/*
	 *  This message is sent when the unity player is initialized on the activity.
	 * (non-Javadoc)
	 * @see com.dalritix.arsoccer.MainActivityHelper#onUnityInitialized()
	 */
	@Override
	public void onUnityInitialized()
	{
		setFragment(FRAGMENT_MAINMENU);
	}

	@Override
	public void onUnityError(int errorId, String strLocalizedError)
	{
		// Any Unity error closes the activity, whatever its id.
		this.finish();
	}

	

	@Override
	public void onPointsAdded(int point)
	{
		// Points are added before the refresh so the top bar shows the new total.
		ApplicationManager.playerDescriptor.addPoints(point);
		updateUserProfileData();
	}

	@Override
	public void onNotEnoughCoins()
	{
		new StorePopup(this, findViewById(R.id.MainActivityContainer), this,
				Utilities.getLocalizedString(R.string.no_enough_coins));
	}

	
	@Override
	public void onDisconnected(int reason)
	{
		// Reason 0 completes a pending switch set by onStartGame, reason 2 returns to the main
		// menu, and every other reason is only logged.
		switch ( reason )
		{
		case 0:
			if ( m_forceNextFragmentOnDisconnect != FRAGMENT_NONE )
			{
				setFragment(m_forceNextFragmentOnDisconnect);
				// Cleared after use so a later disconnect with reason 0 does not repeat the
				// switch.
				m_forceNextFragmentOnDisconnect = FRAGMENT_NONE;
			}
			break;
		case 2:
			setFragment(FRAGMENT_MAINMENU);
			break;
		default:
			Log.d(TAG, "Disconnected to server due Timeout or Error");
			break;
		} 
	}
	
	/* (non-Javadoc)
	 * @see com.dalritix.arsoccer.MainActivityHelper#onUpdateRoomList()
	 */
	@Override
	public void onUpdateRoomList()
	{
		
		// Runs on the UI thread because it updates fragments; it branches on the controller state
		// values 1, 2 and 3, and any other state does nothing.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				PhotonController photonController = PhotonController.getInstance();
				switch( photonController.getState() )
				{
				
				case 1:
					// State 1 empties the list of room names.
					m_currentRoomListName.clear();
					break;

				case 2:
					// State 2 rebuilds m_currentRoomListName from the keys of the room map; a null
					// map keeps the previous list.
					TypedHashMap<String, RoomInfo> rooms = photonController.getClient().getRooms();
					if ( rooms != null )
					{
						m_currentRoomListName.clear();
						ArrayList<String> roomsStrings = new ArrayList<String>();
						
						for( Map.Entry<String, RoomInfo> room : rooms.entrySet() )
						{
							roomsStrings.add(room.getKey() + ": " + room.getValue().toString());
							m_currentRoomListName.add(room.getKey());
						}
					}
					break;
					
				case 3:
					TypedHashMap<Integer, Player> players = photonController.getClient().getCurrentRoom().getPlayers();
					if ( players != null )
					{
						ArrayList<String> playersStrings = new ArrayList<String>();
						// State 3 counts the players in the current room and passes the count to
						// the setup screen.
						int playersCounter = 0;
						
						for( Map.Entry<Integer, Player> player : players.entrySet() )
						{
							playersCounter ++;
							Log.d(TAG, "PLAYERS IN ARRAY: [" + player.getValue().getID() + "]" + player.getKey() + ":" + player.toString());
							
							playersStrings.add(player.toString());
						}
						
						updateActivePlayersInRoom(playersCounter);
						
						// When the room is full, the master client sends the teams
						if ( ApplicationManager.gameDescriptor.getMaxPlayersForGame() == playersCounter )
						{
							PhotonController controller = PhotonController.getInstance();
							// Every client sees the full room, but only the one whose client
							// reports amIMaster builds and sends the team string. For example,
							// with a maximum of 4 players and four counted, only the master sends.
							if ( controller.getClient().amIMaster() )
							{
								String teamGame = controller.getClient().sendPlayersAndTeams();
								controller.teamSet(teamGame);
							}
						}
					}
					break;
				}
			}
		});
	}

	@Override
	public void onTeamsSet(String teamSet)
	{
		// Parses the team lists and adds each known player to its team.
		PhotonController controller = PhotonController.getInstance();
		try
		{
			
			// Expects an object with integer arrays "HOME" and "VISITOR" holding player ids, such
			// as {"HOME":[1,3],"VISITOR":[2,4]}; ids that getPlayerWithId does not find are
			// skipped silently.
			JSONObject ob = new JSONObject(teamSet);
			
			JSONArray home = ob.getJSONArray("HOME");
			JSONArray visitors = ob.getJSONArray("VISITOR");
			
			int playerId = 0;
			Player p = null;
			
			for( int i = 0; i < home.length(); i++ )
			{
				playerId = home.getInt(i);
				p = controller.getPlayerWithId(playerId);
				if ( p != null )
					ApplicationManager.gameDescriptor.addPlayerToTeam(GameDescriptor.HOME, p);
			}
			
			for ( int i = 0; i < visitors.length(); i++ )
			{
				playerId = visitors.getInt(i);
				p = controller.getPlayerWithId(playerId);
				
				if ( p != null )
					ApplicationManager.gameDescriptor.addPlayerToTeam(GameDescriptor.VISITOR, p);
			}
			
			// The start-game screen is shown only after both team lists have been read without
			// error.
			setFragment(FRAGMENT_STARTGAME);
			
		} catch (Exception e)
		{
			// A missing key, a non-integer id or malformed JSON shows a generic error and forces a
			// return to the main menu.
			Utilities.alert(Utilities.getLocalizedString(R.string.error),Utilities.getLocalizedString(R.string.error_unknown));
			popFragment(true);
		}
	}

	/**
	 * On a timeout, we show an error popup and force a pop of the current fragment.
	 * 
	 * (non-Javadoc)
	 * @see com.dalritix.arsoccer.MainActivityHelper#onTimeout()
	 */
	@Override
	public void onTimeout()
	{
		Utilities.alert(Utilities.getLocalizedString(R.string.timeout),
				Utilities.getLocalizedString(R.string.error_timeout));
		
		// Forcing lets the pop also leave the start-game screen, which ignores an unforced back.
		popFragment(true);
	}
}
