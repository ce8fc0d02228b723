package com.cg;

import android.content.Context;
import android.util.Log;

import com.cg.utils.net.GlanceResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pool of collections held in memory under the key "<simple class name>-map", each with an
 * AboutManager status and, while locked, a read-only copy in safetyArea. Collections are
 * serialized to app-private files named "<key>.ser". Classes sharing a simple name share one key
 * and one file.
 */
public class GlancePool {
    private final String TAG = "GlancePool";
    private LinkedHashMap<String, Map<?,Object>> pool;
    private LinkedHashMap<String, Map<?,Object>> safetyArea;
    private LinkedHashMap<String, AboutManager> statusBasket;

    private Context context;
    private static GlancePool INSTANCE;

    private GlancePool(Context context) {
        this.pool = new LinkedHashMap<String, Map<?,Object>>();
        this.safetyArea = new LinkedHashMap<String, Map<?,Object>>();
        this.statusBasket = new LinkedHashMap<String, AboutManager>();
        this.context = context;
        // A null context is only reported; the instance is still built and kept as the singleton.
        if(context == null) {
            try {
                throw new Exception("context is required!!!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first call's context is used; later arguments are ignored while INSTANCE is set.
     */
    public static GlancePool getInstance(Context context) {
        if(INSTANCE == null) {
            INSTANCE = new GlancePool(context);
        }
        return INSTANCE;
    }

    /**
     *
     * @param clazz         is the collection of objetc needed
     * @param waitForUpdate is true if you want only the records added by the last update
     * @param <E>           can be any Object  cast is OffTheJob
     * @return            collection if correctly created or reading from file map will be not null
     */
    public <E> LinkedHashMap<String,E>  find(Class<E> clazz, boolean...waitForUpdate) {
        // Only the first flag is read; with no flag, the whole collection is returned.
        boolean subList = false;
        if(waitForUpdate.length > 0) {
            subList = waitForUpdate[0];
        }
        LinkedHashMap<String, E> result;
        // collectionExist loads the collection from disk as a side effect when it is not in the
        // pool.
        if(this.collectionExist(clazz)) {
            AboutManager status = statusBasket.get(keyLink(clazz));
            // YEAH reads the live pool; any other state reads the copy taken by
            // setAvailability(LOCK), or the live pool when no copy could be taken.
            if(status.availability() == AboutManager.AVAILABILITY.YEAH || !safetyArea.containsKey(keyLink(clazz))) {
                // The window is [minIndex, maxIndex) in insertion order, set by updatePersist.
                // With min 3 and max 5 over 6 entries, the 4th and 5th entries are returned.
                if(subList && (status.maxIndex != 0 || status.minIndex != 0)) {
                    int iteration = 0;
                    result = new LinkedHashMap<String, E>();
                    LinkedHashMap<String, E> originalMap = (LinkedHashMap<String, E>)pool.get(keyLink(clazz));
                    for (String key : originalMap.keySet()) {
                        if (iteration >= status.minIndex && iteration < status.maxIndex) {
                            result.put(key, originalMap.get(key));
                        }
                        iteration++;
                    }
                }else {
                    // This returns the pool's own map, so caller changes alter the pool.
                    result = (LinkedHashMap<String, E>) pool.get(keyLink(clazz));
                }
            } else {
                if (subList && (status.maxIndex != 0 || status.minIndex != 0) ) {
                    int iteration = 0;
                    result = new LinkedHashMap<String, E>();
                    LinkedHashMap<String, E> originalMap = (LinkedHashMap<String, E>)safetyArea.get(keyLink(clazz));
                    for (String key : originalMap.keySet()) {
                        if(iteration >= status.minIndex && iteration < status.maxIndex) {
                            result.put(key, originalMap.get(key));
                        }
                        iteration++;
                    }
                } else {
                    result = (LinkedHashMap<String, E>) safetyArea.get(keyLink(clazz));
                }
            }
        } else {
            // Registers an empty map and a fresh status, so later calls find the collection.
            // Entries the caller adds to this map land in the pool.
            result = new LinkedHashMap<String, E>();
            //to force the collection will be not null and declare the collection if not exist
            pool.put(keyLink(clazz), (Map<?,Object>) result);
            statusBasket.put(keyLink(clazz), new AboutManager());
        }
        return result;
    }


    /**
     * persist will serialize the collection requested
     *  @param clazz
     * @return the pool
     */
    public GlancePool persist(Class clazz) {
        // collection() may load the file first. Failures are logged, not thrown, and the pool is
        // returned either way.
        try {
            String key = keyLink(clazz);
            Log.v(TAG, "save " + clazz.getSimpleName() + " list");
            String fileName = key+".ser";
            // MODE_PRIVATE replaces any earlier file for this key.
            FileOutputStream fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(collection(clazz));
            out.close();
            Log.v(TAG, "OK " + clazz.getSimpleName()+" SAVED");
        } catch (Exception e) {
            Log.e(TAG,"save Collection of "+clazz.getSimpleName()+" failed!!!" + e.toString());
            e.printStackTrace();
        }
        return this;
    }

    /**
     * load collection of clazz has been persisted
     * @param clazz load from disk to pool
     * @return the pool
     */
    public GlancePool loadFromDisk(Class clazz) {
        // On success this replaces the pool entry and resets its status, clearing availability and
        // the update window. Any failure, not only a missing file, leaves the pool unchanged.
        try {
            String key = keyLink(clazz);
            Log.v(TAG, "try to reading collection of : " + clazz.getSimpleName()+"from disk ");
            context.getCacheDir();
            String fileName = key+".ser";
            FileInputStream fileIn = context.openFileInput(fileName);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            Map<?,Object> collection = (Map<?,Object>) in.readObject();
            this.pool.put(key, collection);
            this.statusBasket.put(key, new AboutManager());
            in.close();
            Log.v(TAG, "collection read correctly!!!");
        } catch (Exception e) {
            Log.w(TAG, "collection not found on disk");
        }
        return this;
    }


    /**
     * put method put an collection inside the pool exception if  new collection create.
     * the persist is not doneby this method
     * @param aMap
     * @param clazz
     * @param <K>
     * @param <V>
     * @return the pool updated
     *
     */
    public <K,V> GlancePool put(Map<K,V> aMap, Class clazz) {
        // An existing status is kept, so availability and indices survive the map being replaced.
        // Nothing is written to disk.
        String keylink = keyLink(clazz);
        if(!statusBasket.containsKey(keylink))
            statusBasket.put(keylink, new AboutManager());
        pool.put(keylink, (Map<?,Object>) aMap);
        return this;
    }

    /**
     *
     * @param glanceResponse contains DATA of extract
     * @param classToMap     mapping the classToMap with json Data
     * @return               Populated GlancePool
     */
    public GlancePool updatePersist(GlanceResponse glanceResponse, Class classToMap) {
        // Appends the response entries and records them as the window for find(clazz, true). With
        // 10 stored and 4 incoming, the window becomes [10, 14).
        String keylink = keyLink(classToMap);
        LinkedHashMap<String, Object> collectionStored = (LinkedHashMap<String, Object>) collection(classToMap);
        LinkedHashMap<String, Object> glanceObjects = extractElementsFrom(glanceResponse, classToMap);
        // An empty response changes nothing and writes no file.
        if(glanceObjects.size() != 0) {
            try {
                // With no stored entries, the incoming map becomes the collection and the previous
                // indices stay as they were.
                if (collectionStored != null && collectionStored.size() > 0) {
                    AboutManager aboutManager = statusBasket.get(keylink);
                    int oldmin = aboutManager.minIndex;
                    int oldmax = aboutManager.maxIndex;
                    aboutManager.minIndex = collectionStored.size();
                    aboutManager.maxIndex = collectionStored.size() + glanceObjects.size();
                    // putAll overwrites existing keys in place, so only new keys land inside the
                    // window. When some keys repeat, maxIndex can exceed the size, and find stops
                    // at the last entry.
                    collectionStored.putAll(glanceObjects);
                    // If every key already existed, the size is unchanged and the previous window
                    // is restored.
                    if(collectionStored.size() == aboutManager.minIndex) {
                        aboutManager.minIndex = oldmin;
                        aboutManager.maxIndex = oldmax;
                    }
                } else {
                    this.put(glanceObjects, classToMap);
                }
                this.persist(classToMap);
            } catch (Exception ex) {
                Log.e(TAG,"errore inside update and persiste " + ex.getMessage());
            }
        }
        return this;
    }

    /**
     * Merges a ready map and persists it, leaving the update window untouched.
     */
    public GlancePool updatePersist(Map map, Class classToMap) {
        keyLink(classToMap);
        // With no collection in memory or on disk, the map becomes the collection.
        Map<?,Object> collectionStored = collection(classToMap);
        if (collectionStored != null)
            collectionStored.putAll(map);
        else
            this.put(map, classToMap);
        this.persist(classToMap);
        return this;
    }

    /**
     * The LinkedHashMap keeps the response order, which the index window relies on.
     */
    public <V> LinkedHashMap<String, V> extractElementsFrom(GlanceResponse glanceResponse, Class<V> classToMap) {
        LinkedHashMap<String, V> result = new LinkedHashMap<String, V>();
        extractElementsFromIn(glanceResponse, result, classToMap);
        return result;
    }

    /**
     * Data is either an array of {"key","data"} objects or a single such object. A repeated key
     * overwrites the earlier value but keeps its first position.
     */
    public <E> E extractElementsFromIn(GlanceResponse response, Map targetMap, Class classToMap) {
        Log.v(TAG, "extracting object glance response for mapping in  "+classToMap.getSimpleName());
        if(response.getData().isJsonArray()) {
            JsonArray jsonObjectsArray = response.getData().getAsJsonArray();
            for (int index = 0; index < jsonObjectsArray.size(); index++) {
                String key = jsonObjectsArray.get(index).getAsJsonObject().get("key").getAsString();
                JsonElement internalData = jsonObjectsArray.get(index).getAsJsonObject().get("data");
                targetMap.put(key, new Gson().fromJson(internalData, classToMap));
            }
        } else {
            String key = response.getData().getAsJsonObject().get("key").getAsString();
            JsonElement internalData = response.getData().getAsJsonObject().get("data");
            targetMap.put(key, new Gson().fromJson(internalData, classToMap));
        }
        return (E)targetMap;
    }

    /**
     * Requires a status for clazz, created by find, put, loadFromDisk, setAvailability or
     * setPopulationWay.
     */
    public boolean isAvailable(Class clazz) {
        //if yeah  state READINGANDWRITINGALLOWED
        return statusBasket.get(keyLink(clazz)).availability() == AboutManager.AVAILABILITY.YEAH;
    }

    /**
     *
     * when availability is set to LOCK (READ ONLY) collection will be COPYED in safetyArea
     * safetyArea will be used to render result of a find() until YEAH is setted
     *
     * @param availability NOTLOADED | YEAH | LOCK availabilty will reject or accept read and write on Pool
     * @param clazz the collection to put in safety area
     * @return
     */
    public GlancePool setAvailability(AboutManager.AVAILABILITY availability, Class clazz) {
        String key = keyLink(clazz);
        // The copy is read from the persisted file, not the in-memory map. Changes not yet
        // persisted are absent from what find returns while locked.
        if(availability == AboutManager.AVAILABILITY.LOCK && this.collection(clazz) != null)
            try {
                Log.v(TAG, "clone collection for mantain available in read Only");
                String fileName = key+".ser";
                FileInputStream fileIn = context.openFileInput(fileName);
                ObjectInputStream in = new ObjectInputStream(fileIn);
                Map<?, Object> collection = (Map<?, Object>) in.readObject();
                this.safetyArea.put(key, collection);
                in.close();
                Log.v(TAG, "collection loaded and put in safety area!!!");
            } catch (Exception e) {
                Log.w(TAG, "collection not found on disk impossible to clone");
            }

        // Back to YEAH, find reads the pool again, so the copy is dropped.
        if(availability == AboutManager.AVAILABILITY.YEAH && safetyArea.containsKey(key)) {
            safetyArea.remove(key);
            Log.i(TAG, "collection cloned removed original collection is already available!!!");
        }

        if(!statusBasket.containsKey(keyLink(clazz)))
            this.statusBasket.put(keyLink(clazz), new AboutManager());

        statusBasket.get(keyLink(clazz)).setAvailability(availability);
        return this;
    }

    /**
     * Requires an existing status for clazz.
     */
    public AboutManager.POPULATIONWAY getPopulationWay(Class clazz) {
        return statusBasket.get(keyLink(clazz)).getPopulationWay();
    }


    /**
     *  this work also without any collection clazz used to build the topic inside a statusBasket
     * @param populationWay ALL SUBSCRIBE MERGE_UNIQUES SUBTRACT
     * @param clazz identifies the collection
     * @return the pool object
     */
    public GlancePool setPopulationWay(AboutManager.POPULATIONWAY populationWay, Class clazz) {
        if(!statusBasket.containsKey(keyLink(clazz)))
            this.statusBasket.put(keyLink(clazz), new AboutManager());
        statusBasket.get(keyLink(clazz)).setPopulationWay(populationWay);
        return this;
    }

    /**
     *
     * @param clazz
     * @return this
     */
    public GlancePool restoreState(Class clazz) {
        // Does nothing when clazz has no status.
        if(statusBasket.get(keyLink(clazz)) != null)
            statusBasket.get(keyLink(clazz)).reset();
        return this;
    }

    /**
     * INTERNAL
     * return true if collection already exist inside pool or if is persist on disk
     * @param collection
     * @return result
     */
    public boolean collectionExist(Class collection) {
        // Also true when the collection is found only on disk, which loads it into the pool.
        Map<?,Object> localMap = collection(collection);
        return localMap != null;
    }


    /**
     * INTERNAL
     * return true if collection already exist inside pool or if is persist on disk
     * @param collection
     * @return result
     */
    public boolean collectionExistNotEmpty(Class collection) {
        Map<?,Object> localMap = collection(collection);
        return localMap != null && localMap.size() != 0;
    }

    /**
     * unload from the pool all collection will persist on disk. If you want reuse the collection pool load it from disk.
     * @param clazz if NULL will Empty all cache of Pool
     */
    public void unload(Class clazz) {
       // Removes entries from memory only; the ".ser" files stay and can be reloaded.
       if(clazz != null) {
           pool.remove(keyLink(clazz));
           this.safetyArea.remove(keyLink(clazz));
           statusBasket.remove(keyLink(clazz));
       } else {
           this.pool = new LinkedHashMap<String, Map<?, Object>>();
           this.safetyArea = new LinkedHashMap<String, Map<?, Object>>();
           this.statusBasket = new LinkedHashMap<String, AboutManager>();
       }
    }

    /**
     *
     * @param toPersist
     * @return  key to retrive the collection map
     */
    private String keyLink(Class toPersist) {
        //unique name for pool
        return toPersist.getSimpleName()+"-map";
    }

    /**
     * if no collection exist inside pool it is loaded from disk;
     * null is returned when no persisted collection is found
     * @param toPersist store the collection inside pool
     * @return collection
     */
    private Map<?,Object> collection(Class toPersist) {
        // Loads lazily from disk. Returns null when the collection is neither in the pool nor on
        // disk.
        String key = this.keyLink(toPersist);
        if(!pool.containsKey(key))
            loadFromDisk(toPersist);
        return pool.get(key);
    }

    /**
     * destroy collection in disk and on cache
     * @param classToReset @DEFAULT NULL delete all cache
     */
    public void reset(Class classToReset) {
        context.getCacheDir();
        // Deletes both the file and the in-memory entries for this class.
        if(classToReset != null ) {
            context.deleteFile(keyLink(classToReset)+".ser");
            unload(classToReset);
            Log.v("cgPool", "**************** " + keyLink(classToReset)+".ser DELETED *******************");

        } else {
            String[] list = context.fileList();
            //pay attention for thread invocation
            for(String file : list) {
                // Matches every file produced by keyLink plus ".ser" in the app's files directory.
                if (file.contains("-map.ser")) {
                    context.deleteFile(file);
                    Log.v("cgPool", "**************** "+file+" DELETED *******************");
                }
            }
            this.pool = new LinkedHashMap<String, Map<?, Object>>();
            this.safetyArea = new LinkedHashMap<String, Map<?, Object>>();
            this.statusBasket = new LinkedHashMap<String, AboutManager>();
        }
    }


}
