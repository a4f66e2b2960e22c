/*
 * Contract for turning a CommandRequest into JSON and parsing JSON strings back.
 */
package com.zennobex.android.IG2Platform;

public interface Converter {
    public String toJson(final CommandRequest request);

    public Response fromJson(final String data);

    public VerifyReceipt fromJson2VerifyReceipt(final String data);
}
