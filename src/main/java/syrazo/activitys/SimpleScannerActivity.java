/*
 * Full-screen scanner that returns the scanned text to the calling activity only when it parses as
 * a JSON object. A ScannerView is the whole content view. onResume registers this activity as the
 * result handler and starts the camera, and onPause stops it. Camera permission is requested with
 * code 200 when the activity is created; a denial shows a toast and offers a dialog that asks
 * again. handleResult sets RESULT_OK with a SCAN_RESULT extra, or RESULT_CANCELED, and finishes,
 * so each launch returns at most one scan.
 */
package syrazo.activitys;

import static android.Manifest.permission.CAMERA;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import barcode.ScanResult;

import org.json.JSONException;
import org.json.JSONObject;

import scanner.ScannerView;

public class SimpleScannerActivity extends AppCompatActivity implements ScannerView.ResultHandler {
    private ScannerView scannerView;

    private boolean hasCameraPermission(){
        int result = ContextCompat.checkSelfPermission(this, CAMERA);
        if(result == PackageManager.PERMISSION_GRANTED) return true;
        return false;
    }

    private void requestCameraPermission(){
        // 200 is the request code that onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this, new String[]{CAMERA}, 200);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        scannerView = new ScannerView(this);
        setContentView(scannerView);

        // The request is asynchronous. onResume still starts the camera while the permission
        // prompt is open.
        if (hasCameraPermission() == false) {
            requestCameraPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume before the camera starts, so results are delivered here after
        // returning from the background.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping in onPause releases the camera whenever the activity leaves the foreground.
        scannerView.stopCamera();
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener){
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case 200:
                // grantResults is empty when the request is interrupted, and the length check
                // treats that case as a denial.
                if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(getApplicationContext(),"Permission Granted",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(),"Permission Denied",Toast.LENGTH_SHORT).show();
                    // Permission is checked again before offering the dialog. OK repeats the
                    // request with code 200; Cancel just closes the dialog.
                    if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog("You need to allow access permissions", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestCameraPermission();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void handleResult(ScanResult rawResult) {
        // Only scans that contain valid JSON are returned
        Intent intent = new Intent();
        try {
            // The parse only validates the text. The raw contents are returned unchanged, and the
            // object is not used further.
            JSONObject obj = new JSONObject(rawResult.getContents());
            // Put the result into the intent
            intent.putExtra("SCAN_RESULT", rawResult.getContents());

            // Set the result
            setResult(RESULT_OK, intent);
        } catch (JSONException e) {
            // Text that is not a JSON object produces RESULT_CANCELED with no data.
            e.printStackTrace();
        Log.e("SCANNER", e.toString());
            // Set the result
            setResult(RESULT_CANCELED); }
        // Finishing on both paths ends the scan after the first result.
        finish();
    }
}
