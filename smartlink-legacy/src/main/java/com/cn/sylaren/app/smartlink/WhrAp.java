/*
 * Provisions a device over its own Wi-Fi access point. connectToGateWay finds the DHCP gateway,
 * reads the device's greeting over TCP port 8200 and decrypts it with a key derived from the
 * gateway address. It then answers with an encrypted packet holding a new random key and IV, the
 * home SSID and password, the server addresses and the upcmd value. BindForAp posts the device to
 * the info server. Outcomes go to the ApListener, which neither path checks for null, so
 * setApListener must come first. The first constructor fills the fields the packet needs, the
 * second those BindForAp needs.
 */
package com.cn.sylaren.app.smartlink;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.util.Log;

import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.app.smartlink.utils.HttpUtils;
import com.cn.sylaren.app.smartlink.utils.SocketUtils;

import java.io.IOException;
import java.util.UUID;

@TargetApi(9)
@SuppressLint("NewApi")
public class WhrAp {
	private ApListener apListener;

	private String home_pwd;
	private String home_ssid;
	private String mac;
	private String control_server;
	private String info_url;
	private String authorization;
	private String modelId;
	private String latitude;
	private String longitude;
	private String brandId;
	private String TAG = "WhrAp";
	private Context context;

	public WhrAp(Context _context, String _ssid, String _pwd,
			String _control_server, String _authorization, String _modelId,
			String _brandId) {
		this.context = _context;
		this.home_ssid = _ssid;
		this.home_pwd = _pwd;
		this.control_server = _control_server;
		this.authorization = _authorization;
		this.modelId = _modelId;
		this.brandId = _brandId;
	}

	public WhrAp(Context _context, String _mac, String _info_url,
			String _authorization, String _modelId, String _latitude,
			String _longitude, String _brandId) {
		this.context = _context;

		this.info_url = _info_url;
		this.authorization = _authorization;
		this.modelId = _modelId;
		this.latitude = _latitude;
		this.longitude = _longitude;
		this.brandId = _brandId;
		this.mac = _mac;
	}

	/**
	 * info_url comes in as an argument because the first constructor leaves the field unset; the
	 * parameter shadows the field inside connectToGateWay. All socket I/O runs synchronously on
	 * the calling thread.
	 */
	public void startConfig(String _info_url) {

		connectToGateWay(_info_url);

	}

	@TargetApi(9)
	@SuppressLint("NewApi")
	private void connectToGateWay(String info_url) {
		String gateWayIp = getGateWay();
		if (gateWayIp.equals("0.0.0.0")) {
			apListener.onError("网关地址0.0.0.0，非有效网关地址");
			return;
		}

		// Setting log-only penalties replaces any stricter thread policy, so the blocking socket
		// calls below are logged rather than stopped, even on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);

		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
				.penaltyLog().build();
		StrictMode.setVmPolicy(vmPolicy);

		byte[] nullByte;
		SocketUtils socket = null;
		socket = new SocketUtils(gateWayIp, 8200);

		try {
			nullByte = socket.read(16);
			// 以网关地址补齐到16位作为key和iv
			String key = gateWayIp;
			while (key.length() < 16) {
				key = key + "*";
			}
			String iv = key;
			nullByte = AesUtils.aes_decrypt(nullByte, key, iv);
			// Only a 10-byte decrypted greeting is accepted: bytes 6 to 9 are the PCB platform id,
			// model high, model low and version, and the mac comes from getMacFromByte. Any other
			// length reports "fail".
			if (nullByte.length == 10) { // 连接上网关
				String mac = HttpUtils.getMacFromByte(nullByte);
				byte pcbPlatformId = nullByte[6];
				byte pcbPlatformModelHigh = nullByte[7];
				byte pcbPlatformModelLow = nullByte[8];
				byte pcbPlatformModelVersion = nullByte[9];

				// A random UUID without dashes has 32 hex characters; the first 16 become the new
				// access key and the last 16 its IV, both sent to the device and returned to the
				// listener.
				String uuid = UUID.randomUUID().toString().replace("-", "");

				String accessKey = uuid.substring(0, 16);
				String accessIv = uuid.substring(16, 32);

				String[] keyAndIv = { accessKey, accessIv };

				byte[] arrayKey = keyAndIv[0].getBytes();
				byte[] arrayIv = keyAndIv[1].getBytes();

				byte[] arraySsid = home_ssid.getBytes();

				byte[] arrayPwd = home_pwd.getBytes();

				byte[] arrayServer = control_server.getBytes();

				byte[] arrayInfo = info_url.getBytes();

				// getUpCmd's value is cast to a single byte.
				byte[] arrayUpCmd = { (byte) HttpUtils.getUpCmd(this.context) };

				// 拼包,arraySend,最后发送这个包

				// 7个长度字节 + 各种文本实际长度
				int allLength = arrayKey.length + arrayIv.length
						+ arraySsid.length + arrayPwd.length
						+ arrayServer.length + arrayInfo.length
						+ arrayUpCmd.length + 7;

				// Layout is seven fields in order (key, iv, ssid, pwd, server, info, upcmd), each
				// preceded by a one-byte length, so lengths above 255 wrap. With an SSID of 4
				// bytes, a password of 8, a server of 20 and an info URL of 30, the size is
				// 16+16+4+8+20+30+1+7 = 102.
				byte[] arraySend = new byte[allLength];

				// key
				int lengthIndex = 0;

				arraySend[lengthIndex] = (byte) arrayKey.length;
				lengthIndex += 1;

				System.arraycopy(arrayKey, 0, arraySend, lengthIndex,
						arrayKey.length);
				lengthIndex += arrayKey.length;

				// iv
				arraySend[lengthIndex] = (byte) arrayIv.length;
				lengthIndex += 1;

				System.arraycopy(arrayIv, 0, arraySend, lengthIndex,
						arrayIv.length);
				lengthIndex += arrayIv.length;

				// ssid
				arraySend[lengthIndex] = (byte) arraySsid.length;
				lengthIndex += 1;

				System.arraycopy(arraySsid, 0, arraySend, lengthIndex,
						arraySsid.length);
				lengthIndex += arraySsid.length;

				// pwd
				arraySend[lengthIndex] = (byte) arrayPwd.length;
				lengthIndex += 1;

				System.arraycopy(arrayPwd, 0, arraySend, lengthIndex,
						arrayPwd.length);
				lengthIndex += arrayPwd.length;

				// server
				arraySend[lengthIndex] = (byte) arrayServer.length;
				lengthIndex += 1;

				System.arraycopy(arrayServer, 0, arraySend, lengthIndex,
						arrayServer.length);
				lengthIndex += arrayServer.length;

				// info
				arraySend[lengthIndex] = (byte) arrayInfo.length;
				lengthIndex += 1;

				System.arraycopy(arrayInfo, 0, arraySend, lengthIndex,
						arrayInfo.length);
				lengthIndex += arrayInfo.length;

				// upCmd
				arraySend[lengthIndex] = 1;
				lengthIndex += 1;

				System.arraycopy(arrayUpCmd, 0, arraySend, lengthIndex,
						arrayUpCmd.length);

				// 加密
				arraySend = AesUtils.aes_encrypt(arraySend, key, iv);
				// 发送
				socket.send(arraySend);
				Log.d(this.TAG, "apListener success");
				// The listener gets comma-separated values: mac, access key, access IV, then the
				// four PCB bytes as signed decimals.
				apListener.onSuccess(mac + "," + keyAndIv[0] + ","
						+ keyAndIv[1] + "," + pcbPlatformId + ","
						+ pcbPlatformModelHigh + "," + pcbPlatformModelLow
						+ "," + pcbPlatformModelVersion);
				return;

			} else {
				Log.d(this.TAG, "apListener fail");
				apListener.onError("fail");
			}

		} catch (IOException e) {
			e.printStackTrace();
			apListener.onError(e.toString());
		}

		finally {
			// Runs on every path, including the success return and the "fail" branch; runtime
			// exceptions such as a null SSID still propagate after the socket is closed.
			socket.close();
		}
	}

	public void BindForAp() {
		String parameter = String
				.format("mac=%s&modelId=%s&model=&latitude=%s&longitude=%s&brandId=%s",
						mac, modelId, latitude, longitude, brandId);
		// The server's response body is passed to the listener unchanged.
		HttpUtils.sendPostAsync(this.context, info_url
				+ "rest/Prd/S_Prd_Devices/BindForAp/", parameter, authorization,
				new WhrCallbackContext() {

					@Override
					public void success(String successMsg) {
						apListener.onSuccess(successMsg);
					}

					@Override
					public void error(String exceptionMsg) {
						apListener.onError("server error:" + exceptionMsg);
					}

				});
	}

	private String getGateWay() {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo di = wm.getDhcpInfo();
		long getewayIpL = di.gateway;
		String getwayIpS = long2ip(getewayIpL);

		return getwayIpS;
	}

	/**
	 * The lowest byte becomes the first octet, matching the byte order of DhcpInfo.gateway; e.g.
	 * 0x0104A8C0 gives 192.168.4.1. Masking each shifted value with 0xff keeps a negative int from
	 * altering the octets.
	 */
	String long2ip(long ip) {
		StringBuffer sb = new StringBuffer();
		sb.append(String.valueOf((int) (ip & 0xff)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ip >> 8) & 0xff)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ip >> 16) & 0xff)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));
		return sb.toString();
	}

	public void setApListener(ApListener apListener) {
		this.apListener = apListener;
	}

	public interface ApListener {
		void onSuccess(String message);

		void onError(String message);
	}

}
