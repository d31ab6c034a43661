package u7;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 */
public final class PDF417Reader implements Reader {

  // Detects the PDF417 codes in the image and decodes each of them.
  private static Result[] decode(BinaryBitmap image, Map<DecodeHintType,?> hints, boolean multiple)
      throws NotFoundException, FormatException, ChecksumException {
    List<Result> results = new ArrayList<Result>();
    PDF417DetectorResult detectorResult = Detector.detect(image, hints, multiple);
    for (ResultPoint[] points : detectorResult.getPoints()) {
      // Corners 4 to 7 are the code's outer corners; the min and max codeword widths give the
      // narrowest and widest codeword estimates the scanning decoder is allowed.
      DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], getMinCodewordWidth(points), getMaxCodewordWidth(points));
      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
      PDF417ResultMetadata metadata = (PDF417ResultMetadata) decoderResult.getOther();
      if (metadata != null) {
        result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, metadata);
      }
      results.add(result);
    }
    return results.toArray(new Result[results.size()]);
  }

  // Largest codeword width estimated from the corner points.
  private static int getMaxCodewordWidth(ResultPoint[] p) {
    // Corner pairs 6/2 and 7/3 are scaled by 17/18 in integer math, e.g. a distance of 36 counts
    // as 34.
    return Math.max(
        Math.max(getMaxWidth(p[0], p[4]), getMaxWidth(p[6], p[2]) * 17 / 18),
        Math.max(getMaxWidth(p[1], p[5]), getMaxWidth(p[7], p[3]) * 17 / 18));
  }

  // Distance between two points, 0 if either is missing.
  private static int getMaxWidth(ResultPoint a, ResultPoint b) {
    // Zero for a missing corner means that pair can never raise the maximum in getMaxCodewordWidth.
    if (a == null || b == null) {
      return 0;
    }
    // Only the x values are compared, and the difference is truncated toward zero.
    return (int) Math.abs(a.getX() - b.getX());
  }

  // Smallest codeword width estimated from the corner points.
  private static int getMinCodewordWidth(ResultPoint[] p) {
    return Math.min(
        Math.min(getMinWidth(p[0], p[4]), getMinWidth(p[6], p[2]) * 17 / 18),
        Math.min(getMinWidth(p[1], p[5]), getMinWidth(p[7], p[3]) * 17 / 18));
  }

  // Distance between two points, Integer.MAX_VALUE if either is missing.
  private static int getMinWidth(ResultPoint a, ResultPoint b) {
    if (a == null || b == null) {
      return Integer.MAX_VALUE;
    }
    return (int) Math.abs(a.getX() - b.getX());
  }

  // Decodes without hints.
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException, ChecksumException {
    return decode(image, null);
  }

  /**
   * <p>Locates and decodes a PDF417 code in an image.</p>
   *
   * @return Result encapsulating the result of decoding a barcode in the image
   * @throws NotFoundException if no PDF417 code can be found
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws NotFoundException, FormatException, ChecksumException {
    Result[] results = decode(image, hints,false);
    // Only one code is looked for, and the first result is returned; an empty array is reported as
    // not found.
    if (results == null || results.length == 0 || results[0] == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    return results[0];

  }

  /**
   * The class keeps no fields, so there is nothing to clear.
   */
  @Override
  public void reset() {
    // do nothing
  }

}
