package com.velleno.iot;

/**
 * Holds shared constants only. The private constructor prevents instances.
 */
public class  Constant
{
    private Constant() { }

    /**
     * Ends in a slash. Endpoint paths used by the activities, such as "auth/register", have no
     * leading slash.
     */
    public static final String BASE_URL="https://service.example/api/";

    /** SharedPreferences file name. */
    public static final String SHARED_PREF_NAME = "DMAppsESP";

    /** SharedPreferences key for the last signed-in account email. */
    public static final String SP_EMAIL = "user_email";

    /** SharedPreferences key for the signed-in account display name. */
    public static final String SP_USER_NAME = "user_name";

    /** SharedPreferences key for the signed-in account identifier. */
    public static final String SP_USER_ID = "user_id";

    /** SharedPreferences key for the password. */
    public static final String SP_PASSWORD = "password";

    /** SharedPreferences key for the API role/type. */
    public static final String SP_USER_TYPE = "user_type";

    /** SharedPreferences key for the auth token. */
    public static final String SP_AUTH_TOKEN = "auth_token";

    public static final String SUCCESS ="success";
    public static final String FAILURE ="failure";
}
