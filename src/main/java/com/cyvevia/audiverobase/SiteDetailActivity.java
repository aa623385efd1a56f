/*
 * Shows one site's details, passed in through the launching Intent's extras: a header with the
 * name, first address line, city/state/zip and a category icon, followed by two lists. The first
 * list, backed by FirstSectionAdapter, always has three rows (directions, call, website), and the
 * click listener in setUpListViews handles those positions by opening a maps URL, placing a phone
 * call or opening a web page. The second list, backed by SecondSectionAdapter, shows one row per
 * set bit in the amenities mask. Placing a call may first need the CALL_PHONE permission; the
 * pending call Intent waits in savedPhoneIntent until onRequestPermissionsResult reports a grant.
 */
package com.cyvevia.audiverobase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravator.audiverobase.R;

public class SiteDetailActivity extends Activity 
{
	/**
	 * Reference to the activity for use inside the anonymous click listener, where this means the
	 * listener; the permission check and the permission request both need an Activity.
	 */
	final Activity activity = this;

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so the
	 * result is known to belong to a pending call.
	 */
	private static final int MAKE_PHONE_CALL = 115;

	/**
	 * Header icons indexed by the CATEGORY extra; there are seven entries, so only categories 0
	 * through 6 get an icon.
	 */
	static final int detailImages [] =
	{
		R.drawable.bar_big_white,
		R.drawable.restaurant_big_white,
		R.drawable.casino_big_white,
		R.drawable.healthclub_big_white,
		R.drawable.entertainment_big_white,
		R.drawable.church_big_white,
		R.drawable.other_big_white
	};
	
	/**
	 * Indexed by amenity bit number, in parallel with CyveviaMapActivity.amenityImages.
	 */
	static final int amenityStrings [] =
	{
		R.string.amenity0_string,
		R.string.amenity1_string,
		R.string.amenity2_string,
		R.string.amenity3_string,
		R.string.amenity4_string,
		R.string.amenity5_string,
		R.string.amenity6_string,
		R.string.amenity7_string,
		R.string.amenity8_string,
		R.string.amenity9_string,
		R.string.amenity10_string
	};
	
	/**
	 * Filled from the Intent extras in onCreate; phone and website must be non-null, because both
	 * the first adapter and the click handler call length() on them, and an empty string means
	 * none.
	 */
	String name, address1, address2, address3, city, state, zip, phone, website;
	int category, amenities;
	/**
	 * Source and destination coordinates, used only to build the directions URL.
	 */
	double latitude_src, longitude_src, latitude_dest, longitude_dest;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Each getExtras() call assumes the launching Intent carries a Bundle; a missing string
        // key yields null, a missing int yields 0 and a missing double yields 0.0.
        name = getIntent().getExtras().getString("NAME");
        address1 = getIntent().getExtras().getString("ADDRESS1");
        address2 = getIntent().getExtras().getString("ADDRESS2");
        address3 = getIntent().getExtras().getString("ADDRESS3");
        city = getIntent().getExtras().getString("CITY");
        state = getIntent().getExtras().getString("STATE");
        zip = getIntent().getExtras().getString("ZIP");
        phone = getIntent().getExtras().getString("PHONE");
        category = getIntent().getExtras().getInt("CATEGORY");
        amenities = getIntent().getExtras().getInt("AMENITIES");
        website = getIntent().getExtras().getString("WEBSITE");
        
        latitude_dest = getIntent().getExtras().getDouble("LATITUDE_DEST");
        longitude_dest = getIntent().getExtras().getDouble("LONGITUDE_DEST");
        latitude_src = getIntent().getExtras().getDouble("LATITUDE_SRC");
        longitude_src = getIntent().getExtras().getDouble("LONGITUDE_SRC");

        TextView TV = (TextView)findViewById(R.id.detail_name);
        TV.setText(name);

        TV = (TextView)findViewById(R.id.detail_address1);
        TV.setText(address1);

        TV = (TextView)findViewById(R.id.detail_citystatezip);
        // For city "Springfield", state "IL" and zip "62701" this shows "Springfield, IL 62701".
        TV.setText(String.format("%s, %s %s", city, state, zip));
        
        ImageView iv = (ImageView)findViewById(R.id.detail_image);
        // A category of 7 or more leaves whatever image the layout already sets.
        if(category < detailImages.length)
        {
        	iv.setImageDrawable(getResources().getDrawable(detailImages[category]));
        }
        
        // Runs after the extras are read because the adapters and the click handler read these
        // fields.
        setUpListViews();
    }
    
    /**
     * Fixed three-row adapter for the action list; row positions 0, 1 and 2 must stay in step with
     * the cases in the click listener in setUpListViews.
     */
    private class FirstSectionAdapter extends BaseAdapter 
    {
        /**
         * Uses the enclosing activity's inflater; the constructor's context argument is not kept.
         */
        private LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public FirstSectionAdapter(Context context)
        {
        }

        @Override
        public int getCount() 
        {
            // Always returns three rows (directions, call and website), even when phone or website
            // is empty; those rows are then drawn greyed out.
            return(3);
        }

        @Override
        public Object getItem(int position) 
        {
            return(position);
        }

        @Override
        public long getItemId(int position) 
        {
            return(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	// Rows are recycled, so every case below sets the label color, label, sublabel and
        	// arrow, and no value from an earlier row carries over.
        	View v = convertView;
        	if(v == null)
        	{
        		v = inflater.inflate(R.layout.detail_list1, null);
        	}
        	TextView   textViewLabel = (TextView)v.findViewById(R.id.detail_label);
            TextView   textViewSublabel = (TextView)v.findViewById(R.id.detail_sublabel);
            ImageView  rightArrow = (ImageView)v.findViewById(R.id.detail_rightarrow);
        
	        switch(position)
	        {
		        case 0:
		        	textViewLabel.setTextColor(0xff000000);
		        	textViewLabel.setText(getResources().getString(R.string.get_directions));
		        	textViewSublabel.setText("");
		        	rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.right_arrow));
		        	break;
		        	
		        case 1:
		        	// An empty phone makes the row look disabled, with grey text and no arrow.
		        	if(phone.length() > 0)
		        	{
			        	textViewLabel.setTextColor(0xff000000);
			        	textViewLabel.setText(getResources().getString(R.string.call));
			        	textViewSublabel.setText(phone);
			        	TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
			        	int phoneType = telephonyManager.getPhoneType();
			        	// No arrow appears on devices without telephony, which matches the click
			        	// handler ignoring taps in that case.
			        	if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
			        	{
				        	rightArrow.setImageDrawable(null);		        		
			        	}
			        	else
			        	{
				        	rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.right_arrow));
			        	}
		        	}
		        	else
		        	{
			        	// 0xffcccccc is opaque light grey, in contrast to the opaque black used
			        	// for active rows.
			        	textViewLabel.setTextColor(0xffcccccc);
			        	textViewLabel.setText(getResources().getString(R.string.no_phone));
			        	textViewSublabel.setText("");
			        	rightArrow.setImageDrawable(null);
		        	}
		        	break;
		        	
		        case 2:
		        	if(website.length() > 0)
		        	{
		        		textViewLabel.setTextColor(0xff000000);
		        		textViewLabel.setText(getResources().getString(R.string.website));
			        	rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.right_arrow));
		        	}
		        	else
		        	{
		        		textViewLabel.setTextColor(0xffcccccc);
		        		textViewLabel.setText(getResources().getString(R.string.no_website));
			        	rightArrow.setImageDrawable(null);
		        	}
		        	textViewSublabel.setText("");
		        	break;
	        }
	        return v;
        }
    }

    /**
     * Display-only list with one row per bit set in the amenities mask, looking only at bits below
     * CyveviaMapActivity.amenityImages.length.
     */
    private class SecondSectionAdapter extends BaseAdapter 
    {
        private LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        public SecondSectionAdapter(Context context)
        {
        }

        /**
         * The count stops growing once it reaches the number of amenity images, so bits beyond
         * that many set amenities never produce rows; only the bits that have an image are
         * examined, as in getView.
         */
        @Override
        public int getCount() 
        {
        	// amenities is a bit mask, one bit per amenity
        	int n = 0;
	        // With amenities = 11 (binary 1011), bits 0, 1 and 3 are set, so the count is 3.
	        for(int i=0; i<CyveviaMapActivity.amenityImages.length; i++)
	        {
	        	if(n < CyveviaMapActivity.amenityImages.length)
	        	{
		        	if(((amenities >> i) & 0x1) > 0)
		        	{
		        		n++;
		        	}
	        	}
	        }
            return(n);
        }

        @Override
        public Object getItem(int position) 
        {
            return(position);
        }

        @Override
        public long getItemId(int position) 
        {
            return(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	View v = convertView;
        	if(v == null)
        	{
        		v = inflater.inflate(R.layout.detail_list2, null);
        	}

            TextView   textViewLabel = (TextView)v.findViewById(R.id.detail_amenity_label);
            ImageView  iv = (ImageView)v.findViewById(R.id.detail_amenity_image);
        	int n = 0;

	        // Maps position to the position-th set bit: for amenities = 11 and position 2, bits 0
	        // and 1 raise n to 2 and bit 3 matches, giving amenity 3; amenityStrings needs at
	        // least as many entries as amenityImages.
	        for(int i=0; i<CyveviaMapActivity.amenityImages.length; i++)
	        {
	        	if(((amenities >> i) & 0x1) > 0)
	        	{
	        		if(n == position)
	        		{
	                	textViewLabel.setText(getResources().getString(amenityStrings[i]));
	                	iv.setImageDrawable(getResources().getDrawable(CyveviaMapActivity.amenityImages[i]));
	                	// Stops at the match; if position were not below getCount, the loop would
	                	// end with the row left unchanged.
	                	break;
	        		}
	        		else
	        		{
	        			n++;
	        		}
	        	}
	        }
	        return v;
        }
    }

    /**
     * Wires up both lists; only the first gets a click handler.
     */
    private void setUpListViews()
    {
        ListView detailListView = null;
        
        detailListView = (ListView)findViewById(R.id.individualDetailListView1);
        detailListView.setAdapter(new FirstSectionAdapter(this));
        detailListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        detailListView.setOnItemClickListener(new OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        	{
        		switch(position)
        		{
        			case 0:
        				// The coordinates are concatenated as decimal doubles, giving for example
        				// saddr=40.7,-74.0&daddr=40.8,-73.9; a missing extra contributes 0.0.
        				Intent directionsIntent = new Intent(android.content.Intent.ACTION_VIEW, 
        						Uri.parse("http://maps.google.com/maps?saddr=" + latitude_src + "," + longitude_src + "&daddr=" 
        								+ latitude_dest + "," + longitude_dest));
        		        // If no app can handle the URL, the tap does nothing.
        		        try
        		        {
        		        	startActivity(directionsIntent);
        		        }
        		        catch(ActivityNotFoundException e)
        		        {
        		        	
        		        }
	                    break;
	        			
        			case 1:
        				if(phone.length() > 0)
        				{
        		        	TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        		        	int phoneType = telephonyManager.getPhoneType();
        		        	// Without telephony the tap does nothing, which is consistent with the
        		        	// row showing no arrow.
        		        	if(phoneType != TelephonyManager.PHONE_TYPE_NONE)
        		        	{
        		        		Intent callIntent = new Intent(Intent.ACTION_CALL);
        		        		callIntent.setData(Uri.parse("tel:" + phone));

        		        		// CALL_PHONE is a runtime permission; if it is not yet granted,
        		        		// the Intent is saved and the call waits for
        		        		// onRequestPermissionsResult.
        		        		if(ContextCompat.checkSelfPermission(activity,
        		        										android.Manifest.permission.CALL_PHONE) 
        		        				!= PackageManager.PERMISSION_GRANTED)
        		        		{
        		        			// Must be set before the request, so the result callback has
        		        			// an Intent to dial.
        		        			savedPhoneIntent = callIntent;
        			                ActivityCompat.requestPermissions(activity,
        										                new String[]{android.Manifest.permission.CALL_PHONE},
        										                MAKE_PHONE_CALL);
        		        		}
        		        		else
        		        		{
        		        			makePhoneCall(callIntent);
        		        		}
        		        	}
        				}
	                    break;
	        			
        			case 2:
        				if(website.length() > 0)
        				{
        					Intent webIntent = new Intent(Intent.ACTION_VIEW);
        	                // The website string goes to Uri.parse unchanged; any failure to start
        	                // a viewer is either swallowed or logged, never thrown.
        	                webIntent.setData(Uri.parse(website));
        			        try
        			        {
        				        startActivity(webIntent);
        			        }
        			        catch(ActivityNotFoundException e)
        			        {
        			        	
        			        }
        			        catch(Exception e)
        			        {
        			        	Log.i("CyveviaGPS", "Web exception " + e);
        			        }
        				}
	                    break;
        		}
            }
        });

        // CHOICE_MODE_NONE and the lack of a listener keep the amenity rows non-interactive.
        detailListView = (ListView)findViewById(R.id.individualDetailListView2);
        detailListView.setAdapter(new SecondSectionAdapter(this));
        detailListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }
    
    /**
     * Holds the call Intent between the permission request and its result; it is written only in
     * the click handler and read only in onRequestPermissionsResult.
     */
    Intent savedPhoneIntent;

    /**
     * Starts the dial Intent; a missing handler is ignored, and any other exception, including a
     * SecurityException, is logged under the CyveviaGPS tag instead of propagating.
     */
    private void makePhoneCall(Intent callIntent)
    {
        try
        {
        	startActivity(callIntent);
        }
        catch(ActivityNotFoundException e)
        {
        	
        }
        catch(Exception e)
        {
        	Log.i("CyveviaGPS", "Call exception " + e);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) 
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request codes other than MAKE_PHONE_CALL are left to the superclass call above.
        switch (requestCode) 
        {
        
            case MAKE_PHONE_CALL:
            	// An empty grantResults array, as happens when the request is interrupted, is
            	// treated like a denial, so no call is placed.
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            	{

            		makePhoneCall(savedPhoneIntent);
            	} 
            	else 
            	{
            		// permission denied
            	}
                return;

        }
    }
}
