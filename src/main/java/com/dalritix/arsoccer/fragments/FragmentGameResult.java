/*
 * Shows the end-of-game screen. It holds the player's avatar, a trophy animation, two rotating
 * images, and a coin total that counts up from the points held before this game to the current
 * total. A Timer drives the counter: each background tick updates the shared fields and posts the
 * new value to the UI thread with a cash sound. The close button reports to the host activity
 * through GameResultListener. The share path writes the splash logo to a cache file and opens a
 * chooser limited to matching apps, but the share button is hidden when the view is built.
 */
package com.dalritix.arsoccer.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.game.GameDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FragmentGameResult extends Fragment {
    /**
     * The host activity implements this to learn that the user closed the result screen.
     */
    public interface GameResultListener {
    	void onGameResultClose();
    }
	private View _view;
    private GameResultListener m_listener;

    ImageView betSpinImageView;

    ImageView betSpinFairyDust ;

    private Vector<ImageView>	coins = new Vector<ImageView>();

    /**
     * maxCoins is the player's current total. actualCoins is the value shown, written by timer
     * ticks and read on the UI thread.
     */
    int maxCoins;
    int coinsDelta;
    int actualCoins;
    Timer t;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_game_result, null);
        _view = view;
        Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
        Button shareBtn = (Button) view.findViewById(R.id.shareBtn);
        shareBtn.setVisibility(View.GONE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // If the host does not implement the listener, the close button does nothing.
                if (m_listener != null) m_listener.onGameResultClose();
            }
        } );

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareIntent();
            }
        });

        betSpinImageView = (ImageView) view.findViewById(R.id.betSpinImageView);
        betSpinFairyDust = (ImageView) view.findViewById(R.id.betFairyDustImageView);

        ImageView avatarImage = (ImageView)view.findViewById(R.id.avatarImageView);
        avatarImage.setImageBitmap(ApplicationManager.playerDescriptor.playerAvatar);

        final ImageView trophyView = (ImageView)view.findViewById(R.id.trophyImageView);

        GameDescriptor gameDescriptor = ApplicationManager.gameDescriptor;

        maxCoins = ApplicationManager.playerDescriptor.points;
        // The count starts from the total before this game's winnings. For example, points 130 and
        // wonPoints 60 give a start of 70 and a step of 5, which reaches 130 after 12 ticks, about
        // 3 s.
        actualCoins = maxCoins-gameDescriptor.wonPoints;
        // Step at least one coin per tick so the counter always reaches maxCoins
        coinsDelta = Math.max(1, (maxCoins - actualCoins) / 12);
        TextView totalCoins = (TextView)view.findViewById(R.id.totalCoins);
        totalCoins.setText ( String.valueOf(actualCoins) );

        trophyView.startAnimation(AnimationUtils.loadAnimation(ApplicationManager.getContext(),R.anim.scale_in_slow));
        // TimerTask runs on a background thread, first after 250 ms and then every 250 ms. It is
        // cancelled once the count reaches maxCoins, or when the screen's view is destroyed.
        t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                updateCoinsCounter();
            }
        }, 250,250);


        return view;
	}

    @Override
    public void onResume() {
        super.onResume();
        // The spin animations restart on every resume because onPause clears them.
        betSpinImageView.startAnimation(AnimationUtils.loadAnimation(ApplicationManager.getContext(),R.anim.rotate_indefinitely_ccw));
        betSpinFairyDust.startAnimation(AnimationUtils.loadAnimation(ApplicationManager.getContext(),R.anim.rotate_indefinitely_cw_fast));
    }
    @Override
    public void onPause() {
        super.onPause();
        betSpinImageView.clearAnimation();
        betSpinFairyDust.clearAnimation();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticks so that no update runs against a destroyed view.
        t.cancel();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof GameResultListener)
        	m_listener = (GameResultListener) activity;
    }

    /**
     * Runs on the Timer thread. Only the TextView change and the sound are sent to the UI thread.
     */
    private void updateCoinsCounter() {
        actualCoins += coinsDelta;
        // The clamp keeps the last step from showing more than maxCoins. With wonPoints 0, the
        // first tick overshoots, clamps and stops the timer at once.
        if (actualCoins >= maxCoins) {
            actualCoins = maxCoins;
            t.cancel();
        }
        // The Runnable reads actualCoins when it runs, not when it is posted, and every tick plays
        // the cash sound.
        ApplicationManager.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView totalCoins = (TextView)_view.findViewById(R.id.totalCoins);
                totalCoins.setText ( String.valueOf(actualCoins) );
                ApplicationManager.playEffect(R.raw.cash);
            }
        });
    }

    private File getLogoFilePath(){
        File f = null;
        try {
            File cacheDir = ApplicationManager.getContext().getCacheDir();
            // The file gets a generated name in the app cache directory. If creating or writing
            // fails, the exception is printed and the method returns what it has, which is null if
            // no file was created.
            f = File.createTempFile("logo", "png", cacheDir);

            // Write the splash logo as PNG into the temp file
            Bitmap bitmap = BitmapFactory.decodeResource(ApplicationManager.getCurrentActivity().getResources(), R.drawable.splash_logo);
            FileOutputStream fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
            fos.flush();
            fos.close();
        }  catch  (Exception ex ) {
            ex.printStackTrace();
        }
        return f;
    }
    private void onShareIntent() {
        ApplicationManager.getCurrentActivity().getResources();

        File logo = getLogoFilePath();
        // Only apps whose package or activity name contains "com" are offered.
        share("com",logo,"This is a test message");
    }
    void share(String nameApp, File imageFile, String message) {
        try {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Uri uri = Uri.fromFile(imageFile);
            if (imageFile.canRead())
                Log.d("ARSoccerWC","******** CAN READ **********["+imageFile.length()+"]");

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            // Finds every activity that accepts an image/png ACTION_SEND. Each match gets its own
            // intent, bound to that package and carrying the subject, text and image.
            List<ResolveInfo> resInfo = ApplicationManager.getCurrentActivity().getPackageManager().queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.setType("image/png"); // put here your mime type

                    if (info.activityInfo.packageName.toLowerCase().contains(nameApp) || info.activityInfo.name.toLowerCase().contains(nameApp)) {
                        targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Sample Photo");
                        targetedShare.putExtra(Intent.EXTRA_TEXT, message);
                        targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShareIntents.add(targetedShare);
                    }
                }
                // The first matching intent becomes the chooser's main target, and the rest are
                // added as extra choices. With no match, remove(0) throws, the catch below logs
                // it, and no chooser opens.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            }

        } catch (Exception e) {
            Log.v("VM", "Exception while sending image on" + nameApp + " " + e.getMessage());
        }
    }
    void share(String nameApp, String imagePath, String message) {
        // Wraps the path in a File and shares it the same way.
        share(nameApp,new File(imagePath),message);
    }

}
