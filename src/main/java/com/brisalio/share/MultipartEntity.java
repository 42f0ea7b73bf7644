/*
 * Builds a multipart/form-data request body for Apache HttpClient from named entities. Parts are
 * added by name with putEntity, optionally with a filename; writeTo then emits each part's
 * boundary line, its own Content-Type and Content-Encoding lines, a Content-Disposition line, a
 * blank line and the body, and ends with the closing boundary. getContentType advertises the same
 * random boundary. The entity can only be written: getContent and consumeContent throw, the length
 * is reported as unknown (-1) and it is sent chunked.
 */
package com.brisalio.share;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MultipartEntity implements HttpEntity
{

	String boundary;
	/**
	 * Keyed by part name, so adding the same name again replaces the earlier part; HashMap
	 * iteration means parts are not written in insertion order.
	 */
	Map<String, HttpEntity> name_to_entity = new HashMap<String, HttpEntity>();
	Map<String, String> name_to_filename = new HashMap<String, String>();
 
	public MultipartEntity() {
		// The boundary is 32 random bytes written as 64 lowercase hex characters, which makes a
		// clash with part content unlikely.
		SecureRandom random = new SecureRandom();
		byte bytes[] = new byte[32];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		Formatter formatter = new Formatter(sb, Locale.US);
		try {
			for (byte b : bytes) formatter.format("%02x", b);
			boundary = sb.toString();
		} finally {
			formatter.close();
		}
	}
 
	public void putEntity(String name, HttpEntity entity) {
		name_to_entity.put(name, entity);
	}
	public void putEntity(String name, HttpEntity entity, String filename) {
		name_to_entity.put(name, entity);
		name_to_filename.put(name, filename);
	}
	public boolean isEmpty() { return name_to_entity.isEmpty(); } 
 
	public InputStream getContent() throws IOException,
			IllegalStateException 
	{
		throw new IllegalStateException("Not for reading");
	}
	public long getContentLength() { return -1; }
	public boolean isRepeatable() { return false; }
	public boolean isStreaming() { return false; }
	public void writeTo(OutputStream outstream) throws IOException {
		// Header and boundary text are encoded as UTF-8.
		OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
		for (Map.Entry<String, HttpEntity> kv: name_to_entity.entrySet()) {
			writer.write("--" + boundary + "\r\n");
			Header contentType = kv.getValue().getContentType(); 
			if (contentType != null) {
				writer.write(contentType.toString() + "\r\n");
			}
			Header contentEncoding = kv.getValue().getContentEncoding();
			if (contentEncoding != null) {
				writer.write(contentEncoding.toString() + "\r\n");
			}
			String filename = name_to_filename.get(kv.getKey()); 
			if (filename != null) {
				writer.write("Content-Disposition: form-data; name=\"" + kv.getKey()
								+ "\"; filename=\"" + filename + "\"\r\n");
			} else {
				writer.write("Content-Disposition: form-data; name=\"" + kv.getKey() + "\"\r\n");
			}
			writer.write("\r\n");
			// Flushes the buffered header text before the part body is written directly to
			// outstream, so headers come before the raw bytes; the closing boundary is flushed the
			// same way.
			writer.flush();
			kv.getValue().writeTo(outstream);
			writer.write("\r\n");
		}
		writer.write("--" + boundary + "--\r\n");
		writer.flush();
	}
 
	public void consumeContent() throws IOException {
		throw new IOException("Not for reading");
	}
 
	public Header getContentEncoding() { return null; }
	public Header getContentType() {
		return new BasicHeader("Content-Type", "multipart/form-data;boundary=" + boundary);
	}
	public boolean isChunked() { return true; }
}
