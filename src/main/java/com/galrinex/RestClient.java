/*
 * Sends one HTTP request per execute call to the URL given at construction and keeps the status
 * code and response text for the caller to read through the getters. Added parameters build the
 * query string. They stay in the list between calls, so each later execute sends them again. A
 * POST also writes the JSON body set beforehand. Any status outside 2xx, and any exception, is
 * logged. Unless the URL contains "getData", an alert is also shown on the current activity.
 */
package com.galrinex;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class RestClient
{
    public enum RequestMethod
    {
        POST,GET
    }

    private ArrayList<Pair<String, String>> params;
    private String url;
    private String response;
    private String message;
    private int responseCode;
    private String body;

    public String getResponse() {return response;}
    public String getErrorMessage() {return message;}
    public int getResponseCode() {return responseCode;}
    /**
     * Only the value is URL-encoded, and that happens at execute time; the key is appended exactly
     * as given.
     */
    public void addParam(String key, String value) {params.add(new Pair<>(key, value));}
    public void addHeader(String name, String value) {   }
    public void setBody(String body) {this.body = body;}

    public RestClient(String url)
    {
        this.params = new ArrayList<>();
        this.url = url;
    }

    public void execute(RequestMethod method)
    {
        // Nothing of an earlier call is left for this one to report.
        response = null;
        responseCode = 0;
        try {
            // build url. example: http://host.example/update?param=param&a=b
            StringBuilder urlBuilder = new StringBuilder();
            // Example: pairs (a, "x y") and (b, "1") produce "?a=x+y&b=1". URLEncoder turns the
            // space into "+".
            if (!params.isEmpty()) {
                urlBuilder.append("?");
                for (Pair<String,String> p: params) {
                    String encodedValue = URLEncoder.encode(p.second, "UTF-8");
                    String paramEquation = p.first + "=" + encodedValue;

                    // The builder already holds "?", so a length of 1 means no pair has been
                    // written yet and the first pair gets no "&".
                    if (urlBuilder.length() > 1) {
                        urlBuilder.append("&").append(paramEquation);
                    }
                    else {
                        urlBuilder.append(paramEquation);
                    }
                }
            }
            URL requestUrl = new URL(url + urlBuilder.toString());
            HttpURLConnection conn = (HttpURLConnection)requestUrl.openConnection();

            // headers and request method
            switch (method) {
                case GET:
                    conn.setRequestMethod("GET");
                    break;
                case POST:
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
                    // setDoOutput must come before getOutputStream. A null body makes write throw,
                    // which lands in the catch with responseCode still 0.
                    conn.setDoOutput(true);

                    OutputStreamWriter wr= new OutputStreamWriter(conn.getOutputStream(),"UTF-8");

                    wr.write(body);

                    wr.flush();
                    wr.close();
                    break;
            }

            // handle response
            BufferedReader in;
            // For a GET, this call is what actually sends the request.
            responseCode=conn.getResponseCode();
            // For 4xx and 5xx codes getInputStream throws, so the body is read from the error
            // stream instead.
            if (responseCode >= 400)
                in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            else
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuilder res = new StringBuilder();
            // readLine drops line terminators, so a multi-line body is joined into one line
            // without newlines.
            while ((inputLine = in.readLine()) != null) {
                res.append(inputLine);
            }
            in.close();
            response = res.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            GalriNexApp.createErrorLog(e);
        }
        finally {
            // This runs for every result outside 2xx, including exceptions, which leave
            // responseCode at 0.
            if (getResponseCode() / 100 != 2) // getData failures do not close the app
            {
                if (!url.contains("getData")) {
                    GalriNexApp.createErrorLog("URl: " + url);
                    GalriNexApp.createErrorLog("MethodeType: " + method.toString() + "Body: " + body);
                    GalriNexApp.createErrorLog("ResponseCode: " + responseCode + "Response Result: " + response);
                    // The alert is posted to the activity's UI thread, so this method can be
                    // called from a background thread.
                    GalriNexApp.currAct.runOnUiThread(() -> GalriNexApp.alert(GalriNexApp.currAct.getString(R.string.application_closed)));
                }
            }
        }
    }
}
