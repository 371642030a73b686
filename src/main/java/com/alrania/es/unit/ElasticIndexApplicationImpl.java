/*
 * Spring service that runs Elasticsearch index administration through an injected
 * RestHighLevelClient: existence checks, index creation from a classpath JSON mapping or from
 * settings plus a mapping builder, reads of legacy templates, whole mappings and single-field
 * mappings, and refreshes. Each method makes one synchronous call on the client's indices API with
 * default request options. Failures take two paths: isIndexExist, getIndexMapping and
 * getIndexFieldMapping log an IOException and return false or null, while the other methods pass
 * it to the caller. The only state is the client, which the container supplies through the
 * constructor.
 */
package com.alrania.es.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetFieldMappingsRequest;
import org.elasticsearch.client.indices.GetFieldMappingsResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexTemplatesRequest;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.client.indices.IndexTemplateMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.io.Streams;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description elasticSearch索引操作类实现
 */
@Service
public class ElasticIndexApplicationImpl implements ElasticIndexApplication {

    private static final Logger log = LoggerFactory.getLogger(ElasticIndexApplicationImpl.class);

    private final RestHighLevelClient restHighLevelClient;

    @Autowired
    public ElasticIndexApplicationImpl(RestHighLevelClient restHighLevelClient) {
        this.restHighLevelClient = restHighLevelClient;
    }

    /**
     * 检查索引是否存在
     *
     * @param indexName 索引名
     * @return 布尔值，请求异常时为false
     */
    @Override
    public boolean isIndexExist(String indexName) {
        try {
            // A missing index answers false here; only I/O or transport failures reach the catch
            // below.
            return restHighLevelClient.indices().exists(new GetIndexRequest(indexName), RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("检查索引：{}是否存在出现异常", indexName, e);
        }
        // This is reached only after an IOException, so false can also mean the cluster could not
        // be asked, not just that the index is absent.
        return false;
    }

    /**
     * 根据classpath下的mapping资源文件创建索引
     *
     * @param indexName  索引名
     * @param sourcePath mapping资源文件路径
     * @return 是否创建成功
     * @throws IOException 资源文件不存在或请求失败
     */
    @Override
    public boolean createIndex(String indexName, String sourcePath) throws IOException {
        // The path is resolved by the class loader from the classpath root, so it carries no
        // leading slash, e.g. mapping/book.json.
        InputStream in = getClass().getClassLoader().getResourceAsStream(sourcePath);
        // A missing resource fails here, before any request is sent, so no index gets created.
        if (in == null) {
            throw new IOException("mapping资源文件不存在：" + sourcePath);
        }
        // copyToString读取完毕后关闭流
        String source = Streams.copyToString(new InputStreamReader(in, StandardCharsets.UTF_8));
        // The file content goes in unchanged as the mapping body and no settings are added, so the
        // index gets the cluster's default settings.
        CreateIndexRequest request = new CreateIndexRequest(indexName).mapping(source, XContentType.JSON);
        return restHighLevelClient.indices().create(request, RequestOptions.DEFAULT).isAcknowledged();
    }

    /**
     * 根据给定的属性和mapping创建索引
     *
     * @param indexName 索引名
     * @param settings  索引属性
     * @param builder   索引mapping
     * @return 是否创建成功
     * @throws IOException 请求失败
     */
    @Override
    public boolean createIndex(String indexName, Settings settings, XContentBuilder builder) throws IOException {
        // Settings and mapping travel in the same create request, so both are in effect from the
        // moment the index exists.
        CreateIndexRequest request = new CreateIndexRequest(indexName).settings(settings).mapping(builder);
        return restHighLevelClient.indices().create(request, RequestOptions.DEFAULT).isAcknowledged();
    }

    /**
     * 根据名称获取索引模板
     *
     * @param indexName 模板名称
     * @return 索引模板
     * @throws IOException 请求失败
     */
    @Override
    public List<IndexTemplateMetaData> getIndexTemplate(String indexName) throws IOException {
        return restHighLevelClient.indices().getIndexTemplate(new GetIndexTemplatesRequest(indexName), RequestOptions.DEFAULT).getIndexTemplates();
    }

    /**
     * 获取索引的映射，每个匹配的索引一个map
     *
     * @param indexName 索引名
     * @return 映射列表，请求异常时为null
     */
    @Override
    public List<Map<String, Object>> getIndexMapping(String indexName) {
        try {
            // The response map is keyed by concrete index name, but only its values are kept, so
            // when indexName matches several indices the caller cannot tell which mapping belongs
            // to which.
            Map<String, MappingMetaData> mappings = restHighLevelClient.indices()
                    .getMapping(new GetMappingsRequest().indices(indexName), RequestOptions.DEFAULT).mappings();
            List<Map<String, Object>> rst = new ArrayList<>();
            for (MappingMetaData mapping : mappings.values()) {
                // sourceAsMap gives the mapping body, whose properties key holds the field
                // definitions, as the tests read it.
                rst.add(mapping.sourceAsMap());
            }
            return rst;
        } catch (IOException e) {
            log.error("获取索引：{}的映射出现异常", indexName, e);
        }
        // Failure gives null rather than an empty list, so callers must check for null before
        // iterating.
        return null;
    }

    /**
     * 获取索引指定字段的映射
     *
     * @param indexName 索引名
     * @param fields    字段列表
     * @return 按索引分组的字段映射，请求异常时为null
     */
    @Override
    public Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> getIndexFieldMapping(String indexName, List<String> fields) {
        // This runs outside the try, so a null fields list throws NullPointerException instead of
        // being logged.
        GetFieldMappingsRequest request = new GetFieldMappingsRequest().indices(indexName).fields(fields.toArray(new String[0]));
        try {
            // The outer key is the index name and the inner key is the field name, as the tests
            // read it.
            return restHighLevelClient.indices().getFieldMapping(request, RequestOptions.DEFAULT).mappings();
        } catch (IOException e) {
            log.error("获取索引：{}的字段映射出现异常", indexName, e);
        }
        return null;
    }

    /**
     * 刷新给定的索引
     *
     * @param indexName 索引名
     * @return 刷新结果
     * @throws IOException 请求失败
     */
    @Override
    public RefreshResponse refreshIndex(String... indexName) throws IOException {
        // A call with no arguments binds to the no-argument overload below, because Java prefers
        // non-varargs methods. This method is reached only with one or more names or an explicit
        // array.
        return restHighLevelClient.indices().refresh(new RefreshRequest(indexName), RequestOptions.DEFAULT);
    }

    /**
     * 刷新全部索引
     *
     * @return 刷新结果
     * @throws IOException 请求失败
     */
    @Override
    public RefreshResponse refreshIndex() throws IOException {
        // An empty RefreshRequest targets every index, so pending writes everywhere become visible
        // to search.
        return restHighLevelClient.indices().refresh(new RefreshRequest(), RequestOptions.DEFAULT);
    }
}
