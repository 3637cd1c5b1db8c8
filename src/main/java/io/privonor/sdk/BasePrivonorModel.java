/*
 * Gives every model a reflective toString built from its public instance fields.
 */
package io.privonor.sdk;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the SDK's data models. Models read from the backend have a constructor taking the
 * JSONObject (see UsageCollector.Utils.modelFromJson) and extend this class directly.
 */
public abstract class BasePrivonorModel {

    /**
     * The class name and every public instance field, e.g. "UsageRecord{level=2, seconds=60}".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
        // getFields returns only public fields, inherited ones included; static fields are skipped
        // below.
        for (Field field : getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    // The separator is left out while the last character is still the opening
                    // brace, that is, before the first field. A field that cannot be read is left
                    // out.
                    sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(field.getName()).append('=').append(field.get(this));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return sb.append('}').toString();
    }
}
