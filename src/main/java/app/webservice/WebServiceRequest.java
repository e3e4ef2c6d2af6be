/*
 * Performs one JSON request in either of two ways chosen by get. When get is true, it opens its
 * own HttpURLConnection with the session token, decodes the body as UTF-8 through NIO buffers and
 * parses it as a JSONObject. When get is false, it hands a POST to HttpClient and turns a reply
 * that is not JSON into a {"result": ...} object. Reading errors on the first path become an
 * Exception naming the URL; JSON errors from either path propagate.
 */
package app.webservice;

import android.content.ContentValues;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

import org.json.JSONObject;

import com.garnolia.framework.util.SessionUtil;

class WebServiceRequest {

    public static JSONObject request(String url, JSONObject postData, Boolean get) throws Exception {

        // get is a Boolean, so passing null throws NullPointerException on unboxing.
        if (get) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            // Add headers
            ContentValues headers = new ContentValues();
            headers.put("Authorization", SessionUtil.getAccessToken());
            for (String name : headers.keySet()) {
                conn.setRequestProperty(name, headers.getAsString(name));
            }
            /* Add post data */
            if (postData != null && postData.length() > 0) {
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(postData.toString().getBytes());
                outputStream.flush();
            }
            conn.setRequestProperty("Content-Type", "text/plain");
            // Failures while connecting propagate as they are; only errors inside the try below
            // are reworded with the URL.
            conn.connect();
            try {
                Charset charset = Charset.forName("UTF-8");
                CharsetDecoder decoder = charset.newDecoder();
                StringBuffer contentBuffer = new StringBuffer();
                // Equal sizes suffice: UTF-8 uses at least one byte per UTF-16 char, so a full
                // byte buffer never decodes into more chars than charBuffer holds.
                ByteBuffer byteBuffer = ByteBuffer.allocate(64 * 1024);
                CharBuffer charBuffer = CharBuffer.allocate(64 * 1024);
                // getInputStream throws for error statuses such as 404, which the IOException
                // catch reports with the URL.
                ReadableByteChannel byteChannel = Channels.newChannel(conn.getInputStream());
                byteBuffer.clear();
                while (byteChannel.read(byteBuffer) != -1) {
                    byteBuffer.flip();
                    // A character split between two reads stays in byteBuffer for the next one.
                    CoderResult decoded = decoder.decode(byteBuffer, charBuffer, false);
                    // A malformed sequence throws CharacterCodingException, an IOException, so it
                    // is reported as a receiving error below.
                    if (decoded.isError()) decoded.throwException();
                    charBuffer.flip();
                    contentBuffer.append(charBuffer);
                    charBuffer.clear();
                    // compact moves undecoded leftover bytes to the front so the next read appends
                    // after them.
                    byteBuffer.compact();
                }
                String strResult = contentBuffer.toString();
                // A body that is not JSON throws JSONException, which the IOException catch does
                // not intercept.
                return new JSONObject(strResult);
            } catch (IOException e) {
                e.printStackTrace();
                throw new Exception("Error receiving data from Webservice : " + url);
            } finally {
                conn.disconnect();
            }
        } else {
            JSONObject result = null;
            HttpClient client = new HttpClient();
            if (postData == null)
                postData = new JSONObject();
            client.post(url, postData.toString());
            // Fetch the response
            String strResult = client.getResponse();
            try{
                result = new JSONObject(strResult);
            } catch (Exception e) {
                if(strResult != null)
                {
                    String lowerResult = strResult.toLowerCase();
                    // Checked in order: a reply "OK: True" gives {"result":true}, "true or false"
                    // also gives true, and 42 gives {"result":42}; text that is not a valid JSON
                    // value makes the last constructor throw JSONException out of this method.
                    if(lowerResult.contains("true"))
                        result = new JSONObject("{\"result\":true}");
                    else if(lowerResult.contains("false"))
                        result = new JSONObject("{\"result\":false}");
                    else
                        result = new JSONObject("{\"result\":" + strResult + "}");
                }
            }
            return result;
        }
    }
}
