/*
 * Integration tests for ElasticSearchApplication, plus two methods reached through
 * ElasticSearchApplicationImpl, run against the node from TestNode.context(). Most tests seed
 * three fruit documents with one bulk insert and a refresh. They then check writes, updates,
 * deletes, reads, paged and highlighted searches, aggregations and completion suggestions, usually
 * by reading documents back by id. The assertions also pin down service behaviour: the stored id
 * is added back into maps read by id; values written by update-by-query come back as text;
 * queryDataByQueryBuilder pages start at 1 and treat 0 as 1, while queryForFullText pages start at
 * 0; and a search with no hits returns null. Each test writes to its own index, because all tests
 * share one node and beans that are set up once.
 */
package com.alrania.es.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ingest.PutPipelineRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.search.suggest.SuggestBuilder;
import org.elasticsearch.search.suggest.SuggestBuilders;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ElasticSearchApplicationTest {

    /**
     * The string is used as-is as the field name in the completion mapping and in the documents,
     * so any value works as long as both use this constant.
     */
    private static final String COMPLETION_FIELD = "配置了type=completion的字段名";

    private static RestHighLevelClient client;
    private static ElasticSearchApplication application;
    /**
     * Typed as the implementation so that getTermsAggTwoLevel and getSuggestSearch can be called.
     */
    private static ElasticSearchApplicationImpl impl;
    private static ElasticIndexApplication indices;

    /** 存储时不带id字段的文档在queryById中读成的类 */
    public static class Fruit {
        /**
         * queryById fills this from the document's id, because the stored source in the read test
         * holds only name.
         */
        public String id;
        public String name;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        AnnotationConfigApplicationContext context = TestNode.context();
        client = context.getBean(RestHighLevelClient.class);
        application = context.getBean(ElasticSearchApplication.class);
        impl = context.getBean(ElasticSearchApplicationImpl.class);
        indices = context.getBean(ElasticIndexApplication.class);
    }

    /**
     * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException. Using a HashMap makes equality with service
     * results independent of key order.
     */
    private static Map<String, Object> doc(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** 三个带id的文档：1 red apple，2 green apple，3 red cherry；批量写入后刷新 */
    private static void seedFruits(String index) throws IOException {
        // The bulk insert uses each map's id property as the document id, which is why later reads
        // by "1", "2" and "3" find these documents.
        application.insertDocument(index, Arrays.asList(
                doc("id", "1", "name", "red apple", "color", "red", "shape", "round", "rank", 1),
                doc("id", "2", "name", "green apple", "color", "green", "shape", "round", "rank", 2),
                doc("id", "3", "name", "red cherry", "color", "red", "shape", "small", "rank", 3)));
        // Only searches, counts and aggregations need this refresh; gets by id are realtime and
        // see the documents without it.
        indices.refreshIndex(index);
    }

    private static QueryBuilder red() {
        // Dynamic mapping makes color a text field with a keyword subfield, so this term query
        // matches the exact value red, which is documents 1 and 3.
        return QueryBuilders.termQuery("color.keyword", "red");
    }

    private static Object field(String index, String id, String field) {
        // A missing id would throw NullPointerException here, because queryMapById returns null
        // for absent documents.
        return application.queryMapById(index, id).get(field);
    }

    @Test
    public void existsIndexTellsStoredIdsFromOthers() {
        // existsIndex checks a document id within the index, not the index itself.
        application.insertDocument("exists", "1", doc("name", "apple"));
        application.insertDocument("exists", "2", doc("name", "pear"));
        assertTrue(application.existsIndex("exists", "1"));
        assertTrue(application.existsIndex("exists", "2"));
        assertFalse(application.existsIndex("exists", "3"));
    }

    @Test
    public void insertsDocumentsByIdAndReadsThemBack() throws IOException {
        application.insertDocument("insert-one", "1", doc("name", "apple"));
        application.insertDocument("insert-one", "2", doc("name", "pear"));
        // The empty string does not become the document's id: existsIndex with "" is false, yet
        // after a refresh a search still finds plum.
        application.insertDocument("insert-one", "", doc("name", "plum"));
        // queryMapById adds the id to the map, even though only name was stored.
        assertEquals(doc("id", "1", "name", "apple"), application.queryMapById("insert-one", "1"));
        assertEquals(doc("id", "2", "name", "pear"), application.queryMapById("insert-one", "2"));
        assertFalse(application.existsIndex("insert-one", ""));
        // Count is a search, so it needs the refresh to see plum.
        indices.refreshIndex("insert-one");
        assertEquals(1L, (long) application.countByQueryBuilder("insert-one", QueryBuilders.termQuery("name", "plum")));
    }

    @Test
    public void bulkInsertUsesEachIdProperty() throws IOException {
        assertTrue(application.insertDocument("bulk", Arrays.asList(doc("id", "a", "name", "apple"), doc("id", "b", "name", "pear"))));
        assertEquals("apple", field("bulk", "a", "name"));
        assertEquals("pear", field("bulk", "b", "name"));
    }

    @Test
    public void bulkInsertRunsEveryDocumentThroughPipeline() throws IOException {
        // This ingest pipeline has one set processor that writes origin=pipeline into every
        // document it processes.
        String pipeline = "{\"processors\":[{\"set\":{\"field\":\"origin\",\"value\":\"pipeline\"}}]}";
        client.ingest().putPipeline(new PutPipelineRequest("mark-origin",
                new BytesArray(pipeline.getBytes(StandardCharsets.UTF_8)), XContentType.JSON), RequestOptions.DEFAULT);

        // The second argument names the pipeline that each document in the bulk request passes
        // through.
        application.insertDocument("piped", "mark-origin", Arrays.asList(doc("id", "a", "name", "apple"), doc("id", "b", "name", "pear")));
        assertEquals("pipeline", field("piped", "a", "origin"));
        assertEquals("pipeline", field("piped", "b", "origin"));
    }

    @Test
    public void updateByIdMergesFieldsIntoOneDocument() throws IOException {
        seedFruits("update-one");
        // This is a partial update: only color changes, name keeps its seeded value, and document
        // 2 is untouched.
        application.updateById("update-one", "1", doc("color", "yellow"));
        assertEquals("yellow", field("update-one", "1", "color"));
        assertEquals("red apple", field("update-one", "1", "name"));
        assertEquals("green", field("update-one", "2", "color"));
    }

    @Test
    public void updateByIdListMergesFieldsIntoEachListedDocument() throws IOException {
        seedFruits("update-list");
        // Document 2 is not in the id list, so it stays green.
        application.updateById("update-list", Arrays.asList("1", "3"), doc("color", "yellow"));
        assertEquals("yellow", field("update-list", "1", "color"));
        assertEquals("yellow", field("update-list", "3", "color"));
        assertEquals("green", field("update-list", "2", "color"));
    }

    @Test
    public void updateByQuerySetsFieldsOnMatchesAndWritesDatesAsText() throws IOException {
        seedFruits("update-query");
        Date picked = new Date();
        // red matches ids 1 and 3, so two documents are updated. The Date comes back as
        // "yyyy-MM-dd HH:mm:ss" text in the JVM's default time zone, and rank 9 comes back as the
        // string "9", so update values are written as text.
        assertEquals(2L, (long) application.updateByQueryBuilder("update-query", red(), doc("picked", picked, "rank", 9)));
        String expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(picked);
        assertEquals(expected, field("update-query", "1", "picked"));
        assertEquals(expected, field("update-query", "3", "picked"));
        assertEquals("9", field("update-query", "3", "rank"));
        // Document 2 is green and not matched, so the picked field is never added to it.
        assertNull(field("update-query", "2", "picked"));
    }

    @Test
    public void emptyUpdateMapReturnsZeroAndChangesNothing() throws IOException {
        seedFruits("update-empty");
        // An empty map returns 0 without writing to the matches: document 1 keeps version 1, its
        // version after the single bulk write.
        assertEquals(0L, (long) application.updateByQueryBuilder("update-empty", red(), new HashMap<>()));
        assertEquals(1L, application.queryGetResponseById("update-empty", "1").getVersion());
    }

    @Test
    public void asyncUpdateByQueryReportsCountThroughListener() throws Exception {
        seedFruits("update-async");
        // The latch and the atomic carry the result from the callback thread back to the test
        // thread; -1 marks that no response arrived.
        CountDownLatch done = new CountDownLatch(1);
        AtomicLong updated = new AtomicLong(-1);
        application.updateByQueryBuilderOfAsync("update-async", red(), doc("color", "pink"),
                ActionListener.wrap(response -> {
                    updated.set(response.getUpdated());
                    done.countDown();
                }, e -> done.countDown()));
        // await returns false if neither callback ran within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(2L, updated.get());
        // Once the listener has fired, a read by id sees the new color without any refresh.
        assertEquals("pink", field("update-async", "3", "color"));
    }

    @Test
    public void deletesByIdAndByIdList() throws IOException {
        seedFruits("delete-ids");
        application.delById("delete-ids", "1");
        // existsIndex is a get, so the deletions are visible right away without a refresh.
        application.delByIds("delete-ids", Arrays.asList("2", "3"));
        assertFalse(application.existsIndex("delete-ids", "1"));
        assertFalse(application.existsIndex("delete-ids", "2"));
        assertFalse(application.existsIndex("delete-ids", "3"));
    }

    @Test
    public void deleteByQueryRemovesMatchesAndReturnsCount() throws IOException {
        seedFruits("delete-query");
        // Two red documents are deleted. The following count is a search and needs the refresh,
        // after which only green document 2 remains.
        assertEquals(2L, (long) application.delByQuery("delete-query", red()));
        indices.refreshIndex("delete-query");
        assertEquals(1L, (long) application.countByQueryBuilder("delete-query", QueryBuilders.matchAllQuery()));
        assertTrue(application.existsIndex("delete-query", "2"));
    }

    @Test
    public void readsOneDocumentAsClassResponseOrMapAndMissingGivesNull() {
        application.insertDocument("read", "1", doc("name", "apple"));
        application.insertDocument("read", "2", doc("name", "pear"));

        Fruit fruit = application.queryById("read", "2", Fruit.class);
        assertEquals("2", fruit.id);
        assertEquals("pear", fruit.name);
        // The raw response's source has no id, unlike the map returned by queryMapById on the next
        // line.
        assertEquals(doc("name", "apple"), application.queryGetResponseById("read", "1").getSourceAsMap());
        assertEquals(doc("id", "1", "name", "apple"), application.queryMapById("read", "1"));

        // For a missing id the typed and map reads return null, while the raw response is still
        // returned with isExists false.
        assertNull(application.queryById("read", "3", Fruit.class));
        assertNull(application.queryMapById("read", "3"));
        assertFalse(application.queryGetResponseById("read", "3").isExists());
    }

    @Test
    public void queriesMatchesAsListsSortedOrNull() throws IOException {
        seedFruits("list");
        List<Map<String, Object>> reds = application.queryDataByQueryBuilder("list", red());
        // Unsorted hits come back in no fixed order, so the ids are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("1", "3")), reds.stream().map(m -> m.get("id")).collect(Collectors.toSet()));

        List<Map<String, Object>> sorted = application.queryDataByQueryBuilder("list",
                QueryBuilders.boolQuery().must(QueryBuilders.matchAllQuery()), SortOrder.DESC, Collections.singletonList("rank"));
        assertEquals(Arrays.asList(3, 2, 1), sorted.stream().map(m -> m.get("rank")).collect(Collectors.toList()));

        // A search with no hits returns null, not an empty list.
        assertNull(application.queryDataByQueryBuilder("list", QueryBuilders.termQuery("color.keyword", "blue")));
    }

    @Test
    public void pagesAreOneBasedAndCountedByCeiling() throws IOException {
        List<Map<String, Object>> docs = new ArrayList<>();
        // 25 documents with ids d0 to d24 and rank equal to the number in the id.
        for (int i = 0; i < 25; i++) {
            docs.add(doc("id", "d" + i, "rank", i));
        }
        application.insertDocument("pages", docs);
        indices.refreshIndex("pages");

        Map<String, Object> first = application.queryDataByQueryBuilder("pages", QueryBuilders.matchAllQuery(), 1, 10);
        assertEquals(1, first.get("current"));
        assertEquals(10, first.get("size"));
        // pages is the ceiling of total over size: 25 / 10 = 2.5 rounds up to 3. pages and total
        // are Long, while current and size stay Integer.
        assertEquals(3L, first.get("pages"));
        assertEquals(25L, first.get("total"));
        assertEquals(10, ((List<?>) first.get("records")).size());
        // Page 0 returns exactly the page 1 result, so 0 is treated as the first page.
        assertEquals(first, application.queryDataByQueryBuilder("pages", QueryBuilders.matchAllQuery(), 0, 10));
        // Page 3 holds the remaining 25 - 20 = 5 records.
        assertEquals(5, ((List<?>) application.queryDataByQueryBuilder("pages", QueryBuilders.matchAllQuery(), 3, 10).get("records")).size());

        Map<String, Object> second = application.queryDataByQueryBuilder("pages", QueryBuilders.matchAllQuery(), "rank", SortOrder.ASC, 2, 10);
        List<?> records = (List<?>) second.get("records");
        assertEquals(2, second.get("current"));
        // Ascending by rank, page 2 of size 10 starts at offset 10, so its first record has rank
        // 10 and its last has id d19.
        assertEquals(10, ((Map<?, ?>) records.get(0)).get("rank"));
        assertEquals("d19", ((Map<?, ?>) records.get(9)).get("id"));
    }

    @Test
    public void fullTextHighlightsMatchesAndPagesFromZero() throws IOException {
        seedFruits("full-text");
        Map<String, Object> apples = application.queryForFullText("full-text",
                new SearchSourceBuilder().query(QueryBuilders.matchQuery("name", "apple")), 0, 10, null, null, new String[]{"name"});
        assertEquals(2L, apples.get("total"));
        assertTrue(apples.get("tookTime") instanceof Long);
        for (Object record : (List<?>) apples.get("records")) {
            String name = (String) ((Map<?, ?>) record).get("name");
            // Each name is replaced by its highlighted form: the term wrapped in a red em tag,
            // with </br> at the end.
            assertTrue(name, name.contains("<em style=\"color:red\">apple</em>") && name.endsWith("</br>"));
        }

        // A null source builder still matches every document. Sorted by rank descending (3, 2, 1)
        // with size 1, page 1 is the second hit, rank 2 and id "2", so this method counts pages
        // from 0. pages = 3 / 1 = 3.
        Map<String, Object> all = application.queryForFullText("full-text", null, 1, 1, Collections.singletonList("rank"), SortOrder.DESC, null);
        assertEquals(3L, all.get("total"));
        assertEquals(3L, all.get("pages"));
        assertEquals("2", ((Map<?, ?>) ((List<?>) all.get("records")).get(0)).get("id"));
    }

    @Test
    public void aggregatesTermsInOneAndTwoLevels() throws IOException {
        seedFruits("aggs");
        // red covers apple and cherry, so its bucket counts 2 documents and green's counts 1.
        Terms colors = application.queryForAggregation("aggs", QueryBuilders.matchAllQuery(),
                AggregationBuilders.terms("colors").field("color.keyword")).getAggregations().get("colors");
        assertEquals(2L, colors.getBucketByKey("red").getDocCount());
        assertEquals(1L, colors.getBucketByKey("green").getDocCount());

        // The outer key is the color and the inner key the shape: red apple is round, red cherry
        // is small, green apple is round.
        Map<String, Map<String, Long>> expected = new HashMap<>();
        expected.put("red", new HashMap<>());
        expected.get("red").put("round", 1L);
        expected.get("red").put("small", 1L);
        expected.put("green", Collections.singletonMap("round", 1L));
        // The arguments are the query, the outer field, the inner field and then the index.
        assertEquals(expected, impl.getTermsAggTwoLevel(QueryBuilders.matchAllQuery(), "color.keyword", "shape.keyword", "aggs"));
    }

    @Test
    public void countsMatches() throws IOException {
        seedFruits("count");
        // red matches documents 1 and 3.
        assertEquals(2L, (long) application.countByQueryBuilder("count", red()));
    }

    private static void seedSuggestions(String index) throws IOException {
        // A completion field needs this explicit mapping; dynamic mapping would make the field
        // text, and a completion suggestion on it would fail.
        indices.createIndex(index, Settings.EMPTY, XContentFactory.jsonBuilder().startObject().startObject("properties")
                .startObject(COMPLETION_FIELD).field("type", "completion").endObject().endObject().endObject());
        // Two documents share the value apple, which gives skipDuplicates something to collapse.
        application.insertDocument(index, Arrays.asList(doc("id", "1", COMPLETION_FIELD, "apple"), doc("id", "2", COMPLETION_FIELD, "apple"),
                doc("id", "3", COMPLETION_FIELD, "apricot"), doc("id", "4", COMPLETION_FIELD, "banana")));
        indices.refreshIndex(index);
    }

    @Test
    public void completionSuggestReturnsOptionTexts() throws IOException {
        seedSuggestions("suggest-builder");
        SearchSourceBuilder builder = new SearchSourceBuilder().suggest(new SuggestBuilder()
                .addSuggestion("fruit", SuggestBuilders.completionSuggestion(COMPLETION_FIELD).prefix("ap").skipDuplicates(true)));
        assertEquals(Arrays.asList("apple", "apricot"), application.searchCompletionSuggest("suggest-builder", builder));
    }

    @Test
    public void suggestSearchGivesDistinctCompletionsOfPrefix() throws IOException {
        seedSuggestions("suggest-prefix");
        // The lists are compared as sets, so the check covers which completions appear but not
        // their order or repeats.
        assertEquals(new HashSet<>(Arrays.asList("apple", "apricot")), new HashSet<>(impl.getSuggestSearch("ap", "suggest-prefix")));
    }
}
