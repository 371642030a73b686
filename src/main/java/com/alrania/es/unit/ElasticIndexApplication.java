package com.alrania.es.unit;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.client.indices.GetFieldMappingsResponse;
import org.elasticsearch.client.indices.IndexTemplateMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;

/**
 * Index-level operations, kept apart from document reads and writes. Only creation, template
 * lookup and refresh declare IOException. Existence and mapping lookups declare none, so callers
 * get no checked failure from them.
 */
public interface ElasticIndexApplication {

    /**
     * 索引是否存在
     *
     * @param indexName ,索引名称
     */
    boolean isIndexExist(String indexName);

    /**
     * 根据给定的索引名称创建索引
     *
     * @param indexName ,索引名称
     * @param sourcePath ,mapping资对应的资源文件路径
     */
    boolean createIndex(String indexName, String sourcePath) throws IOException;

    /**
     * 根据给定的索引名称创建索引
     *
     * @param indexName ,索引名称
     * @param settings ,索引属性
     * @param builder ,索引mapping
     */
    boolean createIndex(String indexName, Settings settings, XContentBuilder builder) throws IOException;

    /**
     * 根据索引名称获取对应的索引模板
     *
     * @param indexName ,索引名称
     */
    List<IndexTemplateMetaData> getIndexTemplate(String indexName) throws IOException;

    /**
     * 获取索引的映射
     *
     * @param indexName ,索引名称
     */
    List<Map<String, Object>> getIndexMapping(String indexName);

    /**
     * 获取索引指定字段的映射
     *
     * @param indexName ,索引名称
     * @param fields ,字段列表
     */
    Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> getIndexFieldMapping(String indexName, List<String> fields);

    /**
     * 刷新索引
     *
     * @param indexName
     */
    RefreshResponse refreshIndex(String... indexName) throws IOException;

    /**
     * A bare refreshIndex() call binds here, not to the varargs overload, because Java prefers the
     * fixed-arity match. Pass an explicit empty array to reach the other one.
     */
    RefreshResponse refreshIndex() throws IOException;
}
