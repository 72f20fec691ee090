// Stand-in for com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource from ExoPlayer's OkHttp
// extension module (extension-okhttp), which is not served on Maven Central. Written for this
// project against the ExoPlayer 2.19.1 HttpDataSource/BaseDataSource interfaces.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** An {@link HttpDataSource} that performs its requests through an OkHttp {@link Call.Factory}. */
public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

  /** {@link HttpDataSource.Factory} creating {@link OkHttpDataSource} instances. */
  public static final class Factory implements HttpDataSource.Factory {
    private final Call.Factory callFactory;
    private final Map<String, String> defaultRequestProperties = new HashMap<>();

    /** Creates a factory whose data sources issue requests through {@code callFactory}. */
    public Factory(Call.Factory callFactory) {
      this.callFactory = callFactory;
    }

    @Override
    public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
      this.defaultRequestProperties.clear();
      this.defaultRequestProperties.putAll(defaultRequestProperties);
      return this;
    }

    @Override
    public OkHttpDataSource createDataSource() {
      return new OkHttpDataSource(callFactory, defaultRequestProperties);
    }
  }

  private final Call.Factory callFactory;
  private final Map<String, String> defaultRequestProperties;
  private final Map<String, String> requestProperties = new HashMap<>();

  private DataSpec dataSpec;
  private Response response;
  private InputStream responseStream;
  private boolean opened;
  private long bytesToRead;
  private long bytesRead;

  private OkHttpDataSource(Call.Factory callFactory, Map<String, String> defaultRequestProperties) {
    super(/* isNetwork= */ true);
    this.callFactory = callFactory;
    this.defaultRequestProperties = new HashMap<>(defaultRequestProperties);
  }

  @Override
  public long open(DataSpec dataSpec) throws HttpDataSourceException {
    this.dataSpec = dataSpec;
    bytesRead = 0;
    bytesToRead = 0;
    transferInitializing(dataSpec);
    try {
      response = callFactory.newCall(makeRequest(dataSpec)).execute();
    } catch (IOException e) {
      throw HttpDataSourceException.createForIOException(
          e, dataSpec, HttpDataSourceException.TYPE_OPEN);
    }
    ResponseBody body = response.body(); // Never null for a response from Call.execute().
    int code = response.code();
    if (code < 200 || code > 299) {
      String message = response.message();
      Map<String, List<String>> headers = response.headers().toMultimap();
      byte[] errorBody;
      try {
        errorBody = body.bytes();
      } catch (IOException e) {
        errorBody = new byte[0];
      }
      closeResponse();
      // Every 416 answer is thrown here, unlike ExoPlayer's OkHttpDataSource, which opens as an
      // empty stream when the Content-Range size equals dataSpec.position.
      IOException cause = code != 416 ? null
          : new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
      throw new InvalidResponseCodeException(code, message, cause, headers, dataSpec, errorBody);
    }
    responseStream = body.byteStream();
    // A server that ignores the Range header answers 200 with the whole resource: skip ahead.
    long bytesToSkip = code == 200 ? dataSpec.position : 0;
    long contentLength = body.contentLength();
    bytesToRead = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
        : contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
    opened = true;
    transferStarted(dataSpec);
    try {
      byte[] skipBuffer = new byte[4096];
      while (bytesToSkip > 0) {
        int read = responseStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, 4096));
        if (read == -1) {
          throw new HttpDataSourceException(dataSpec,
              PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
              HttpDataSourceException.TYPE_OPEN);
        }
        bytesToSkip -= read;
      }
    } catch (HttpDataSourceException e) {
      closeResponse();
      throw e;
    } catch (IOException e) {
      closeResponse();
      throw HttpDataSourceException.createForIOException(
          e, dataSpec, HttpDataSourceException.TYPE_OPEN);
    }
    return bytesToRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
    if (length == 0) {
      return 0;
    }
    if (bytesToRead != C.LENGTH_UNSET) {
      long remaining = bytesToRead - bytesRead;
      if (remaining <= 0) {
        return C.RESULT_END_OF_INPUT;
      }
      length = (int) Math.min(length, remaining);
    }
    int read;
    try {
      read = responseStream.read(buffer, offset, length);
    } catch (IOException e) {
      throw HttpDataSourceException.createForIOException(
          e, dataSpec, HttpDataSourceException.TYPE_READ);
    }
    if (read == -1) {
      return C.RESULT_END_OF_INPUT;
    }
    bytesRead += read;
    bytesTransferred(read);
    return read;
  }

  @Override
  public Uri getUri() {
    if (response != null) {
      return Uri.parse(response.request().url().toString());
    }
    return dataSpec != null ? dataSpec.uri : null;
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return response == null ? Collections.emptyMap() : response.headers().toMultimap();
  }

  @Override
  public int getResponseCode() {
    return response == null ? -1 : response.code();
  }

  @Override
  public void setRequestProperty(String name, String value) {
    requestProperties.put(name, value);
  }

  @Override
  public void clearRequestProperty(String name) {
    requestProperties.remove(name);
  }

  @Override
  public void clearAllRequestProperties() {
    requestProperties.clear();
  }

  @Override
  public void close() {
    closeResponse();
    if (opened) {
      opened = false;
      transferEnded();
    }
  }

  private Request makeRequest(DataSpec dataSpec) throws HttpDataSourceException {
    HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
    if (url == null) {
      throw new HttpDataSourceException("Malformed URL", dataSpec,
          PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK, HttpDataSourceException.TYPE_OPEN);
    }
    Map<String, String> headers = new HashMap<>();
    if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
      headers.put("Accept-Encoding", "identity");
    }
    headers.putAll(defaultRequestProperties);
    headers.putAll(requestProperties);
    headers.putAll(dataSpec.httpRequestHeaders);
    if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
      String range = "bytes=" + dataSpec.position + "-";
      if (dataSpec.length != C.LENGTH_UNSET) {
        range += dataSpec.position + dataSpec.length - 1;
      }
      headers.put("Range", range);
    }
    Request.Builder builder = new Request.Builder().url(url);
    for (Map.Entry<String, String> header : headers.entrySet()) {
      builder.header(header.getKey(), header.getValue());
    }
    RequestBody body = null;
    if (dataSpec.httpBody != null) {
      body = RequestBody.create(dataSpec.httpBody);
    } else if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
      body = RequestBody.create(new byte[0]);
    }
    return builder.method(dataSpec.getHttpMethodString(), body).build();
  }

  private void closeResponse() {
    if (response != null) {
      response.close();
      response = null;
    }
    responseStream = null;
  }
}
