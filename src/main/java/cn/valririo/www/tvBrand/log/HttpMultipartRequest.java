/*
 * Uploads one local file plus string form fields as a multipart/form-data POST and returns the
 * status code and the raw body. The constructor only stores the URL, the fields and the file
 * details, and setDate, if used, must be called before send. send opens the connection and sets
 * headers with the boundary from getBoundaryString. writePostBytes then streams the preamble from
 * getBoundaryMessage, the file bytes and the closing boundary. The response is read fully into a
 * Response.
 */
package cn.valririo.www.tvBrand.log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpMultipartRequest {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;

    String url = null;
    /**
     * Field name to value; each key and value is cast to String when the body is built, so any
     * other type throws ClassCastException.
     */
    Hashtable params;
    String fileField;
    String fileName;
    String fileType;
    String filePath;
    /**
     * Optional Date header value; while it stays null, no Date header is sent.
     */
    String date;

    static final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";

    public HttpMultipartRequest(String urlString, Hashtable params, String fileField, String fileName, String fileType, String filePath) throws Exception {
        url = urlString;
        this.params = params;
        this.fileField = fileField;
        this.fileName = fileName;
        this.fileType = fileType;
        this.filePath = filePath;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Builds everything that goes before the file bytes: an opening boundary line, then for each
     * field a Content-Disposition header, a blank line, the value and another boundary line, then
     * the file part headers ending in the blank line after which the content starts. Fields come
     * out in Hashtable enumeration order, not insertion order. With one field a=1 the result is
     * --B, the a part, --B again, then the file headers.
     */
    String getBoundaryMessage(String boundary, Hashtable params, String fileField, String fileName, String fileType) {
        StringBuffer res = new StringBuffer("--").append(boundary).append("\r\n");
        Enumeration keys = params.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) params.get(key);
            res.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n")
                    .append("\r\n").append(value).append("\r\n").append("--").append(boundary).append("\r\n");
        }
        res.append("Content-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(fileName)
                .append("\"\r\n").append("Content-Type: ").append(fileType).append("\r\n\r\n");
        return res.toString();
    }

    private void writePostBytes(OutputStream outputStream) throws IOException {
        String boundary = getBoundaryString();
        String boundaryMessage = getBoundaryMessage(boundary, params, fileField, fileName, fileType);

        // The leading CRLF ends the file part, and the trailing -- marks this as the last part.
        String endBoundary = "\r\n--" + boundary + "--\r\n";
        outputStream.write(boundaryMessage.getBytes(StandardCharsets.UTF_8));
        FileInputStream fis = new FileInputStream(filePath);
        try {
            // Copies the file in 256-byte chunks straight into the request stream, so the whole
            // file is never held in memory.
            byte[] bufferOut = new byte[256];
            int bytes;
            while ((bytes = fis.read(bufferOut)) != -1) {
                outputStream.write(bufferOut, 0, bytes);
            }
        } finally {
            fis.close();
        }
        outputStream.write(endBoundary.getBytes(StandardCharsets.UTF_8));
    }

    public Response send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Must be the same boundary that writePostBytes writes into the body, or the server
            // cannot split the parts.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + getBoundaryString());
            if (date != null) {
                connection.setRequestProperty("Date", date);
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            try (OutputStream outputStream = connection.getOutputStream()) {
                writePostBytes(outputStream);
            }

            int statusCode = connection.getResponseCode();
            // A status of 400 or more has its body on the error stream, which can be null; then
            // the body is an empty array rather than null.
            InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                return new Response(statusCode, new byte[0]);
            }
            try (InputStream inputStream = stream; ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, length);
                }
                return new Response(statusCode, byteArrayOutputStream.toByteArray());
            }
        } finally {
            // Runs on every path, including exceptions thrown while the body is written.
            connection.disconnect();
        }
    }

    String getBoundaryString() {
        return BOUNDARY;
    }

    /**
     * Holds the status code and the full body bytes; getBody returns the stored array itself, not
     * a copy.
     */
    public static class Response {
        private final int statusCode;
        private final byte[] body;

        Response(int statusCode, byte[] body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public byte[] getBody() {
            return body;
        }
    }
}
