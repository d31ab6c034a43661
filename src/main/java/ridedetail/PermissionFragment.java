/*
 * Receives the system's answer to a runtime permission request made with request code 999 and
 * reduces it to one of three outcomes reported to a PermissionCallback: all granted, denied, or
 * permanently denied. onRequestPermissionsResult first collects each permission whose result is
 * not granted. Only when some were denied does it check each one for a rationale before it picks
 * the callback.
 */
package ridedetail;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.LinkedList;
import java.util.List;

import permission.PermissionCallback;

public class PermissionFragment extends Fragment {
    /**
     * Results that carry any other request code are ignored, so the permission request must use
     * this value for the callback to be called.
     */
    private final int requestCode = 999;
    private PermissionCallback permissionCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == this.requestCode) {
            List<String> deniedPermissions = new LinkedList<>();
            // Starts true only when at least one result came back; an empty array (such as a
            // cancelled request) counts as not granted, and the loop below then does not run.
            boolean allPermissionsGranted = grantResults.length > 0;

            for (int i = 0; i < grantResults.length; i++) {

                if (grantResults.length <= 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    deniedPermissions.add(permissions[i]);
                }
            }
            // With no callback set, the result is worked out and then dropped.
            if (permissionCallback != null) {
                if (allPermissionsGranted) {
                    permissionCallback.onPermissionsGranted();
                } else {
                    for (String permission : deniedPermissions) {
                        // A denied permission that needs no rationale is reported as permanently
                        // denied; the first such one returns at once, so onPermissionsDenied is
                        // not called as well.
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            permissionCallback.onPermissionsPermanentlyDenied();
                            return;
                        }
                    }
                    permissionCallback.onPermissionsDenied();
                }
            }
        }
    }
}
