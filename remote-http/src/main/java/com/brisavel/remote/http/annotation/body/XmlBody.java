/*
 * Parameter annotation that sends its argument as an XML request body, listing two handlers: the
 * one here and ApacheXmlBodyLifeCycle. The handler here serializes the argument with Jackson's
 * XmlMapper and sends it as application/xml with raw type "RAW", relying on BodyLifeCycle for the
 * rest.
 */
package com.brisavel.remote.http.annotation.body;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.http.annotation.ApacheXmlBodyLifeCycle;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * XML 请求体
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@RemoteLifeCycle({XmlBody.XmlBodyLifeCycle.class, ApacheXmlBodyLifeCycle.class})
public @interface XmlBody {

    /**
     * <p>
     * XML 请求体生命周期
     * </p>
     */
    class XmlBodyLifeCycle extends BodyLifeCycle<XmlBody> {
        /**
         * One XML mapper shared by all calls, used only for writing.
         */
        private static final XmlMapper XML_MAPPER = new XmlMapper();

        public XmlBodyLifeCycle() {
            // Shares the "RAW" marker with JSON, so a proxy forwards it as a string entity under
            // the given Content-Type.
            super("RAW", "application/xml");
        }

        @Override
        protected String text(Object arg) {
            try {
                // Serialization failures are rethrown as an unchecked IllegalArgumentException,
                // the same way as the JSON body.
                return XML_MAPPER.writeValueAsString(arg);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
