/*
 * Lifecycle service for messaging. It makes sure an MQ operation context exists, runs MQInit.init,
 * and then starts the dead-letter service only when DLX is enabled with the default strategy.
 */
package kd.bos.mq.init;

import kd.bos.context.OperationContextCreator;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.dlx.DLXConfig;
import kd.bos.mq.dlx.DLXService;
import kd.bos.mq.dlx.DLXStrategy;

public class MQService implements Service {
	
	private static final Log LOGGER = LogFactory.getLog(MQService.class);
	private boolean started;

	@Override
	public String getName() {
		return "MQService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	/**
	 * Any Throwable is logged and leaves isStarted false instead of propagating. DLXService starts
	 * only after init has returned.
	 */
	@Override
	public void start() {
		
		try {
			OperationContextCreator.getOrCreateForMq();
			
			MQInit.init();
			
			if(DLXConfig.MQ_DLX_ENABLE && DLXStrategy.DEFAULT == DLXConfig.getDLXStrategy()) {
				//start after MQInit
				DLXService.start();
			}
			
			started = true;
		} catch (Throwable t) {
			started = false;
			LOGGER.error("MQService start error", t);
		}
	}

	@Override
	public void stop() {
		
	}
}
