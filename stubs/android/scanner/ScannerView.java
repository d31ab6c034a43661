// Stand-in for the camera barcode scanner view (the scanner library drives a camera, a device that
// isn't here): shows a viewfinder while the camera is on and hands each scanned code to its
// ResultHandler. The camera side reports a code through onScanned.
package scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import barcode.ScanResult;

public class ScannerView extends View {

    public interface ResultHandler {
        void handleResult(ScanResult rawResult);
    }

    private ResultHandler mResultHandler;
    private boolean mCameraOn = false;
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera() {
        mCameraOn = true;
        invalidate();
    }

    public void stopCamera() {
        mCameraOn = false;
        invalidate();
    }

    /**
     * A code the camera has read. It reaches the handler only while the camera is on; the camera
     * then stops, so one scan gives one result.
     */
    public void onScanned(String contents) {
        if (!mCameraOn || mResultHandler == null) {
            return;
        }
        stopCamera();
        mResultHandler.handleResult(new ScanResult(contents));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mCameraOn) {
            return;
        }
        // a centred square viewfinder, two thirds of the shorter side
        float side = Math.min(getWidth(), getHeight()) * 2f / 3f;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        canvas.drawRect(left, top, left + side, top + side, mFramePaint);
    }
}
