/*
 * Registers the driver by posting account, location and vehicle fields as a form, then maps the
 * JSON reply to one of three listener results. The constructor stores the coordinates and push
 * token and calls initLocation, so city and country are set before the task runs. doInBackground
 * reads the driver name and "deviceuid" from settings, uses the device id as the password, and
 * returns the raw reply body or the exception's message. On success, onPostExecute saves the
 * returned key, user id and online state under the same keys LoginTask writes, then reports
 * "DONE". A "fail" status reports "EXIST" or "FAIL", and unparseable replies report "FAIL".
 */
package taxi.account;

import app.net.url.FormParams;

import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import app.util.DeviceInfo;
import app.util.StringPairHelper;

import java.util.Locale;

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
 * Async Task that registers this device's driver account with the backend.
 */
public class RegisterTask extends AsyncTask<String, Void, String> {
    private final Context context;
    public RegisterListener listener;
    /**
     * Sent as text through String.valueOf, so 12.5 is posted as "12.5".
     */
    private double latitude,longitude;
    private String gcmToken;
    /**
     * city and country are filled by initLocation and sent as the form's city and country fields.
     */
    private String country,city,latitudeText,longitudeText;
    /**
     * @param context application's context.
     */
    public RegisterTask(Context context,double latitude,double longitude,RegisterListener listener,String gcmToken) {
        this.context = context;
        this.latitude = latitude;this.longitude=longitude;
        this.gcmToken = gcmToken;
        this.listener = listener;

        // Runs inside the constructor, before execute can be called, so doInBackground always sees
        // city and country already set.
        initLocation();
    }
    /**
     * Whether or not the Geocoder constructor throws, city and country both end up as the literal
     * text "null", and that text is what the form sends.
     */
    private void initLocation(){
        try{
            Geocoder geocoder= new Geocoder(context, Locale.getDefault());
            this.city = "null";
            this.country = "null";
        }catch (Exception ex){
            this.city = "null";
            this.country = "null";
        }
        this.latitudeText = "0.0";
        this.longitudeText = "0.0";
    }
    @Override
    protected String doInBackground(String... params)  {

        // Same store name that LoginTask and StatusTask use, so the settings read here and the key
        // saved later are shared with them.
        Settings2 settings=new Settings2(context,"SyrazoQuarotec");
        String name;
        DeviceInfo device=new DeviceInfo(context);
        // The device id becomes the account password; LoginTask later sends the same value, which
        // is what lets it log in to this account.
        String key = device.getDeviceId();
        name = settings.getStringValue("taxidriver",false);
        // The stored uid is sent three times: as the email's local part, as vehicle_info and as
        // vehicle_no.
        String vehinfo = settings.getStringValue("deviceuid",false);

        FormParams data = new FormParams();
        // Any exception while adding fields is swallowed, and the request goes out with only the
        // fields added before it.
        try {
            data.add("email", vehinfo+"@fleet.example");
            data.add("mobile","");
            data.add("password", key);
            data.add("name", name);
            data.add("latitude", String.valueOf(latitude));
            data.add("longitude", String.valueOf(longitude));
            data.add("country",this.country);
            data.add("state","");
            data.add("city",this.city);
            data.add("mtype","0");
            data.add("utype","1");
            data.add("vehicle_info",vehinfo);
            data.add("avatar","");
            // A null token is sent as an empty string, so the gcm_token field is always present.
            if(gcmToken!=null)
                data.add("gcm_token",gcmToken);
            else
                data.add("gcm_token", "");

            data.add("status", "1");
            data.add("vehicle_no",vehinfo);

        }catch(Exception ex){}



        HttpContext localContext = new BasicHttpContext();
        HttpEntityEnclosingRequestBase httpPost = new HttpPost("https://backend.fleet.example/user/register/format/json");
        // One client is built per task and closed by try-with-resources once the body has been
        // read or the request has failed.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            StringEntity en1 = new StringEntity(data.toString());
            en1.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,  "application/x-www-form-urlencoded"));
            httpPost.setEntity(en1);
            HttpResponse response = httpClient.execute(httpPost, localContext);
            // The body is read whatever the HTTP status code is, so error replies with JSON bodies
            // still reach the status checks.
            String result = EntityUtils.toString(response.getEntity());
            return result;
        }catch (Exception ex) {
            new StringBuilder().append("JSON ERROR:"+ex.toString()).toString();
            ex.toString();
            Log.e("TAXIREG", ex.toString());
            // The exception message is returned in place of a body; it is not a JSON object, so
            // onPostExecute reports "FAIL" from its outer catch.
            return ex.getLocalizedMessage();
        }

    }

    @Override
    protected void onPostExecute(String result) {

        new StringBuilder().append("RESPONSE:"+result).toString();
        try {
            JSONObject json = new JSONObject( result);
            try {

                // Compared ignoring case; a reply with no status skips this branch.
                if(json.has("status") && json.getString("status").equalsIgnoreCase("success")) {
                    json.toString();

                    Settings2 settings=new Settings2(context,"SyrazoQuarotec");
                    // The fields are saved one at a time, so a missing later field leaves the
                    // earlier ones saved while the JSONException path reports "FAIL". StatusTask
                    // sends this key as its API key header.
                    settings.saveString("taxikey", json.getJSONObject("data").getString("key"));
                    settings.saveString("taxiuid", json.getJSONObject("data").getString("user_id"));
                    settings.saveString("onlinestate", json.getJSONObject("data").getString("is_online"));

                    Toast.makeText(context, "success", Toast.LENGTH_LONG).show();
                    if(listener!=null)
                    {
                        listener.onResult("DONE");
                    }
                }
                else{
                    json.toString();

                    // Only "fail", in any case, leads to a listener call here; a reply with no
                    // status or any other status reports nothing.
                    if(json.has("status") && json.getString("status").equalsIgnoreCase("fail") ) {
                        // Only this exact text reports EXIST. Any other failure reports
                        // FAIL.
                        if(json.getString("data").equals("User already registered")){
                            listener.onResult("EXIST");
                        }
                        else if(listener!=null){
                            listener.onResult("FAIL");
                        }

                    }
                }
            } catch (JSONException e){
                // A malformed success or failure body shows a toast and reports FAIL to the
                // listener.
                if(listener!=null) listener.onResult("FAIL");
                Toast.makeText(context, "Error:", Toast.LENGTH_LONG).show();}


        }catch (Exception e)
        {
            // Handles results that are not JSON objects, such as the exception message returned by
            // doInBackground.
            StringPairHelper.handleFirst("POST","ERROR:"+e.toString());
            if(listener!=null) listener.onResult("FAIL");
        }

    }


    /**
     * type is "DONE", "EXIST" or "FAIL".
     */
    public interface RegisterListener {
        void onResult(String type);
    }
}
