/* Stand-in for the platform's Connect data base class: fills declared fields from JSON. */
package org.renterio.connect.data;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractJSONSerializableData {

    public static <T extends AbstractJSONSerializableData> T loadFromJSON(Class<T> type, JSONObject ob) {
        try {
            T data = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                if (ob.has(field.getName())) {
                    field.setAccessible(true);
                    field.set(data, ob.get(field.getName()));
                }
            }
            return data;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new JSONException(e);
        }
    }
}
