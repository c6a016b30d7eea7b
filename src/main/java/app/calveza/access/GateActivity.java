/*
 * Builds the activation screen in code and runs each server exchange through send and show. send
 * locks both buttons, shows a waiting text, and calls Access.request off the main thread with
 * either null or the typed code. The reply or the exception then returns to show on the main
 * thread. show checks, in order, a connection error, an invalid reply, a required update, an ok
 * reply and finally a refusal.
 */
package app.calveza.access;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calveza.R;
import app.calveza.main.PlaylistActivity;
import app.calveza.modern.ModernUi;
import app.calveza.modern.UpdateMessage;
import app.calveza.theme.OrangeTheme;
import app.calveza.ui.AppBaseActivity;

import org.json.JSONObject;

/**
 * The activation screen. It first checks the stored token with the access server, then sends an
 * activation code typed here. Only an ok reply without a required update grants access and opens
 * the home screen; every other answer and every error is shown on the screen.
 */
public class GateActivity extends AppBaseActivity {
    TextView status;
    EditText code;
    Button activate;
    Button retry;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // 24 dp converted to pixels; at a density of 2.0 this is 48 px, used for the outer padding
        // and for the status text's top and bottom.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView subtitle = new TextView(this);
        subtitle.setText("Kích hoạt ứng dụng");
        subtitle.setTextSize(18);
        subtitle.setGravity(Gravity.CENTER);
        root.addView(subtitle);
        // ModernUi.gate puts its progress row here, after the first two children.
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, pad, 0, pad);
        root.addView(status);
        code = new EditText(this);
        code.setHint("Mã kích hoạt");
        code.setSingleLine(true);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        root.addView(code, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        activate = new Button(this);
        activate.setText("Kích hoạt");
        activate.setOnClickListener(v -> {
            // Only surrounding whitespace is removed, so a code made only of blanks counts as
            // empty and is not sent.
            String entered = code.getText().toString().trim();
            if (entered.isEmpty()) status.setText("Vui lòng nhập mã kích hoạt.");
            else send(entered);
        });
        root.addView(activate);
        retry = new Button(this);
        retry.setText("Thử lại");
        // Retry always checks the stored token again and ignores the typed code.
        retry.setOnClickListener(v -> send(null));
        root.addView(retry);
        setContentView(root);
        OrangeTheme.apply(this);
        ModernUi.gate(this);
        // The stored token is checked as soon as the screen opens; this must come after the
        // buttons exist because send disables them.
        send(null);
    }

    /** A null code checks the stored token; otherwise the code is sent for activation. */
    void send(final String entered) {
        // Both buttons stay disabled until show runs, so a second request cannot start while one
        // is in flight.
        activate.setEnabled(false);
        retry.setEnabled(false);
        status.setText(entered == null ? "Đang kiểm tra kích hoạt…" : "Đang gửi mã kích hoạt…");
        ModernUi.loading(this, true);
        new Thread(() -> {
            JSONObject reply = null;
            Exception error = null;
            try { reply = Access.request(this, entered); } catch (Exception e) { error = e; }
            final JSONObject answer = reply;
            final Exception failure = error;
            runOnUiThread(() -> show(entered, answer, failure));
        }).start();
    }

    void show(String entered, JSONObject reply, Exception error) {
        // The reply may arrive after the screen was closed, and then nothing is updated.
        if (isFinishing()) return;
        ModernUi.complete(this);
        activate.setEnabled(true);
        retry.setEnabled(true);
        if (error != null) {
            status.setText("Không thể kết nối máy chủ kích hoạt: " + error.getMessage());
            return;
        }
        if (!Access.protocolValid(reply)) {
            status.setText("Phản hồi máy chủ không hợp lệ. Vui lòng thử lại.");
            return;
        }
        // An update requirement wins over ok, so a reply with both set to true still denies
        // access.
        if (reply.optBoolean("updateRequired")) {
            Access.deny();
            status.setText("Cần cập nhật ứng dụng để tiếp tục. " + UpdateMessage.current(this, reply));
            return;
        }
        if (reply.optBoolean("ok")) {
            try {
                // If grant throws, its message is shown and the home screen is not opened.
                Access.grant(this, reply);
            } catch (Exception e) {
                status.setText(e.getMessage());
                return;
            }
            Intent intent = new Intent(this, PlaylistActivity.class);
            // Clearing the task removes this screen and everything below it, so going back from
            // the home screen does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        Access.deny();
        // The refusal text depends on whether the server wants activation and whether this attempt
        // was a token check (null) or a typed code.
        if (!reply.optBoolean("activationRequired")) status.setText("Máy chủ từ chối truy cập. Vui lòng thử lại sau.");
        else if (entered == null) status.setText("Thiết bị chưa được kích hoạt. Vui lòng nhập mã kích hoạt.");
        else status.setText("Mã kích hoạt \"" + entered + "\" không được chấp nhận: máy chủ yêu cầu kích hoạt.");
    }
}
