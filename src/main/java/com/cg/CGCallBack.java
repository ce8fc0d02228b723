/*
 * Maps successful responses onto a GlancePool: a single response goes to the current AutoMap
 * class, and an aggregate response's children are paired with the AutoMap array in the order the
 * child map iterates. For each class the pool's availability is checked, then the data is stored
 * either inline or in an AsyncTask that is kept so stopAllAsyncTask can cancel it. initManager
 * marks the class LOCK while working (unless FORCE_UPDATE) and YEAH afterwards; FORCE_UPDATE is a
 * static flag that CGClient sets before each request.
 */
package com.cg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cg.AboutManager.AVAILABILITY;
import com.cg.AboutManager.POPULATIONWAY;
import com.cg.utils.GlanceRequestCallBack;
import com.cg.utils.net.GlanceResponse;
import com.cg.utils.net.status.GlanceHttpResponces;

import java.util.ArrayList;
import java.util.Map;

public abstract class CGCallBack extends GlanceRequestCallBack {

    public final String TAG= "CGCallBack";
    private  GlancePool pool ;
    /**
     * Null when the constructor got no AutoMap, which turns mapping off in beforeSuccess.
     */
    private AutoMap[] classesToMapParams=null;
    private int classToMapIndex=0;
    public ArrayList<AsyncInitManager> initManagersPool= new ArrayList<AsyncInitManager>();;
    public static boolean FORCE_UPDATE=false;



    public CGCallBack(Context context,GlancePool pool,AutoMap... classtoMap) {
        super(context);
        this.pool=pool;

        if(classtoMap.length>0)
            this.classesToMapParams=classtoMap;
    }

    //get current Class to map
    private Class currentClassToMap(){
        // Yields null once the index passes the array end; with two AutoMaps and three child
        // responses, the third child is skipped.
        return (classToMapIndex<classesToMapParams.length)?classesToMapParams[classToMapIndex].classTomap:null;
    }


    public GlanceResponse beforeSuccess(GlanceResponse response) {
    	
        // Only DATAS_ALREADY_UPDATED and JSON_OK statuses are mapped; the same response object is
        // returned either way.
        if((response.getStatus()==GlanceHttpResponces.DATAS_ALREADY_UPDATED.code ||
                response.getStatus()==GlanceHttpResponces.JSON_OK.code) && classesToMapParams!=null){
            Log.i(TAG, "before success-> start Mapping on managers" );
            if(response.childResponses==null){
                Log.i(TAG, "single response..." );
                beforeInitManager(response);
            }else{
                Log.i(TAG, "aggregate response.." );
                if(classesToMapParams!=null){
                	// Restarts pairing at the first AutoMap for each aggregate response.
                	classToMapIndex=0;
                    for(Map.Entry<String, GlanceResponse> entry: response.childResponses.entrySet()) {
                        if(currentClassToMap()!=null){
                            beforeInitManager(entry.getValue());
                            classToMapIndex++;
                        }
                    }
                }
            }
        }else{
            Log.i(TAG, "this response-> doesn`t need mapping");
        }
        return response;
    }

    private void beforeInitManager(GlanceResponse response) {

        // Reads the current index directly; the aggregate loop keeps it in range by checking
        // currentClassToMap first.
        AutoMap mapParam=classesToMapParams[classToMapIndex];
        this.pool.setPopulationWay(mapParam.populationway,currentClassToMap());
        
        // A class the pool reports unavailable is only logged, not populated.
        if(pool.isAvailable(currentClassToMap())){
            if(mapParam.populationway==POPULATIONWAY.ASYNC){
                Log.v(TAG,"populate manager: "+currentClassToMap().getSimpleName()+" in async way");

                AsyncInitManager im=new AsyncInitManager(currentClassToMap());
                // Kept in initManagersPool so stopAllAsyncTask can cancel it later.
                initManagersPool.add(im);
                im.execute(response);

            }else{
            	  Log.v(TAG,"populate manager: "+currentClassToMap().getSimpleName()+"  in sync way");
            	  initManager(response, currentClassToMap());
            }
          
        }else{
        	 Log.w(TAG, currentClassToMap().getSimpleName()+" was in lock state and has not been popolated");
         }
    }


    private class AsyncInitManager extends AsyncTask<GlanceResponse, Void, Void> {
        private Class  classToMap;
        public AsyncInitManager(Class classToMap) {
            this.classToMap=classToMap;
        }

        @Override
        protected Void doInBackground(GlanceResponse... params) {
            initManager(params[0],classToMap);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	
          // Runs on the main thread only after doInBackground finishes without cancellation;
          // cancelled tasks skip it.
          pool.restoreState(classToMap);
           

        }}


    private void initManager(GlanceResponse response,Class clazzToMap) {

        // With FORCE_UPDATE an existing collection is reset and no LOCK is set; otherwise the
        // class is locked until the final YEAH below.
        if(FORCE_UPDATE){
            if(pool.collectionExist(clazzToMap))
                pool.reset(clazzToMap);
        }else{
            pool.setAvailability(AVAILABILITY.LOCK,clazzToMap);
        }

        int RESTORE_MANAGER=GlanceHttpResponces.DATAS_ALREADY_UPDATED.getCode();
        int STORE_MANAGER=GlanceHttpResponces.JSON_OK.code;
        int ACTION_TODO=response.getStatus();

        // DATAS_ALREADY_UPDATED only logs; JSON_OK persists the response through updatePersist.
        if(ACTION_TODO==RESTORE_MANAGER ||ACTION_TODO==STORE_MANAGER){
            if(ACTION_TODO==RESTORE_MANAGER){
               Log.i(TAG, "collection is already loaded and updated");
            }
            if(ACTION_TODO==STORE_MANAGER){
                this.pool.updatePersist(response,clazzToMap);
            }
        }
        this.pool.setAvailability(AVAILABILITY.YEAH,clazzToMap);
    }


	public void stopAllAsyncTask() {
		for(AsyncInitManager manager: initManagersPool){
			manager.cancel(true);
		}
		
	}



  }
