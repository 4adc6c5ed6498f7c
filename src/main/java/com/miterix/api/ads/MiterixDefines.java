/*
 * Holds fixed strings shared across the package: base server URLs for production and for several
 * test, certification, development and client environments, a registration base URL, a relative
 * page path that ends in a query mark, and one more constant string.
 */
package com.miterix.api.ads;

class MiterixDefines {

	
	protected static String HOST_URL = "http://wv.adserver.example/simpleM2M/"; // prod
	protected static String TEST_HOST_URL = "http://test.adserver.example:8080/simpleM2M/"; // qa
	protected static String TEST01_HOST_URL = "http://test01.adserver.example:8080/simpleM2M/";
	protected static String TEST02_HOST_URL = "http://test02.adserver.example:8080/simpleM2M/";
	protected static String CERT_HOST_URL = "http://cert.adserver.example:8080/simpleM2M/";
	protected static String DEV01_HOST_URL = "http://dev01.adserver.example:8080/simpleM2M/";
	protected static String DEV02_HOST_URL = "http://dev02.adserver.example:8080/simpleM2M/";
	protected static String CLIENT01_HOST_URL = "http://vast.adserver.example:8080/simpleM2M/";
	protected static String REGISTER_URL = "http://register.adserver.example/simpleM2M/";
	protected static String UNIQUE_IDS_REPORT_PAGE = "actions/createClient?";
	protected static final String IA = "MiterixAd";

}
