// Stand-in for the camera barcode scanner's result (the scanner library drives a camera, a device
// that isn't here): the text a scanned code holds.
package barcode;

public class ScanResult {

    private final String mContents;

    public ScanResult(String contents) {
        mContents = contents;
    }

    public String getContents() {
        return mContents;
    }
}
