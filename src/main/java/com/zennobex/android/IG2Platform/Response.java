package com.zennobex.android.IG2Platform;

// What Converter.fromJson returns; nothing reads its members.
public class Response {
}
