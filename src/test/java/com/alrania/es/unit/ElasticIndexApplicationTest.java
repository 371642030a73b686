/*
 * Integration tests that drive ElasticIndexApplication against the node from TestNode.context(),
 * checking results through the service and directly through the raw RestHighLevelClient. The beans
 * are fetched once in setUp and shared, so each test uses its own index names; reusing a name
 * would make creation fail or make an existence check start out true. One helper builds a mapping
 * with a single keyword field. Another builds settings with no replicas and periodic refresh
 * disabled, which lets the refresh test see documents that are not yet searchable.
 * ElasticSearchApplication is used only to write and count documents around the refresh calls.
 */
package com.alrania.es.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetFieldMappingsResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.IndexTemplateMetaData;
import org.elasticsearch.client.indices.PutIndexTemplateRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ElasticIndexApplicationTest {

    /**
     * Set once in setUp and shared by every test in the class.
     */
    private static RestHighLevelClient client;
    private static ElasticIndexApplication indices;
    private static ElasticSearchApplication documents;

    @BeforeClass
    public static void setUp() throws Exception {
        AnnotationConfigApplicationContext context = TestNode.context();
        client = context.getBean(RestHighLevelClient.class);
        indices = context.getBean(ElasticIndexApplication.class);
        documents = context.getBean(ElasticSearchApplication.class);
    }

    /**
     * The single field, name, is a keyword, so its values are stored unanalysed and term queries
     * match whole values.
     */
    private static XContentBuilder nameMapping() throws IOException {
        return XContentFactory.jsonBuilder().startObject().startObject("properties")
                .startObject("name").field("type", "keyword").endObject()
                .endObject().endObject();
    }

    private static Settings noRefresh() {
        // A refresh_interval of -1 turns off periodic refresh, so new documents stay unsearchable
        // until an explicit refresh. Zero replicas means no replica shard waits for a second node.
        return Settings.builder().put("index.number_of_replicas", 0).put("index.refresh_interval", "-1").build();
    }

    @Test
    public void contextScanYieldsBothServices() throws IOException {
        // Both interfaces must resolve to the concrete implementations picked up by the context.
        assertTrue(TestNode.context().getBean(ElasticSearchApplication.class) instanceof ElasticSearchApplicationImpl);
        assertTrue(indices instanceof ElasticIndexApplicationImpl);
    }

    @Test
    public void existenceFollowsCreationAndUnreachableServerGivesFalse() throws IOException {
        // This must start out false, because only this test creates the index.
        assertFalse(indices.isIndexExist("exist-check"));
        assertTrue(indices.createIndex("exist-check", Settings.EMPTY, nameMapping()));
        assertTrue(indices.isIndexExist("exist-check"));

        // Nothing listens on port 1 of the loopback address, so the exists call fails with an
        // IOException, and the service turns that into false.
        RestHighLevelClient unreachable = new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", 1, "http")));
        try (AnnotationConfigApplicationContext context = TestNode.context(unreachable)) {
            assertFalse(context.getBean(ElasticIndexApplication.class).isIndexExist("exist-check"));
        }
    }

    @Test
    public void createsIndexFromMappingResourceAndReadsMappingsBack() throws IOException {
        // This relies on mapping/book.json being on the test classpath; the assertions below read
        // its isbn and title definitions back.
        assertTrue(indices.createIndex("book", "mapping/book.json"));

        List<Map<String, Object>> mappings = indices.getIndexMapping("book");
        // A concrete name matches exactly one index, so one mapping map comes back.
        assertEquals(1, mappings.size());
        Map<?, ?> properties = (Map<?, ?>) mappings.get(0).get("properties");
        assertEquals(Collections.singletonMap("type", "keyword"), properties.get("isbn"));
        assertEquals(Collections.singletonMap("type", "text"), properties.get("title"));

        Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> fieldMappings =
                indices.getIndexFieldMapping("book", Collections.singletonList("isbn"));
        // Only the requested field comes back, grouped under the index name.
        assertEquals(Collections.singleton("isbn"), fieldMappings.get("book").keySet());
        // A field mapping's sourceAsMap is keyed by the field name, with the field's definition
        // inside.
        assertEquals(Collections.singletonMap("isbn", Collections.singletonMap("type", "keyword")),
                fieldMappings.get("book").get("isbn").sourceAsMap());
    }

    @Test(expected = IOException.class)
    public void missingMappingResourceThrows() throws IOException {
        // The resource check throws before any request, so no-mapping is never created.
        indices.createIndex("no-mapping", "mapping/missing.json");
    }

    @Test
    public void createsIndexWithSettingsAndMappingBuilder() throws IOException {
        assertTrue(indices.createIndex("with-settings", noRefresh(), nameMapping()));
        // The value is read through the raw client to confirm the setting reached the server;
        // settings come back as strings, hence "-1".
        assertEquals("-1", client.indices().get(new GetIndexRequest("with-settings"), RequestOptions.DEFAULT)
                .getSetting("with-settings", "index.refresh_interval"));
        Map<?, ?> properties = (Map<?, ?>) indices.getIndexMapping("with-settings").get(0).get("properties");
        assertEquals(Collections.singletonMap("type", "keyword"), properties.get("name"));
    }

    @Test
    public void readsLegacyTemplateByName() throws IOException {
        // Stored directly through the client; the service is only used to read it back. The order
        // value 3 is compared below to show it survives the round trip.
        PutIndexTemplateRequest request = new PutIndexTemplateRequest("logs-template")
                .patterns(Collections.singletonList("logs-*")).order(3);
        client.indices().putTemplate(request, RequestOptions.DEFAULT);

        List<IndexTemplateMetaData> templates = indices.getIndexTemplate("logs-template");
        assertEquals(1, templates.size());
        assertEquals("logs-template", templates.get(0).name());
        assertEquals(Collections.singletonList("logs-*"), templates.get(0).patterns());
        assertEquals(3, templates.get(0).order());
    }

    @Test
    public void documentsBecomeSearchableOnlyAfterRefresh() throws IOException {
        indices.createIndex("refresh-one", noRefresh(), nameMapping());
        indices.createIndex("refresh-all", noRefresh(), nameMapping());
        documents.insertDocument("refresh-one", "1", Collections.singletonMap("name", "a"));
        documents.insertDocument("refresh-all", "1", Collections.singletonMap("name", "b"));
        // With refresh disabled the indexed document is not yet visible, so the count is 0.
        assertEquals(0L, (long) documents.countByQueryBuilder("refresh-one", QueryBuilders.matchAllQuery()));

        // Refreshing one named index leaves the other unrefreshed, which shows as its count
        // staying at 0.
        indices.refreshIndex("refresh-one");
        assertEquals(1L, (long) documents.countByQueryBuilder("refresh-one", QueryBuilders.matchAllQuery()));
        assertEquals(0L, (long) documents.countByQueryBuilder("refresh-all", QueryBuilders.matchAllQuery()));

        // The no-argument overload refreshes every index, so the document in refresh-all becomes
        // countable.
        indices.refreshIndex();
        assertEquals(1L, (long) documents.countByQueryBuilder("refresh-all", QueryBuilders.matchAllQuery()));
    }
}
