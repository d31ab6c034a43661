package io.framing;

import java.io.Closeable;
import java.util.List;

import io.grpc.okhttp.internal.framed.ErrorCode;
import io.grpc.okhttp.internal.framed.Header;
import io.grpc.okhttp.internal.framed.HeadersMode;
import io.grpc.okhttp.internal.framed.Settings;
import okio.BufferedSource;
import okio.ByteString;

/**
 * Reads transport frames for streams of different types.
 */
public interface FrameReader extends Closeable {
    /**
     * Reads the next frame and delivers it to {@code handler}.
     *
     * @param handler the handler that will be delivered the next frame.
     * @return true if a frame was handled.
     */
    boolean nextFrame(FrameHandler handler);

    /**
     * Receives one callback per frame read by nextFrame, and its methods mirror the HTTP/2 frame
     * types. An acknowledgement of our own settings arrives through ackSettings, not settings, and
     * carries no values. The two ping ints together form the opaque eight-byte payload, which a
     * reply must echo unchanged. A streamId of zero in windowUpdate refers to the whole connection
     * rather than one stream. The increment is a long so the full unsigned range of the frame
     * field fits without turning negative. In data, length bytes of source belong to this frame.
     */
    interface FrameHandler {
        /**
         * @param clearPrevious clear previous state.
         * @param settings the newly acquired settings.
         */
        void settings(boolean clearPrevious, Settings settings);

        /**
         * @param inFinished if the sender will not send further frames.
         * @param streamId identifier for data stream this frame belongs to.
         * @param source bytes to be placed into the stream's buffer.
         * @param length the byte count of the entire frame.
         */
        void data(boolean inFinished, int streamId, BufferedSource source, int length);

        /**
         * @param inFinished if the sender will not send further frames.
         * @param outFinished if the recipient should not send further frames.
         * @param streamId identifier for stream these headers belong to.
         * @param associatedStreamId identifier of the associated stream.
         * @param headerBlock header name and value block.
         * @param headersMode information about this header block.
         */
        void headers(boolean inFinished, boolean outFinished, int streamId,
                     int associatedStreamId, List<Header> headerBlock, HeadersMode headersMode);

        /**
         * Called when a stream is reset.
         *
         * @param streamId the stream identifier.
         * @param errorCode the reason of this close.
         */
        void rstStream(int streamId, ErrorCode errorCode);

        /**
         * This frame type encodes the priority for a given stream by associating the stream to another
         * one, creating a dependency tree.
         *
         * @param streamId stream identifier.
         * @param streamDependency the stream identifier of the dependency tree.
         * @param weight priority weight of this stream in the dependency tree.
         * @param exclusive should this stream be moved to the leaf.
         */
        void priority(int streamId, int streamDependency, int weight, boolean exclusive);

        /**
         * This frame type encodes that an endpoint may ask the remote peer to ignore outstanding
         * streams and no longer process it.
         *
         * @param lastGoodStreamId the last stream identifier processed.
         * @param errorCode the reason of the shutdown.
         * @param debugData further debug data about the shutdown if any.
         */
        void goAway(int lastGoodStreamId, ErrorCode errorCode, ByteString debugData);

        /**
         * @param ack {@code true} to signal that this is an acknowledgement of a ping sent earlier.
         * @param payload1 payload consisting of integers.
         * @param payload2 payload consisting of integers.
         */
        void ping(boolean ack, int payload1, int payload2);

        /** Called when the peer acknowledges settings. */
        void ackSettings();

        /**
         * This frame types encodes an indication from the peer that it plans to send a resource.
         *
         * @param streamId identifier of the stream the promise is sent on.
         * @param promisedStreamId identifier of the promised stream.
         * @param requestHeaders the request headers of the promised stream.
         */
        void pushPromise(int streamId, int promisedStreamId, List<Header> requestHeaders);

        /**
         * This frame type allows an endpoint to increase the window size for a given stream or for the
         * whole connection.
         *
         * @param streamId identifier of the stream to update.
         * @param windowSizeIncrement the number of bytes to acknowledge being received.
         */
        void windowUpdate(int streamId, long windowSizeIncrement);
    }
}
