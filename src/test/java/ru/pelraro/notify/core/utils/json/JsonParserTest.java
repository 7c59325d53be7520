/*
 * Tests JsonParser's enum mapping and its error handling. A constant is read and written by its
 * SerializedName value when it has one, and by its own name otherwise. fromJson throws
 * JsonParseException on truncated input, while fromJsonSafe returns null when the JSON does not
 * fit the class.
 */
package ru.pelraro.notify.core.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.notify.core.utils.Gsonable;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    enum Kind {
        @SerializedName("fetch_content")
        FETCH_CONTENT,
        PLAIN
    }

    static class Payload implements Gsonable {
        Kind type;
        Kind other;
    }

    @Test
    public void enumConstantsGoBySerializedNameOrByName() {
        final Payload payload = JsonParser.fromJson("{\"type\":\"fetch_content\",\"other\":\"PLAIN\"}", Payload.class);
        assertEquals(Kind.FETCH_CONTENT, payload.type);
        assertEquals(Kind.PLAIN, payload.other);
        // Writing back gives the same names as were read, with fields in their declared order.
        assertEquals("{\"type\":\"fetch_content\",\"other\":\"PLAIN\"}", JsonParser.toJson(payload));
    }

    @Test
    public void badJsonIsAJsonParseExceptionOrNullWhenSafe() {
        try {
            JsonParser.fromJson("{\"type\":", Payload.class);
            fail("truncated JSON must not parse");
        } catch (JsonParseException expected) {
        }
        // An array cannot fill an object, so fromJsonSafe returns null instead of throwing.
        assertNull(JsonParser.fromJsonSafe("[1, 2]", Payload.class));
    }
}
