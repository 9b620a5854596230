/*
 * Wraps a JSON input stream in a UTF-8 reader and turns it with Gson into a map from attribute
 * number to a list of SmartAttributeInfo. Callers are expected to create the reader, call
 * GetSmartData once, then call Close.
 */
package Common;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * Читает описания SMART атрибутов: объект JSON, ключ - номер атрибута, значение - список описаний.
 */
public class SmartJsonReader {

    private final Reader __Reader;

    public SmartJsonReader(InputStream json) {
        __Reader = new InputStreamReader(json, StandardCharsets.UTF_8);
    }

    public HashMap<Integer, List<SmartAttributeInfo>> GetSmartData() {
        // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson turns
        // the JSON object keys into Integer keys and each value into a list.
        return new Gson().fromJson(__Reader, new TypeToken<HashMap<Integer, List<SmartAttributeInfo>>>() {}.getType());
    }

    public void Close() {
        try {
            __Reader.close();
        } catch (IOException ex) {
            // A failure to close is only logged and is not passed on to the caller.
            AtolaLogger.Write(ex);
        }
    }
}
