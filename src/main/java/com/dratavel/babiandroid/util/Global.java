package com.dratavel.babiandroid.util;

public class Global {
	
	/**
	 * Holds only the host, without scheme or port.
	 */
	private static String baseUrl = "app.server.example";

	public static String getBaseUrl(){
		return "http://" + baseUrl + ":8201/babiserver-1.0";
	}
	
	public static String getMonthZY(){
		return "http://" + baseUrl + ":8200/storereport/storeReportMonth.mvc";
	}
	
	public static String getTenZY(){
		return "http://" + baseUrl + ":8200/storereport/storeReportTenDay.mvc";
	}

	/**
	 * The JM getters differ from the ZY ones only in port, 8500 instead of 8200. The "2" variants
	 * differ only in the path suffix.
	 */
	public static String getMonthJM(){
		return "http://" + baseUrl + ":8500/storereport/storeReportMonth.mvc";
	}
	
	public static String getTenJM(){
		return "http://" + baseUrl + ":8500/storereport/storeReportTenDay.mvc";
	}
	
	public static String getMonthZY2(){
		return "http://" + baseUrl + ":8200/storereport/storeReportMonth2.mvc";
	}
	
	public static String getTenZY2(){
		return "http://" + baseUrl + ":8200/storereport/storeReportTenDay2.mvc";
	}

	public static String getMonthJM2(){
		return "http://" + baseUrl + ":8500/storereport/storeReportMonth2.mvc";
	}
	
	public static String getTenJM2(){
		return "http://" + baseUrl + ":8500/storereport/storeReportTenDay2.mvc";
	}
	
	/**
	 * The value is not checked and is spliced verbatim between scheme and port for the whole
	 * process.
	 */
	public static void setBaseUrl(String url){
		baseUrl = url;
	}
}
