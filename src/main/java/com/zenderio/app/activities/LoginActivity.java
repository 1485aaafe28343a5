/*
 * Signs the user in by email and password, or through Google or Facebook, and on success stores
 * the returned user data in a Session and opens HomeActivity as a new task. Both social paths end
 * in socialLogin once the provider returns an account. Every request reports back to this
 * activity's onLoading, onError and onSuccess. The isSocial flag, set before each request, tells
 * the shared onSuccess how to read a zero status: as a login error for email login, or as an
 * unregistered account for social login, which opens SignUpActivity prefilled with the stored
 * email and name.
 */
package com.zenderio.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.Session;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenderio.app.R;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.home.profile.ForgotPasswordActivity;
import com.zenderio.app.activities.signup.SignUpActivity;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity implements Api.OnErrorListener,
        Api.OnSuccessListener,
        Api.OnLoadingListener {


    /**
     * Created once in onCreate, then shown or dismissed by onLoading while a login request runs.
     */
    private LoadingDialog loadingDialog;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the Google sign-in intent; onActivityResult matches it to pass the returned
     * intent to handleSignInResult.
     */
    private static final int GOOGLE_SIGN_IN = 101;
    /**
     * Receives activity results in onActivityResult so that the Facebook login callback registered
     * in onCreate is invoked.
     */
    private CallbackManager callbackManager;
    /**
     * socialLogin sets this true and onLogin sets it false just before each request, so onSuccess
     * knows which path produced the response.
     */
    private boolean isSocial = false;
    /**
     * Email and name of the last social account, kept so onSuccess can pass them to SignUpActivity
     * when the server has no matching user; onLogin leaves them unchanged.
     */
    private String email = "";
    private String user_name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);


        loadingDialog = new LoadingDialog(this, false);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        // Facebook
        callbackManager = CallbackManager.Factory.create();
        // A successful login goes on to fetch the profile, while cancel and error are only logged
        // and leave the screen as it was.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        loadFacebookInfo(loginResult.getAccessToken());

                    }

                    @Override
                    public void onCancel() {
                        Log.e(getLocalClassName(), "facebook login canceled");

                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(getLocalClassName(), "facebook login failed." + exception.toString());
                    }
                });
    }

    /**
     * Signing out first clears the account cached by the client, so the sign-in intent asks for an
     * account again instead of reusing the last one; the result arrives in onActivityResult under
     * GOOGLE_SIGN_IN.
     */
    public void onGoogleSignIn(View view) {
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
    }

    public void onFacebookSignIn(View view) {
        // Logging out of the current Facebook session forces a fresh login asking for the public
        // profile and email permissions; the outcome reaches the callback registered in onCreate.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions
                (
                        this,
                        Arrays.asList("public_profile", "email")
                );

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwarded for every request code before the switch, because the Facebook SDK uses its
        // own request codes, which the switch does not list.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case GOOGLE_SIGN_IN:
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
                break;

        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled, and that case is only
     * logged; on success the display name and email go to socialLogin with an empty token.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            socialLogin("google", account.getDisplayName(), account.getEmail(), "");
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.e(getLocalClassName(), "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Asks the Graph API for the signed-in user's profile asynchronously; the callback reports
     * failure through onError when no JSON object came back, otherwise it calls socialLogin with
     * the name, email and the access token string.
     */
    private void loadFacebookInfo(final AccessToken accessToken) {

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (object == null) {
                            LoginActivity.this.onError();
                            return;
                        }
                        String name = Api.getString(object, "name");
                        String email = Api.getString(object, "email");

                        socialLogin("facebook", name, email, accessToken.getToken());

                        Log.e("usernameIs", object.toString());
                        Log.e("responseIs", response.toString());
                    }
                });

        // The Graph API returns only id and name by default, so the email has to be asked for
        // explicitly.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,email,name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the fonts configured for the app apply to
        // this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void onRegister(View view) {
        startActivity(new Intent(this, SignUpActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * No request is made when offline, when the trimmed email fails the pattern, or when the
     * password is too short; the failing field receives focus.
     */
    public void onLogin(View view) {

        if (!C.isInternetAvailable(this)) {

            H.showMessage(this, "Check your internet connection.");
            return;
        }

        String email = ((EditText) findViewById(R.id.et_email)).getText().toString().trim();

        if (!email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+")) {

            H.showMessage(this, "Please enter valid email");
            findViewById(R.id.et_email).requestFocus();
            return;
        }

        String pass = ((EditText) findViewById(R.id.et_password)).getText().toString();

        // Counts characters of any kind, and the password is not trimmed, so spaces count toward
        // the four.
        if (pass.length() < 4) {

            H.showMessage(this, "Please enter at least 4 digit password.");
            findViewById(R.id.et_password).requestFocus();
            return;
        }

        // Cleared so that a zero status in onSuccess is shown as a message instead of opening
        // sign-up.
        isSocial = false;

        Json json = new Json();
        json.addString(P.username, email);
        json.addString(P.password, pass);

        json.addString(P.platform, "android");
        json.addString(P.fcm_token, FirebaseInstanceId.getInstance().getToken());

        // The fields go under the data key of a 'login' action; socialLogin builds the same shape
        // for 'socialLogin'.
        RequestModel requestModel = RequestModel.newRequestModel("login");
        requestModel.addJSON(P.data, json);

        Api.newApi(this, "https://api.example/app/web_services/api")
                .addJson(requestModel)
                .onError(this)
                .onSuccess(this)
                .onLoading(this)
                .run("login");
    }

    /**
     * Shared by both providers: type is 'google' or 'facebook', and token is the Facebook access
     * token or empty for Google. Email and name are saved in fields before sending, because
     * onSuccess needs them if the server answers with status 0.
     */
    private void socialLogin(String type, String username, String email, String token) {

        isSocial = true;
        this.email = email;
        this.user_name = username;

        Json json = new Json();

        json.addString(P.type, type);
        json.addString(P.email, email);
        json.addString(P.token, token);

        json.addString(P.platform, "android");
        json.addString(P.fcm_token, FirebaseInstanceId.getInstance().getToken());

        RequestModel requestModel = RequestModel.newRequestModel("socialLogin");
        requestModel.addJSON(P.data, json);

        Api.newApi(this, "https://api.example/app/web_services/api")
                .addJson(requestModel)
                .onError(this)
                .onSuccess(this)
                .onLoading(this)
                .run("social login");
    }

    @Override
    public void onError() {
        // Reached for a failed request and for a Facebook profile request that returned no data;
        // the form stays filled so the user can retry.
        H.showMessage(this, "Login Failed. Please retry.");
    }

    @Override
    public void onSuccess(Json response) {

        // Status 0 means no login: a social login opens SignUpActivity with the stored email and
        // name, and an email login shows the server's message. In both cases no session is stored.
        if (response.getInt(P.status) == 0) {

            if (isSocial) {
                Intent intent = new Intent(this, SignUpActivity.class);
                intent.putExtra(P.email, email);
                intent.putExtra(P.name, user_name);
                Log.e("email&name", email + user_name);
                startActivity(intent);
            } else {
                H.showMessage(this, response.getString(P.msg));
            }
            return;
        }

        Json userData = response.getJson(P.data);

        Session session = Session.newInstance(this);

        // Read by other screens: AddTaskActivity sends the stored session id with each task, and
        // WebActivity reads page URLs from the stored user data.
        session.addJson(P.user_data, userData);
        session.addString(P.session_id, userData.getString(P.session_id));

        Intent intent = new Intent(this, HomeActivity.class);

        // Clearing the task leaves HomeActivity as the only activity, so Back from home does not
        // return to this login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    @Override
    public void onLoading(boolean isLoading) {
        // true shows the 'Signing in...' dialog and false dismisses it; both login paths report
        // here.
        if (isLoading) {

            loadingDialog.show("Signing in...");
        } else {

            loadingDialog.dismiss();
        }
    }

    public void forgotPassword(View view) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
