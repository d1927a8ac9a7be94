/*
 * Endpoint strings are computed once, when the nested URL class is first initialized. Each one
 * joins a path to one shared base, and two mutable static flags sit beside them.
 */
package com.jalnelin.geobiz.config;

/**
 * Backend addresses and the connectivity flags. The backend's base address is the system property
 * "geobiz.server" (default http://localhost:8080/), so no fixed address is kept here.
 */
public class Constants {

    /**
     * Both flags start false and are plain public statics: any class may read or write them, with
     * no locking.
     */
    public static boolean isConnection = false;
    public static boolean isInternetAvailable = false;

    public static class URL {

        /**
         * Read once at class initialization, so the property must be set before any URL field is
         * first used; later changes have no effect.
         */
        private static final String SERVER = System.getProperty("geobiz.server", "http://localhost:8080/");
        /**
         * A trailing slash is added only when missing, so a base given with or without one yields
         * a single slash before "api/".
         */
        private static final String BASE = (SERVER.endsWith("/") ? SERVER : SERVER + "/") + "api/";

        /**
         * Each endpoint is the base followed by its path; for example, LOGIN ends in
         * "api/user/login".
         */
        public static final String LOGIN = BASE + "user/login";
        // "?user_id=" is appended for another person's profile.
        public static final String GET_PROFILE = BASE + "user/profile";
        public static final String SECTOR_LIST = BASE + "sector/list";
        public static final String SERVICES_LIST = BASE + "service/list";
        public static final String UPDATE_PROFILE = BASE + "user/update_profile";
        public static final String ADD_MEDIA = BASE + "media/add";
        // The media id is appended.
        public static final String DELETE_MEDIA = BASE + "media/delete/";
        public static final String USERBASICDETAIL = BASE + "user/basic_detail";
        public static final String DELETE_ACCOUNT = BASE + "user/delete_account";
        public static final String LOGOUT = BASE + "user/logout";
        public static final String DISCOVER_SETTINGS = BASE + "user/discover_settings";
        public static final String USER_GETFILTERS = BASE + "user/get_filters";
        public static final String USER_SETFILTERS = BASE + "user/set_filters";
        public static final String SEARCH_FILTERS = BASE + "user/search_filters";
        // The three list addresses end where the limit is appended.
        public static final String DISCOVER_LIST = BASE + "discover/list?limit=";
        public static final String CONNECTIONS_LIST = BASE + "connection/list?limit=";
        public static final String CONNECTION_REQUEST_LIST = BASE + "connection/requests?limit=";
        public static final String SEND_REQUEST = BASE + "connection/send";
        public static final String ACCEPT_REQUEST = BASE + "connection/accept";
        public static final String REJECT_REQUEST = BASE + "connection/reject";
        public static final String ADD_MESSAGE = BASE + "message/add";
        public static final String LIST_MESSAGE = BASE + "message/list";
        public static final String UPDATE_READ = BASE + "message/update_read";
        public static final String CATEGORIES = BASE + "problem/categories";
        public static final String ADD_PROBLEM = BASE + "problem/add";
    }
}
