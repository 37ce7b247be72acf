/*
 * The body keeps the stream and media type that create gives it. It reports no length and copies
 * the whole stream into OkHttp's sink when the request is written.
 */
package com.wellevel.mxp.module.comm.http;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Request body read from a stream, such as a content URI's, whose length is not known ahead.
 */
public final class InputStreamRequestBody extends RequestBody {

	private final MediaType contentType;
	private final InputStream inputStream;

	private InputStreamRequestBody(MediaType contentType, InputStream inputStream) {
		this.contentType = contentType;
		this.inputStream = inputStream;
	}

	public static RequestBody create(MediaType contentType, InputStream inputStream) {
		return new InputStreamRequestBody(contentType, inputStream);
	}

	@Override
	public MediaType contentType() {
		return contentType;
	}

	@Override
	public long contentLength() {
		// OkHttp reads -1 as "length unknown", so the request carries no fixed Content-Length.
		return -1;
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		// Closing the source also closes the input stream, so this body can be written only once.
		try (Source source = Okio.source(inputStream)) {
			sink.writeAll(source);
		}
	}
}
