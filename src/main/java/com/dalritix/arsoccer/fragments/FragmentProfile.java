/*
 * Lets the player edit their profile: a name, an avatar photo, and a hair and body choice that
 * each cycle through 1..3. onCreateView fills the form from ApplicationManager.playerDescriptor,
 * and onResume shows the stored avatar or a placeholder. Clicks go to the hosting activity through
 * ProfileListener: take a picture, cancel, or save with the trimmed name and both choice ids.
 */
package com.dalritix.arsoccer.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalritix.arsoccer.ApplicationManager;
import com.dalritix.arsoccer.R;
import com.dalritix.arsoccer.utils.Utilities;

public class FragmentProfile extends Fragment implements View.OnClickListener
{
    private final String TAG = "ARSoccerWC";
    ImageView bodyView;
    ImageView hairView;
    /**
     * Current hair choice, kept within 1..maxHair. It starts from the stored descriptor value,
     * with 0 read as 1.
     */
    int actualHair;
    int actualBody;
    final int maxHair = 3;
    final int maxBody = 3;
    ImageButton prevHair;
    ImageButton nextHair;
    ImageButton prevBody;
    ImageButton nextBody;
    ImageView faceView;
    ImageButton cameraButton;
    EditText userName;
    Button cancelBtn;
    Button saveBtn;
    /**
     * Hosting activity, set in onAttach only when it implements ProfileListener and left null
     * otherwise. The camera branch checks for null.
     */
    private ProfileListener     m_listener;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_profile_main, null);
        
        actualHair = 1;
        actualBody = 1;
        
        faceView    = (ImageView)rootView.findViewById(R.id.avatarImage);
        
        cameraButton = (ImageButton) rootView.findViewById(R.id.cameraBtn);
        userName    = (EditText) rootView.findViewById(R.id.userName);
        
        cancelBtn = (Button)rootView.findViewById(R.id.cancelBtn);
        saveBtn =(Button)rootView.findViewById(R.id.saveBtn);
        cancelBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        
        // The form is prefilled from the shared player descriptor, so reopening the screen shows
        // the stored name and choices.
        userName.setText(ApplicationManager.playerDescriptor.playerName);
        
        actualHair  = ApplicationManager.playerDescriptor.hairId;
        actualBody  = ApplicationManager.playerDescriptor.bodyId;
        
        // A stored id of 0 becomes 1, so the first option is shown. For example, hairId 0 gives
        // actualHair 1, while hairId 2 stays 2.
        actualHair  = actualHair == 0?1:actualHair;
        actualBody  = actualBody == 0?1:actualBody;
        
        return rootView;
    }
    
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        if (activity instanceof ProfileListener) 
        {
            m_listener = (ProfileListener) activity;
        }
    }
    
    @Override
    public void onDetach() 
    {
        super.onDetach();
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        // This runs on every resume, so an avatar set on the descriptor while the screen was away
        // is shown when it returns. Without one, the select_avatar placeholder is used.
        if(ApplicationManager.playerDescriptor.playerAvatar != null )
        {
            processAvatarImage(ApplicationManager.playerDescriptor.playerAvatar);
        }
        else 
        {
            faceView.setImageDrawable(Utilities.getDrawable(R.drawable.select_avatar));
        }
        updateElements();
    }
    
    
    /**
     * Steps the hair choice by direction (1 or -1) and wraps around 1..maxHair. From 3, +1 gives
     * 4, which is above 3, so it becomes 1. From 1, -1 gives 0, so it becomes 3. Returns the new
     * value.
     */
    private int moveHair(int direction)
    {
        actualHair += direction; // 1 or -1
        
        if(direction == -1 &&  actualHair <= 0)
            actualHair = maxHair;
        else if (direction == 1 &&  actualHair > maxHair)
            actualHair = 1;
        
        updateElements();
        return actualHair;
    }

    /**
     * Uses the same wrapping as moveHair for the body choice within 1..maxBody.
     */
    private int moveBody(int direction)
    {
        actualBody += direction; // 1 or -1
        
        if(direction == -1 && actualBody <= 0)
            actualBody = maxBody;
        else if (direction == 1 && actualBody > maxBody)
            actualBody = 1;
        
        updateElements();
    
        return actualBody;
    }
    
    private void updateElements()
    {
    }
    
    @Override
    public void onClick(View v)
    {
        // Buttons are matched by identity against the stored view fields, and the first match
        // handles the click.
        if(v == prevHair)
        {
            moveHair(-1);
        }
        else if(v == nextHair)
        {
            moveHair(1);
        }
        else if(v == prevBody)
        {
            moveBody(-1);
        }
        else if(v == nextBody)
        {
            moveBody(1);
        }
        
        else if(v == cameraButton)
        {
            if(m_listener != null)
            {
                m_listener.onTakePicture();
            }
        }
        
        else if(v == cancelBtn)
        {
            m_listener.onProfileCancel();
        }
        else if(v == saveBtn)
        {
            //trim and validate
            if(validateProfile()) 
            {
                // The name is trimmed again here because validateProfile only checks the trimmed
                // text and does not return it.
                m_listener.onProfileSave(userName.getEditableText().toString().trim(), actualHair, actualBody);    
            }
        }
    }
    
    /**
     * Returns true only when the name has at least one character left after trimming. For an empty
     * or all-space name it shows the error_name toast and returns false, so nothing is saved.
     */
    private boolean validateProfile()
    {   
        String strName  = userName.getEditableText().toString();
        //trim
        strName         = strName.trim();
        boolean isValid = false;
        if(strName.length() == 0)
        {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_name), Toast.LENGTH_SHORT).show();
        }
        isValid = strName.length() > 0?true:false;
        return isValid;
    }
    
    /**
     * Public so the host can push a new avatar bitmap straight into the face view.
     */
    public void processAvatarImage(Bitmap image)
    {
        faceView.setImageBitmap(image);
    }
    
    public interface ProfileListener 
    {
        void onProfileSave(String userName, int hairId, int bodyId);
        void onProfileCancel();
        void onTakePicture();
    }
}
