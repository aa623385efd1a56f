package com.dravator.hearinghotspot;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevia.audiverobase.AVMainActivity;
import com.cyvevia.audiverobase.CyveviaMapActivity;
import com.cyvevia.audiverobase.CyveviaService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app-specific screen on top of the shared main activity, supplying views, sliding panels, the
 * ticker and service binding.
 */
public class MainActivity extends AVMainActivity
{
	private static final String VIEWTAG = "HearingHotspot View";	//used for logging only, of course

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(VIEWTAG, "At least we got here");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);					//sets the UI to the main screen

		// Has to run after setContentView, because the base class may look up views in the layout
		// that was just set.
		super.doPreCreateFunctions(savedInstanceState);			//do the starting default code in base class

		ImageButton playButton = (ImageButton)this.findViewById(R.id.play);
		// The button stays disabled until EnableDisablePlayButton(true) is called later.
		playButton.setEnabled(false);	//this button starts off until a channel apparently in use for first time

		enableExtras(true);		//  Enables the menu button

		ListView channelList = (ListView)this.findViewById(R.id.channelListView);  //get list control
		//create a custom array adapter, tell it what the resource items are, what the text item is, and get its values from the xml string array file
		channelAdapter = new ChannelArrayAdapter(this, R.layout.channel_item, R.id.description, getResources().getStringArray(R.array.default_channel_values));
		channelList.setAdapter(channelAdapter);  //set the ListView's adapter
		channelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  //make it so only one list item can be selected
		channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() //attach an on-click listener to deal with when user clicks on the list items
			{
		      @Override
		      public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		      {
		    	// Each list click or scroll refreshes functionClickedTime, which counts as user
		    	// activity.
		    	functionClickedTime = SystemClock.elapsedRealtime();  //log time of last function click
		    	view.setSelected(true);
		    	// MSG_CHANNEL_DIRECT means channel selection, and arg1 is the zero-based list
		    	// position, so the service has to use the same ordering as default_channel_values.
		    	sendServiceMessage(CyveviaService.MSG_CHANNEL_DIRECT, position, 0);  //tells the service you have selected a channel to listen to; code is location in list
		      }
			});
		channelList.setOnScrollListener(new AbsListView.OnScrollListener(){    //attach a scroll listener which just tells you when the ListView is being scrolled
			            @Override
			            public void onScrollStateChanged(AbsListView view, int scrollState) { //required overriden function
			            	//do nothing
			            }

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
					    	functionClickedTime = SystemClock.elapsedRealtime(); //log time of last function click
						}

			        });
		
		setNewTickerText(""); //this is the main text scroller on the front page, that says message. clear it to start with

		// Called after the list and ticker are set up, because the base class code here depends on
		// the UI already existing.
		super.doFinalCreateFunctions(savedInstanceState);	//do the code in base class that relies on UI being up, so can't be done above
		//log the SHA1 hash of the app's signing key(s)
		try {
	        PackageInfo info = getPackageManager().getPackageInfo(
	                "com.dravator.hearinghotspot", 
	                PackageManager.GET_SIGNATURES);
	        // Each signing certificate gets its own fresh digest, so every logged hash covers
	        // exactly one signature.
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA1");
	            md.update(signature.toByteArray());
	            Log.i(VIEWTAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
	            }
	    } catch (PackageManager.NameNotFoundException e) {

	    } catch (NoSuchAlgorithmException e) {

	    }
	}
	
	//locate and enable the UI menu button
	@Override
	public void enableExtras(boolean isOn)
	{
		ImageButton menuButton = (ImageButton)this.findViewById(R.id.menu);
		menuButton.setEnabled(isOn);
	}	
	
	//switch the icon of the Play button from play to stoppable
	@Override
	public void setPlayTextOrImage()
	{
		ImageButton playButton = (ImageButton)this.findViewById(R.id.play);
		playButton.setImageDrawable(getResources().getDrawable(R.drawable.listenselector));
	}

	//switch the icon of the Play button from stop to playable
	@Override
	public void setStopTextOrImage()
	{
		ImageButton playButton = (ImageButton)this.findViewById(R.id.play);
		playButton.setImageDrawable(getResources().getDrawable(R.drawable.stopselector));
	}
	
	//enable or disable the Play/Stop button
	@Override
	public void EnableDisablePlayButton(boolean isEnabled)
	{
		ImageButton playButton = (ImageButton)this.findViewById(R.id.play);
		playButton.setEnabled(isEnabled);
	}
	
	//figure out the sliding distances for the extras and channel panels the first time the window gets focus
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Views report zero height until layout has finished, so the distances are measured on the
		// first focus change and not in onCreate.
		if(firstTime)
		{
			//figure out where we ultimately want the bottom extras panel at the end of the animation
	        RelativeLayout rel = (RelativeLayout)findViewById(R.id.extrasWindowRelativeLayout);
	        int height  = rel.getHeight();
	        
	        // The total distance pushes the panel past the bottom bar, for example 300 px of panel
	        // plus 50 px of bar gives 350 px.
	        extrasSettingsDistance = height + (((ImageView)findViewById(R.id.bottomBar)).getHeight());  //add the height of the extras area to the height of the bottom bar
	        
	        //figure out where we ultimately want the channel panel at the end of the animation
	        rel = (RelativeLayout)findViewById(R.id.channelWindowRelativeLayout);
	        height  = rel.getHeight();
	        
	        channelSelectDistance = height + (((ImageView)findViewById(R.id.bottomBar)).getHeight()); //add the height of the channel selection panel to the height of the bottom bar
	        
	        firstTime = false; //don't do this code the next time you come here
	        
	      //start at zero in either case
	        slideExtrasScreen(0);
	        slideChannelScreen(0);
	    }
	}	
	
	//used to implement the slide of the UI settings menu up from the bottom on the main page
	@Override
	public void slideExtrasScreen(final int animationTime) 
	{
		functionClickedTime = SystemClock.elapsedRealtime(); //log clicked time
		// isAnimating stays true until the state flag has been toggled, which happens right away
		// on old devices and in onAnimationEnd on newer ones.
		isAnimating = true;
		RelativeLayout rel = (RelativeLayout)findViewById(R.id.extrasWindowRelativeLayout);  //find the layout
        // Before Honeycomb there is no ObjectAnimator, so the panel is moved at once by changing
        // its layout rules.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) //if "old" phone
        {	
        	//have to do this old school way using a layout parameter
        	RelativeLayout newRel = (RelativeLayout)findViewById(R.id.extrasWindowRelativeLayout);
        	RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);      
            if(extrasShowing)
            {
         	   newParams.addRule(RelativeLayout.BELOW, (R.id.bottomBar));
         	   newRel.setLayoutParams(newParams);
            }
            else
            {
            	newParams.addRule(RelativeLayout.BELOW, (R.id.topBar));
            	newParams.addRule(RelativeLayout.ABOVE, (R.id.bottomBar));
            	newRel.setLayoutParams(newParams); //reset the view's layout parameters to be below the top bar
            }
            //toggle the action for next time
            extrasShowing = extrasShowing?false:true;
    		isAnimating = false;
        }
        else //have at least Android 3.0, so use a ObjectAnimator
        {
	        // While extrasShowing is true, the panel moves down out of view by
	        // extrasSettingsDistance; when it is false, it moves back to 0.
	        final ObjectAnimator moveIt = ObjectAnimator.ofFloat(rel, "translationY", extrasShowing?extrasSettingsDistance:0);  //slide the object up or down, depending on value of extrasShowing boolean
	        moveIt.setDuration(animationTime); //how long the animation takes, in milliseconds
	        moveIt.addListener(new Animator.AnimatorListener()
	        	{  //define an animation listener. Want to do one thing...when animation ends....
					@Override
					public void onAnimationCancel(Animator animation) {;}	//do nothing
					@Override
					public void onAnimationEnd(Animator animation) {extrasShowing = extrasShowing?false:true; isAnimating = false;  //when the animation ends, toggle the extrasShowing boolean
					}	  //another overridden function
					@Override
					public void onAnimationRepeat(Animator animation) {;} //do nothing
					@Override
					public void onAnimationStart(Animator animation) {} //do nothing
	        	}
		 	 );
	        moveIt.start(); //start the animation, finally!
        }
	}
	   
	//as above, slides the channel selection screen up or down, depending on where it is now
	@Override
	public void slideChannelScreen(final int animationTime)
	{
		functionClickedTime = SystemClock.elapsedRealtime(); //log the click time
		isAnimating = true;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
        	RelativeLayout newRel = (RelativeLayout)findViewById(R.id.channelWindowRelativeLayout);
        	RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);      
            if(channelUp)
            {
         	   newParams.addRule(RelativeLayout.ALIGN_TOP, (R.id.bottomBar));
         	   newRel.setLayoutParams(newParams); 
            }
            else
            {
            	newParams.addRule(RelativeLayout.ALIGN_TOP, (R.id.topBar));
            	newParams.addRule(RelativeLayout.ABOVE, (R.id.bottomBar));
            	newRel.setLayoutParams(newParams); 
            }
            channelUp = channelUp?false:true;
    		isAnimating = false;
        }
        else
        {
		  // Posting to the UI thread lets callers on other threads start the animation, because
		  // animators and views belong to the UI thread.
		  MainActivity.this.runOnUiThread(new Runnable() {public void run(){
        	RelativeLayout rel = (RelativeLayout)findViewById(R.id.channelWindowRelativeLayout);   	 
            // While channelUp is true, the panel moves down out of view by channelSelectDistance;
            // when it is false, it moves back to 0.
            final ObjectAnimator moveIt = ObjectAnimator.ofFloat(rel, "translationY", channelUp?channelSelectDistance:0);       
            moveIt.setDuration(animationTime);
            moveIt.addListener(new Animator.AnimatorListener()
        	{  //define an animation listener. Want to do one thing...when animation ends
				@Override
				public void onAnimationCancel(Animator animation) {;}	//do nothing
				@Override
				public void onAnimationEnd(Animator animation) {channelUp = channelUp?false:true; isAnimating = false;  //when the animation ends, toggle the channelUp boolean
				}	  //another overridden function
				@Override
				public void onAnimationRepeat(Animator animation) {;} //do nothing
				@Override
				public void onAnimationStart(Animator animation) {} //do nothing
        	}
         );      
            moveIt.start(); //start the animation, finally
		  }
        });
        }
	}  	
	
	//Start the map activity with proper options
	@Override
	public void startMapActivity(Context thisContext)
	{
        Intent intent = new Intent(thisContext, CyveviaMapActivity.class);  
        // The map activity reads oem_parms to learn which OEM configuration this app uses.
        intent.putExtra("oem_parms", "oem=2");		//send a message to the Maps activity telling it that we are oem = 2
        startMapActivityWithIntent(intent);			//call the base class to actually do the activity start
	}
	
	//set the text in the app's middle ticker area on the main page
	@Override
	public void setNewTickerText(final String newText)
	{
		//the view has to be changed on the UI thread
		runOnUiThread(new Runnable() {public void run(){
			// A null argument clears the ticker instead of showing the text "null".
			TextView tickerView = (TextView)findViewById(R.id.mainTickerText);  //get the proper text-view to update
			if(newText != null)
			 tickerView.setText(newText);
			else
			 tickerView.setText("");
			 
			// Setup the scrolling of the Ticker text
			setScrollingText( tickerView );
		}});
	}
	
	//Setup the scrolling of the ticker text across the full screen width
	public void setScrollingText(TextView curTextView){
		// Need the start off screen and then scroll all the way off
		Context c = curTextView.getContext();
		Animation mAnimation = null;
		
		// Calling measure(0, 0) measures the text at its natural width, so w is the full text
		// length even when the view is narrower.
		curTextView.measure(0, 0);       
		float w = curTextView.getMeasuredWidth();
		float right = ((Activity) c).getWindowManager().getDefaultDisplay().getWidth();
		// The text starts just past the right edge and ends once it has moved its own width past
		// the left edge, for example from 480 to -900 on a 480 px screen with 900 px of text.
		mAnimation = new TranslateAnimation( right,  -w , 0.0f, 0.0f);  

        // Every pass takes 15 seconds no matter how long the text is, so longer text scrolls
        // faster.
        mAnimation.setDuration( 15000);
        mAnimation.setRepeatMode( Animation.RESTART);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setInterpolator(new LinearInterpolator());
        curTextView.setAnimation( mAnimation);
	}
	
	//actually bind to the Cyvevia background service for the app
	@Override
	public void doBindService()
	{
        Intent intent = new Intent(this, HearingHotspotService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	//if already bound to the service, unbind
	@Override
	public void doUnbindService(){
	    if (isBound) {
	        // If we have received the service, and registered with it, then now is the time to unregister.
	        if (cyveviaService != null) {
	            try {
	                // MSG_UNREGISTER_CLIENT unregisters this client, and replyTo names the messenger that
	                // the service must remove.
	                Message msg = Message.obtain(null, CyveviaService.MSG_UNREGISTER_CLIENT);	//unregister-client message
	                msg.replyTo = mMessenger;
	                cyveviaService.send(msg);
	            } catch (RemoteException e) {
	                // There is nothing special we need to do if the service has crashed.
	            }
	        }
	        // Detach our existing connection.
	        unbindService(serviceConnection);
	        // Clearing the flag prevents a second unbindService call, which would throw for a
	        // connection that is no longer registered.
	        isBound = false;
	    }
	}	
	
}
