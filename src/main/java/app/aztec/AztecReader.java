/*
 * Decodes an Aztec symbol from a binarized image with ZXing's Aztec detector and decoder,
 * returning a Result tagged AZTEC. Detection and decoding run once with detect(false). Only if
 * that yields no decoded result do they run again with detect(true). When both attempts fail, the
 * first attempt's exception is the one thrown. Points from the successful attempt go to any point
 * callback in the hints and into the Result, along with optional byte-segment and error-correction
 * metadata. The reader keeps no state between calls.
 */
package app.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;

import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

public final class AztecReader implements Reader {

    /**
     * Decodes without hints.
     */
    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, final Map<DecodeHintType, ?> hints)
            throws NotFoundException, FormatException {
        AztecDetectorResult detectorResult = null;
        // One detector over the image's black matrix serves both attempts; getBlackMatrix can
        // itself throw NotFoundException, which then escapes before either attempt runs.
        final Detector detector = new Detector(image.getBlackMatrix());

        DecoderResult decoderResult = null;
        ResultPoint[] points = null;

        // Exceptions from the first attempt are kept instead of thrown so that the second attempt
        // still gets a chance.
        NotFoundException nfe = null;
        FormatException de = null;
        try {
            detectorResult = detector.detect(false);
            points = detectorResult.getPoints();
            Decoder decoder = new Decoder();
            decoderResult = decoder.decode(detectorResult);
        } catch (NotFoundException e) {
            nfe = e;
        } catch (FormatException e) {
            de = e;
        }
        // decoderResult stays null whenever the first attempt threw, so this is the retry path;
        // detectorResult and points are overwritten by the retry.
        if (decoderResult == null) {
            try {
                detectorResult = detector.detect(true);
                points = detectorResult.getPoints();
                Decoder decoder = new Decoder();
                decoderResult = decoder.decode(detectorResult);
            } catch (NotFoundException | FormatException e) {
                // prefer the exception from the first attempt
                if (nfe != null) {
                    throw nfe;
                }
                if (de != null) {
                    throw de;
                }
                throw e;
            }
        }

        // The callback only hears about points after decoding succeeded, so a failed read reports
        // no points at all.
        if (hints != null) {
            ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (rpcb != null) {
                for (ResultPoint point : points) {
                    rpcb.foundPossibleResultPoint(point);
                }
            }
        }

        Result result = new Result(decoderResult.getText(),
                decoderResult.getRawBytes(),
                decoderResult.getNumBits(),
                points,
                BarcodeFormat.AZTEC,
                System.currentTimeMillis());

        // Each metadata key is added only when the decoder supplied a value, so callers must treat
        // both as optional.
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }


    /**
     * Nothing to clear, because every decode call builds its own Detector and Decoder.
     */
    @Override
    public void reset() {
    }

}
