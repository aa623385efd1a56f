/*
 * Gives the app its own bindable service class, adding nothing to CyveviaService's inherited
 * behaviour.
 */
package com.dravator.hearinghotspot;

import com.cyvevia.audiverobase.CyveviaService;

public class HearingHotspotService extends CyveviaService 
{
}
