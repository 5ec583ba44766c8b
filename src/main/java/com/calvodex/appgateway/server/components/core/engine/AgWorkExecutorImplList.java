/*
 * Finds task executor implementations through the service loader when the class is first used, and
 * indexes them by task type name, with each type's group number kept in a second map. Loading
 * requires the groups, ignoring the DomainJITTask entry, to form the run 1..n, stores n as the
 * category count, and throws on any gap. The static accessors all read the single instance, and
 * getExecutor returns a fresh object of the registered class, reloading the service loader once
 * when the type is unknown.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

class AgWorkExecutorImplList {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgWorkExecutorImplList.class.getName());
    private static final AgWorkExecutorImplList SINGLETON_INSTANCE = new AgWorkExecutorImplList();
    private final ConcurrentHashMap<String, Integer> executorsCategoryMap;
    private final ConcurrentHashMap<String, AppgatewayTaskExecutor> executorsMap;
    private final ServiceLoader<AppgatewayTaskExecutor> spiLoader;
    private int categoryLength =0;

    private AgWorkExecutorImplList(){

        executorsMap = new ConcurrentHashMap<>();
        executorsCategoryMap = new ConcurrentHashMap<>();
        spiLoader = AgServiceClassLoader.load(AppgatewayTaskExecutor.class);
        loadWorkExecutor();
    }

    private void loadWorkExecutor(){

        // If the first iterator finds no providers, the loader is reloaded once; a new iterator is
        // taken either way, so the loop walks the loader's current provider list.
        Iterator<AppgatewayTaskExecutor> iterator = spiLoader.iterator();

        if(!iterator.hasNext()){
            spiLoader.reload();
        }
        iterator = spiLoader.iterator();

        while(iterator.hasNext()) {
            AppgatewayTaskExecutor executor = iterator.next();
            LOGGER.info("Work-getCategory:",executor.taskTypeName(),"Work-class:",executor.getClass().getName());

            // Executors with the same task type name overwrite each other, so the last one found
            // wins in both maps.
            executorsMap.put(executor.taskTypeName(), executor);
            executorsCategoryMap.put(executor.taskTypeName(), executor.taskTypeGroup());
        }

        categoryLength = checkCategoryCompliance(executorsCategoryMap);
        // A group set that is not 1..n makes loading throw; when this runs from the constructor,
        // the throw stops class initialisation.
        if(categoryLength == -1) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Collects the distinct groups of all entries except DomainJITTask, sorts them, and requires
     * them to start at 1 and rise by exactly 1; e.g. groups 1,2,2,3 give 3, while 1,3 or 2,3 give
     * -1, and a null map gives 0.
     */
    private static int checkCategoryCompliance(ConcurrentHashMap<String, Integer> executorsCategoryMap) {
        if(executorsCategoryMap == null) {
            return 0;
        }

        HashSet<Integer> uniqVals = new HashSet<>();
        executorsCategoryMap.forEach((key, groupCat) -> {
            if(!"DomainJITTask".equals(key))
                uniqVals.add(groupCat);
        });

        ArrayList<Integer> catList = new ArrayList<>(uniqVals);
        Collections.sort(catList);

        if(catList.get(0) != 1) {
            return -1;
        }

        for(int i = 1; i < catList.size(); i++) {
            if(catList.get(i) != (catList.get(i - 1) + 1)){
                return -1;
            }
        }

        return catList.size();
    }

    static int getCategoryCount(){
        return SINGLETON_INSTANCE.categoryLength;
    }

    static Map<String, AppgatewayTaskExecutor> getExecutorsMap(){
        return SINGLETON_INSTANCE.executorsMap;
    }

    static AgWorkExecutorImplList getInstance(){
        return SINGLETON_INSTANCE;
    }

    static int getTaskImplCount(){
        return SINGLETON_INSTANCE.executorsMap.size();
    }

    /**
     * Each call builds a new object with the registered class's no-arg constructor, so the loaded
     * instance serves only as a template; an unknown type triggers one full reload before the
     * IllegalAccessException.
     */
    static AppgatewayTaskExecutor getExecutor(String workType) throws InstantiationException, IllegalAccessException {
        if(SINGLETON_INSTANCE.executorsMap.containsKey(workType)){
            return SINGLETON_INSTANCE.executorsMap.get(workType).getClass().newInstance();
        }
        SINGLETON_INSTANCE.reloadSpi();
        if(SINGLETON_INSTANCE.executorsMap.containsKey(workType)){
            return SINGLETON_INSTANCE.executorsMap.get(workType).getClass().newInstance();
        }
        throw new IllegalAccessException("No impl loaded for the jobs found");
    }

    private void reloadSpi() {
        spiLoader.reload();
        loadWorkExecutor();
    }

    public static int getGroupId(String taskTypeName){

        // An unknown task type name raises NullPointerException instead of returning null.
        return  Optional.ofNullable(SINGLETON_INSTANCE.executorsCategoryMap.get(taskTypeName)).orElseThrow(NullPointerException::new);
    }
}
