/*
 * Holds the text of one channel listing. The constructor copies each argument but replaces a null
 * or empty one with a default, so a built item never has a null field.
 */
package com.cyvevia.audiverobase;

public class ChannelItem {
	String input;
	String channel;
	String abbreviation;
	String description;
	String detail;
	String starttime;
	String endtime;
	
	
	public ChannelItem (AVMainActivity context, String input, String channel, String abbreviation,
			String description, String detail, String starttime, String endtime ) {
		
		if ((input != null) && (input.length() > 0)) {
			this.input = input;
		}
		else {
			this.input = "";
		}
		
		if ((channel != null) && (channel.length() > 0)) {
			this.channel = channel;
		}
		else {
			this.channel = "";
		}
		
		if ((abbreviation != null) && (abbreviation.length() > 0)) {
			this.abbreviation = abbreviation;
		}
		else {
			this.abbreviation = "";
		}
		
		
		if ((description != null) && (description.length() > 0)) {
			this.description = description;
		}
		else {
			this.description = "";
		}
		
		if ((detail != null) && (detail.length() > 0)) {
			this.detail = detail;
		}
		else {
			this.detail = "";
		}
		
		// Start and end times fall back to "12:00" instead of the empty string used for the other
		// fields, so both always hold a non-empty value.
		if ((starttime != null) && (starttime.length() > 0)) {
			this.starttime = starttime;
		}
		else {
			this.starttime = "12:00";
		}
		
		
		if ((endtime != null) && (endtime.length() > 0)) {
			this.endtime = endtime;
		}
		else {
			this.endtime = "12:00";
		}
		
		
	}
}
