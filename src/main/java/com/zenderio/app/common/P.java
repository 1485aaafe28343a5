/*
 * Holds the key strings the app uses to read and write named values: JSON request fields, session
 * entries and intent extras. Each field's value is the same text as the field's name, so code can
 * refer to a key through a field instead of a literal. In the shown code, RequestModel builds
 * every request from the api, version, device_id and data keys. MyFCMService reads action,
 * action_data, title and description from a push payload, and it checks user_data in the session.
 */
package com.zenderio.app.common;

/**
 * The class has no constructor or methods, so every key is read statically, as in P.api.
 */
public class P {

    /**
     * Key of the nested JSON object that carries an API call's own parameters; RequestModel starts
     * it as an empty object.
     */
    public static String data               = "data";
    /**
     * Key under which RequestModel stores the API name passed to its constructor.
     */
    public static String api                = "api";
    public static String session_id         = "session_id";
    /**
     * Key for the request format number, which RequestModel sets to 1.
     */
    public static String version            = "version";
    /**
     * Key for the device identifier that RequestModel copies from App.device_id into each request.
     */
    public static String device_id          = "device_id";
    public static String username           = "username";
    public static String status             = "status";
    public static String result             = "result";
    public static String err_code           = "err_code";
    public static String msg                = "msg";
    public static String password           = "password";
    public static String name               = "name";
    public static String phone              = "phone";
    public static String otp                = "otp";
    public static String email              = "email";
    public static String gender             = "gender";
    public static String age                = "age";
    public static String height             = "height";
    public static String weight             = "weight";
    public static String address            = "address";
    public static String zipcode            = "zipcode";
    public static String image_name         = "image_name";
    public static String image_type         = "image_type";
    public static String image              = "image";
    public static String image_thumb        = "image_thumb";
    public static String aadhar_front       = "aadhar_front";
    public static String aadhar_front_thumb = "aadhar_front_thumb";
    public static String aadhar_back        = "aadhar_back";
    public static String aadhar_back_thumb  = "aadhar_back_thumb";
    public static String pan_front          = "pan_front";
    public static String pan_back           = "pan_back";
    public static String pan_front_thumb    = "pan_front_thumb";
    public static String disease_id         = "disease_id";
    /**
     * Session key for the logged-in user's data; if its value is empty, MyFCMService shows no
     * notification.
     */
    public static String user_data          = "user_data";

    public static String disease_name       = "disease_name";
    public static String images             = "images";
    public static String signup_data        = "signup_data";

    public static String unread_message     = "unread_message";
    public static String msg_type           = "msg_type";
    public static String photo_thumb        = "photo_thumb";
    public static String photo              = "photo";
    /**
     * Also the push-payload key for the notification body text, which is rendered from HTML like
     * the title.
     */
    public static String description        = "description";
    public static String view_start_date    = "view_start_date";
    public static String view_start_time    = "view_start_time";
    public static String start_date         = "start_date";
    public static String view_end_date      = "view_end_date";
    public static String view_end_time      = "view_end_time";
    public static String end_date            = "end_date";
    public static String thumb_url           = "thumb_url";
    public static String url                = "url";
    public static String disease_details    = "disease_details";
    public static String disease_type       = "disease_type";
    public static String checkup_details    = "checkup_details";
    public static String totaldocument      = "totaldocument";
    public static String totaldisease       = "totaldisease";
    public static String add_date           = "add_date";
    /**
     * The value keeps the capital U of its name, and string keys are matched case-sensitively, so
     * checkup_id would not match it.
     */
    public static String checkUp_id         = "checkUp_id";
    public static String checkup_date       = "checkup_date";
    public static String remarks            = "remarks";
    public static String id                 = "id";
    public static String disease_type_id    = "disease_type_id";
    public static String disease_type_name  = "disease_type_name";
    public static String profile_details    = "profile_details";
    public static String aboutus            = "aboutus";
    public static String new_password       = "new_password";
    public static String confirm_password   = "confirm_password";
    public static String old_password       = "old_password";
    public static String term_condition     = "term_condition";
    public static String privacy_policy     = "privacy_policy";
    public static String icon               = "icon";
    public static String notification       = "notification";
    public static String task_id            = "task_id";
    public static String fcm_token          = "fcm_token";
    public static String platform           = "platform";
    public static String doc_id = "doc_id";
    public static String notification_status = "notification_status";
    public static String remainder = "remainder";
    public static String treatment_start_date = "treatment_start_date";
    /**
     * Push-payload key for the action that MyFCMService forwards to HomeActivity as an intent
     * extra under this same key.
     */
    public static String action = "action";
    /**
     * Payload key for the action's argument, which is forwarded as an extra alongside action.
     */
    public static String action_data = "action_data";
    public static String remind_me = "remind_me";
    /**
     * Payload key for the notification title, which MyFCMService renders from HTML.
     */
    public static String title = "title";
    public static String token = "token";
    public static String type = "type";
}
