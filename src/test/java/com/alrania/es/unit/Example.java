/*
 * Runnable demo that builds a RestHighLevelClient for the URL in the first argument, registers it
 * in a new Spring context and scans the package so the two services are built around it. It
 * creates the example index with an explicit mapping only if the index is absent. It then
 * bulk-inserts three fruits, refreshes so searches see them, and prints a page, a count and an
 * update-by-query result. Try-with-resources closes the client and the context when main ends.
 */
package com.alrania.es.unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：参数为节点地址（默认http://localhost:9201），经Spring组件扫描取得两个服务并打印几次调用的结果
 */
public class Example {

    public static void main(String[] args) throws IOException {
        String url = args.length > 0 ? args[0] : "http://localhost:9201";
        try (RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(HttpHost.create(url)));
             AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The client is registered before scan and refresh, so the services' constructors can
            // receive it when the context starts.
            context.registerBean(RestHighLevelClient.class, () -> client);
            context.scan("com.alrania.es.unit");
            context.refresh();
            ElasticIndexApplication indices = context.getBean(ElasticIndexApplication.class);
            ElasticSearchApplication documents = context.getBean(ElasticSearchApplication.class);

            String index = "example-fruit";
            // On later runs creation is skipped, and the bulk insert below overwrites the same
            // three ids.
            if (!indices.isIndexExist(index)) {
                // color is a keyword field, so the term query for red below matches whole values;
                // name is analysed text.
                XContentBuilder mapping = XContentFactory.jsonBuilder().startObject().startObject("properties")
                        .startObject("name").field("type", "text").endObject()
                        .startObject("color").field("type", "keyword").endObject()
                        .endObject().endObject();
                Settings settings = Settings.builder().put("index.number_of_replicas", 0).build();
                System.out.println("createIndex: " + indices.createIndex(index, settings, mapping));
            }
            List<Map<String, Object>> fruits = Arrays.asList(fruit("1", "apple", "red"), fruit("2", "pear", "green"), fruit("3", "cherry", "red"));
            System.out.println("insertDocument: " + documents.insertDocument(index, fruits));
            // Without this refresh the following search and count could miss the new documents.
            System.out.println("refreshIndex: " + indices.refreshIndex(index).getStatus());
            // Page 1 of size 2 shows two of the three fruits, with total 3 and pages 2.
            System.out.println("queryDataByQueryBuilder: " + documents.queryDataByQueryBuilder(index, QueryBuilders.matchAllQuery(), 1, 2));
            // apple and cherry are red, so the count is 2.
            System.out.println("countByQueryBuilder: " + documents.countByQueryBuilder(index, QueryBuilders.termQuery("color", "red")));
            System.out.println("updateByQueryBuilder: " + documents.updateByQueryBuilder(index,
                    QueryBuilders.termQuery("color", "red"), Collections.singletonMap("name", "ripe fruit")));
        }
    }

    private static Map<String, Object> fruit(String id, String name, String color) {
        Map<String, Object> fruit = new HashMap<>();
        fruit.put("id", id);
        fruit.put("name", name);
        fruit.put("color", color);
        return fruit;
    }
}
