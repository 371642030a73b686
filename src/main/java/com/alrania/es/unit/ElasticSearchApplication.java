package com.alrania.es.unit;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Document-level operations on a named index. Some overloads share an arity and differ only in
 * parameter types, so the compile-time argument type decides which one runs. insertDocument(index,
 * id, someList) picks the List overload, because List<T> is more specific than a bare T, even if
 * the list was meant as a single document. queryDataByQueryBuilder returns a List when given a
 * sort order and a field list, but a Map when given a page, so changing the arguments also
 * changes the result type. Update by query comes in two forms: the blocking one returns a Long,
 * while the async one returns nothing and reports only through the listener. Of all these methods,
 * only collection inserts and aggregation queries declare IOException.
 */
public interface ElasticSearchApplication {

    /**
     * 用于判断给定的索引id的信息是否存在
     *
     * @param indexName
     * @param docId
     */
    boolean existsIndex(String indexName, String docId);

    /**
     * 插入给定id的文档数据
     *
     * @param indexName
     * @param id
     * @param t
     * @param <T>
     */
    <T> boolean insertDocument(String indexName, String id, T t);

    /**
     * 插入一个集合数据到给定的索引中
     *
     * @param indexName
     * @param collection
     * @param <T>
     */
    <T> boolean insertDocument(String indexName, List<T> collection) throws IOException;

    <T> boolean insertDocument(String indexName, String pipeLine, List<T> collection) throws IOException;

    /**
     * 根据id进行数据更新
     *
     * @param indexName ,索引名称
     * @param id        ,更新文档id
     * @param document  ,更新数据内容
     */
    void updateById(String indexName, String id, Map<String, Object> document);

    /**
     * 批量更新符合id集合的数据，需要更新的字段和更新的值信息
     *
     * @param indexName ,索引名称
     * @param idList    ,要更新的文档id集合
     * @param document  ,要更新的数据
     */
    void updateById(String indexName, List<String> idList, Map<String, Object> document);

    /**
     * 按条件更新匹配到的数据信息
     *
     * @param indexName ,索引名称
     * @param query     ,更新数据索引
     * @param document  ,更新数据
     */
    Long updateByQueryBuilder(String indexName, QueryBuilder query, Map<String, Object> document);

    /**
     * 根据查询参数异步更新数据
     *
     * @param indexName ,索引名称
     * @param query     ,过滤条件
     * @param document  ,更新内容
     * @param listener  ,执行完成之后，回调执行结果
     */
    void updateByQueryBuilderOfAsync(String indexName, QueryBuilder query, Map<String, Object> document, ActionListener<BulkByScrollResponse> listener);

    /**
     * 根据id进行数据删除
     *
     * @param indexName
     * @param id
     */
    void delById(String indexName, String id);

    /**
     * 根据多个id进行数据删除
     *
     * @param indexName
     * @param idList
     */
    void delByIds(String indexName, List<String> idList);

    /**
     * 进行文档的批量删除
     *
     * @param indexName
     * @param builder
     */
    Long delByQuery(String indexName, QueryBuilder builder);

    /**
     * 根据id查询数据信息，并格式转换对象
     *
     * @param indexName
     * @param id
     * @param type
     * @param <T>
     */
    <T> T queryById(String indexName, String id, Class<T> type);

    /**
     * 该方法用于方便用户获取id信息，能够灵活获取对象或map类型的对象
     *
     * @param indexName ,索引名称
     * @param id        ,id信息
     * @return ,返回获取的数据信息
     */
    GetResponse queryGetResponseById(String indexName, String id);

    /**
     * 根据id获取数据信息，并将其转为map类型进行返回
     *
     * @param indexName
     * @param id
     */
    Map<String, Object> queryMapById(String indexName, String id);

    /**
     * 根据查询索引器获取指定的结果信息
     * select * from 表 where user.name = name
     *
     * @param indexName ,索引名称
     * @param query     ,查询请求
     */
    List<Map<String, Object>> queryDataByQueryBuilder(String indexName, QueryBuilder query);

    /**
     * 根据查询索引器获取指定的结果信息
     * select * from 表 where user.name = name order by field
     *
     * @param indexName ,索引名称
     * @param query     ,查询请求
     * @param order     ,升序或降序
     * @param field     ,升序或降序字段
     */
    List<Map<String, Object>> queryDataByQueryBuilder(String indexName, BoolQueryBuilder query, SortOrder order, List<String> field);

    /**
     * 主要用于实现全文搜索。且能根据`indexName`进行跨索引查询。
     *
     * @param indexNames      ，索引名称
     * @param optionBuilder   ,指定字段
     * @param pageNum         ,查询的页数
     * @param pageSize        ,分页査询的大小
     * @param sortField       ,想要排序的字段
     * @param highLightFields ,高亮字段
     */
    Map<String, Object> queryForFullText(String indexNames,
                                         SearchSourceBuilder optionBuilder,
                                         int pageNum,
                                         int pageSize,
                                         List<String> sortField,
                                         SortOrder sortOrder,
                                         String[] highLightFields);

    /**
     * select * from table where user.name = name limit from,size
     *
     * @param indexName ，索引名称
     * @param query     ,查询索引器
     * @param pageNum   ,页码
     * @param pageSize  ,页大小
     */
    Map<String, Object> queryDataByQueryBuilder(String indexName, QueryBuilder query, Integer pageNum, Integer pageSize);

    /**
     * select * from table where user.name = name order by field with sort
     *
     * @param indexName  ,索引名称
     * @param query      ,查询索引器
     * @param field      ,排序字段
     * @param sortType   ,排序类型
     * @param pageNum    ,页码
     * @param pageSize   ,页大小
     */
    Map<String, Object> queryDataByQueryBuilder(String indexName,
                                                QueryBuilder query,
                                                String field,
                                                SortOrder sortType,
                                                Integer pageNum,
                                                Integer pageSize);

    /**
     * 基于聚合操作进行查询
     *
     * @param indexName   ,索引名
     * @param query       ,查询索引器
     * @param buildersAgg ,聚合操作
     */
    SearchResponse queryForAggregation(String indexName, QueryBuilder query, AggregationBuilder buildersAgg) throws IOException;

    /**
     * 统计个数：select count(id) from table where user.name = name
     *
     * @param indexName
     * @param builder
     */
    Long countByQueryBuilder(String indexName, QueryBuilder builder);

    /**
     * This method takes no paging, sort or field arguments, unlike queryForFullText, so the whole
     * request comes from the caller's builder. Results are plain strings rather than maps.
     */
    List<String> searchCompletionSuggest(String indexName, SearchSourceBuilder builder);

}
