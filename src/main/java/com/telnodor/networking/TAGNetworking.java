package com.telnodor.networking;

import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/***
 * The class to send POST request.
 *
 */
public class TAGNetworking {

    static final String TAG_LOGIN_API_URL = "https://login.example:34086/taglogin/login.tag";
    static final String TAG_LOGIN_ERROR_API_URL = "https://login.example:34086/taglogin/loginErr.tag";
    static final String TAG_MDN_API_URL = "https://login.example:34086/taglogin/mdn.tag";

    private static TAGNetworking m_instance = null;

    /**
     * Get TAGNetworking Singleton object.
     * @return TAGNetworking object
     */
    public static TAGNetworking getInstance()
    {
        if(m_instance == null)
            m_instance = new TAGNetworking();

        return m_instance;
    }

    private TAGNetworking()
    {

    }

    /***
     * Send POST request to TAG servers
     * @param param JSONObject to be posted
     */
    public void requestHTTPPostForLogin(JSONObject param)
    {
        new PostRequest(TAG_LOGIN_API_URL).execute(param);
    }

    /***
     * Send POST request to TAG servers
     * @param param JSONObject to be posted
     */
    public void requestHTTPPostForMDN(JSONObject param)
    {
        new PostRequest(TAG_MDN_API_URL).execute(param);
    }

    /***
     * Send POST request to report login error to TAG servers
     * @param param JSONObject to be posted
     */
    public void requestHTTPPOSTForError(JSONObject param)
    {
        new PostRequest(TAG_LOGIN_ERROR_API_URL).execute(param);
    }

    /***
     * Sends the POST data on a background thread using AsyncTask.
     */
    private class PostRequest extends AsyncTask<JSONObject, Void, Void> {
        private String _requestURL;

        PostRequest(String url)
        {
            _requestURL = url;
        }

        @Override
        protected Void doInBackground(JSONObject... params) {
            HttpURLConnection urlConnection = null;
            try {
                URL strUrl = new URL(_requestURL);

                urlConnection = (HttpURLConnection) strUrl.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                urlConnection.setConnectTimeout(2000);
                urlConnection.setReadTimeout(2000);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(params[0].toString());
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                urlConnection.getResponseCode();

            }catch (MalformedURLException e) {e.printStackTrace();} catch(IOException e) {
                // network failures are ignored
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return null;
        }

    }
}
