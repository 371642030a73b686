/*
 * Starts one local Elasticsearch node on first request and exposes it to tests through a Spring
 * context that scans com.alrania.es.unit with a RestHighLevelClient bean. The no-argument
 * context() builds the node, waits for yellow health, connects a client to the node's HTTP port
 * and passes it to context(client). A shutdown hook later closes the context, stops the node and
 * deletes its files. Because the context is cached in a static field, later calls reuse the same
 * node.
 */
package com.alrania.es.unit;

import static org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner.newConfigs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.http.HttpHost;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.http.HttpServerTransport;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 测试共用的Elasticsearch 7.7.1单节点及Spring上下文，每个测试JVM只启动一次
 */
final class TestNode {

    /**
     * Null until the first context() call, then set once and shared by every later caller.
     */
    private static AnnotationConfigApplicationContext context;

    private TestNode() {
    }

    /**
     * 扫描com.alrania.es.unit并持有该节点RestHighLevelClient的Spring上下文
     */
    static synchronized AnnotationConfigApplicationContext context() throws IOException {
        // The method is synchronized, so concurrent first calls cannot start two nodes.
        if (context == null) {
            ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
            runner.onBuild((number, settings) -> settings
                    .put("discovery.type", "single-node")
                    .put("network.host", "127.0.0.1")
                    .put("cluster.routing.allocation.disk.threshold_enabled", false));
            // Each JVM gets a new, uniquely named data directory under target, so data left by
            // earlier runs is not reused.
            String basePath = Files.createTempDirectory(Paths.get("target"), "es-node").toString();
            runner.build(newConfigs().numOfNode(1).baseHttpPort(9290).basePath(basePath).disableESLogger());
            runner.ensureYellow();
            // Reads the port the node actually bound instead of assuming the configured base port
            // 9290.
            int port = runner.getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
            RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", port, "http")));
            context = context(client);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // 关闭上下文时Spring也会关闭client
                context.close();
                try {
                    runner.close();
                } catch (IOException ignored) {
                }
                // Runs even when runner.close() throws an IOException, so the node's files are
                // still removed.
                runner.clean();
            }));
        }
        return context;
    }

    /**
     * 以给定的client作为bean，像使用方的Spring应用一样扫描com.alrania.es.unit
     */
    static AnnotationConfigApplicationContext context(RestHighLevelClient client) {
        AnnotationConfigApplicationContext applicationContext = new AnnotationConfigApplicationContext();
        applicationContext.registerBean(RestHighLevelClient.class, () -> client);
        applicationContext.scan("com.alrania.es.unit");
        applicationContext.refresh();
        return applicationContext;
    }
}
