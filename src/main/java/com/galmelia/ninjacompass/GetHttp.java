/*
 * Fetches a URL with a plain GET request and appends the whole response body to a caller-supplied
 * buffer. The method returns 0 on success or a small number naming the failure kind, and logs the
 * stack trace. Callers check that code before reading the buffer.
 */
package com.galmelia.ninjacompass;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.SSLException;

public class GetHttp {


    /**
     * Line breaks are dropped, because each line from readLine is appended with nothing between.
     * If reading fails partway, the buffer keeps whatever was appended before the failure.
     */
    public static int GetHttpToServer(String urlLink, StringBuffer response) {

        int ret = 0;
        try {
            URL obj = new URL(urlLink);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

            conn.setRequestMethod("GET");
            // A status of 400 or above makes getInputStream throw an IOException, so an error page
            // is reported as code 6 and its body is never read.
            conn.getResponseCode();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
        } catch (MalformedURLException e) {
            Log.e("GetHttp", Log.getStackTraceString(e));
            ret = 2;
        } catch (NoRouteToHostException e) {
            Log.e("GetHttp", Log.getStackTraceString(e));
            ret = 3;
        } catch (SocketTimeoutException e) {
            Log.e("GetHttp", Log.getStackTraceString(e));
            ret = 4;
        } catch (SSLException e) {
            Log.e("GetHttp", Log.getStackTraceString(e));
            ret = 5;
        } catch (IOException e) {
            Log.e("GetHttp", Log.getStackTraceString(e));
            ret = 6;
        } catch (Exception e) {
            Log.e("GetHttp", Log.getStackTraceString(e));
            ret = 7;
        }
        return ret;
    }

}
