package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' push registration, a host service that is absent here: the
 * cloud-messaging library's {@code Rpc} hands Firebase Messaging's requests (a push token, a topic)
 * to Play services, which registers them with Google's servers. Here the device answers itself:
 * each request gets a token made on the device, the instance's id and random bytes, under
 * {@code registration_id} as Play services answers. Play services is listed as installed, with
 * its permission to send push messages, which Firebase Messaging checks before it fetches a token
 * at start. A Robolectric shadow, registered in robolectric.properties.
 */
@Implements(Rpc.class)
public class ShadowRpc {

    @Implementation
    protected void __constructor__(Context context) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        playServices.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(context.getPackageManager()).installPackage(playServices);
    }

    @Implementation
    protected Task<Bundle> send(Bundle request) {
        byte[] bytes = new byte[105];
        new SecureRandom().nextBytes(bytes);
        Bundle answer = new Bundle();
        answer.putString("registration_id", request.getString("appid") + ":"
                + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        return Tasks.forResult(answer);
    }
}
