/*
 * Holds one nearby location built from string fields, parsing the numeric ones and building a
 * LatLng from the coordinates.
 */
package com.cyvevia.audiverobase;

import com.google.android.gms.maps.model.LatLng;

public class NearbySite {
    String name;
    String address1;
    String address2;
    String address3;
    String city;
    String state;
    String zip;
    String phone;
    int category;
    int amenities;
    double latitude;
    double longitude;
    double distance;
    String website;
    LatLng latlng;

    /**
     * Category and amenities must be integer strings, and latitude, longitude and distance must be
     * decimal strings; otherwise parseInt or parseDouble throws NumberFormatException and no
     * object is made.
     */
    NearbySite(String thisName, String thisAddress1, String thisAddress2, String thisAddress3, String thisCity,
               String thisState, String thisZip, String thisPhone, String thisCategory, String thisAmenities,
               String thisLatitude, String thisLongitude, String thisDistance, String thisWebsite) {
        name = thisName;
        address1 = thisAddress1;
        address2 = thisAddress2;
        address3 = thisAddress3;
        city = thisCity;
        state = thisState;
        zip = thisZip;
        phone = thisPhone;
        category = Integer.parseInt(thisCategory);
        amenities = Integer.parseInt(thisAmenities);
        latitude = Double.parseDouble(thisLatitude);
        longitude = Double.parseDouble(thisLongitude);
        distance = Double.parseDouble(thisDistance);
        if(thisWebsite != null && thisWebsite.length() > 0) {
            if(thisWebsite.startsWith("http://") || thisWebsite.startsWith("https://"))
                website = thisWebsite;
            else
                website = "http://" + thisWebsite;
        }
        else
            website = "";
        // Built from the parsed doubles, so it always matches latitude and longitude.
        latlng = new LatLng(latitude, longitude);
    }
}
