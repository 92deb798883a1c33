/*
 * Embeds the shared Unity player in this fragment's layout and uses a package-private
 * SharedPreferences file as the channel to it. onCreateView reads the match, player and field
 * setup strings. On first use it creates the player and the QCAR shared activity, and attaches the
 * view from the initializer callback; later views only reattach the existing player.
 * addViewToLayout moves the player into the container, resumes it and starts a thread that polls
 * MATCH_STATUS and MATCH_COMMAND every 500 ms, while startUnity writes the setup keys after one
 * second. processUnityCommand parses each message: a finished match goes to the game descriptor,
 * and a quit or unparsable message stops the poll, after which finishThis pauses Unity, removes
 * the view and tells the host activity.
 */
package com.dalritix.arsoccer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qualcomm.QCARUnityPlayer.QCARPlayerSharedActivity;
import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FragmentUnityContainer extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Setup strings read from the game descriptor in onCreateView and written to preferences by
	 * startUnity's timer.
	 */
	private String gameInit;
	private String playerInit;
	private String fieldInit;
	/**
	 * Root view inflated in onCreateView; addViewToLayout finds the unity_container frame in it.
	 */
	private View v;
	boolean initUnity = false;
	// The thread that polls the keys Unity writes; it stops when the fragment leaves its activity.
	private Thread pollThread;
    
	/**
	 * The same preferences file carries the setup keys to Unity and brings MATCH_STATUS and
	 * MATCH_COMMAND back.
	 */
	final SharedPreferences sharedPref;
	
	/**
	 * The host activity implements this; onAttach picks it up and finishThis passes it the raw
	 * message that ended the game.
	 */
	public interface UnityContainerListener {
		void onGameFinished(String finishReason);
	}
	
	public FragmentUnityContainer() {
		// The constructor runs before the fragment has an activity, so the preferences come from
		// ApplicationManager's context.
		sharedPref = ApplicationManager.getContext().getSharedPreferences(ApplicationManager.getContext().getPackageName(), Context.MODE_PRIVATE);
	}

	private UnityContainerListener m_listener = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_unity_container, null);
        
        gameInit = ApplicationManager.gameDescriptor.getGameInitString();
        playerInit = ApplicationManager.gameDescriptor.getPlayerInitString();
        fieldInit = ApplicationManager.gameDescriptor.getFieldPropertiesString();
        
        Log.d("ARSoccerWC", "MATCH_PROPERTIES:" + gameInit);
        Log.d("ARSoccerWC", "PLAYER_PROPERTIES:" + playerInit);
        
        // The player and the QCAR activity are kept in ApplicationManager, so they are created
        // once and reused by every later view of this fragment.
        if (ApplicationManager.unityPlayer == null) {
        	ApplicationManager.unityPlayer = new UnityPlayer(getActivity());
	        // gles_mode defaults to 1 when Unity's settings lack it; the same mode goes to QCAR
	        // and to init.
	        int mode = ApplicationManager.unityPlayer.getSettings ().getInt ("gles_mode", 1);
	        ApplicationManager.qcarSharedActivity = new QCARPlayerSharedActivity();
			ApplicationManager.qcarSharedActivity.onCreate(getActivity(), mode, new QCARPlayerSharedActivity.IUnityInitializer() {
				@Override
				public void InitializeUnity() {
					ApplicationManager.unityPlayer.init(mode, false);
					// The view is attached only after init has run inside the callback.
					addViewToLayout(v);
				}
			});
        } else {
        	addViewToLayout(v);
        }

    	return v;
    }
    
    public void onAttach (Activity activity) {
		super.onAttach(activity);
    	// A host that doesn't implement the listener leaves m_listener null.
    	if (activity instanceof UnityContainerListener) {
    		m_listener = (UnityContainerListener)activity;
    	}
	}

    @Override
    public void onResume() {
		super.onResume();
		ApplicationManager.qcarSharedActivity.onResume();
		ApplicationManager.unityPlayer.resume();
    }
    
    @Override
    public void onPause() {
		super.onPause();
		// Pause Unity and QCAR off the UI thread.
		Thread t = new Thread(new Runnable() {
		    public void run() {
		            ApplicationManager.unityPlayer.pause();
				ApplicationManager.qcarSharedActivity.onPause();
		    }
		});
		t.start();	
	}
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	UnityPlayer.UnitySendMessage("UnityAndroidFileBridge", "Restart", "");
    	// A view made again later starts its own poll, so this one ends.
    	if (pollThread != null) pollThread.interrupt();
    }
    
    private void startUnity() {
    	// Writes the preferences that Unity reads on start, after a short delay.
    	Timer t = new Timer();
    	t.schedule(new TimerTask() {
			
			@Override
			public void run() {
		        SharedPreferences.Editor editor = sharedPref.edit();
		        editor.putString("PLAYER_PROPERTIES", playerInit);
		        editor.putString("MATCH_PROPERTIES", gameInit);
		        editor.putString("FIELD_PROPERTIES", fieldInit);
		        editor.commit();
		        // Cancelling inside the task ends the timer's thread after its single run.
		        t.cancel();
			}
		}, 1000);
    	
    	// These resume calls run at once, a second before the keys are written.
    	ApplicationManager.qcarSharedActivity.onResume();
    	ApplicationManager.unityPlayer.resume();
    }
    
    /**
     * finishThis calls this from a Timer thread, so the removal is posted to the UI thread; the v
     * argument is not read, and the player is taken from whatever FrameLayout holds it.
     */
    private void removeViewFromLayout(final View v) {
		getActivity().runOnUiThread(new Runnable() {
		    public void run() {
		    	if (ApplicationManager.unityPlayer.getParent() != null) {
		    		if (ApplicationManager.unityPlayer.getParent() instanceof FrameLayout) {
		    			if (ApplicationManager.unityPlayer.getParent() != null)
		    				((FrameLayout)ApplicationManager.unityPlayer.getParent()).removeView(ApplicationManager.unityPlayer);	
		    		}
		    	}
		    }
		});    	
    }
    
    private void addViewToLayout(View v) {
    	// With v null the fragment's current view is searched instead; the lookup happens on the
    	// calling thread, before the posted work.
    	final FrameLayout container = (FrameLayout)(v == null ? getView() : v).findViewById(R.id.unity_container);
		getActivity().runOnUiThread(new Runnable() {
		    public void run() {
		    	// An Android view can have only one parent, so the player is removed from any
		    	// earlier FrameLayout first; adding a view that still has a parent throws.
		    	if (ApplicationManager.unityPlayer.getParent() != null) {
		    		if (ApplicationManager.unityPlayer.getParent() instanceof FrameLayout) {
		    			if (ApplicationManager.unityPlayer.getParent() != null)
		    				((FrameLayout)ApplicationManager.unityPlayer.getParent()).removeView(ApplicationManager.unityPlayer);	
		    		}
		    	}
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// Index 0 places the player beneath any other children of the container.
				container.addView(ApplicationManager.unityPlayer, 0, lp);
				ApplicationManager.qcarSharedActivity.onResume();
				ApplicationManager.unityPlayer.windowFocusChanged(true);
				ApplicationManager.unityPlayer.resume();
				waitForQuit();
		    }
		});
		// From the UI thread the Runnable above has already run; from another thread it may still
		// be queued when this starts.
		startUnity(); 	
    }
    
    private void waitForQuit() {
    	sharedPref.registerOnSharedPreferenceChangeListener(this);
        // Both keys are cleared before polling so a message left from an earlier game isn't
        // handled again.
        SharedPreferences.Editor ed = sharedPref.edit();
    	ed.putString("MATCH_STATUS", "");
    	ed.putString("MATCH_COMMAND", "");
    	ed.commit();
    			
		pollThread = new Thread() {
		    public void run() {
		        boolean run = true;
		        while (run) {
		            try {
		                // A message is seen up to 500 ms after it is written, and an interrupt
		                // from onDetach during the sleep throws and ends the loop through the
		                // catch.
		                Thread.sleep(500);
		                String unityResult = sharedPref.getString("MATCH_STATUS", "");
		                String unityCommand = sharedPref.getString("MATCH_COMMAND", ""); 
		                // MATCH_STATUS wins when both keys are set; the command is handled on a
		                // later pass. Each key is cleared after handling, even when it ends the
		                // loop, so nothing is handled twice.
		                if (!unityResult.equalsIgnoreCase("")) {
		                	Log.d("ARSoccerWC", "MATCH_STATUS:" + unityResult);
		                	run = processUnityCommand(unityResult);
		            		SharedPreferences.Editor e = sharedPref.edit();
		                	e.putString("MATCH_STATUS", "");
		                	e.commit();
		                } else if (!unityCommand.equalsIgnoreCase("")) {
		                	Log.d("ARSoccerWC", "MATCH_COMMAND:" + unityCommand);
		                	run = processUnityCommand(unityCommand);
		            		SharedPreferences.Editor e = sharedPref.edit();
		                	e.putString("MATCH_COMMAND", "");
		                	e.commit();		                	
		                }
		            } catch(Exception e) {
		            	Log.e("ARSoccerWC", "LA CAGADA");
		            	run = false;
		            }
		        }
		    }
		};
		pollThread.start();    	
    }
    
    public void requestQuitGame() {
    	UnityPlayer.UnitySendMessage("GameManager", "requestExitGame", "");
    }
    
    /**
     * Returns whether polling should go on. A JSON object with STATUS MATCH_FINISHED goes whole to
     * gameFinished and returns true; COMMAND "quit" matches case-insensitively and returns false
     * through finishThis; text that isn't JSON throws and also finishes, with that text as the
     * reason; null or empty returns true.
     */
    private boolean processUnityCommand(String unityCommand) {
    	Log.d("ARSoccerWC", "PROCESS UNITY COMMAND:" + unityCommand);
    	try {
    		if (unityCommand != null && !unityCommand.isEmpty()) {
    			JSONObject resultObject = new JSONObject(unityCommand);
    			if (resultObject.has("STATUS") && resultObject.getString("STATUS").equalsIgnoreCase("MATCH_FINISHED")) {
    				ApplicationManager.gameDescriptor.gameFinished(resultObject);
    			} else if (resultObject.has("COMMAND") && resultObject.getString("COMMAND").equalsIgnoreCase("QUIT")) {
    		    	return finishThis(unityCommand);
    			}
    		}
	    	return true;
    	} catch (Exception e) {
    		Log.d("ARSoccerWC", "SALIENDO POR " + e.getLocalizedMessage());
    		return finishThis(unityCommand);	    		
    	}
    }

	/**
	 * Always returns false, so the poll stops at once, while the pause, the view removal and the
	 * listener call happen 100 ms later on a Timer thread.
	 */
	private boolean finishThis(final String finishReason) {
    	Timer t1 = new Timer();
    	t1.schedule(new TimerTask() {
			
			@Override
			public void run() {
		        ApplicationManager.qcarSharedActivity.onPause();
		        ApplicationManager.unityPlayer.pause();
		        // Without a listener Unity is paused but its view stays in the layout.
		        if (m_listener != null) {
		        	removeViewFromLayout(v);
		        	m_listener.onGameFinished(finishReason);
		        }
		        t1.cancel();
			}
		}, 100);
    	
    	return false;    	
	}
	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
}
