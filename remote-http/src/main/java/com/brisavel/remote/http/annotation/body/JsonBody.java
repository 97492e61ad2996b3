/*
 * Parameter annotation that sends its argument as a JSON request body, listing two handlers: the
 * one here and ApacheJsonBodyLifeCycle. The handler here serializes the argument with Jackson and
 * sends it as application/json with raw type "RAW", reusing the shared body logic in
 * BodyLifeCycle.
 */
package com.brisavel.remote.http.annotation.body;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.http.annotation.ApacheJsonBodyLifeCycle;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * JSON 请求体
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@RemoteLifeCycle({JsonBody.JsonBodyLifeCycle.class, ApacheJsonBodyLifeCycle.class})
public @interface JsonBody {

    /**
     * <p>
     * JSON 请求体生命周期
     * </p>
     */
    class JsonBodyLifeCycle extends BodyLifeCycle<JsonBody> {
        /**
         * One default-configured Jackson mapper shared by all calls.
         */
        private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

        public JsonBodyLifeCycle() {
            // The "RAW" marker lets the proxy adaptor rebuild this body as a string entity.
            super("RAW", "application/json");
        }

        @Override
        protected String text(Object arg) {
            try {
                // A null argument is written as the JSON literal "null"; a serialization failure
                // is rethrown as an unchecked IllegalArgumentException.
                return OBJECT_MAPPER.writeValueAsString(arg);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
