/*
 * Collects a user name and password, sends them to the site's login API through xUtils, and on an
 * answer that carries a uid saves uid, username and nickname in the MyPrefs preferences and
 * finishes with RESULT_OK. Any other JSON answer shows the server's msg and keeps the screen open.
 * The back handler finishes with RESULT_CANCELED. Resume and pause are reported to Umeng
 * analytics.
 */
package com.selnolor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selnolor.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LoginActivity extends Activity {
    /**
     * Name of the preference file that holds the login; the tests open the same file by this
     * literal name.
     */
    public static final String MyPREFERENCES = "MyPrefs";

    @ViewInject(R.id.username)
    EditText username;

    @ViewInject(R.id.password)
    EditText password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Fills the @ViewInject fields and registers the @Event click handler, so it must run
        // after setContentView has set the layout.
        x.view().inject(this);
    }

    @Event(value = R.id.login, type = View.OnClickListener.class)
    private void onLoginClick(View view) {
        String name = username.getText().toString();
        String pass = password.getText().toString();
        // If either field is empty, the click stops here with a prompt toast and sends no request.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("http://www.selnolor.com/api.php?fun=login");
        params.addQueryStringParameter("username", name);
        params.addQueryStringParameter("password", pass);
        // xUtils delivers these callbacks on the main looper, so the toasts and finish below can
        // touch the UI directly.
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject user = new JSONObject(result);
                    // optString gives an empty string when uid is absent, so a failed login that
                    // carries only msg ends here with the screen still open.
                    if (TextUtils.isEmpty(user.optString("uid"))) {
                        Toast.makeText(getApplicationContext(), user.optString("msg"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SharedPreferences.Editor editor = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).edit();
                    // getString cannot throw here because uid was just found non-empty; username
                    // and nickname fall back to empty strings.
                    editor.putString("uid", user.getString("uid"));
                    editor.putString("username", user.optString("username"));
                    editor.putString("nickname", user.optString("nickname"));
                    // commit writes synchronously, so the account screen that resumes after finish
                    // already sees the new uid.
                    editor.commit();
                    setResult(RESULT_OK);
                    finish();
                } catch (JSONException e) {
                    // A reply that is not JSON is only logged: no toast appears and the screen
                    // stays open.
                    e.printStackTrace();
                }
            }

            // Errors, cancellation and completion are left empty, so a failed request leaves the
            // form as it was and shows no message.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * The caller receives RESULT_CANCELED, and the preferences are left untouched.
     */
    public void back(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng pairs each onResume with the onPause below to time the session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
