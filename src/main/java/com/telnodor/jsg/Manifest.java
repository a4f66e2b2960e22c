/*
 * Holds permission-name strings, each built by prefixing this app's package to the permission's
 * short name.
 */
package com.telnodor.jsg;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE = "com.telnodor.jsg.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.telnodor.jsg.permission.RECEIVE_ADM_MESSAGE";
    }
}
