/*
 * Wraps a Spring-injected RestHighLevelClient to check, index, update, delete, fetch, search,
 * count, aggregate and suggest Elasticsearch documents, turning hits into plain maps. Each method
 * builds its own request and makes one client call, synchronous except in
 * updateByQueryBuilderOfAsync, so the client is the only shared state and no call order is
 * required. Most methods catch IOException, log it and return false, null or 0;
 * queryForAggregation, getTermsAggTwoLevel and getSuggestSearch let it propagate, and
 * searchCompletionSuggest rethrows as RuntimeException. Paged searches answer with a map holding
 * current, size, pages, records and total.
 */
package com.alrania.es.unit;

import com.alrania.base.util.JsonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.ScoreSortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.search.suggest.Suggest;
import org.elasticsearch.search.suggest.SuggestBuilder;
import org.elasticsearch.search.suggest.SuggestBuilders;
import org.elasticsearch.search.suggest.completion.CompletionSuggestion;
import org.elasticsearch.search.suggest.completion.CompletionSuggestionBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * @description elasticSearch操作类实现
 */
@Service
public class ElasticSearchApplicationImpl implements ElasticSearchApplication {

    private static final Logger log = LoggerFactory.getLogger(ElasticSearchApplicationImpl.class);

    /**
     * The only field. Every method sends its requests through this client, and nothing else is
     * kept between calls.
     */
    private final RestHighLevelClient restHighLevelClient;

    @Autowired
    public ElasticSearchApplicationImpl(RestHighLevelClient restHighLevelClient) {
        this.restHighLevelClient = restHighLevelClient;
    }

    /**
     * 检查id是否存在于indexName
     *
     * @param indexName 索引名
     * @param id        数据id
     * @return 布尔值
     */
    @Override
    public boolean existsIndex(String indexName, String id) {
        // An empty index name or id returns false without contacting the server.
        if (StringUtils.isEmpty(indexName) || StringUtils.isEmpty(id)) {
            return false;
        }
        GetRequest getRequest = new GetRequest(indexName, id);
        try {
            // Despite the method name, this checks whether a document with the given id exists in
            // the index, not whether the index exists.
            return restHighLevelClient.exists(getRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("检查id：{}是否存在于indexName:{}出现异常", id, indexName, e);
        }
        // Reached only after an IOException, so false means either that no such document exists or
        // that the request failed.
        return false;
    }

    /**
     * 新增数据
     *
     * @param indexName 索引名
     * @param id        数据id
     * @param t         待新增的对象
     * @param <T>       T
     * @return 布尔值
     */
    @Override
    public <T> boolean insertDocument(String indexName, String id, T t) {
        // With an empty id no id is set, and Elasticsearch generates one. The object is serialized
        // to JSON by JsonUtil before sending.
        IndexRequest indexRequest = new IndexRequest(indexName);
        //设置id
        if (!StringUtils.isEmpty(id)) {
            indexRequest.id(id);
        }
        indexRequest.source(JsonUtil.toJsonString(t), XContentType.JSON);
        try {
            restHighLevelClient.index(indexRequest, RequestOptions.DEFAULT);
            // True means only that the index call did not throw; the response is not examined.
            return true;
        } catch (IOException e) {
            log.error("索引数据至[{}]失败，对象至：{}", indexName, JsonUtil.toJsonString(t), e);
        }
        return false;
    }

    /**
     * 批量新增数据
     */
    @Override
    public <T> boolean insertDocument(String indexName, List<T> list) throws IOException {
        BulkRequest bulkRequest = new BulkRequest();
        for (T t : list) {
            ObjectMapper mapper = JsonUtil.getMapper();
            //将实体类转Map
            JsonNode jsonNode = JsonUtil.toJsonNode(t);
            // This serialization sits outside the try block, so a JSON processing error escapes
            // through the declared IOException rather than being logged.
            String jsonStr = mapper.writeValueAsString(t);
            // Each element must serialize with an id property, because get returns null when the
            // property is absent. An empty id text falls through to a request without an id, so
            // the server assigns one.
            String id = jsonNode.get("id").asText();
            if (StringUtils.isEmpty(id)) {
                bulkRequest.add(new IndexRequest(indexName).source(jsonStr, XContentType.JSON));
            } else {
                bulkRequest.add(new IndexRequest(indexName).id(id).source(jsonStr, XContentType.JSON));
            }
        }
        try {
            // The BulkResponse is discarded, so true reports only that the bulk call itself
            // completed.
            restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            return true;
        } catch (IOException e) {
            log.error("批量索引数据至[{}]失败", indexName, e);
        }
        return false;
    }

    /**
     * 批量新增数据
     */
    @Override
    public <T> boolean insertDocument(String indexName, String pipeLine, List<T> list) throws IOException {
        // Same as the overload above, except that each IndexRequest also names an ingest pipeline
        // for the server to run on the document before indexing it.
        BulkRequest bulkRequest = new BulkRequest();
        for (T t : list) {
            ObjectMapper mapper = JsonUtil.getMapper();
            //将实体类转Map
            JsonNode jsonNode = JsonUtil.toJsonNode(t);
            String jsonStr = mapper.writeValueAsString(t);
            String id = jsonNode.get("id").asText();
            if (StringUtils.isEmpty(id)) {
                bulkRequest.add(new IndexRequest(indexName).setPipeline(pipeLine).source(jsonStr, XContentType.JSON));
            } else {
                bulkRequest.add(new IndexRequest(indexName).id(id).setPipeline(pipeLine).source(jsonStr, XContentType.JSON));
            }
        }
        try {
            restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            return true;
        } catch (IOException e) {
            log.error("批量索引数据至[{}]失败", indexName, e);
        }
        return false;
    }

    /**
     * 依据id修改索引内容
     *
     * @param index        索引名
     * @param id           数据id
     * @param fieldsMap 要修改的内容
     */
    @Override
    public void updateById(String index, String id, Map<String, Object> fieldsMap) {
        // A partial update: only the keys in fieldsMap are merged into the stored source, and
        // other fields keep their values.
        UpdateRequest updateRequest = new UpdateRequest(index, id);
        updateRequest.doc(fieldsMap);
        try {
            restHighLevelClient.update(updateRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("数据修改出现异常，id：{}", id, e);
        }
    }

    /**
     * 根据索引id批量修改
     *
     * @param index   索引名
     * @param idList  索引id
     * @param fieldsMap 要修改的字段
     */
    @Override
    public void updateById(String index, List<String> idList, Map<String, Object> fieldsMap) {
        BulkRequest bulkRequest = new BulkRequest();
        // The same fieldsMap is applied to every id, and all updates go out in a single bulk
        // request whose response is not read.
        for (String id : idList) {
            UpdateRequest updateRequest = new UpdateRequest(index, id);
            updateRequest.doc(fieldsMap);
            bulkRequest.add(updateRequest);
        }
        try {
            restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("数据批量修改出现异常！", e);
        }
    }

    /**
     * 根据查询条件修改值
     * @param index   索引名
     * @param queryBuilder 查询条件
     * @param fieldsMap 要修改的字段
     * @return 修改数
     */
    @Override
    public Long updateByQueryBuilder(String index, QueryBuilder queryBuilder, Map<String, Object> fieldsMap) {
        UpdateByQueryRequest updateByQueryRequest = new UpdateByQueryRequest(index);
        updateByQueryRequest.setQuery(queryBuilder);
        // Returns before the script is built, because an empty map would leave str empty and
        // str.substring(1) would throw.
        if(fieldsMap.isEmpty())
            return 0L;
        SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Iterator<String> it = fieldsMap.keySet().iterator();
        StringBuilder str = new StringBuilder();
        // 字段值通过脚本参数传入
        Map<String, Object> params = new HashMap<>();
        int paramIndex = 0;
        while (it.hasNext()) {
            String key = it.next();
            Object obj = fieldsMap.get(key);
            // Values travel as script parameters p0, p1, … in iteration order. The name is
            // generated in the same step as the script piece that reads it, so each key is always
            // paired with its own value.
            String paramName = "p" + paramIndex++;
            // A Date is stored as text in yyyy-MM-dd HH:mm:ss form. The formatter is local to this
            // call.
            if(obj != null && obj instanceof Date) {
                params.put(paramName, sm.format(fieldsMap.get(key)));
            } else {
                // Every other value is stored as a string: the number 5 becomes "5", and null
                // becomes "null".
                params.put(paramName, String.valueOf(fieldsMap.get(key)));
            }
            // For fieldsMap {a=1, b=2} this builds
            // ";ctx._source.a=params.p0;ctx._source.b=params.p1"; the substring(1) below drops the
            // leading semicolon.
            str.append(";ctx._source." + key + "=params." + paramName);
        }
        updateByQueryRequest.setScript(new Script(ScriptType.INLINE, Script.DEFAULT_SCRIPT_LANG, str.substring(1), params));
        try {
            BulkByScrollResponse bulkByScrollResponse = restHighLevelClient.updateByQuery(updateByQueryRequest, RequestOptions.DEFAULT);
            // The number of documents the query matched and the script rewrote.
            return bulkByScrollResponse.getUpdated();
        } catch (IOException e) {
            log.error("数据删除出现异常!", e);
        }
        return 0L;
    }

    /**
     * 根据查询条件异步修改值
     */
    @Override
    public void updateByQueryBuilderOfAsync(String index, QueryBuilder queryBuilder, Map<String, Object> fieldsMap, ActionListener<BulkByScrollResponse> actionListener) {
        UpdateByQueryRequest updateByQueryRequest = new UpdateByQueryRequest(index);
        updateByQueryRequest.setQuery(queryBuilder);
        // With an empty map the request is never sent, and the listener is never called.
        if(fieldsMap.isEmpty())
            return;
        SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Iterator<String> it = fieldsMap.keySet().iterator();
        StringBuilder str = new StringBuilder();
        // 字段值通过脚本参数传入
        Map<String, Object> params = new HashMap<>();
        int paramIndex = 0;
        while (it.hasNext()) {
            String key = it.next();
            Object obj = fieldsMap.get(key);
            String paramName = "p" + paramIndex++;
            if(obj != null && obj instanceof Date) {
                params.put(paramName, sm.format(fieldsMap.get(key)));
            } else {
                params.put(paramName, String.valueOf(fieldsMap.get(key)));
            }
            str.append(";ctx._source." + key + "=params." + paramName);
        }
        updateByQueryRequest.setScript(new Script(ScriptType.INLINE, Script.DEFAULT_SCRIPT_LANG, str.substring(1), params));
        // Returns at once; the script is built exactly as in updateByQueryBuilder, and the
        // listener later receives either the BulkByScrollResponse or the failure.
        restHighLevelClient.updateByQueryAsync(updateByQueryRequest, RequestOptions.DEFAULT, actionListener);
    }

    /**
     * 根据索引id删除索引数据
     * @param index 索引名
     * @param id    索引id
     */
    @Override
    public void delById(String index, String id) {
        // The response is not read, so deleting an id that does not exist goes unreported.
        DeleteRequest deleteRequest = new DeleteRequest(index, id);
        try {
            restHighLevelClient.delete(deleteRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("数据删除出现异常，id：{}", id, e);
        }
    }

    /**
     * 根据索引id批量删除索引数据
     *
     * @param index   索引名
     * @param idList 索引id
     */
    @Override
    public void delByIds(String index, List<String> idList) {
        BulkRequest bulkRequest = new BulkRequest();
        // One DeleteRequest per id, all sent in one bulk call whose per-item results are not
        // checked.
        for (String id : idList) {
            bulkRequest.add(new DeleteRequest(index, id));
        }
        try {
            restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("数据批量删除出现异常，id：{}", String.join(",", idList), e);
        }
    }

    /**
     * 根据查询条件删除
     * @param index   索引名
     * @param queryBuilder 查询条件
     */
    @Override
    public Long delByQuery(String index, QueryBuilder queryBuilder) {
        DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(index);
        deleteByQueryRequest.setQuery(queryBuilder);
        // With proceed, documents that hit a version conflict are counted and skipped instead of
        // aborting the whole delete.
        deleteByQueryRequest.setConflicts("proceed");
        try {
            BulkByScrollResponse bulkByScrollResponse = restHighLevelClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
            // Returns the number of documents removed, or 0 after an IOException.
            return bulkByScrollResponse.getDeleted();
        } catch (IOException e) {
            log.error("数据批量删除出现异常!", e);
        }
        return 0L;
    }

    /**
     * 根据索引id查数据
     *
     * @param indexName 索引名
     * @param id        索引id
     * @param c         类的class
     * @param <T>       类泛型
     * @return 指定类型数据
     */
    @Override
    public <T> T queryById(String indexName, String id, Class<T> c) {
        GetRequest getRequest = new GetRequest(indexName, id);
        try {
            GetResponse getResponse = restHighLevelClient.get(getRequest, RequestOptions.DEFAULT);
            // A document that is not found has no source, so it yields null here, just as a failed
            // request does.
            if (getResponse.isSourceEmpty()) {
                return null;
            }
            // The id is added to the source map so that it can fill an id property of c. This
            // relies on getSourceAsMap returning the same map on the second call.
            getResponse.getSourceAsMap().put("id", id);
            return JsonUtil.getMapper().readValue(JsonUtil.toJsonString(getResponse.getSourceAsMap()), c);
        } catch (IOException e) {
            log.error("数据查询出现异常，id：{}", id, e);
        }
        return null;
    }

    /**
     * 根据索引id查数据
     * 返回查询引擎响应流
     *
     * @param indexName 索引名
     * @param id        索引id
     * @return 响应流
     */
    @Override
    public GetResponse queryGetResponseById(String indexName, String id) {
        GetRequest getRequest = new GetRequest(indexName, id);
        try {
            // Returns the raw response, so the caller checks isExists; null means the request
            // threw.
            return restHighLevelClient.get(getRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("数据查询出现异常，id：{}", id, e);
        }
        return null;
    }

    /**
     * 根据索引id查数据
     *
     * @param indexName 索引名
     * @param id        索引id
     * @return Map 数据
     */
    @Override
    public Map<String, Object> queryMapById(String indexName, String id) {
        GetRequest getRequest = new GetRequest(indexName, id);
        try {
            GetResponse getResponse = restHighLevelClient.get(getRequest, RequestOptions.DEFAULT);
            if (getResponse.isSourceEmpty()) {
                return null;
            }
            // Adds the document id under "id", which overwrites any stored source field of that
            // name.
            getResponse.getSourceAsMap().put("id", id);
            return getResponse.getSourceAsMap();
        } catch (IOException e) {
            log.error("数据查询出现异常，id：{}", id, e);
        }
        return null;
    }

    /**
     * 根据查询条件查询多条数据
     *
     * @param indexName    索引名
     * @param queryBuilder 查询条件
     * @return list<Map>
     */
    @Override
    public List<Map<String, Object>> queryDataByQueryBuilder(String indexName, QueryBuilder queryBuilder) {
        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // A 60-second search timeout. Neither from nor size is set, so only the server's default
        // first page of hits (10) comes back.
        searchSourceBuilder.timeout(new TimeValue(60, TimeUnit.SECONDS));
        searchRequest.source(searchSourceBuilder.query(queryBuilder));
        try {
            SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHit[] hits = searchResponse.getHits().getHits();
            // No hits gives null rather than an empty list, so callers must check for null.
            if (hits.length == 0) {
                return null;
            }
            List<Map<String, Object>> rst = new ArrayList<>();
            for (SearchHit hit : hits) {
                // Only the stored source is returned; unlike the paged variants, the hit id is not
                // added.
                rst.add(hit.getSourceAsMap());
            }
            return rst;
        } catch (IOException e) {
            log.error("数据查询出现异常!", e);
        }
        return null;
    }

    /**
     *
     * @param indexName 索引名
     * @param queryBuilder 查询条件
     * @param order 排序
     * @param filedName 排序字段
     * @return list<Map>
     */
    @Override
    public List<Map<String, Object>> queryDataByQueryBuilder(String indexName, BoolQueryBuilder queryBuilder, SortOrder order, List<String> filedName) {
        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.timeout(new TimeValue(60, TimeUnit.SECONDS));
        // The source builder is attached before the sorts are added, but the request holds the
        // same builder object, so the sorts still take effect.
        searchRequest.source(searchSourceBuilder.query(queryBuilder));
        // Every field in the list is sorted in the same direction, and earlier fields take
        // priority. A null list leaves the default relevance order.
        if (filedName != null) {
            for (String s : filedName) {
                searchSourceBuilder.sort(new FieldSortBuilder(s).order(order));
            }
        }

        try {
            SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHit[] hits = searchResponse.getHits().getHits();
            if (hits.length == 0) {
                return null;
            }
            List<Map<String, Object>> rst = new ArrayList<>();
            for (SearchHit hit : hits) {
                rst.add(hit.getSourceAsMap());
            }
            return rst;
        } catch (IOException e) {
            log.error("数据查询出现异常!", e);
        }
        return null;
    }

    /**
     * 根据查询条件分页查询多条数据
     *
     * @param indexName    索引名
     * @param queryBuilder 查询条件
     * @param pageNum 页码
     * @param pageSize 页大小
     * @return 分页数据
     */
    @Override
    public Map<String, Object> queryDataByQueryBuilder(String indexName, QueryBuilder queryBuilder, Integer pageNum, Integer pageSize) {
        // pageNum is 1-based and must not be null. Pages 0 and 1 both map to offset 0, so for
        // pageNum=3 and pageSize=20 the search starts at hit 40.
        pageNum -= 1;
        if (pageNum <= 0) {
            pageNum = 0;
        }
        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.from(pageNum * pageSize);
        searchSourceBuilder.size(pageSize);
        searchSourceBuilder.timeout(new TimeValue(60, TimeUnit.SECONDS));
        searchRequest.source(searchSourceBuilder.query(queryBuilder));

        try {
            SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHit[] hits = searchResponse.getHits().getHits();
            Map<String, Object> rstPage  = new HashMap<>();
            long total = searchResponse.getHits().getTotalHits().value;
            // Rounds up: total=45 and pageSize=20 give 2 full pages plus 1, so 3 pages. pageSize
            // must not be 0, since it divides total.
            long pages = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
            List<Map<String, Object>> rst = new ArrayList<>();
            for (SearchHit hit : hits) {
                Map<String, Object> map = hit.getSourceAsMap();
                // The hit id is added under "id", so records can be addressed later by updateById
                // or delById.
                map.put("id", hit.getId());
                rst.add(map);
            }
            // current reports the page that was actually used, so pageNum=0 comes back as 1.
            rstPage.put("current", pageNum + 1);
            rstPage.put("size", pageSize);
            rstPage.put("pages", pages);
            rstPage.put("records", rst);
            rstPage.put("total", total);
            return rstPage;
        } catch (IOException e) {
            log.error("数据查询出现异常!", e);
        }
        return null;
    }

    /**
     * 根据查询条件分页查询/排序
     *
     * @param indexName    索引名
     * @param queryBuilder 查询条件
     * @param name 排序字段
     * @param order 排序方式
     * @param pageNum 页码
     * @param pageSize 页大小
     * @return 分页数据
     */
    @Override
    public Map<String, Object> queryDataByQueryBuilder(String indexName, QueryBuilder queryBuilder, String name, SortOrder order, Integer pageNum, Integer pageSize) {
        pageNum -= 1;
        if (pageNum <= 0) {
            pageNum = 0;
        }
        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.from(pageNum * pageSize);
        searchSourceBuilder.size(pageSize);
        // A single sort on name in the given direction, applied before paging. Otherwise paging,
        // the page count and the result map match the unsorted overload.
        searchSourceBuilder.sort(name, order);
        searchSourceBuilder.timeout(new TimeValue(60, TimeUnit.SECONDS));
        searchRequest.source(searchSourceBuilder.query(queryBuilder));
        try {
            SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHit[] hits = searchResponse.getHits().getHits();
            Map<String, Object> rstPage  = new HashMap<>();
            long total = searchResponse.getHits().getTotalHits().value;
            long pages = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
            List<Map<String, Object>> rst = new ArrayList<>();
            for (SearchHit hit : hits) {
                Map<String, Object> map = hit.getSourceAsMap();
                map.put("id", hit.getId());
                rst.add(map);
            }
            rstPage.put("current", pageNum + 1);
            rstPage.put("size", pageSize);
            rstPage.put("pages", pages);
            rstPage.put("records", rst);
            rstPage.put("total", total);
            return rstPage;
        } catch (IOException e) {
            // Unlike the other methods, the exception goes to standard error instead of being
            // passed to the logger.
            log.error("数据查询出现异常!");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据查询条件聚合
     * @param queryBuilder   查询条件
     * @param field1 聚合字段
     * @param field2 需要分组的字段
     * @param index 索引名
     * @return 两级聚合结果
     * @throws IOException 查询失败
     */
    public Map<String, Map<String, Long>> getTermsAggTwoLevel(QueryBuilder queryBuilder, String field1, String field2, String index) throws IOException {
        Map<String, Map<String, Long>> groupMap = new HashMap<>();

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        //设置不需要显示hits结构
        searchSourceBuilder.size(0);
        //添加统计配置
        AggregationBuilder agg1 = AggregationBuilders.terms("agg1").field(field1);
        // Neither terms aggregation sets a size, so each level returns only the server's default
        // number of buckets (10), ordered by document count.
        AggregationBuilder agg2 = AggregationBuilders.terms("agg2").field(field2);
        // agg2 nests inside agg1, so every field1 bucket holds its own field2 buckets.
        agg1.subAggregation(agg2);
        searchSourceBuilder.aggregation(agg1);

        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        // The names agg1 and agg2 must match those given to the builders above, or get returns
        // null.
        Terms terms1 = searchResponse.getAggregations().get("agg1");
        //遍历一级聚合
        for(Terms.Bucket o:terms1.getBuckets()){
            //获取当前一级聚合结果
            Terms terms2 = o.getAggregations().get("agg2");
            //定义一个存放二级聚合数据的Map
            Map<String,Long> map2 = new HashMap<>();
            for(Terms.Bucket p:terms2.getBuckets()){
                //获取二级聚合键值数据
                map2.put(p.getKey().toString(),p.getDocCount());
            }
            //封装到集合中
            groupMap.put(o.getKey().toString(),map2);
        }
        // Maps each field1 value to the document counts of its field2 values: two docs with (A,x)
        // and one with (A,y) give {A={x=2, y=1}}.
        return groupMap;
    }

    /**
     * 查询文档，指定激活字段返回
     *
     * @param indexName 索引名
     * @param optionBuilder 指定字段
     * @param pageNum 查询的页数
     * @param pageSize 每页要显示的记录条数
     * @param sortField 想要排序的字段
     * @param order 排(倒）序
     * @param highLightName 要高亮的字段名称
     * @return 分页数据
     */
    @Override
    public Map<String, Object> queryForFullText(String indexName, SearchSourceBuilder optionBuilder, int pageNum, int pageSize,
                                                List<String> sortField, SortOrder order, String[] highLightName) {
        // Here pageNum is zero-based: pageNum=2 and pageSize=10 start at hit 20, and current is
        // reported as 3. pageSize=0 sets neither from nor size, so the server default applies.
        Map<String, Object> map = new HashMap<>();
        List<Map<String, Object>> list = new ArrayList<>();
        SearchRequest searchRequest = new SearchRequest(indexName);
        // A null builder becomes a match-all query. A builder passed in is changed in place, so
        // reusing the same instance adds its sorts and highlighter again.
        if (optionBuilder == null) {
            optionBuilder = new SearchSourceBuilder();
            optionBuilder.query(QueryBuilders.matchAllQuery());
        }
        //为0时显示全部
        if (pageSize != 0) {
            // 指定查询的页数(参数)
            optionBuilder.from(pageNum * pageSize);
            // 设置要显示的记录条数
            optionBuilder.size(pageSize);
        }
        // 通过相关度排序
        optionBuilder.sort(new ScoreSortBuilder().order(SortOrder.DESC));
        //一级排序策略：使用_score
        if (sortField != null ) {
            // Each field sorts in the given direction, after _score, so it only breaks ties
            // between hits with equal scores.
            for(String s: sortField ) {
                optionBuilder.sort(new FieldSortBuilder(s).order(order));
            }
        }
        boolean flag = false;
        // flag records that highlighting was requested; the result loop uses it to decide whether
        // to read highlight fields.
        if (highLightName != null && highLightName.length != 0) {
            flag = true;
            HighlightBuilder highlightBuilder = new HighlightBuilder();
            for (String s : highLightName) {
                if (!StringUtils.isEmpty(s)) {
                    highlightBuilder.boundaryMaxScan(50);        //最前面匹配分词之前50个之内的字符是否包含高亮字段
                    // Each named field is highlighted with fragments of 400 characters, and only
                    // one fragment is returned per field.
                    highlightBuilder.field(s,400).numOfFragments(1);  //要高亮的字段名字及内容字数
                }
            }
            // Matched terms are wrapped in a red em tag, so the returned text holds HTML.
            highlightBuilder.preTags("<em style=\"color:red\">");      //前缀样式
            highlightBuilder.postTags("</em>");    //后缀样式
            optionBuilder.highlighter(highlightBuilder);       //用于高亮显示
        }
        searchRequest.source(optionBuilder);
        try {
            //查询数据
            SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHits hits = searchResponse.getHits();
            //遍历查询到的数据
            for (SearchHit hit : hits.getHits()) {
                Map<String, Object> tempMap = hit.getSourceAsMap();
                tempMap.put("id", hit.getId());
                // The relevance score is added beside the id, so a source field named id or score
                // is overwritten.
                tempMap.put("score", hit.getScore());
                //获取当前字段的高亮lis
                if (flag) {
                    Map<String, HighlightField> hfmap = hit.getHighlightFields();
                    for (String s : highLightName) {
                        // Only fields that actually matched carry highlights; the others keep
                        // their plain source value.
                        if (hfmap.containsKey(s)) {
                            HighlightField highlight = hfmap.get(s);
                            Text[] fragments = highlight.fragments();
                            StringBuilder fragmentString = new StringBuilder();
                            for (Text text : fragments) {
                                // The fragments are joined, each followed by a break tag, and the
                                // result replaces the source value of the same field.
                                fragmentString.append(text.toString()).append("</br>");
                            }
                            tempMap.put(s, fragmentString.toString());
                        }
                    }
                }
                list.add(tempMap);
            }
            long total = searchResponse.getHits().getTotalHits().value;
            // With pageSize=0 everything fits on one page; otherwise the count rounds up as in the
            // paged queries.
            long pages = pageSize == 0 ? 1L : (total % pageSize == 0 ? total / pageSize : total / pageSize + 1);
            map.put("current", pageNum + 1);
            map.put("size", pageSize);
            map.put("pages", pages);
            map.put("records", list);
            map.put("total", total);
            // The server-side search time in milliseconds.
            map.put("tookTime", searchResponse.getTook().getMillis());
            return map;
        } catch (IOException e) {
            log.error("数据检索出现异常", e);
        }
        return null;
    }

    /**
     * Returns the raw response so that the caller can read the aggregations by name. IOException
     * is not caught here.
     */
    @Override
    public SearchResponse queryForAggregation(String indexName, QueryBuilder queryBuilder, AggregationBuilder aggregationBuilder) throws IOException {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.aggregation(aggregationBuilder);
        //设置不需要显示hits结构
        searchSourceBuilder.size(0);
        SearchRequest searchRequest = new SearchRequest(indexName);
        searchRequest.source(searchSourceBuilder);
        return restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
    }

    /**
     * Counts matching documents without fetching them. After an IOException it returns null,
     * logged at info level.
     */
    @Override
    public Long countByQueryBuilder(String index, QueryBuilder queryBuilder) {
        CountRequest countRequest = new CountRequest(index);
        countRequest.query(queryBuilder);
        try {
            CountResponse countResponse = restHighLevelClient.count(countRequest, RequestOptions.DEFAULT);
            return countResponse.getCount();
        } catch (IOException e) {
            log.info("数据统计错误！", e);
        }
        return null;
    }

    /**
     * Runs the caller's builder and, from each suggestion in the response, keeps the option texts
     * of its first entry, in response order and with duplicates kept.
     */
    @Override
    public List<String> searchCompletionSuggest(String idxName, SearchSourceBuilder builder) {
        SearchRequest request = new SearchRequest(idxName);
        request.source(builder);
        try {
            SearchResponse response = restHighLevelClient.search(request, RequestOptions.DEFAULT);
            // A builder with no suggestions leaves getSuggest null, and a suggestion with no
            // entries fails on get(0); both reach the catch below.
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(response.getSuggest().iterator(), Spliterator.ORDERED),
                    false)
                    .flatMap(suggestion -> suggestion.getEntries().get(0).getOptions().stream())
                    .map(option -> option.getText().toString())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Every failure, IOException included, is rethrown wrapped in an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public List<String> getSuggestSearch(String suggest, String index) throws IOException {
        // A completion suggestion on the field named by the literal, matching the given prefix and
        // asking for at most 3 options.
        CompletionSuggestionBuilder suggestionBuilderDistrict = SuggestBuilders.completionSuggestion("配置了type=completion的字段名").prefix(suggest).size(3);
        SuggestBuilder suggestBuilder = new SuggestBuilder();
        suggestBuilder.addSuggestion("suggestDistrict", suggestionBuilderDistrict);

        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.source(new SearchSourceBuilder().suggest(suggestBuilder));
        SearchResponse response = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        Suggest response_suggest = response.getSuggest();
        // The set removes duplicate texts across entries, and maxSuggest counts only texts that
        // were newly added.
        Set<String> suggestSet = new HashSet<>();
        int maxSuggest = 0;
        if (response_suggest != null) {
            Suggest.Suggestion result = response_suggest.getSuggestion("suggestDistrict");
            for (Object term : result.getEntries()) {
                if (term instanceof CompletionSuggestion.Entry) {
                    CompletionSuggestion.Entry item = (CompletionSuggestion.Entry) term;
                    if (!item.getOptions().isEmpty()) {
                        //若item的option不为空，循环遍历
                        for (CompletionSuggestion.Entry.Option option : item.getOptions()) {
                            String tip = option.getText().toString();
                            // A text already seen is skipped and does not raise maxSuggest.
                            if (!suggestSet.contains(tip)) {
                                suggestSet.add(tip);
                                maxSuggest++;
                            }
                        }
                    }
                }
                // Checked only after an entry is fully read, so the limit of 5 can be exceeded:
                // two entries of 3 new texts each yield 6 before the loop stops.
                if (maxSuggest >= 5) {
                    break;
                }
            }
        }

        //组织List<String>并返回
        return Arrays.asList(suggestSet.toArray(new String[0]));
    }

}
