/*
 * Tests AgWorkExecutorImplList, which maps a task type name to its executor and partition group.
 * The first test checks several lookups for SHA256: it sits in group 1, and each getExecutor call
 * builds a new executor apart from the one held in the registry. It also checks that an unknown
 * type's group lookup throws, and that lookup still works after the type is removed from the
 * registry. The second test calls the private checkCategoryCompliance by reflection on small group
 * maps.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AgWorkExecutorImplListTest {

    @Test
    void findsTheStandInExecutor() throws Exception {
        assertEquals(1, AgWorkExecutorImplList.getGroupId("SHA256"));

        AppgatewayTaskExecutor first = AgWorkExecutorImplList.getExecutor("SHA256");
        AppgatewayTaskExecutor second = AgWorkExecutorImplList.getExecutor("SHA256");
        assertEquals("com.adventnet.taskexecutor.standin.Sha256TaskExecutor", first.getClass().getName());
        assertNotSame(first, second);
        // The registry's own instance is not the one handed out.
        assertNotSame(AgWorkExecutorImplList.getExecutorsMap().get("SHA256"), first);

        assertThrows(NullPointerException.class, () -> AgWorkExecutorImplList.getGroupId("NO_SUCH_TYPE"));

        // a type missing from the registry is looked up again through the service loader
        AgWorkExecutorImplList.getExecutorsMap().remove("SHA256");
        assertEquals(first.getClass(), AgWorkExecutorImplList.getExecutor("SHA256").getClass());
    }

    @Test
    void refusesGroupsWithAGap() throws Exception {
        Method check = AgWorkExecutorImplList.class.getDeclaredMethod("checkCategoryCompliance", ConcurrentHashMap.class);
        check.setAccessible(true);

        // Group ids must run from 1 with no gap. {1,3} misses 2 and {2,3} misses 1, so both give
        // -1, while {1,2} gives 2.
        assertEquals(-1, check.invoke(null, groups(1, 3)));
        assertEquals(-1, check.invoke(null, groups(2, 3)));
        assertEquals(2, check.invoke(null, groups(1, 2)));
    }

    private static ConcurrentHashMap<String, Integer> groups(int... groupIds) {
        ConcurrentHashMap<String, Integer> map = new ConcurrentHashMap<>();
        for (int groupId : groupIds) {
            map.put("TYPE_" + groupId, groupId);
        }
        return map;
    }
}
