package com.evtato.tagcp.network;

/** Callbacks of a CpNetwork request, on the main thread. */
public interface CpNetworkInterface 
{
	enum CpNetworkStatus
	{
		PROMOTION
	}
	
	void completeNetwork(CpNetworkStatus requestCode, String data);
	
	void failNetwork();
}
