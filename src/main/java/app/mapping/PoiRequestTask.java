/*
 * Posts a point-of-interest form to a remote driver API on a background thread and hands the raw
 * response text to a listener. doInBackground picks the endpoint from params[1], builds a
 * URL-encoded form from the other params, the device id and a stored "ip" setting, then reads the
 * reply with readBody; a caught failure leaves the result as the empty string. onPostExecute runs
 * on the UI thread, passes the raw result to the listener and then tries to read an integer "code"
 * from it as JSON.
 */
package app.mapping;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.util.StringPairHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.util.DeviceInfo;
import app.prefs.Settings2;

public class PoiRequestTask extends AsyncTask<String, Void, String> {

    /**
     * Public and mutable; doInBackground appends either sendpoi.php or getnewpois.php to it, so
     * the value must end with a slash.
     */
    public String baseUrl = "https://api.tripservice.example/api/drivers/";

    /**
     * Set before execute. onPostExecute calls it with the raw body and may call it a second time
     * with "err"; when it is null, results are only logged.
     */
    public OnPoiListener listener = null;
    private Context context;

    public PoiRequestTask(Context con) {
        this.context = con;
    }

    /**
     * Reads the body in 4096-byte chunks until read returns -1, then decodes the whole body with
     * the default charset.
     */
    private String readBody(HttpEntity entity) throws IOException {
        InputStream is;
        try {
            is = entity.getContent();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Starts at 1 so the loop runs at least once; a read result of -1 at end of stream, or
            // 0, stops it.
            int bufferLen = 1;
            while (bufferLen > 0) {
                byte[] d = new byte[4096];
                bufferLen = is.read(d);
                if (bufferLen > 0) {
                    bos.write(d, 0, bufferLen);
                }
            }
            return new String(bos.toByteArray());
        } catch (Throwable th) {
            // Rethrows the exception unchanged, so an IOException reaches doInBackground's catch
            // and leaves the result empty.
            throw th;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        StringPairHelper.handleFirst("Login", "START PROCESS");
        CloseableHttpClient httpClient = null;
        HttpPost httppost = null;
        // Stays empty when a caught exception occurs, so callers get "" rather than null on
        // failure.
        String ckey = "";
        try {
            httpClient = HttpClientBuilder.create().build();
            // Only an exact "sendpoi" in params[1] picks the send endpoint; any other value,
            // including other letter case, fetches new POIs. Callers must pass at least seven
            // params, since indexes 0 and 2 to 6 feed the form.
            if (params[1].contentEquals("sendpoi")) {
                httppost = new HttpPost(baseUrl + "sendpoi.php");
            } else {
                httppost = new HttpPost(baseUrl + "getnewpois.php");
            }
            // The instance is built with the context and discarded before the static getDeviceId
            // call.
            new DeviceInfo(this.context);
            String deviceId = DeviceInfo.getDeviceId();

            Settings2 settings = new Settings2(this.context, "SyrazoQuarotec");
            String ip = settings.getStringValue("ip", false);
            // Add your data
            String latf = "";
            // The capacity is only a starting size; nine pairs are added below.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            latf = params[2];
            String lonf = params[3];
            String desc = params[4];

            nameValuePairs.add(new BasicNameValuePair("email", params[0]));
            nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));

            nameValuePairs.add(new BasicNameValuePair("realip", ip));
            nameValuePairs.add(new BasicNameValuePair("lat", latf));
            nameValuePairs.add(new BasicNameValuePair("lon", lonf));
            nameValuePairs.add(new BasicNameValuePair("describe", desc));
            nameValuePairs.add(new BasicNameValuePair("addr", params[5]));
            nameValuePairs.add(new BasicNameValuePair("type", params[6]));

            // Api key for communication
            nameValuePairs.add(new BasicNameValuePair("sha", "API_KEY_PLACEHOLDER"));


            // Values are form-encoded as UTF-8 before the blocking execute call.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpClient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();
            ckey = readBody(responseEntity);

        } catch (ClientProtocolException e) {
            Log.e("Login", "1:" + e.toString());
        } catch (IOException e) {
            Log.e("Login", "2" + e.toString());
        } finally {
            // Runs after success or after any exception, so the client is closed in both cases.
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    Log.e("Login", "3" + e.toString());
                }
            }
        }
        StringPairHelper.handleFirst("POSTPOI", "REQEUST SEND " + ckey);
        return ckey;
    }

    @Override
    protected void onPostExecute(String result) {
        StringPairHelper.handleFirst("Login", result);

        // The listener sees the raw body first, even the empty string left by a failed request.
        if (this.listener != null) {
            this.listener.onResult(result);
        }
        try {
            // An empty or non-JSON body, or one without an integer "code", throws here and the
            // listener gets a second call with "err"; a code of 404 is only logged.
            JSONObject done = new JSONObject(result);
            int success = done.getInt("code");

            if (success == 404) {
                StringPairHelper.handleFirst("POSTPOI", "404");
            }
        } catch (Exception e) {
            if (this.listener != null) {
                this.listener.onResult("err");
            }
        }
    }

    public interface OnPoiListener {
        void onResult(String itemstr);
    }
}
