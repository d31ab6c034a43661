/*
 * Sends the driver's online state to the backend's update endpoint, authenticated with the stored
 * key, and reports the outcome through one of two listener callbacks. doInBackground posts user_id
 * and is_online as form data, with the "taxikey" setting in the X-API-KEY header, and returns the
 * reply body or the exception's text. onPostExecute treats an unparseable reply or a non-success
 * status as "fails". On success, the alternate flag chooses between onStatusReported and
 * onStatusChanged. The key it reads is the one a successful login or registration saved.
 */
package taxi.account;

import app.net.url.FormParams;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.entity.StringEntity;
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
 * Async Task that reports the driver's online state to the backend.
 */
public class StatusTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final String onlineState,userId;
    /**
     * Only changes which callback gets "success": true sends it to onStatusReported, false to
     * onStatusChanged. Every failure goes to onStatusChanged either way.
     */
    private final boolean alternate;
    /**
     * May be null; each callback below checks for that first.
     */
    public StatusListener listener;
    /**
     * @param context application's context.
     */
    public StatusTask(Context context, String userid, String onlineState,
                      boolean alternate,StatusListener listener) {
        this.context = context;
        this.onlineState = onlineState;
        this.userId = userid;
        this.alternate = alternate;
        this.listener = listener;

    }

    @Override
    protected String doInBackground(String... params)  {

        Settings2 settings=new Settings2(context,"SyrazoQuarotec");
        // Read from the same store where LoginTask and RegisterTask save the key after a
        // successful reply.
        String key = settings.getStringValue("taxikey",false);

        FormParams data = new FormParams();
        // Exceptions while adding fields are swallowed, and the request is still sent.
        try {
            data.add("user_id", userId);
            data.add("is_online", onlineState);

        }catch(Exception ex){}
        new StringBuilder().append("START SEND ONLINE state ").append(onlineState).toString();


        HttpContext localContext = new BasicHttpContext();
        String result;

        HttpPost httpPost = new HttpPost("https://backend.fleet.example/api/user/update/format/json");
        // One client per task, closed by try-with-resources after the body is read or the request
        // fails.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            StringEntity en1 = new StringEntity(data.toString());
            en1.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,  "application/x-www-form-urlencoded"));
            // The stored key is sent as read, without checking whether one was saved.
            httpPost.setHeader("X-API-KEY",key);

            httpPost.setEntity(en1);
            HttpResponse response = httpClient.execute(httpPost, localContext);
            // Read whatever the HTTP status code is, so JSON error replies still reach the status
            // check.
            result = EntityUtils.toString(response.getEntity());
        }catch (Exception ex) {
            new StringBuilder().append("JSON ERROR:"+ex.toString()).toString();
            // The exception's toString, its class name followed by the message, is not JSON, so
            // onPostExecute reports "fails".
            result = ex.toString();
            Log.e("TAXIREG", ex.toString());
        }

        return result;

    }

    @Override
    protected void onPostExecute(String result) {

        new StringBuilder().append("RESPONSE:"+result).toString();
        JSONObject json = null;
        try {
            // A parse failure leaves json null, and the null check below reports it instead of
            // letting the exception escape.
            json = new JSONObject( result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if(json == null){
                if(listener!=null)
                    listener.onStatusChanged("fails");

            }
            else{

                // A success status is reported as "success". Any other status is reported as
                // "fails".
                if(json.has("status") && json.getString("status").equalsIgnoreCase("success")) {
                    if(listener!=null){
                        if(alternate)
                            listener.onStatusReported("success");
                        else
                            listener.onStatusChanged("success");
                    }
                } else if(listener!=null) {
                    listener.onStatusChanged("fails");
                }
            }
        } catch (JSONException e){
            // A JSONException while reading the status also reports "fails" through
            // onStatusChanged.
            if(listener!=null)
                listener.onStatusChanged("fails");
            e.printStackTrace();
        }

    }



    /**
     * Both callbacks receive "success" or "fails"; onStatusReported only ever receives "success",
     * and only when alternate is true.
     */
    public interface StatusListener {
        void onStatusReported(String type);
        void onStatusChanged(String type);
    }
}
