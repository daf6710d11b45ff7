/*
 * Holds one process-wide TCP client, reached through getInstance(), that connects to a control
 * server with Netty, keeps a list of known devices with their access keys, and sends encrypted
 * commands to one chosen target. Callers set the device mode, server address, user and optional
 * TLS files before connect(). connect() builds a fresh event loop group, waits for the connection,
 * sends a blank query in MOBILEV2 mode and starts the heartbeat. Outgoing bytes pass from
 * sendHexStringToServer or sendBlankQuery through sendMsgToServer, which encrypts them with the
 * target's key and IV, to sendRawData, which writes them and reports through the callback. Failed
 * connects and closed channels feed reconnect(), which retries a limited number of times before
 * giving up.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.ByteArrayUtils;
import com.cn.ralrivia.commonutils.StringUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.ralrivia.whrsocket.WhrHexDataAnalysis;
import com.cn.sylaren.app.smartsocket.utils.SocketConstantsUtils;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.model.UserInfo;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * netty客户端
 **/
public class NettyClient {

  private static final Logger log = LoggerFactory.getLogger(NettyClient.class);


  /** 服务器的ip地址. */
  private String controlUrl;
  /** 服务器的端口号. */
  private int controlPort;

  /** 连接通道. */
  private volatile Channel channel;
  /** 用于通知上层程序,socket状态变更和socket收到的消息返回. */
  private NettyListener nettyListener;

  /** 标记是否有网络. */
  private volatile boolean isConnect;

  /** 连接通道的group. */
  private EventLoopGroup group;
  /**
   * The bound user. connect() refuses MOBILEV2 without its id, and every send outside DEVICE mode
   * puts that id into the encrypted frame.
   */
  UserInfo userInfo;
  /** 操作即将发送给的mac. */
  private String targetMac;
  /** deviceDescription有可能为空,设备模式下应为设立秘钥的设备index,其它模式下应该为-1(排斥). */
  private int deviceIndexInList = -1;

  /** 产品DL的所有ACCESSKEY,设备模式下,请把ACCESSKEY放在这里.手机模式下,请把DISCOVERYNT返回的完整JSON直接放进来. */
  private List<DeviceInfo> prdDevices = new ArrayList<DeviceInfo>();

  /** 模式:设备/手机. */
  private WhrPublicConstants.DEVICE_MODE deviceMode;

  // 用于注册时候,对客户端socket验证
  private boolean enableTls;
  /**
   * Trust store, key store and their passwords are kept only until connect() hands them, together
   * with enableTls, to a new NettyClientInitializer; setTlsParams fills all four at once.
   */
  private String clientTrustFile;
  private String clientCertFile;
  private String clientStorePass;
  private String clientKeyPass;

  /**
   * 单例模式
   *
   * @return NettyClient的实例
   */
  public static NettyClient getInstance() {
    // The holder class is initialised on the first call, so the instance is created lazily and
    // once, and class-initialisation locking makes concurrent first calls see the same object.
    return SingletonHolder.instance;
  }

  /**
  * 私有构造函数
  */
  private NettyClient() {
  }

  /**
   * @return the controlUrl
   */
  public String getControlUrl() {
    return controlUrl;
  }

  /**
   * 服务器的ip地址.
   *
   * @param controlUrl the controlUrl to set
   */
  public void setControlUrl(String controlUrl) {
    if (controlUrl.contains(":")) {
      String[] s = controlUrl.split(":");
      if (s.length < 2) {
        if (log.isWarnEnabled()) {
          log.warn("参数异常，查看ip和端口是否完整");
        }
      } else {
        // s[1]=端口号
        this.controlUrl = s[0];

        if (s[1] != null && StringUtils.isInteger(s[1])) {
          this.controlPort = Integer.parseInt(s[1]);
        }
      }
    } else {
      this.controlUrl = controlUrl;
    }
  }

  /**
   * @return the controlPort
   */
  public int getControlPort() {
    return controlPort;
  }

  /**
   * 服务器的端口号.
   *
   * @param controlPort the controlPort to set
   */
  public void setControlPort(int controlPort) {
    this.controlPort = controlPort;
  }

  /**
   * 用户资料.
   *
   * @return UserInfo 用户信息
   */
  public UserInfo getUserInfo() {
    return userInfo;
  }

  /**
   * 用户资料.
   *
   * @param userInfo 注册网关所用的用户所属于UserInfo
   */
  public void setUserInfo(UserInfo userInfo) {
    this.userInfo = userInfo;
  }

  /**
   * @return the targetMac
   */
  public String getTargetMac() {
    return targetMac;
  }


  /**
   * deviceDescription有可能为空,设备模式下应为设立秘钥的设备index,其它模式下应该为-1(排斥)
   *
   * @return deviceDescription
   */
  public int getDeviceIndexInList() {
    return deviceIndexInList;
  }

  /**
   * @param deviceIndexInList the deviceIndexInList to set
   */
  public void setDeviceIndexInList(int deviceIndexInList) {
    this.deviceIndexInList = deviceIndexInList;
  }

  /**
   * @return the prdDevices
   */
  public List<DeviceInfo> getPrdDevices() {
    return prdDevices;
  }

  /**
   * @param prdDevices the prdDevices to set
   */
  public void setPrdDevices(List<DeviceInfo> prdDevices) {
    this.prdDevices = prdDevices;
    // If the current target mac is not in the new list, the lookup leaves deviceIndexInList at -1
    // while targetMac keeps its old text.
    setTargetMac(targetMac);
  }

  /**
   * @return the nettyListener
   */
  public NettyListener getNettyListener() {
    return nettyListener;
  }

  /**
   * 用于通知上层程序,socket状态变更和socket收到的消息返回.
   *
   * @param nettyListener the nettyListener to set
   */
  public void setNettyListener(NettyListener nettyListener) {
    this.nettyListener = nettyListener;
  }

  /**
   * 获取是否有网络(是否建立了连接判断).
   * @return isConnect
   */
  public boolean isConnect() {
    return isConnect;
  }

  /**
   * 标记是否有网络.
   *
   * @param isConnect the isConnect to set
   */
  public void setConnect(boolean isConnect) {
    this.isConnect = isConnect;
  }

  /**
   * 获取当前重连次数.
   *
   * @return reconnectNum 重连次数
   */
  public int getReconnectNum() {
    return reconnectNum;
  }

  /**
   * 设置断开重连次数.
   *
   * @param reconnectNum the reconnectNum to set
   */
  public void setReconnectNum(int reconnectNum) {
    this.reconnectNum = reconnectNum;
  }

  /**
   * 获取设备模式.
   *
   * @return DEVICE_MODE
   */
  public WhrPublicConstants.DEVICE_MODE getDeviceMode() {
    return deviceMode;
  }

  /**
   * 模式:设备/手机.
   *
   * @param deviceMode the deviceMode to set
   */
  public void setDeviceMode(WhrPublicConstants.DEVICE_MODE deviceMode) {
    this.deviceMode = deviceMode;
  }

  /**
   * 重连次数.
   */
  private int reconnectNum = SocketConstantsUtils.reconnectTryCount;


  /**
   * 单例模式.
   *
   */
  private static class SingletonHolder {

    /** netty实例对象. */
    public static final NettyClient instance = new NettyClient();
  }

  /**
   * 往NettyClient关联的产品的List中插入一项新的产品.
   *
   * @param deviceInfo 设备信息
   * @return boolean ture-添加,false-更新
   */
  public boolean insertPrdDevice(DeviceInfo deviceInfo) {
    // Entries are matched by mac and the scan stops at the first hit; null entries are only logged
    // and skipped.
    int index = -1;
    boolean b_index;
    for (int i = 0; i < prdDevices.size(); i++) {
      DeviceInfo item = prdDevices.get(i);
      if (item == null) {
        if (log.isErrorEnabled()) {
          log.error("(NettyClient insertPrdDevice) prd device mac is null");
        }
      } else {
        if (item.getMac().equals(deviceInfo.getMac())) {
          index = i;
          break;
        }
      }
    }
    b_index = index > -1;
    // On a match the fields are copied onto the existing object instead of replacing it, so the
    // entry keeps its list position and deviceIndexInList stays valid. The mac is not copied
    // because it already equals the new one.
    if (b_index) {
      prdDevices.get(index).setAccessKey(deviceInfo.getAccessKey());
      prdDevices.get(index).setAccessIv(deviceInfo.getAccessIv());
      prdDevices.get(index).setDeviceDescription(deviceInfo.getDeviceDescription());
      prdDevices.get(index).setDeviceId(deviceInfo.getDeviceId());
      prdDevices.get(index).setPcbPlatformId(deviceInfo.getPcbPlatformId());
      prdDevices.get(index).setBindMainUser(deviceInfo.getBindMainUser());
      prdDevices.get(index).setSupplierId(deviceInfo.getSupplierId());
      prdDevices.get(index).setPcbPlatformModelVersion(deviceInfo.getPcbPlatformModelVersion());
      prdDevices.get(index).setModelId(deviceInfo.getModelId());
      prdDevices.get(index).setLatitude(deviceInfo.getLatitude());
      prdDevices.get(index).setLongitude(deviceInfo.getLongitude());
      prdDevices.get(index).setPcbPlatformModelLow(deviceInfo.getPcbPlatformModelLow());
      prdDevices.get(index).setPcbPlatformModelHigh(deviceInfo.getPcbPlatformModelHigh());
      prdDevices.get(index).setControlPort(deviceInfo.getControlPort());
      prdDevices.get(index).setControlIp(deviceInfo.getControlIp());
    } else {
      prdDevices.add(deviceInfo);
    }
    // Returns true when the device was appended and false when an existing entry was updated.
    return !b_index;
  }

  /**
   * 往网关设备绑定设备列表中插入一项新的设备项.
   *
   * @param json 列表
   * @return boolean
   */
  public boolean insertPrdDevice(JSONArray json) {
    // Each element goes through insertJSPrdDevice. The per-device added/updated result is
    // discarded, and true is returned even for an empty array.
    for (int i = 0; i < json.size(); i++) {
      JSONObject prdJson = json.getJSONObject(i);
      insertJSPrdDevice(prdJson);
    }
    return true;
  }

  /**
   * Builds a DeviceInfo from snake_case keys. The device's control address is the client's server
   * host and port as they stand at the time of this call.
   */
  private boolean insertJSPrdDevice(JSONObject json) {
    DeviceInfo deviceInfo = new DeviceInfo();
    deviceInfo.setDeviceDescription(json.getString("device_description"));
    deviceInfo.setAccessKey(json.getString("accessKey"));
    deviceInfo.setAccessIv(json.getString("accessIv"));
    deviceInfo.setDeviceId(json.getString("id"));
    UserInfo info = new UserInfo();
    info.setUserId(json.getString("user_id"));
    deviceInfo.setBindMainUser(info);
    deviceInfo.setControlIp(this.controlUrl);
    deviceInfo.setControlPort(this.controlPort);
    deviceInfo.setModelId(json.getString("model_id"));
    deviceInfo.setMac(json.getString("mac_addr"));
    return this.insertPrdDevice(deviceInfo);
  }
  /**
   * Reads camelCase keys, with the description and control address nested under prdModels.
   * "deviceDescription" is stored as a string and also read as an object whose control_cloud_url
   * holds ip and port; getIntValue yields 0 when port is absent.
   */
  public  boolean insertPrdDevice(JSONObject prdJson){
    JSONObject models = prdJson.getJSONObject("prdModels");
    DeviceInfo deviceInfo = new DeviceInfo();
    deviceInfo.setDeviceDescription(models.getString("deviceDescription"));
    deviceInfo.setAccessKey(prdJson.getString("accessKey"));
    deviceInfo.setAccessIv(prdJson.getString("accessIv"));
    deviceInfo.setDeviceId(prdJson.getString("deviceId"));
    deviceInfo.setPcbPlatformId(prdJson.getString("pcbPlatformId"));
    UserInfo info = new UserInfo();
    info.setUserId(prdJson.getString("userId"));
    deviceInfo.setBindMainUser(info);
    deviceInfo.setPcbPlatformModelVersion(prdJson.getString("pcbPlatformModelVersion"));
    deviceInfo.setPcbPlatformModelLow(prdJson.getString("pcbPlatformModelLow"));
    deviceInfo.setPcbPlatformModelHigh(prdJson.getString("pcbPlatformModelHigh"));
    JSONObject deviceDataJson = models.getJSONObject("deviceDescription");
    JSONObject portIpJson = deviceDataJson.getJSONObject("control_cloud_url");
    deviceInfo.setControlPort(portIpJson.getIntValue("port"));
    deviceInfo.setControlIp(portIpJson.getString("ip"));

    deviceInfo.setMac(prdJson.getString("macAddr"));
    return this.insertPrdDevice(deviceInfo);
  }

  /**
   * 往网关设备绑定设备列表中插入一项新的设备项.
   *
   * @param json 设备
   * @return boolean
   */
  public boolean insertPrdDevice(String json) {


    boolean b_ins = false;//标记插入结果
    // Expects a wrapper shaped {"d":{"Table":{"rows":[...]}}} where each row carries its device
    // under "prdDevices". Returns false if any of these levels is missing, and true once rows is
    // found, even if it is empty.
    JSONObject jdata = JSONObject.parseObject(json);
    if (jdata != null) {
      JSONObject jd = jdata.getJSONObject("d");
      if (jd != null) {
        JSONObject jtb = jd.getJSONObject("Table");
        if (jtb != null) {
          JSONArray prd_jarr = jtb.getJSONArray("rows");
          if (prd_jarr != null) {

            for (int i = 0; i < prd_jarr.size(); i++) {

              JSONObject prdJson = prd_jarr.getJSONObject(i);
              JSONObject prdModels = prdJson.getJSONObject("prdDevices");
              insertPrdDevice(prdModels);
            }

            b_ins = true;
          }
        }
      }
    }
    return b_ins;
  }

  /**
   * 从List删除一台设备.
   *
   * @param mac mac地址
   * @return boolean
   */
  public boolean removePrdDevice(String mac) {
    //暂时循环遍历
    boolean b_del = false;
    // Only the first entry with that mac is removed. Removal shifts later indexes down, e.g. a
    // target at index 3 moves to 2 after index 1 is removed, which is why the target is looked up
    // again.
    Iterator<DeviceInfo> iterator = prdDevices.iterator();
    while (iterator.hasNext()) {
      DeviceInfo next = iterator.next();
      if (next.getMac().equals(mac)) {
        iterator.remove();
        setTargetMac(targetMac);
        b_del = true;
        break;
      }
    }
    return b_del;
  }

  /**
   * 判断该手机的deviceList中是否已存在.
   *
   * @param mac mac地址
   * @return boolean
   */
  public boolean isExistsPrdDevice(String mac) {
    boolean b_is_exists = false;
    for (DeviceInfo t : prdDevices) {
      // Matching uses case-sensitive String.equals, so the mac passed in must be formatted exactly
      // like the stored ones.
      if (t.getMac().equals(mac)) {
        b_is_exists = true;
        break;
      }
    }
    return b_is_exists;
  }

  /**
   * 当后面要发送控制命令的时候，需要为该方法赋值以确定目标mac.
   *
   * @param mac 由应用程序从上层传过来
   */
  public void setTargetMac(String mac) {
    // The index is cleared first, so a failed lookup leaves no target even though targetMac keeps
    // its previous value. A null or empty mac never matches.
    this.deviceIndexInList = -1;
    for (int i = 0; i < this.prdDevices.size(); i++) {
      DeviceInfo prd = this.prdDevices.get(i);
      if (null != mac && prd.getMac().equals(mac) && !"".equals(mac)) {
        this.targetMac = mac;
        this.deviceIndexInList = i;
        break;
      }
    }//for end
    // With the index at -1, sendMsgToServer later finds no key or IV and runs with both null.
    if (deviceIndexInList == -1) {
      if (log.isErrorEnabled()) {
        log.error("when set target mac but neither accessKey or accessIv");
      }
    }
  }

  /**
   * Returns the entry at deviceIndexInList, or null when no target is resolved.
   */
  public DeviceInfo getTargetDevice(){
    // Removing an entry or replacing the list looks the target up again, so the index stays on it.
    return deviceIndexInList > -1 ? prdDevices.get(deviceIndexInList):null;
  }

  /**
   * 设置TLS连接参数,不调用则使用默认.
   *
   * @param pkPath 秘钥.p12路径
   * @param caPath caPath
   * @param storePass storePass
   * @param keyPass keyPass
   */
  public void setTlsParams(String pkPath, String caPath, String storePass, String keyPass) {
    // These values take effect only at the next connect(), which passes them to a new initializer;
    // an open connection keeps its current settings.
    clientCertFile = pkPath;
    clientTrustFile = caPath;
    clientStorePass = storePass;
    clientKeyPass = keyPass;
  }

  /**
   * 设置启用TLS单项验证.
   *
   * @param enableTls enableTls
   */
  public void setEnableTls(boolean enableTls) {
    this.enableTls = enableTls;
  }

  /**
   * 建立连接.
   *
   * @return 当前
   * @throws WhrNettyException 异常
   */
  public synchronized NettyClient connect() throws WhrNettyException {
    // The mode is checked first because every send branches on it. MOBILEV2 also needs a user id,
    // because the query sent right after connecting carries it.
    if (deviceMode == null) {
      throw new WhrNettyException("in NettyClient: deviceMode not set", 0);
    } else if (this.deviceMode.equals(WhrPublicConstants.DEVICE_MODE.MOBILEV2)
        && (userInfo == null || userInfo.getUserId() == null)) {
      throw new WhrNettyException(
          "in NettyClient:user或userId is null , cant connect to server.", 1);
    }
    // An existing connection is returned as is, without building a second group or channel.
    if (isConnect) {
      return this;
    }
    // A new event loop group is created for each attempt. disconnect() shuts down the previous
    // one, and reconnect() calls it before coming back here.
    group = new NioEventLoopGroup();
    NettyClientInitializer mChannelInitializer =
        new NettyClientInitializer(nettyListener
            , clientTrustFile, clientCertFile, clientStorePass, clientKeyPass, enableTls);
    Bootstrap bootstrap = new Bootstrap();
    bootstrap.group(group).option(ChannelOption.SO_KEEPALIVE, true).channel(NioSocketChannel.class)
        .handler(mChannelInitializer);
    try {
      if (log.isInfoEnabled()) {
        log.info("in NettyClient: connect to server:" + controlUrl + ":" + this.controlPort);
      }
      // sync() blocks this synchronized call until the attempt completes and rethrows its failure,
      // which sends a failed attempt into the catch block.
      ChannelFuture future = bootstrap.connect(controlUrl, controlPort);

      future.addListener((ChannelFutureListener) connectFuture -> {
        boolean cf_success = connectFuture.isSuccess();
        if (cf_success) {

          reconnectNum = SocketConstantsUtils.reconnectTryCount;//每次连接上都要恢复初始次数
          isConnect = true;
          // channel is assigned only here, so every send is rejected until a connect succeeds.
          channel = connectFuture.channel();
          if (log.isInfoEnabled()) {
            log.info("in NettyClient: connect future success,deviceMode=" + deviceMode);
          }
          if(deviceMode == WhrPublicConstants.DEVICE_MODE.MOBILEV2){
            if (log.isInfoEnabled()) {
              log.info("in NettyClient: send state when connect");
            }
            // In MOBILEV2 mode a blank query goes out immediately through the normal encrypted
            // send path.
            authenticData();

          }
          NettyHeartbeat.start();//开始心跳报文
        } else {
          isConnect = false;
        }
      }).sync();
    } catch (Exception e) {
      // Failure path: the listener is told of the error, the heartbeat stops and reconnect() may
      // call connect() again, so retries nest inside this call until the count runs out.
      isConnect = false;
      nettyListener.onServiceStatusConnectChanged(SocketConstantsUtils.STATUS.STATUS_CONNECT_ERROR);
      NettyHeartbeat.shutdown();
      reconnect();
      log.error(e.toString());
    }
    return this;
  }

  /**
   * 断开连接.
   */
  public void disconnect() {
    // Requires a prior connect(), since group is assigned only there. After a caller-initiated
    // disconnect, shutting the group closes the channel, and NettyClientHandler.channelInactive
    // then calls reconnect(); with the count at zero that call takes the give-up branch instead of
    // retrying.
    isConnect = false;
    reconnectNum = 0;//算是手动停止,断开次数归0,避免重复进入disconnect线程
    group.shutdownGracefully();
    //停止心跳报文
    NettyHeartbeat.shutdown();
  }

  /**
   * 重新连接.
   *
   * @throws WhrNettyException 异常
   */
  public void reconnect() throws WhrNettyException {
    // Retries only while attempts remain and the client is not connected. With a count of 3,
    // failures run attempts with 2, 1 and 0 left, and the next call takes the else branch.
    if (reconnectNum > 0 && !isConnect) {
      reconnectNum--;

      try {
        // The wait blocks the calling thread, which is the event loop thread when reached from
        // channelInactive. An interrupt is only logged and the retry still goes ahead.
        Thread.sleep(SocketConstantsUtils.reconnectInterval);
      } catch (InterruptedException e) {
        if (log.isErrorEnabled()) {
          log.error(e.toString());
        }
      }
      if (log.isInfoEnabled()) {
        log.info("in NettyClient: reconnect,reduce count=" + reconnectNum);
      }
      // disconnect() zeroes the count; the attempts left carry over to the next connect.
      int left = reconnectNum;
      disconnect();
      reconnectNum = left;
      // A failed connect() calls back into reconnect(), so the chain continues until the count is
      // spent.
      connect();
    } else {

      // Give-up branch, also taken when called while connected: the count is refilled for a later
      // connect(), the group is shut down and the listener gets STATUS_NEVER_RETRY.
      reconnectNum = SocketConstantsUtils.reconnectTryCount;
      disconnect();
      nettyListener.onServiceStatusConnectChanged(SocketConstantsUtils.STATUS.STATUS_NEVER_RETRY);
      //停止心跳报文
      NettyHeartbeat.shutdown();
    }
  }


  /**
   * 用户验证.
   * @throws WhrNettyException 异常
   */
  private void authenticData() throws WhrNettyException {
    // The callback only delegates to the WhrCallbackContext defaults; sendRawData's write listener
    // still needs a non-null context to report to.
    WhrCallbackContext whrCallbackContext = new WhrCallbackContext() {
      @Override
      public void success(String message) {
        super.success(message);
      }

      @Override
      public void error(String message) {
        super.error(message);
      }
    };
    sendBlankQuery(whrCallbackContext);
  }


  public boolean sendBlankQuery(WhrCallbackContext callbackContext) throws WhrNettyException {


    // A fixed two-byte payload given as hex and converted to bytes before encryption.
    String keyCode = "1a03";
    byte[] keyCodeBuf = WhrEncryptUtils.hexStringToBytes(keyCode);

    return sendMsgToServer(keyCodeBuf, callbackContext);

  }

  /**
   * 向服务器发送信息.
   *
   * @param data 要发送的十六进制字符串
   * @return true/false
   */
  public boolean sendHexStringToServer(String data, WhrCallbackContext callbackContext) {
    try {
      if (data == null) {
        if (log.isErrorEnabled()) {
          log.error("send data is null");
        }
        return false;
      }
      // Spaces are stripped, so "0A FF" and "0AFF" give the same two bytes; other separators reach
      // the hex parser unchanged.
      data = data.replace(" ", "");
      byte[] keyCodeBuf = WhrEncryptUtils.hexStringToBytes(data);

      return sendMsgToServer(keyCodeBuf, callbackContext);
    } catch (WhrNettyException e) {
      if (log.isErrorEnabled()) {
        log.error(e.toString());
      }
      return false;
    }
  }

  /**
   * Returns false when not connected, when DEVICE or a non-mobile mode lacks the target's key or
   * IV, or when encryption yields null. Otherwise it returns true once the write is handed to the
   * channel.
   */
  public boolean sendMsgToServer(byte[] data, WhrCallbackContext callbackContext)
      throws WhrNettyException {
    boolean flag;

    if (deviceMode == null) {
      throw new WhrNettyException("in NettyClient: deviceMode not set", 0);
    }
    if (log.isInfoEnabled()) {
      log.info("in NettyClient: deviceMode=" + deviceMode);
    }


    String accessKey = null;//有些为空,调用的地方必须处理好
    String accessIv = null;//有些为空,调用的地方必须处理好
    // Key and IV come only from the resolved target entry. With no target both stay null, and the
    // mobile modes encrypt with empty strings instead.
    if (deviceIndexInList > -1 && prdDevices.size() > deviceIndexInList) {
      accessKey = prdDevices.get(deviceIndexInList).getAccessKey();
      accessIv = prdDevices.get(deviceIndexInList).getAccessIv();
    }

    flag = channel != null && isConnect;
    if (!flag) {
      if (log.isErrorEnabled()) {
        log.error("channel is null or not connect when send data");
      }

      flag = false;
    } else {//当有网并且连接正常
      // A missing target becomes the empty string, so the encryptor is never given null as the
      // mac.
      if (targetMac == null) {
        targetMac = "";
      }
      byte[] protocol;
      //区分设备模式,进行不同的加密
      if (deviceMode.equals(WhrPublicConstants.DEVICE_MODE.DEVICE)) {
        if (accessKey == null) {

          if (log.isErrorEnabled()) {
            log.error("in NettyClient: decrypt data error,accessKey is null");
          }
          return false;
        }
        if (accessIv == null) {
          if (log.isErrorEnabled()) {
            log.error("in NettyClient: decrypt data error,accessIv is null");
          }
          return false;
        }
        if ("".equals(targetMac)) {
          if (log.isErrorEnabled()) {
            log.error("send data from device,target should not be empty,please call setTarget()");
          }
        }
        // 设备发送模式
        protocol =
            WhrHexDataAnalysis.encrypt(WhrPublicConstants.WhrProtocalType.Mac, targetMac,
                null, "", data, accessKey, accessIv
            );
      } else if (deviceMode.equals(WhrPublicConstants.DEVICE_MODE.MOBILEV2)) {
//		 注意此处传了uid和mac
        protocol =
            WhrHexDataAnalysis.encrypt(WhrPublicConstants.WhrProtocalType.UserId2, userInfo
                    .getUserId(),
                targetMac, "", data, accessKey == null ? "" : accessKey,
                accessIv == null ? "" : accessIv);
      } else if (deviceMode.equals(WhrPublicConstants.DEVICE_MODE.MOBILEV1)) {
        // Both mobile branches dereference userInfo, but connect() checks it only for MOBILEV2, so
        // MOBILEV1 depends on setUserInfo having been called.
        protocol =
            WhrHexDataAnalysis.encrypt(WhrPublicConstants.WhrProtocalType.UserId, userInfo
                    .getUserId(),
                targetMac, "", data, accessKey == null ? "" : accessKey,
                accessIv == null ? "" : accessIv);
      } else { //Mac发送模式
        // Any mode not matched above uses the Mac protocol type with the user id and target mac,
        // and, like DEVICE, refuses to send without a key and IV.
        if (accessKey == null) {

          if (log.isErrorEnabled()) {
            log.error("in NettyClient: decrypt data error,accessKey is null");
          }
          return false;
        }
        if (accessIv == null) {
          if (log.isErrorEnabled()) {
            log.error("in NettyClient: decrypt data error,accessIv is null");
          }
          return false;
        }
//		 注意此处传了uid和mac
        protocol =
            WhrHexDataAnalysis
                .encrypt(WhrPublicConstants.WhrProtocalType.Mac, userInfo.getUserId(),
                    targetMac, "", data, accessKey == null ? "" : accessKey,
                    accessIv == null ? "" : accessIv);
      }
      byte[] result;
      if (protocol == null) {
        if (log.isErrorEnabled()) {
          log.error("in NettyClient: encry data error,byte[] is null");
        }
        return false;
      } else {
        // The first two bytes of the 4-byte length are dropped, so a 2-byte length stays before
        // the wrapped bytes; e.g. of a 20-byte frame, bytes 2 through 19 are sent.
        result = ByteArrayUtils.subBytes(protocol, 2, protocol.length - 2);
      }

      if (log.isInfoEnabled()) {
        log.info("in NettyClient: prepare send byte[] is:" + (WhrEncryptUtils.bytesToHexString
            (result)));
      }
      // Sending is asynchronous, so the return value only reflects the connection and encryption
      // checks; the actual outcome arrives through callbackContext.
      sendRawData(result, callbackContext);
    }
    return flag;
  }

  /**
   * Writes already-framed bytes without encryption. When not connected it only logs, and the
   * callback receives neither success nor error.
   */
  public void sendRawData(byte[] result, WhrCallbackContext callbackContext) {
    boolean flag;

    flag = channel != null && isConnect;
    if (!flag) {
      if (log.isErrorEnabled()) {
        log.error("channel is null or not connect when send data");
      }

    } else {//当有网并且连接正常
      // The array is copied into a new buffer, so later changes to result do not alter what is
      // sent.
      ByteBuf buf = Unpooled.copiedBuffer(result);
      ChannelFuture future = channel.writeAndFlush(buf);
      // The listener fires when the write completes, on the channel's event loop, and reports the
      // outcome through callbackContext.
      future.addListener(future1 -> {
        boolean success = future1.isSuccess();
        if (success) {

          if (log.isInfoEnabled()) {
            log.info("in NettyClient: send data successful");
          }
          callbackContext.success("send data success");
        } else {

          if (log.isErrorEnabled()) {
            log.error("in NettyClient: send data failure");
          }
          callbackContext.error("send data error");
        }
      });
    }
  }
}
