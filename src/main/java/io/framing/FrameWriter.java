package io.framing;

import java.io.Closeable;
import java.util.List;

import io.grpc.okhttp.internal.framed.ErrorCode;
import io.grpc.okhttp.internal.framed.Header;
import io.grpc.okhttp.internal.framed.Settings;
import okio.Buffer;

/** Writes transport frames for streams of different types. */
public interface FrameWriter extends Closeable {
    /** Writes the connection preface. */
    void connectionPreface();

    /** Informs the peer that we've applied incoming {@link Settings}. */
    void ackSettings(Settings peerSettings);

    /** Inform peer that an additional {@code windowSizeIncrement} bytes can be sent. */
    void windowUpdate(int streamId, long windowSizeIncrement);

    /** Sends settings to the peer. */
    void settings(Settings okHttpSettings) ;

    /**
     * Send a connection-level ping to the peer. {@code ack} indicates this is a reply. The data in
     * {@code payload1} and {@code payload2} are opaque binary ints and there are no rules on the
     * content.
     */
    void ping(boolean ack, int payload1, int payload2);

    /**
     * Tell the peer to stop creating streams and that we last processed {@code lastGoodStreamId},
     * or zero if no streams were processed.
     *
     * @param lastGoodStreamId the last stream ID processed, or zero if no streams were processed by
     * the sender of the frame.
     * @param errorCode reason for closing connection.
     * @param debugData opaque debug data to send.
     */
    void goAway(int lastGoodStreamId, ErrorCode errorCode, byte[] debugData) ;

    /**
     * Inform the peer that we will not be processing {@code streamId}.
     *
     * @param errorCode reason for not processing the stream.
     */
    void rstStream(int streamId, ErrorCode errorCode) ;

    /** The maximum size of bytes that may be sent in a single call to {@link #data}. */
    int maxDataLength();

    /** Writes {@code byteCount} bytes from {@code source} as data for {@code streamId}. */
    void data(boolean outFinished, int streamId, Buffer source, int byteCount) ;

    /** Writes a block of headers for {@code streamId}. */
    void headers(boolean outFinished, boolean reply, int streamId, int associatedStreamId,
                 List<Header> headerBlock) ;

    /**
     * Frames from the calls above may sit in a buffer until this is called. Flush after any
     * sequence the peer must see promptly, such as the connection preface with the initial
     * settings, or a ping reply.
     */
    void flush() ;
}
