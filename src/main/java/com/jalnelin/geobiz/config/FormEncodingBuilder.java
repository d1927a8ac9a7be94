/*
 * Collects form fields as name-value pairs, kept in insertion order.
 */
package com.jalnelin.geobiz.config;

import java.util.LinkedHashMap;

public class FormEncodingBuilder extends LinkedHashMap {

    public void add(String name, Object value) {
        put(name, value);
    }

}
