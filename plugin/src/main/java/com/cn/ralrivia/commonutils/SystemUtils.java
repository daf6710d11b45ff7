/*
 * Wraps thread sleep, shell command execution and platform detection. exec picks cmd /c or
 * /bin/bash -c from WhrPublicConstants.OS and gathers the command's standard output into one
 * string, returning null on failure. detectOs classifies the platform from system properties by
 * matching the EnumPlatform description strings.
 */
package com.cn.ralrivia.commonutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {
    private static final Logger log = LoggerFactory.getLogger(SystemUtils.class);

    /**
     * 调用系统的 sleep()
     *
     * @param second 秒钟
     */
    public static void sleep(int second) {
        try {
            // The product is an int, so 2147483 seconds is the largest that fits; larger values
            // wrap, and a negative result makes Thread.sleep throw IllegalArgumentException.
            Thread.sleep(second * 1000);
        } catch (InterruptedException e) {
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
            // Restores the interrupt flag so callers can still see it; the method then returns
            // without sleeping further.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 通过Runtime.exec执行系统命令
     *
     * @param cmdStr        命令
     * @param isWaitDestory 是否等待命令执行结束(某些命令需要耗时操作)
     * @return 命令输出，出错时返回null
     */
    public static String exec(String cmdStr, boolean isWaitDestory) {
        Runtime run = Runtime.getRuntime();
        String msg = null;

        try {
            // 此处因windows 的shell 写法跟Linux shell 方式不一样，所以这里需要做动态判断
            String shell;
            String exec;// -c 和 /c
            // Any OS value whose text contains "win", ignoring case, counts as Windows; a null OS
            // falls through to bash.
            if (WhrPublicConstants.OS != null && WhrPublicConstants.OS.toString().toLowerCase().contains("win")) {
                shell = "cmd";
                exec = "/c";
            } else {
                shell = "/bin/bash";
                exec = "-c";
            }

            // The whole command goes to the shell as one argument, so it may contain pipes and
            // quoting.
            Process process = run.exec(new String[] {shell, exec, cmdStr});

            //取得命令结果的输出流
            InputStream fis = process.getInputStream();
            //用一个读输出流类去读
            InputStreamReader isr = new InputStreamReader(fis);
            //用缓冲器读行
            BufferedReader br = new BufferedReader(isr);
            String line;
            //直到读完为止
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                // Line breaks are dropped, so output "a\nb" comes back as "ab".
                sb.append(line);
            }

            // Waits only after reading, so a command that fills its output pipe can go on.
            if (isWaitDestory) {
                process.waitFor();
            }

            // Reached only without an exception; otherwise msg stays null.
            msg = sb.toString();
        } catch (IOException | InterruptedException e) {
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        return msg;
    }

    /**
     * @return 操作系统平台
     */
    public static EnumPlatform detectOs() {
        // 获取系统属性，
        Properties sysProperties = System.getProperties();
        // 获取操作系统名字
        String osName = sysProperties.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        // 获取虚拟机供应商
        String vmVendor = sysProperties.getProperty("java.vm.vendor").toLowerCase(Locale.ENGLISH);

        EnumPlatform ret;
        // Windows is chosen from os.name. Android is recognised by the VM vendor because Android
        // reports os.name as Linux. Anything else counts as Linux.
        if (osName.contains(EnumPlatform.Windows.toString())) {
            ret = EnumPlatform.Windows;
        } else if (vmVendor.contains(EnumPlatform.Android.toString())) {
            ret = EnumPlatform.Android;
        } else {
            ret = EnumPlatform.Linux;
        }

        return ret;
    }
}
