package com.evtato.tagcp.common;

public class FEATURES 
{
	// true: staging servers (manifest meta-data com.evtato.tagcp.sdk.DevelopMode)
	public static boolean SUPPORT_DEVLOPMODE = false;
}
