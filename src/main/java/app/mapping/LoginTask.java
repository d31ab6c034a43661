package app.mapping;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

import app.util.DeviceInfo;
import app.util.StringPairHelper;

/**
 * Logs the cloud account in or out as a form POST. params are email, password, the function
 * ("login" or "logout") and the stored session token. The server answers JSON with "code" (200 on
 * success), "fun" (the function echoed), "token" and "uid"; the raw body goes to the callback, or
 * "err" when the request fails.
 */
public class LoginTask extends AsyncTask<String, Void, String> {

    /**
     * Public, so it can be changed before execute. The endpoint file name is appended to it.
     */
    public String baseUrl = "https://api.tripservice.example/api/drivers/";

    public LoginCallback callback = null;
    private final Context context;

    public LoginTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        StringPairHelper.handleFirst("Login", "START LOGIN " + params[2]);
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost httppost = new HttpPost(baseUrl + "login.php");
            new DeviceInfo(this.context);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("email", params[0]));
            nameValuePairs.add(new BasicNameValuePair("password", params[1]));
            nameValuePairs.add(new BasicNameValuePair("fun", params[2]));
            nameValuePairs.add(new BasicNameValuePair("token", params[3]));
            nameValuePairs.add(new BasicNameValuePair("deviceid", DeviceInfo.getDeviceId()));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpClient.execute(httppost);
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            Log.e("Login", e.toString());
            return "err";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        StringPairHelper.handleFirst("Login", "RESULT " + result);
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public interface LoginCallback {
        void onResult(String result);
    }
}
