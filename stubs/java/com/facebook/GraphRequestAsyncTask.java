package com.facebook;

// Stand-in for the Facebook SDK's GraphRequestAsyncTask: the handle executeAsync returns.
public class GraphRequestAsyncTask {
}
