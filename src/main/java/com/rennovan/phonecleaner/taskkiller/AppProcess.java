/*
 * Holds one scanned app process entry: its label, package, pid, uid, process name, memory size and
 * a protected flag. The scan fills it through setters, and the list and kill code read it back.
 * Equality and hashing go by package name alone, so a contains check treats two processes of the
 * same package as one entry. An entry whose package name is null equals only itself. A static map
 * keeps four fixed names, each mapped to the string "1".
 */
package com.rennovan.phonecleaner.taskkiller;

import java.util.HashMap;

/**
 * Represents a running process.
 *
 */
public class AppProcess {
	private String label; // 被安装的app 的名称
	private String packageName;
	private int pid;
	private String processName;
	private boolean protectedPackage = false;
	/**
	 * Filled once in the static block below; the values carry nothing beyond the presence of a
	 * key.
	 */
	public static HashMap<String, String> protectedPackages;
	
	/**
	 * Total PSS in kilobytes as read from Debug.MemoryInfo; it stays 0 on Android O and later,
	 * where the scan does not set it.
	 */
	private int totalPss;
	private int uid;
	
	public AppProcess() {
		
	}
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (getClass() != object.getClass()) {
			return false;
		}
		AppProcess other = (AppProcess) object;
		// Both names must be non-null, so a null on either side makes the objects unequal, even
		// two separate instances with null names.
		if (this.packageName != null && other.packageName != null) {
			if (this.packageName.equals(other.packageName)) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Agrees with equals: a null package hashes to 0, otherwise the package string's hash is
		// used.
		return packageName == null ? 0 : packageName.hashCode();
	}

	static {
		protectedPackages = new HashMap<String, String>();
		protectedPackages.put("com.android.phone", "1");
		protectedPackages.put("android.process.acore", "1");
		protectedPackages.put("com.android.providers.telephony", "1");
		protectedPackages.put("system", "1");
	}

	public AppProcess(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Returns the app label.
	 */
	public String getLabel() {
		return label;
	}

	public int getTotalPss() {
		return totalPss;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Returns the identifier of this process.
	 */
	public int getPid() {
		return pid;
	}

	/**
	 * Returns the name of this process.
	 */
	public String getProcessName() {
		return processName;
	}

	public int getUid() {
		return uid;
	}

	public boolean isProtectedPackage() {
		return protectedPackage;
	}

	public void setProtectedPackage(boolean protectedPackage) {
		this.protectedPackage = protectedPackage;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setTotalPss(int totalPss) {
		this.totalPss = totalPss;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}
}
