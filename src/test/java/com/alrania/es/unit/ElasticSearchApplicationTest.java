package com.alrania.es.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ElasticSearchApplicationTest {

    private static ElasticSearchApplication application;

    @BeforeClass
    public static void setUp() throws Exception {
        application = TestNode.context().getBean(ElasticSearchApplication.class);
    }

    private static Map<String, Object> doc(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void insertsDocumentsByIdAndReadsThemBack() {
        application.insertDocument("insert-one", "1", doc("name", "apple"));
        application.insertDocument("insert-one", "2", doc("name", "pear"));
        assertEquals(doc("id", "1", "name", "apple"), application.queryMapById("insert-one", "1"));
        assertEquals(doc("id", "2", "name", "pear"), application.queryMapById("insert-one", "2"));
        assertFalse(application.existsIndex("insert-one", ""));
    }
}
