/*
 * Network playback states: initializing, searching for a server, waiting, starting, playing and
 * stopping.
 */
package com.cyvevia.audiverobase;

enum netStates
{
	INITIALIZING,
	SEARCHING_FOR_SERVER,
	WAITING_FOR_PLAY,
	INITIATE_PLAY,
	PLAYING,
	INITIATE_STOP
};
