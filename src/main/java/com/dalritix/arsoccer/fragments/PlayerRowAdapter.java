/*
 * Lists one team's players, reading them from ApplicationManager.gameDescriptor by listType on
 * every call. Rows alternate between a left and a right layout for that team and show the name and
 * score taken from the Player and its custom properties. The local player's avatar is a bitmap
 * already held in memory, while every other avatar is downloaded by id at the placeholder's size.
 * Each bind replays a slide-in animation and indents the row by its position, on the side that
 * matches the team.
 */
package com.dalritix.arsoccer.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.utils.ImageDownloader;
import com.dalritix.arsoccer.utils.Utilities;

import de.exitgames.api.loadbalancing.Player;

public class PlayerRowAdapter extends BaseAdapter {

	private static final String IMAGE_CACHE_DIR = "images";
	public static final String LIST_HOME = "TEAM_LOCAL";
	public static final String LIST_VISITOR = "TEAM_VISITING";
	/**
	 * Selects the team list and also the row layouts, animation direction and padding side; a
	 * value other than LIST_HOME is treated as visitor.
	 */
	public String listType = LIST_HOME;
	private final ImageDownloader imageDownloader = new ImageDownloader();
    /**
     * One twenty-fourth of the screen width, per row position; on a 1080 px wide screen this is 45
     * px.
     */
    private final int indentStep = Utilities.getScreenSize().x/24;
    private Animation rightInFull;
    private Animation leftInFull;
    
    /**
     * Width in pixels of the placeholder avatar drawable, sent as the size in each avatar request.
     */
    int avatarSize;
	private Activity m_activity;

    public PlayerRowAdapter(Activity a) {
    	m_activity = a;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The placeholder is decoded only to read its width, using a 16 KB scratch buffer.
		options.inTempStorage = new byte[16 * 1024];
		options.inPurgeable = true;
		Bitmap b = BitmapFactory.decodeResource(a.getResources(), R.drawable.no_avatar_profile, options);
		avatarSize = b.getWidth();
		leftInFull = AnimationUtils.loadAnimation(ApplicationManager.getContext(), R.anim.playerslist_push_leftin_full);
		rightInFull = AnimationUtils.loadAnimation(ApplicationManager.getContext(), R.anim.playerslist_push_rightin_full);    	
    }

    public int getCount() {
    	int result = 0;
    	try {
    		result = ApplicationManager.gameDescriptor.getPlayersForTeam(listType).size();
    	} catch (Exception e) {}
    	return result;
    }

    public Object getItem(int position) {    	
        return ApplicationManager.gameDescriptor.getPlayersForTeam(listType).get(position);
    }

    public long getItemId(int position) {
        // Row ids are the players' IDs.
        return ApplicationManager.gameDescriptor.getPlayersForTeam(listType).get(position).getID();
    }

    // Odd and even rows use different layouts, so each is a view type of its own.
    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position) {
        return position % 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        int resID;
        
        // Odd positions get the right-hand layout and even ones the left. A recycled convertView
        // comes from a position of the same view type, so its layout fits.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (listType == PlayerRowAdapter.LIST_HOME) {
            	resID = position % 2 == 1 ? R.layout.setup_row_home_right_layout : R.layout.setup_row_home_left_layout;
            } else {
            	resID = position % 2 == 1 ? R.layout.setup_row_visitor_right_layout : R.layout.setup_row_visitor_left_layout;
            }
            v = inflater.inflate(resID, null);
        }

        TextView textView = (TextView)v.findViewById(R.id.txtUserName);
        TextView scoreView = (TextView)v.findViewById(R.id.scoreTextView);
        
        Player p = (Player)getItem(position);

        String playerName = p.getName();
		// The ssid custom property is the id used in the avatar request.
		String playerId = (String)p.m_customProperties.get("ssid");
        // Falls back to the playerName custom property when the Player has no name, and the score
        // falls back to "0".
        if (playerName == null) {
            playerName = (String)(p.m_customProperties.get("playerName"));
        }
        String playerScore = (String)(p.m_customProperties.get("playerScore"));
        if (playerScore == null) {
            playerScore = "0";
        }

        // Names over 12 characters are cut to 9 plus "...", so a 15-character name shows as 12
        // characters.
        if (playerName != null && playerName.length() > 12) {
            playerName = playerName.substring(0,9) + "...";
        }
        
        boolean isLocal = p.m_isLocal;
        
        textView.setText(playerName);
        scoreView.setText(playerScore);
        
	    if (!isLocal) {
	    	// A row recycled from the local player loses the local ring.
	    	((ImageView)v.findViewById(R.id.imgUserRingAvatar)).setImageDrawable(null);
	    	StringBuilder sbAvatarURL = new StringBuilder();
	    	sbAvatarURL.append("http://arsoccer.example/avatars/?cmd=GET&s=").
	    		append(avatarSize).
	    		append("&id=").
	    		append(playerId);
	    	imageDownloader.download(sbAvatarURL.toString(), (ImageView)v.findViewById(R.id.imgUserAvatar));
	    } else {
		    ImageView avatar = (ImageView)v.findViewById(R.id.imgUserAvatar);
		    // The local player's avatar needs no download.
		    avatar.setImageBitmap(ApplicationManager.playerDescriptor.playerAvatar);
		    ImageView theRing = (ImageView)v.findViewById(R.id.imgUserRingAvatar);
		    // The ring is decoded from resources on every bind of the local row.
		    theRing.setImageBitmap(BitmapFactory.decodeResource(ApplicationManager.getContext().getResources(), R.drawable.select_avatar_ring_local));
	    }
        
        // Clearing first restarts the slide-in on recycled rows; home rows use leftInFull and are
        // padded on the right, visitor rows the reverse.
        v.clearAnimation();
        // Grows with position: at 45 px per step, position 3 gets 135 px.
        int basePadding = indentStep * position;
        if (listType == LIST_HOME) {
        	v.startAnimation(leftInFull);
        	v.setPadding(0, 0, basePadding, 0);        	     
        } else {
        	v.startAnimation(rightInFull);
        	v.setPadding(basePadding, 0, 0, 0);        	        
        }
        return v;
    }
}
