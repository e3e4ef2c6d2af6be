/*
 * Turns replies from HttpClient and WebServiceRequest into parsed JSON or raw text. fetchJson and
 * postJson are static, build a new client per call, and record each successful parse in the shared
 * static lastResult. fetchAsync runs a WebServiceRequest POST on a new thread, stores the reply in
 * the instance field result, then posts either postRunnable or catchRunnable to the given handler,
 * so getResult should be read from postRunnable.
 */
package app.webservice;

import android.content.ContentValues;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDataLoader {

  static InputStream stream;
  /**
   * Shared across all callers and threads; a failed parse leaves it unchanged.
   */
  static JSONObject lastResult;
  static String lastText = "";
  private JSONObject result;
  private Exception error = null;

  public static JSONObject fetchJson(String urlString)
  {
    HttpClient client = new HttpClient();
    client.get(urlString);
    String strResult = client.getResponse();
    // try parse the string to a JSON object
    // A missing or unparsable reply gives null, never an earlier call's value.
    JSONObject json = null;
    try {
      // The constructor throws before either assignment, so lastResult is only updated by a
      // successful parse.
      json = lastResult = new JSONObject(strResult);
    } catch (JSONException | NullPointerException e) {
      Log.e("JSON Parser", "Error parsing data " + e.toString());
    }
    return json;
  }

  public static JSONObject postJson(String urlString, JSONObject postData)
  {
    HttpClient client = new HttpClient();
    // postData must be non-null; its toString() is called outside the try.
    client.post(urlString, postData.toString());
    String strResult = client.getResponse();
    // try parse the string to a JSON object
    JSONObject json = null;
    try {
      json = lastResult = new JSONObject(strResult);
    } catch (JSONException | NullPointerException e) {
      Log.e("JSON Parser", "Error parsing data " + e.toString());
    }
    return json;
  }

  public String fetchText( String url, ContentValues params ) throws Exception
  {
    // A GET whose reply must parse as JSON or this method throws; its result is discarded and the
    // client below then fetches the same URL a second time.
    WebServiceRequest.request(url, null, true);

    HttpClient client = new HttpClient();
    client.get( url );
    String strResult = client.getResponse();
    // A null response (failed status on this fresh client) and an empty body both count as no
    // reply.
    if(strResult == null || strResult.length() == 0)
      throw new Exception("Server gave no reply");

    return strResult;
  }

  public JSONObject getResult() { return result; }

  public void fetchAsync(final Handler handler, final String url, final JSONObject postData, final Runnable postRunnable, final Runnable catchRunnable) {
      Thread t =  new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                // Cleared first so getResult gives null while the request runs or after it fails.
                result = null;
                result = WebServiceRequest.request(url, postData, false);
                // An empty object makes names() return null and a null result throws here; both
                // fall into the catch, so postRunnable runs only for an object with at least one
                // key.
                if(result.names().length() > 0)
                    handler.post(postRunnable);
                else
                    handler.post(catchRunnable);
            }
            catch(Exception e) {
                e.printStackTrace();
                handler.post(catchRunnable);
            }
        }
    });
    t.start();
  }
}
