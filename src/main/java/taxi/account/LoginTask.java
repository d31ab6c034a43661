/*
 * Logs the driver in by posting a form-encoded body built from stored settings and the device id,
 * then parses the JSON reply on the UI thread. doInBackground sends the stored "deviceuid" as the
 * email's local part and the device id as the password, along with user type 1 and the push token.
 * It returns the raw reply body, or the exception's message if the request fails. On a "success"
 * status, onPostExecute saves the key, user id and online state to the same settings store, shows
 * a toast and passes the user id and key to the listener. Every other outcome reports "fail" with
 * empty strings.
 */
package taxi.account;

import app.net.url.FormParams;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import app.util.DeviceInfo;
import app.util.StringPairHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.Settings2;

/**
 * Async Task that logs this device's driver in to the backend
 * and stores the returned key.
 */
public class LoginTask extends AsyncTask<String, Void, String> {
    /**
     * Used to open the settings store, read the device id and show toasts, so it is held for the
     * task's whole lifetime.
     */
    private final Context context;
    /**
     * May be null; every callback below checks for that first.
     */
    public LoginListener listener;
    private double latitude=0,longitude=0;
    /**
     * Push token, added to the form as given under "gcm_token".
     */
    String gcmToken;
    /**
     * @param context application's context.
     */
    public LoginTask(Context context,String gcmToken,LoginListener listener) {
        this.context = context;
        this.gcmToken = gcmToken;
        this.listener = listener;

    }

    @Override
    protected String doInBackground(String... params)  {

        // Same store name as RegisterTask, StatusTask and onPostExecute, so values saved here are
        // the ones those tasks read.
        Settings2 settings=new Settings2(context,"SyrazoQuarotec");
        DeviceInfo device=new DeviceInfo(context);
        // The device id serves as the password, the same value RegisterTask sends at registration,
        // so both tasks must read it the same way.
        String devicekey = device.getDeviceId();
        settings.getStringValue("taxidriver",false);
        String vehinfo = settings.getStringValue("deviceuid",false);

        // Exceptions while adding fields are swallowed, so the request is still sent with whatever
        // fields were added before the failure.
        FormParams data = new FormParams();
        try {
            data.add("email", vehinfo+"@fleet.example");
            data.add("password", devicekey);
            data.add("utype","1");
            data.add("gcm_token",this.gcmToken);
        }catch(Exception ex){


        }



        HttpContext localContext = new BasicHttpContext();
        HttpEntityEnclosingRequestBase httpPost = new HttpPost("https://backend.fleet.example/user/login/format/json");
        // Try-with-resources closes the one client this task creates once the body has been read
        // or the request has failed.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            StringEntity en1 = new StringEntity(data.toString());
            en1.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,  "application/x-www-form-urlencoded"));
            httpPost.setEntity(en1);
            HttpResponse response = httpClient.execute(httpPost, localContext);
            // The body is read whatever the HTTP status code is, so an error reply that carries
            // JSON is still parsed in onPostExecute.
            String result = EntityUtils.toString(response.getEntity());
            return result;
        }catch (Exception ex) {
            new StringBuilder().append("JSON ERROR:"+ex.toString()).toString();
            ex.toString();
            Log.e("TAXIREG", ex.toString());
            // On failure the exception message is returned in place of a body; it is not a JSON
            // object, so onPostExecute ends in the outer catch and reports "fail".
            return ex.getLocalizedMessage();
        }

    }

    @Override
    protected void onPostExecute(String result) {

        new StringBuilder().append("RESPONSE:"+result).toString();
        try {
            JSONObject json = new JSONObject( result);
            try {
                // The status is compared ignoring case; a reply with no status goes to the else
                // branch.
                if(json.has("status") && json.getString("status").equalsIgnoreCase("success")) {
                            json.toString();
                    Settings2 settings=new Settings2(context,"SyrazoQuarotec");
                    // The fields are saved one at a time, so if a later field is missing, the
                    // earlier ones stay saved and the JSONException path reports "fail".
                    // StatusTask later sends this key as its X-API-KEY header.
                    settings.saveString("taxikey", json.getJSONObject("data").getString("key"));
                    settings.saveString("taxiuid", json.getJSONObject("data").getString("user_id"));
                    settings.saveString("onlinestate", json.getJSONObject("data").getString("is_online"));

                    Toast.makeText(context, "success", Toast.LENGTH_LONG).show();
                    if(listener!=null)
                        listener.onLoginResult("success",json.getJSONObject("data").getString("user_id"),json.getJSONObject("data").getString("key"));

                }
                else{
                    // On failure, data is shown as a message string; if it is absent, getString
                    // throws and the inner catch reports "fail" without a toast.
                    Toast.makeText(context, json.getString("data"), Toast.LENGTH_LONG).show();
                    if(listener!=null)
                        listener.onLoginResult("fail","","");
                }
            } catch (JSONException e){
                if(listener!=null)
                    listener.onLoginResult("fail","","");

            }

        }catch (Exception e)
        {
            // Reached when the result is not a JSON object, for example the exception text
            // returned by doInBackground.
            StringPairHelper.handleFirst("POST","ERROR:"+e.toString());
            if(listener!=null)
                listener.onLoginResult("fail","","");
        }
    }


    /**
     * type is "success" or "fail"; on "fail" both userid and key are empty strings.
     */
    public interface LoginListener {
        void onLoginResult(String type,String userid,String key);
    }
}
