/*
 * Keeps one shared Jackson ObjectMapper that ignores unknown properties when reading. It hands
 * that mapper out directly and also offers two conversions: object to JSON text, which rethrows
 * Jackson's checked failure as an IllegalArgumentException, and object to a JsonNode tree.
 */
package com.alrania.base.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * @description JSON转换工具类，共用一个ObjectMapper
 */
public final class JsonUtil {

    /**
     * 读取时忽略目标类中没有的字段，任意存储的文档都能转换为调用方的类
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The class holds only static members, and the private constructor stops it from being
     * instantiated.
     */
    private JsonUtil() {
    }

    /**
     * 获取共用的ObjectMapper
     *
     * @return ObjectMapper
     */
    public static ObjectMapper getMapper() {
        // Every caller gets the same instance, so configuring it changes behaviour for all other
        // uses of this class.
        return MAPPER;
    }

    /**
     * 对象转JSON字符串
     *
     * @param obj 待转换的对象
     * @return JSON字符串
     */
    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // An unchecked exception means callers need no try block, and the Jackson error stays
            // as the cause.
            throw new IllegalArgumentException("对象转JSON字符串失败", e);
        }
    }

    /**
     * 对象转JsonNode
     *
     * @param obj 待转换的对象
     * @return JsonNode
     */
    public static JsonNode toJsonNode(Object obj) {
        return MAPPER.valueToTree(obj);
    }
}
