/*
 * Drives AP-mode provisioning of a module and, separately, its cloud binding, reporting results
 * through an ApListener. startConfig runs connectToGateWay on a new thread. That method reads an
 * encrypted block from the gateway and decrypts it with a key derived from the gateway IP. It then
 * builds a length-prefixed record of a fresh key and iv, the home Wi-Fi credentials and the server
 * addresses, encrypts it with the same key and sends it back. BindForAp is an independent server
 * call. If no listener is set, results are only logged.
 */
package com.cn.sylaren.app.smartlink;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.app.utils.SmartLinkConstants;
import com.cn.sylaren.app.utils.SocketUtils;
import com.cn.sylaren.app.utils.SystemUtils;
import com.cn.sylaren.app.wifiutils.WhrWifiInfo;
import com.cn.sylaren.app.wifiutils.WifiNetworkUtils;
import com.cn.sylaren.iot.cloud.PrdDevices;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.UUID;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class WhrAp {
	private String mac; 					// 硬件机器的mac
	private String latitude;				// 纬度
	private String longitude;				// 经度
	private String modelId; 				// 产品库中的产品id
	private String brandId;					// 品牌id
	private String authorization; 			// 认证
	private ApListener apListener;
	private String controlServer;
	private String homeSsid;
	private String homePwd;
	private Context context;
	
	/**
	 * Provisioning constructor; mac, latitude and longitude stay null.
	 */
	public WhrAp(Context context, String homeSsid,String homePwd, String controlServer, String authorization, String modelId , String brandId){
		this.context = context;
		this.homeSsid = homeSsid;
		this.homePwd = homePwd;
		this.controlServer = controlServer;
		this.authorization = authorization;
		this.modelId = modelId;
		this.brandId = brandId;
	}
	
	/**
	 * Sets only the fields BindForAp reads; homeSsid, homePwd and controlServer remain null.
	 */
	public WhrAp(Context context, String mac, String infoUrl, String authorization, String modelId, String latitude, String longitude, String brandId) {
		this.context = context;
		this.authorization = authorization;
		this.modelId = modelId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.brandId = brandId;
		this.mac = mac;
    }

    public void startConfig(final String infoUrl) {
		// Runs on a plain background thread, so listener callbacks arrive off the main thread.
		Thread thread = new Thread(() -> connectToGateWay(infoUrl));
		thread.start();
	}
	
	/**
	 * 连接网关
	 *
	 * @TODO 此方法没用申请权限，后期考虑申请权限
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void connectToGateWay(final String infoUrl) {
		/**
		 * AP方式配置，首先获取网关和本机ip，然后从网关8200端口读取模块的加密信息
		 * 解密后的信息由MAC地址和pcb平台信息构成
		 * 然后将key，iv，homewifi，密码，云服务器地址，信息服务器地址等加密后发送给模块
		 */
		WhrWifiInfo wifiInfo = WifiNetworkUtils.getInstance(context).getWifiInfo();
		String gateWayIp = wifiInfo.getGateway();
		String localIp = wifiInfo.getIpAddress();
		System.out.println("GATEWAY IP:" + gateWayIp + ";LOCAL IP" + ":" + localIp);
		if (gateWayIp.equals("0.0.0.0")) {
			if (apListener == null) Logger.e("apListener为空");
			else apListener.onError("网关地址0.0.0.0，非有效网关地址");
			return;
		}

		SocketUtils socket = new SocketUtils(gateWayIp, SmartLinkConstants.FIX_AP_TCP_PORT);
		try {
			// 从网关8200端口读取模块发送的加密数据
			byte[] result = socket.read(16);
			if (result == null) {
				Logger.d("apListener fail,tcp 8200 data is null");
				if (apListener == null)
					Logger.e("apListener为空");
				else
					apListener.onError("fail");
				return;
			}
			// Key and iv are both the gateway IP padded with * to 16 characters; an 11-character
			// IP gets five * appended, and one of 16 or more characters is used as is.
			StringBuilder key = new StringBuilder(gateWayIp);
			while (key.length() < 16) {
				key.append("*");
			}
			String iv = key.toString();
			byte[] info = AesUtils.aes_decrypt(result,key.toString(), iv);
			// The first six bytes are handed to getMacFromByte; bytes 6 to 9 are the PCB platform
			// fields. Any other decrypted length, or null, is reported as fail.
			if (info != null && info.length == 10) {
				String mac = SystemUtils.getMacFromByte(info);
					byte pcbPlatformId = info[6];
					byte pcbPlatformModelHigh = info[7];
					byte pcbPlatformModelLow = info[8];
					byte pcbPlatformModelVersion = info[9];

				// A dashless UUID is 32 hex characters, split into a new 16-character key and a
				// 16-character iv for the module.
				String uuid = UUID.randomUUID().toString().replace("-", "");
				String[] keyAndIv = new String[2];
				keyAndIv[0] = uuid.substring(0, 16);
				keyAndIv[1] = uuid.substring(16, 32);

				byte[] arrayKey = keyAndIv[0].getBytes();
				byte[] arrayIv = keyAndIv[1].getBytes();
				byte[] arraySsid = this.homeSsid.getBytes();
				byte[] arrayPwd = this.homePwd.getBytes();
				byte[] arrayServer = this.controlServer.getBytes();
				byte[] arrayInfo = infoUrl.getBytes();
				byte[] arrayUpCmd = new byte[]{(byte) SystemUtils.getUpCmd(context)};
				// 发送的结构
				byte[] sendData = new byte[arrayKey.length + arrayIv.length + arraySsid.length + arrayPwd.length + arrayServer.length + arrayInfo.length + arrayUpCmd.length + 7];
				int position = 0;
				sendData[position] = (byte) arrayKey.length;
				position++;
				System.arraycopy(arrayKey, 0, sendData, position, arrayKey.length);
				position += arrayKey.length;

				sendData[position] = (byte) arrayIv.length;
				position++;
				System.arraycopy(arrayIv, 0, sendData, position, arrayIv.length);
				position += arrayIv.length;

				sendData[position] = (byte) arraySsid.length;
				position++;
				System.arraycopy(arraySsid, 0, sendData, position, arraySsid.length);
				position += arraySsid.length;

				sendData[position] = (byte) arrayPwd.length;
				position++;
				System.arraycopy(arrayPwd, 0, sendData, position, arrayPwd.length);
				position += arrayPwd.length;

				sendData[position] = (byte) arrayServer.length;
				position++;
				System.arraycopy(arrayServer, 0, sendData, position, arrayServer.length);
				position += arrayServer.length;

				sendData[position] = (byte) arrayInfo.length;
				position++;
				System.arraycopy(arrayInfo, 0, sendData, position, arrayInfo.length);
				position += arrayInfo.length;

				// The up-command field is always one byte, so its length prefix is the literal 1.
				sendData[position] = (byte) 1;
				position++;
				System.arraycopy(arrayUpCmd, 0, sendData, position, arrayUpCmd.length);

				// Encrypted with the IP-derived key and iv used for decryption, not the new UUID
				// pair.
				sendData = AesUtils.aes_encrypt(sendData, key.toString(), iv);
				socket.send(sendData);
				Logger.d("apListener success");

				// The success text is comma-joined: mac, new key, new iv, then the four PCB bytes
				// as signed decimals.
				if (apListener == null) Logger.e("apListener为空");
				else apListener.onSuccess(mac + "," + keyAndIv[0] + "," + keyAndIv[1] + "," + pcbPlatformId + "," + pcbPlatformModelHigh + "," + pcbPlatformModelLow + "," + pcbPlatformModelVersion);

			} else {
				Logger.d("apListener fail");
				if (apListener == null) Logger.e("apListener为空");
				else apListener.onError("fail");
			}
		} catch (IOException e) {
			if (apListener == null) Logger.e("apListener为空");
			else apListener.onError(e.toString());
		} finally {
			socket.close();
		}
		return;
	}

	/**
	 * The server reply goes straight to the listener; error text gets the prefix server error:.
	 */
	public void BindForAp() {
		PrdDevices.bindForAp(authorization, this.mac, modelId, latitude, longitude, brandId, new WhrCallbackContext(){
			@Override
	    	public void success(String serverResopnseBody) {
				if (apListener == null) Logger.e("apListener为空");
				else apListener.onSuccess(serverResopnseBody);
			}
			@Override
	    	public void error(String exceptionMsg){
				if (apListener == null) Logger.e("apListener为空");
				else apListener.onError("server error:" + exceptionMsg);
			}
		});
	}

	/**
	 * 设置监听器，该监听器会将配置配网的是否成功情况通知到开发者.
	 *
	 * @param listener pair listener.
	 */
	public void setApListener(ApListener listener) {
		apListener = listener;
	}

	public interface ApListener {
		/**
		 * 配网成功
		 */
		void onSuccess(String mac);

		/**
		 * 配网失败
		 */
		void onError(String error);
	}
}
