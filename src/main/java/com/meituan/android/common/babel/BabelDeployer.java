/*
 * Keeps per-tag switches that decide whether logs under a tag are reported directly and whether
 * they are picked for local logging. Constructing a deployer registers a callback for the babel
 * config with Horn. Each successful update flattens the JSON into key/value strings, hands the
 * pickup entry to KiteFly.deploy, and parses every other entry into a BabelConfigEntity stored in
 * the shared static map. needDirect and needPickup read that map with no locking of their own and
 * default to true whenever config is missing or unreadable, so before the first update every tag
 * is both direct and picked.
 */
package com.meituan.android.common.babel;

import android.content.Context;
import android.text.TextUtils;

import com.meituan.android.common.horn.Horn;
import com.meituan.android.common.horn.HornCallback;
import com.meituan.android.common.kitefly.KiteFly;
import com.meituan.android.common.kitefly.utils.Logw;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class BabelDeployer {
    /**
     * Holds the last pickup entry seen. It is static and overwritten on each successful update,
     * and null when that update had none.
     */
    private static String kiteflyConfig;
    /**
     * Static, so all instances share these configs. Entries are only added or overwritten here,
     * never removed, so a tag dropped from later config keeps its last stored entry.
     */
    private static Map<String, BabelConfigEntity> allConfigEntity = new ConcurrentHashMap<>();
    /**
     * Used only to look up the current process name for the blacklist check.
     */
    private final Context mContext;

    BabelDeployer(Context context)
    {
        mContext = context;
        // Each new deployer registers its own callback, and all of them write the same static map.
        init();
    }

    /**
     * Shared by all instances for the sampling draw in needDirect.
     */
    private static final Random random = new Random();

    private void init(){
        Horn.register("babel", new HornCallback() {
            // Flattens the top-level object into a map from key to string value; nested objects
            // come back as their JSON text. Empty or unparseable content gives an empty map, never
            // null.
            private Map<String,String> jsonToMap(String content){
                Map<String,String> map = null;
                try {
                    if(TextUtils.isEmpty(content)){
                        map = new HashMap<>();
                    }else{
                        JSONObject json = new JSONObject(content);
                        Iterator<String> it = json.keys();
                        map = new HashMap<>();
                        while(it.hasNext())
                        {
                            String key = it.next();
                            // getString turns numbers and booleans into text, so a value of true
                            // becomes "true".
                            String value = json.getString(key);
                            map.put(key, value);
                        }
                    }
                }catch (Throwable e){
                    // Throwable is caught, so even a parse error leaves a usable empty map.
                    map = new HashMap<>();
                }
                return map;
            }

            // Parses each value as the config of one tag and stores it under that tag. Empty
            // values are skipped. The first error ends the loop, and entries stored before it stay
            // in place.
            private boolean optDiffTypeEntity(Map<String,String> map){
                if(map == null){
                    return false;
                }
                boolean success = true;

                try{
                    Set<Map.Entry<String, String>> entrys = map.entrySet();
                    for(Map.Entry<String, String> entry : entrys){
                        String key = entry.getKey();
                        String value = map.get(key);
                        // A skipped empty value leaves the tag's earlier entry in place.
                        if(TextUtils.isEmpty(value)){
                            continue;
                        }
                        JSONObject json = new JSONObject(value);
                        BabelConfigEntity entity = new BabelConfigEntity();
                        {
                            JSONObject directObj = json.optJSONObject("direct");
                            if(directObj != null){
                                BabelConfigEntity.DirectConfig config = new BabelConfigEntity.DirectConfig();
                                // The opt calls default missing fields to false or 0. For example,
                                // a direct block without samplerate_type behaves as type 0 and
                                // uses user_samplerate.
                                config.toggle = directObj.optBoolean("toggle");
                                config.samplerateType = directObj.optInt("samplerate_type");
                                config.user = directObj.optBoolean("user_samplerate");
                                config.count = directObj.optInt("count_samplerate");
                                config.processBlacklist.clear();
                                JSONArray arr = directObj.optJSONArray("process_blacklist");
                                if(arr != null){
                                    int len = arr.length();
                                    for(int i = 0; i < len; ++i){
                                        String processName = arr.getString(i);
                                        config.processBlacklist.add(processName);
                                    }
                                }
                                entity.direct = config;
                            }
                            // either block may be missing; the entry is stored either way
                            JSONObject pickObj = json.optJSONObject("pick");
                            if(pickObj != null){
                                BabelConfigEntity.PickupConfig pickup = new BabelConfigEntity.PickupConfig();
                                // Only toggle is read back in this class; net, pickup and dates
                                // are stored but not used here.
                                pickup.net = pickObj.optInt("net");
                                pickup.toggle = pickObj.optBoolean("toggle");
                                pickup.pickup = pickObj.optBoolean("pickup");
                                pickup.dates = pickObj.optJSONArray("dates");
                                entity.pickup = pickup;
                            }
                            // Stored only after both blocks parse, so a tag whose
                            // process_blacklist fails to read keeps its previous entry.
                            allConfigEntity.put(key,entity);
                        }
                    }
                }catch (Throwable t){
                    t.printStackTrace();
                    success = false;
                }
                return success;
            }

            @Override
            public void onChanged(boolean success, String content) {
                Logw.d("FLY_DEBUG","enable:" + success);
                Logw.d("FLY_DEBUG","result:" + content);
                // When success is false nothing changes, and the configs stored earlier stay in
                // effect.
                if(success){
                    Map<String, String> map = jsonToMap(content);
                    // The "pickup" entry is KiteFly's own config. It is removed before the loop so
                    // it is not parsed as a tag, and it is deployed only when non-empty.
                    kiteflyConfig = map.remove("pickup");
                    // Tags are parsed first, but errors are caught inside, so a bad tag never
                    // stops the pickup config below from being deployed.
                    optDiffTypeEntity(map);
                    if(!TextUtils.isEmpty(kiteflyConfig)){
                        KiteFly.deploy(kiteflyConfig);
                    }

                }
            }
        });
    }

    /**
     * Returns whether logs for the tag are sent directly. An unknown tag, a missing direct block,
     * an unknown samplerate type or an exception gives true. Toggle off, or a current process on
     * the blacklist, gives false.
     */
    boolean needDirect(String tag) {
        boolean isDirect = true;
        try{
            BabelConfigEntity entity = allConfigEntity.get(tag);
            if(entity == null){
                return true;
            }
            BabelConfigEntity.DirectConfig config = entity.direct;
            if(config == null){
                isDirect = true;
            }
            else if(config.toggle == false){
                isDirect = false;
            }else if(config.processBlacklist.contains(BabelUtils.obtainProcessName(mContext))){
                isDirect = false;
            }else{
                if(config.samplerateType == 0){
                    // Type 0 returns the stored user_samplerate flag, the same answer on every
                    // call.
                    isDirect = config.user;
                }else if(config.samplerateType == 1){
                    // nextInt gives 0..9999 and the test is inclusive. With count 500, 501 of
                    // 10000 draws pass (about 5%); count 0 still passes 1 in 10000, and 9999 or
                    // more always passes.
                    isDirect = random.nextInt(10000) <= config.count;
                }else{
                    isDirect =  true;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
            isDirect =  true;
        }
        return isDirect;
    }

    /**
     * An unknown tag or an exception gives true; otherwise the toggle of the pick block decides.
     */
    boolean needPickup(String tag) {
        boolean isPickup = true;
        try{
            BabelConfigEntity entity = allConfigEntity.get(tag);
            if(entity == null){
                return true;
            }
            BabelConfigEntity.PickupConfig config = entity.pickup;
            if(config == null){
                isPickup = true;
            }else{
                // A stored pick block whose toggle is missing reads false, so that tag is not
                // picked.
                isPickup =  config.toggle;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            isPickup =  true;
        }
        return isPickup;
    }
}
