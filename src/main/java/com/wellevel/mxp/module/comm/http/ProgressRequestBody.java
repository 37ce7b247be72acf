/*
 * Passes the wrapped body's type and length through unchanged. writeTo sends the wrapped body's
 * output through a ForwardingSink, which adds each write to a running total and tells the listener
 * that total against the full length.
 */
package com.wellevel.mxp.module.comm.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Upload body that writes the body it wraps and reports the bytes written so far against the
 * whole length after each write.
 */
public class ProgressRequestBody extends RequestBody {

	public interface ProgressListener {
		void onProgress(int bytesWritten, int contentLength);
	}

	private final RequestBody body;
	private final ProgressListener listener;

	public ProgressRequestBody(RequestBody body, ProgressListener listener) {
		this.body = body;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		return body.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return body.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		// The length is narrowed to int, and a wrapped length of -1 (unknown) reaches the listener
		// as -1.
		final int total = (int) contentLength();
		BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
			private long written;

			@Override
			public void write(Buffer source, long byteCount) throws IOException {
				super.write(source, byteCount);
				written += byteCount;
				// Calls come once for each chunk the Okio buffer passes on, not for each write the
				// wrapped body makes.
				listener.onProgress((int) written, total);
			}
		});
		body.writeTo(counting);
		// The flush pushes the last buffered bytes through the counting sink, so the final
		// progress call happens here.
		counting.flush();
	}
}
