package com.vivo.contentcatcher.capture;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.vivo.contentcatcher.common.bridge.BridgePoster;
import com.vivo.contentcatcher.persistent.feature.AbsPersistentIntent;

/**
 * Receives SHOP_URL intents, queues them on the inherited handler, and forwards each one to the
 * bridge as a code 4 message.
 */
public class PersistentShopUrlFeature extends AbsPersistentIntent {

    private Context context;

    public PersistentShopUrlFeature(ProxyBridgeManager manager) {
        super(manager);
    }

    @Override
    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void release() {

    }

    @Override
    public void handleMessage(Message msg) {
        // Uses the context set in initialize, so initialize must run before any message arrives.
        if (EvveVelIntentHelper.isEvveVelUninstalled(context)) {
            LogUtils.debug("PersistentShopUrl", "[handleMessage],evveVelUnInstall,stop handleMessage");
            return;
        }
        if (EvveVelHelper.isSupportShopMall(context)) {
            // The message's what value is not checked. Only an Intent payload is forwarded, and
            // only when shop-mall support is reported.
            if (msg.obj instanceof Intent) {
                BridgePoster poster = new BridgePoster(4, (Intent) msg.obj);
                bridgeManager.postMessage(poster);
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // The action is compared ignoring case. Any other action is ignored.
        if ("com.vivo.contentcatcher.action.SHOP_URL".equalsIgnoreCase(action)) {
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = intent;
            handler.sendMessage(msg);
        }
    }
}
