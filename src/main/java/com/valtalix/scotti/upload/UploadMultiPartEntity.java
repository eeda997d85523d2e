/*
 * Extends the Apache multipart entity so uploads report progress. writeTo wraps the target stream
 * in CalculateOutputStream, which forwards every write and passes the running byte total to the
 * ProgressListener. A fresh wrapper is made on each writeTo call, so the count restarts at zero
 * each time.
 */
package com.valtalix.scotti.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class UploadMultiPartEntity extends MultipartEntity{
    private static final String UTF8 = "UTF-8";
    
    public interface ProgressListener {
		void getTransferred(long num);
	}

	private final ProgressListener mProgressListener;

	public UploadMultiPartEntity(final ProgressListener pListener) {
		// Defaults: browser-compatible mode, a null boundary passed to the superclass, and the
		// UTF-8 charset.
		super(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(UTF8));
		mProgressListener = pListener;
	}

	public UploadMultiPartEntity(final HttpMultipartMode hmpMode, 
								 final ProgressListener pListener) {
		super(hmpMode,null, Charset.forName(UTF8));
		mProgressListener = pListener;
	}


	public UploadMultiPartEntity(HttpMultipartMode hmpMode, final String bd,
								 final Charset cs, final ProgressListener pListener) {
		super(hmpMode, bd, cs);
		mProgressListener = pListener;
	}

	@Override
	public void writeTo(final OutputStream os) throws IOException {
		super.writeTo(new CalculateOutputStream(os, mProgressListener));
	}

	public static class CalculateOutputStream extends FilterOutputStream {

		private final ProgressListener mProgressListener;
		private long mlTransferred;
		
		public CalculateOutputStream(final OutputStream os,
									 final ProgressListener pListener) {
			super(os);
			mProgressListener = pListener;
			mlTransferred = 0;
		}

		@Override
		public void write(final byte[] bytes, final int iOff, 
						  final int length)throws IOException {
			out.write(bytes, iOff, length);
			// Counts the length requested, so writes of 4096 and then 100 bytes report 4096 and
			// then 4196; the listener is called unconditionally, so it must be non-null.
			mlTransferred += length;
			mProgressListener.getTransferred(mlTransferred);
		}

		@Override
		public void write(final int bytes) throws IOException {
			out.write(bytes);
			mlTransferred ++;
			mProgressListener.getTransferred(mlTransferred);
		}
	}
}
