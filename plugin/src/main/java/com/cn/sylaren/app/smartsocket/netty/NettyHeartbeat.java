/*
 * Sends a one-byte heartbeat (0x48) through the NettyClient singleton every 60 seconds after a
 * 20-second delay, on its own single-thread scheduler. Each write's success or failure is logged
 * before the base WhrCallbackContext handling runs. The static onHeartbeat flag makes a second
 * start only log an error. shutdown stops the scheduler and clears the flag, so start can later
 * create a new scheduler.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.cn.ralrivia.whrsocket.WhrCallbackContext;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NettyHeartbeat {
    private static final Logger log = LoggerFactory.getLogger(NettyHeartbeat.class);
    private static transient boolean onHeartbeat;
    private static transient ScheduledExecutorService scheduledService;

    private NettyHeartbeat() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Periodic runs that have not started are cancelled, while a run in progress may finish. The
     * flag is cleared only when a scheduler was ever created.
     */
    static void shutdown() {
        if (scheduledService != null) {
            scheduledService.shutdown();
            onHeartbeat = false;
        }
    }

    /**
     * start heartbeat
     * only start one time
     */
    static void start() {
        if (onHeartbeat) {
            if (log.isErrorEnabled()) {
                log.error("已经启动心跳，不需要重复调用");
            }
        } else {
            scheduledService = Executors.newSingleThreadScheduledExecutor();
            scheduledService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // A fresh array is built on every run, so no run sees a buffer changed by an
                    // earlier write.
                    byte[] requestBody = new byte[]{0x48};
                    NettyClient.getInstance().sendRawData(requestBody, new WhrCallbackContext() {
                        @Override
                        public void success(String successMsg) {
                            if (log.isInfoEnabled()) {
                                log.info("Write heartbeat successful");
                            }
                            super.success(successMsg);
                        }

                        @Override
                        public void error(String exceptionMsg) {
                            if (log.isErrorEnabled()) {
                                log.error("Write heartbeat error");
                            }
                            super.error(exceptionMsg);
                        }
                    });
                }
            }, 20, 60, TimeUnit.SECONDS);

            onHeartbeat = true;

        }

    }
}
