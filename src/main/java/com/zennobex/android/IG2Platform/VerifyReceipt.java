package com.zennobex.android.IG2Platform;

// What Converter.fromJson2VerifyReceipt returns; nothing reads its members.
public class VerifyReceipt {
}
