package com.welviza.ipacoeruser.utils;

/**
 * Addresses of the app's backend. The server is named by one setting, the system property
 * "ipacoeruser.server" (socket.io: "ipacoeruser.socket"), whose default is this machine.
 */
public class Url {

    /**
     * System properties are read once, when Url is first loaded. They must be set before any use
     * of Url.
     */
    public static final String server = System.getProperty("ipacoeruser.server", "http://127.0.0.1:8765");
    public static final String socket_url = System.getProperty("ipacoeruser.socket", "http://127.0.0.1:8766");

    // the app's own key for the calls made before a session exists, and the socket server's key
    public static final String token_app = "ipacoeruser-app-key";
    public static final String NodeToken = "ipacoeruser-node-key";
    // domain of the e-mail addresses the app makes up for a mobile number
    public static final String baseSite = "app.example";

    public static final String api = server + "/api/";
    public static final String loginUrl = api + "login";
    public static final String signupUrl = api + "signup";
    public static final String SendSMS = api + "SendSMS";
    public static final String ChangePassword = api + "ChangePassword";
    public static final String UserInformation = api + "UserInformation";
    public static final String chargecodeUrl = api + "chargecode";
    public static final String GetMessages = api + "GetMessages";
    public static final String support_add = api + "support_add";
    /**
     * This ends with "q=", and callers append the search text.
     */
    public static final String searchaddress = api + "searchaddress?q=";
    public static final String list_address = api + "list_address";
    public static final String aroundDriversUrl = api + "aroundDrivers";
    public static final String bookCabUrl = api + "bookCab";
    public static final String deleteCabUrl = api + "deleteCab";
    public static final String CheckCoupen = api + "CheckCoupen";
    public static final String get_driver_location = api + "get_driver_location";
    public static final String getbook = api + "getbook";
    public static final String allTripUrl = api + "alltrip";
    public static final String subscribeUrl = api + "subscribe";
    public static final String Savesms = api + "Savesms";
    public static final String secpath = api + "secpath";

    // pages opened in the browser
    public static final String term = server + "/page/term";
    public static final String shop = server + "/page/shop";
    public static final String help = server + "/page/help";
    public static final String ShareTrip = server + "/page/ShareTrip";
    public static final String Payment = server + "/page/Payment";
    public static final String Bookpay = server + "/page/Bookpay";

    /**
     * Both image bases end with '/', so stored file names are appended as they are.
     */
    public static final String userImageUrl = server + "/images/user/";
    public static final String DriverImageUrl = server + "/images/driver/";
}
