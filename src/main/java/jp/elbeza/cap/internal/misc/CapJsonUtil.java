/*
 * Converts between JSON text and Java objects with Jackson, building a new ObjectMapper on each
 * call. Failures are printed and then rethrown unchanged through rethrow, so checked Jackson and
 * IO exceptions escape without a throws clause.
 */
package jp.elbeza.cap.internal.misc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.util.Map;

public class CapJsonUtil {

    /**
     * parse json data to hash map
     */
    public static Map<String, Object> parse(String json) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Lets raw control characters such as tabs or newlines appear inside string values
            // instead of failing the parse.
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
            // The anonymous TypeReference keeps the generic type, so the top-level JSON object
            // becomes a Map<String, Object>, with nested objects and arrays as maps and lists.
            return mapper.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            e.printStackTrace();
            // rethrow never returns normally; the throw keyword is only there to satisfy the
            // compiler's return check.
            throw rethrow(e);
        }
    }

    /**
     * stringify object to json string.
     * @param object
     * @return String json string.
     */
    public static String stringify(Object object) {

        StringWriter writer = null;
        try {
           	ObjectMapper mapper = new ObjectMapper();
            writer = new StringWriter();
            JsonGenerator jgenerator = mapper.getFactory().createGenerator(writer);
            mapper.writeValue(jgenerator, object);
            jgenerator.flush();
            writer.flush();
            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw rethrow(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as it is,
        // while callers see T inferred as an unchecked type.
        throw (T) thrown;
    }
}
