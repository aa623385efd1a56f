/*
 * Three-way choice between no adjustment, an upward adjustment and a downward adjustment.
 */
package com.cyvevia.audiverobase;

enum adjustDirections
{
	adjustNone,
	adjustUp,
	adjustDown
};
