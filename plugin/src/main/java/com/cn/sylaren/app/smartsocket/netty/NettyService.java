/*
 * Android service that, when started, registers a listener on the NettyClient singleton and
 * connects on a background thread. Each received message and each connection-status change is
 * turned into a JSON string, sent as a broadcast that only holders of the configured permission
 * receive. Received bytes are hex-encoded for logging and for the payload. Unless the third part
 * is a short version reply, the bytes are analysed against the target device's description into a
 * state object. Heartbeat states are dropped, and a relogin state disconnects and is still
 * broadcast. Destroying the service zeroes the reconnect count and disconnects.
 */
package com.cn.sylaren.app.smartsocket.netty;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.ralrivia.whrsocket.WhrHexDataAnalysis;
import com.cn.sylaren.app.smartsocket.utils.SocketConstantsUtils;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.orhanobut.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NettyService extends Service {
    static final int OTA_VERSION_LENGTH = 6;
    private LocalBinder binder = new LocalBinder();

    /**
     * 设置监听器
     */
    @SuppressWarnings("WeakerAccess")
    public void setListener() {
        // Runs on every onStartCommand, so each start hands the client a newly created listener.
        NettyClient.getInstance().setNettyListener(new NettyListener() {
            @Override
            public void onMessageResponse(byte[] bytes) {
                String hexStr = WhrEncryptUtils.bytesToHexString(bytes);
                //服务端发送的内容
                DeviceInfo target = NettyClient.getInstance().getTargetDevice();
                if (target == null) {
                    Logger.d("message:" + hexStr);
                    Logger.e("没有指定的目标设备");
                    return;
                }
                String description = NettyClient.getInstance().getTargetDevice().getDeviceDescription();
                if (description == null) {
                    Logger.e("DeviceDescription is null");
                    return;
                }

                if (hexStr != null) {
                    Logger.d("Description=" + description);
                    Logger.d("hex=" + hexStr);
                    // Splits the frame at its 0x3b bytes; with fewer than three parts there is no
                    // command part and the frame goes to the state analysis.
                    String[] stringList = new String(bytes, StandardCharsets.ISO_8859_1).split(";");
                    String commandStr = stringList.length > 2 ? stringList[2] : "";
                    // A third part exactly three bytes (six hex characters) long is passed on raw
                    // with null data, without state analysis.
                    if (commandStr.length() * 2 == OTA_VERSION_LENGTH) {
                        JSONObject send = new JSONObject();
                        send.put("action", "receive");
                        send.put("result", true);
                        send.put("data", null);
                        send.put("hex", hexStr);
                        broadcast(send.toJSONString());
                    } else {
                        // A null analysis is broadcast as a failed receive with no data or hex.
                        JSONObject analysis = WhrHexDataAnalysis.analysisAfterDecryptedState(description, bytes);
                        if (analysis == null) {
                            broadcast("{\"action\":\"receive\",\"result\":false}");
                            Logger.e("data analysis result is null , data=" + hexStr);
                        } else {
                            String stateName = analysis.getString("state");
                            Logger.d("MESSAGE FROM SERVER STATE=" + stateName);
                            // A null state skips both checks and is broadcast like any other
                            // analysis.
                            if (stateName != null) {
                                // After disconnecting, control falls through, so the relogin
                                // analysis is still broadcast.
                                if (stateName.equals(WhrPublicConstants.RETURN_STATE.RELOGIN.name())) {
                                    Logger.d("RELOGIN message");
                                    NettyClient.getInstance().disconnect();
                                } else if (stateName.equals(WhrPublicConstants.RETURN_STATE.HEARTBEAT.name())) {
                                    // Returning here means heartbeat replies never reach broadcast
                                    // receivers.
                                    Logger.d("HEARTBEAT,discard");
                                    return;
                                }
                            }
                            JSONObject send = new JSONObject();
                            send.put("action", "receive");
                            send.put("result", true);
                            send.put("data", analysis);
                            send.put("hex", hexStr);
                            broadcast(send.toJSONString());
                            Logger.d(send.toJSONString());
                        }
                    }
                } else {
                    Logger.e("Message为空");
                }
            }

            @Override
            public void onServiceStatusConnectChanged(SocketConstantsUtils.STATUS statusCode) {
                // A status other than these four produces no broadcast.
                if (statusCode == SocketConstantsUtils.STATUS.STATUS_CONNECT_CLOSED) {
                    broadcast("{\"action\":\"closed\"}");
                } else if (statusCode == SocketConstantsUtils.STATUS.STATUS_CONNECT_ERROR) {
                    broadcast("{\"action\":\"connect\",\"result\":false}");
                } else if (statusCode == SocketConstantsUtils.STATUS.STATUS_CONNECT_SUCCESS) {
                    broadcast("{\"action\":\"connect\",\"result\":true}");
                } else if (statusCode == SocketConstantsUtils.STATUS.STATUS_NEVER_RETRY) {
                    broadcast("{\"action\":\"neverReconnect\"}");
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setListener();
        connect();
        // With START_NOT_STICKY the system does not restart the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    private void connect() {
        // Every connect call creates its own single-thread pool, shut down once its connect has run.
        // The connect runs there, off the main thread.
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("thread-call-runner-%d").build();

        //Common Thread Pool
        ExecutorService pool = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                namedThreadFactory);
        // TLS parameters and the reconnect count are set in the same task, before connect is
        // called.
        pool.execute(() -> {
            NettyClient.getInstance()
                    .setTlsParams(BroadCastConstants.CLIENT_CERT_FILE, BroadCastConstants.CLIENT_CERT_TRUST,
                            BroadCastConstants.CLIENT_STORE_PASS, BroadCastConstants.CLIENT_KEY_PASS);
            try {
                NettyClient.getInstance().setReconnectNum(SocketConstantsUtils.reconnectTryCount);
                NettyClient.getInstance().connect();  //Connect to server
            } catch (WhrNettyException e) {
                Logger.e(e.toString());
            }
        });
        // shutdown still lets the queued connect task run, after which the pool's thread ends. No
        // later task can reuse this pool.
        pool.shutdown();
    }

    /**
     * 调用原生 发送Broadcast
     */
    private void broadcast(String str) {
        Intent intent = new Intent(BroadCastConstants.ACTION_BROADCAST);
        // A null str still sends the broadcast, just without the payload extra.
        if (str != null) {
            intent.putExtra(BroadCastConstants.BROAD_KEY, str);
        }
        intent.setAction(BroadCastConstants.ACTION_BROADCAST);
        sendBroadcast(intent, BroadCastConstants.PERMISSION);
    }

    @Override
    public void onDestroy() {
        NettyClient.getInstance().setReconnectNum(0);
        NettyClient.getInstance().disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Lets same-process clients that bind to the service get the running instance directly.
     */
    public class LocalBinder extends Binder {
        LocalBinder() {}

        public NettyService getService() {
            return NettyService.this;
        }
    }

}
