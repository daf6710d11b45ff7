/*
 * Process-wide settings held in public static fields: message letters and byte codes, enums of
 * protocol and state values, the AES key and iv used by WhrEncryptUtils, the resolved run
 * directory, and values read from config.properties. The static initializer sets the runtime
 * values once, in order: key and iv, OS detection, RUN_PATH, then the properties file and the
 * fields read from it. Most fields are public and non-final, so other code can reassign them after
 * loading.
 */
package com.cn.ralrivia.commonutils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公共常量管理，切线上环境前需要做如下操作：<br />
 * 1、确认配置文件config.properties中zk_host、zk_path是线上环境的正式值<br />
 */
public class WhrPublicConstants {
	private static final Logger log = LoggerFactory.getLogger(WhrPublicConstants.class);

	
	//region 业务常量(可写业务常量)
	public static String tHeartbeatReqMsg = "H";
	/**
	 * These letters ('H', 'H', 'F', 'G') match the byte constants RETURN_STATE_HEARTBEAT,
	 * RETURN_STATE_OFFLINE and RETURN_STATE_RELOGIN below.
	 */
	public static String tHeartbeatResMsg = "H";
	public static String tOfflineMsg = "F";
	public static String tReloginMsg = "G";
	//endregion
	public static Properties properties = new Properties();

	/**
	 * Set only by the static initializer; WhrEncryptUtils.wrapperEncrypt and wrapperDecrypt read
	 * them on every call.
	 */
	public static String key;
	public static String iv;
	public static String OS;
	public static String RUN_PATH;

	@Deprecated
	public static String testIp;
	@Deprecated
	public static String zk_host;
	@Deprecated
	public static String zk_path;

	public enum WhrProtocalType {
		Mac, UserId, UserId2
	}
	
	public enum DEVICE_BINDMODE {
		NOT_BIND, BINDED, UNBINDED, AP_WAITING_MOBILE_VERIFY
	}
	
	public enum RETURN_STATE {
		OFFLINE,
		RELOGIN,
		HEARTBEAT,
		WIFI_VERSION,
		UPGRADE_STATE,
		PCB_VERSION,
		DISPLAY_UPGRADE_STATE, 
		CONTROL_UPGRADE_STATE,
		UNBIND,
		MACHINE_STATE,
	}
	
	/**
	 * As ASCII codes, 46 to 57 cover '.', '/' and the digits '0' to '9', so these compare directly
	 * with a message's first byte.
	 */
	public static final byte BLANK_CHANNEL = 46;

	@Deprecated
	public static final byte FROM_APP_V1 = 49;
	@Deprecated
	public static final byte FROM_APP_V2_SUBSCRIBE = 57;
	@Deprecated
	public static final byte FROM_DEVICE_V1_PUBLISH = 48;
	@Deprecated
	public static final byte FROM_DEVICE_FOR_GOME = 50;
	@Deprecated
	public static final byte FROM_DEVICE_FOR_WEIXIN = 51;
	public static final byte FROM_APP_TO_INFO_BY_USERID_OBSOLETE = 53;
	public static final byte FROM_INFO_TO_APP_BY_USERID_OBSOLETE = 52;
	public static final byte FROM_INFO_TO_APP_BY_DEVICEID = 54;

	public static final byte FROM_ALI_BANLANCE = 47;


	public enum DEVICE_MODE {
		/**
		 * Each mode's value is an ASCII digit; '0' to '3' and '9' are among the leading bytes that
		 * secondDecrypt checks to choose a key source.
		 */
		DEVICE((byte)'0'), MOBILEV1((byte)'1'), GOME((byte)'2'), WECHAT((byte)'3'), MOBILEV2((byte)'9');
		
		private byte value;
		
		private DEVICE_MODE(byte value) {
			this.value = value;
		}
		
		public byte getValue() {
			return this.value;
		}
	}
	
	//新协议 返回值 （原来的模式 ':' + value + ';'）从43设备开始同步
    public static final byte RETURN_STATE_OFFLINE = 'F';
    public static final byte RETURN_STATE_RELOGIN = 'G';
    public static final byte RETURN_STATE_HEARTBEAT = 'H';
    public static final byte RETURN_STATE_WIFI_VERSION = 'R';
    public static final byte RETURN_STATE_UPGRADE_STATE = 'S';
    public static final byte RETURN_STATE_PCB_VERSION = 'T';
    public static final byte RETURN_STATE_DISPLAY_UPGRADE_STATE = 'T';
    public static final byte RETURN_STATE_CONTROL_UPGRADE_STATE = 'U';
    
    public static final byte UNBIND_DEVICE = 'Q';

    /**
     * Maps one-character keys to fixed one-character replacements; any key not listed yields an
     * empty string.
     */
    private static String analysis(String key) {
        String value = "";
        if ("q".equals(key)) value = "p";
        else if ("h".equals(key)) value = "f";
        else if ("n".equals(key)) value = "v";
        else if ("o".equals(key)) value = "w";
        else if ("j".equals(key)) value = "F";
        else if ("!".equals(key)) value = "+";
        else if ("@".equals(key)) value = "_";
        else if ("#".equals(key)) value = ")";
        else if ("$".equals(key)) value = "*";
        else if ("%".equals(key)) value = "&";
        else if ("*".equals(key)) value = "$";
        else if ("t".equals(key)) value = "#";
        else if ("g".equals(key)) value = "l";
        return value;
    }
	
	
	public static String SEND_DATALINES_URL;
	@Deprecated
	public static String infoServerUrl;

	static{
		//region 加密相关
		key = "jj"+analysis("o")+"g("+analysis("$")+analysis("t")+analysis("h")+"sd"+analysis("n")+analysis("h")+analysis("g")+"jyn";
		iv = "j"+analysis("h")+"e3g"+analysis("n")+"j"+analysis("$")+analysis("%")+"673rtGj";
		//endregion

		EnumPlatform systemOS = SystemUtils.detectOs();

		OS = systemOS.toString();		

		if(log.isDebugEnabled()){
			log.debug("Current OS is:"+OS);
		}

		String tempRunPath;
		// On Android the path is a resource-style "/assets" root, later read with
		// getResourceAsStream rather than from the file system.
		if(systemOS.equals(EnumPlatform.Android)){
			tempRunPath = "/assets";
		}
		else{
			// Resolves the classpath root as a URL path; if the loader returns none, the working
			// directory is used instead.
			URL directory = Thread.currentThread().getContextClassLoader().getResource("./");
			if (directory==null){
				tempRunPath = System.getProperty("user.dir");
			}else{
				tempRunPath = directory.getPath();
			}

			if (systemOS.equals(EnumPlatform.Windows)) {
				// Windows URL paths look like "/C:/app/", so the file: prefixes and the leading
				// '/' are stripped and %20 is turned back into a space, leaving "C:/app".
				tempRunPath = tempRunPath.replace("%20", " ");
				tempRunPath = tempRunPath.replace("file://", "");
				tempRunPath = tempRunPath.replace("file:/", "");
				tempRunPath = tempRunPath.replace("file:\\", "");

				if (tempRunPath.startsWith("/")) {
					tempRunPath = tempRunPath.substring(1);
				}

				if (tempRunPath.endsWith("/")) {
					tempRunPath = tempRunPath.substring(0, tempRunPath.length() - 1);
				}
			}
			else {
				// On other platforms the file: prefix is replaced with '/', so the result stays an
				// absolute path.
				tempRunPath = tempRunPath.replace("file://", "/");
				tempRunPath = tempRunPath.replace("file:/", "/");
				tempRunPath = tempRunPath.replace("file:\\", "\\");
			}
		}
		//运行在jar包内时，取jar包所在目录
		int jarPosition=tempRunPath.indexOf(".jar!/");
		// Inside a jar the path contains ".jar!/". Cutting just after ".jar" and then at the last
		// '/' leaves the jar's directory, e.g. "/opt/lib/app.jar!/" → "/opt/lib/app.jar" →
		// "/opt/lib". The > 0 test excludes a match at index 0.
		if (jarPosition>0){
			tempRunPath=tempRunPath.substring(0, jarPosition+4);
			int lastSplash=tempRunPath.lastIndexOf('/');
			RUN_PATH = tempRunPath.substring(0,lastSplash);
		}else{
			RUN_PATH=tempRunPath;
		}

		if (log.isDebugEnabled()) {
			log.debug("current jar execute directory is : "+RUN_PATH);
		}

		//region 读取配置文件config.properties
		String path = RUN_PATH + File.separator + "config.properties";
		properties = new Properties();
		try {
			// Android reads the file as a class resource under "/assets"; other platforms open it
			// from RUN_PATH on disk.
			if(EnumPlatform.Android.equals(systemOS)){
				try (InputStream in = WhrPublicConstants.class.getResourceAsStream(path)) {
					properties.load(in);
				}
			}
			else {
				try (InputStream in = Files.newInputStream(Paths.get(path))) {
					properties.load(in);
				}
			}
		} catch (FileNotFoundException ex) {
			// A load failure is only logged. properties stays empty, so each lookup below falls
			// back to its default or to null.
			if(log.isErrorEnabled()) {
				log.error("can't find config.properties:" + ex.toString());
			}
		} catch (IOException e) {
			if(log.isErrorEnabled()) {
				log.error("load config.properties IO error:" + e.toString());
			}
		}
		
		// getProperty with a default returns that default when the key is missing, including after
		// a failed load.
		testIp = properties.getProperty("testIp", "trustIpListIsEmpty");

		
		zk_host = properties.getProperty("zk_host", "203.0.113.10:2181");
		zk_path = properties.getProperty("zk_path", "/whr-control-v2");
		SEND_DATALINES_URL = properties.getProperty("SEND_DATALINES_URL", "127.0.0.1");
		// infoServerUrl and CERTIFICATE_PATH have no default and are null when the key is absent.
		infoServerUrl = properties.getProperty("infoServerUrl");
		
		if(log.isDebugEnabled()) {
			log.debug("LOCAL IP ADDRESS:" + NetworkUtils.getLocalIp());
		}
		
		CERTIFICATE_PATH = properties.getProperty("CERTIFICATE_PATH");
		
		//endregion
	}
	
	/**
	 * This field is declared after the static block but has no initializer, so the value assigned
	 * there is kept. Adding "= null" here would overwrite it, because static initializers run in
	 * source order.
	 */
	public static String CERTIFICATE_PATH;
	

}
