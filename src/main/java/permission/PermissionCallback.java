package permission;

/**
 * The outcome of a runtime permission request: all granted, some denied, or some denied with
 * "don't ask again", so asking again shows nothing.
 */
public interface PermissionCallback {
    void onPermissionsGranted();

    void onPermissionsDenied();

    void onPermissionsPermanentlyDenied();
}
