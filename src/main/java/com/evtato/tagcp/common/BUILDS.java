/*
 * Version and build date strings printed in logs and on the test screen.
 */
package com.evtato.tagcp.common;

public class BUILDS 
{
	public static final String VERSION = "2.8.0";
	public static final String BUILD_DATE = "2016-11-01 01:00:00";
}
