/*
 * Static logging front end that passes records to KiteFly only after setup and only when a
 * BabelDeployer allows the tag. init or initSDK must run first. The first such call builds the
 * single instance, which initializes Horn and KiteFly with the context and creates the deployer.
 * Until then every log method returns without doing anything. The log and logRT methods ask
 * needDirect, the logLocal methods ask needPickup, and throwables are checked under the fixed tag
 * catchexception.
 */
package com.meituan.android.common.babel;

import android.content.Context;

import com.meituan.android.common.horn.Horn;
import com.meituan.android.common.kitefly.CrashInfo;
import com.meituan.android.common.kitefly.KiteFly;
import com.meituan.android.common.kitefly.Log;

import java.util.Map;

public class Babel {
    /**
     * Decides per tag whether a record may be forwarded.
     */
    private final BabelDeployer mDeployer;

    private static volatile Babel self = null;
    /**
     * Set only after self is assigned, and never reset, so later init or initSDK calls build no
     * new instance.
     */
    private static volatile boolean isInit = false;

    Babel(Context context){
        Horn.init(context);
        KiteFly.init(context);
        mDeployer = new BabelDeployer(context);
    }

    /**
     * A true answer lets log and logRT forward the record; with no deployer every tag passes.
     */
    boolean needDirect(String tag){
        return mDeployer == null ? true : mDeployer.needDirect(tag);
    }

    boolean needPickup(String tag){
        return mDeployer == null ? true : mDeployer.needPickup(tag);
    }



    public static void init(Context appContext){
        if(!isInit){
            self = new Babel(appContext);
            isInit = true;
        }
    }

    /**
     * Unlike init, hands appId and signature to KiteFly as the default token on every call,
     * including calls made after setup.
     */
    public static void initSDK(Context context, String appId, String signature) {
        if(!isInit){
            self = new Babel(context);
            isInit = true;
        }
        KiteFly.setDefaultToken(appId, signature);
    }

    public static void log(
            Throwable throwable) {
        if (!isInit)return;
        // A null throwable is dropped before the deployer is asked.
        if(throwable != null){
            if(self != null){
                if(self.needDirect("catchexception")){
                    KiteFly.log(throwable);
                }
            }
        }
    }

    public static void log(
            Throwable throwable,
            CrashInfo crashInfo) {
        if (!isInit)return;
        if(throwable != null){
            if(self != null){
                if(self.needDirect("catchexception")){
                    KiteFly.log(throwable, crashInfo);
                }
            }
        }
    }

    public static void log(
            String tag,
            String s) {
        if (!isInit)return;
        if(self != null){
            if(self.needDirect(tag)){
                KiteFly.log(tag,s);
            }
        }
    }

    public static void log(
            String tag,
            String s,
            Map<String, Object> map) {
        if (!isInit)return;
        if(self != null){
            if(self.needDirect(tag)){
                KiteFly.log(tag,s,map);
            }
        }
    }

    public static void logRT(
            String tag,
            String s) {
        if (!isInit)return;
        if(self != null){
            if(self.needDirect(tag)){
                KiteFly.logRT(tag,s);
            }
        }
    }

    public static void logRT(
            String tag,
            String s,
            Map<String, Object> map) {
        if (!isInit)return;
        if(self != null){
            if(self.needDirect(tag)){
                KiteFly.logRT(tag,s,map);
            }
        }
    }

    public static void log(final Log log) {
        if (!isInit)return;
        if(self != null){
            if(self.needDirect(log.getTag())){
                KiteFly.log(log);
            }
        }
    }

    public static void logRT(final Log log) {
        if (!isInit)return;
        if(self != null){
            if(self.needDirect(log.getTag())){
                KiteFly.logRT(log);
            }
        }
    }

    /**
     * Local records are gated by needPickup instead, so a tag can be allowed locally but not
     * directly, or the reverse.
     */
    public static void logLocal(final Log log) {
        if (!isInit)return;
        if(self != null){
            if(self.needPickup(log.getTag())){
                KiteFly.logLocal(log);
            }
        }
    }

    public static void logLocal(final String tag, final String log, final Map<String, Object> map) {
        if (!isInit)return;
        if(self != null){
            if(self.needPickup(tag)){
                KiteFly.logLocal(tag,log, map);
            }
        }
    }

    public static void logLocal(final String tag, final String log) {
        if (!isInit)return;
        if(self != null){
            if(self.needPickup(tag)){
                KiteFly.logLocal(tag,log);
            }
        }
    }

}
