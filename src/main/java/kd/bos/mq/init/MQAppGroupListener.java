package kd.bos.mq.init;

import kd.bos.instance.AppGroupListener;
import kd.bos.mq.config.RegionDef;
import kd.bos.mq.config.UsageConfig;

/**
 * On an app-group change, sets up the regions again, so the queues of an app that this node now
 * deploys get their consumers here.
 */
public class MQAppGroupListener implements AppGroupListener {

    @Override
    public void onAppGroupChanged() {
        UsageConfig config = UsageConfig.get();
        if (config == null || config.getRegions() == null) {
            return;
        }
        for (RegionDef region : config.getRegions()) {
            MQInit.initRegion(region);
        }
    }
}
