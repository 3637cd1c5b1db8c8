/*
 * Tests the diagnostics broadcast end to end. After init and a saved partner app, an ordered
 * ACTION_DIAGNOSTICS broadcast that carries a token makes the receiver upload a report to the
 * backend. The receiver's answer comes back through the ordered broadcast's result code, data and
 * extras. The diagnostics helper waits for its final receiver, so each call sees one complete
 * answer.
 */
package io.privonor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.tracking.UsageCollector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import testsupport.Wait;

public class PrivonorActionReceiverTest extends OfferwallTestBase {

    @Test
    public void uploadsDiagnosticsAndAnswersWithTheReport() throws Exception {
        init();
        // The partner app is saved before the upload so the database tables in the report contain
        // its package name.
        UsageCollector.Utils.savePartnerApps(app, new JSONArray().put(new JSONObject().put("PackageName", "com.partner.game")));
        Object[] answer = diagnostics("token-1");
        JSONObject upload = backend.diagnostics.get(0);
        assertEquals("token-1 sdk-hash", upload.getString("Token") + " " + upload.getString("SDKHash"));
        assertTrue(upload.getJSONObject("DatabaseData").getJSONArray("DBTables").toString().contains("com.partner.game"));
        assertTrue(upload.has("LogData"));
        assertEquals(Activity.RESULT_OK, answer[0]);
        Bundle report = (Bundle) answer[2];
        assertEquals("post_data", report.getString("operation_type"));
        assertEquals(app.getPackageName(), report.getString("package_name"));
        // 36 characters is the length of a UUID in its hyphenated text form.
        assertEquals(36, report.getString("report_id").length());
        // The creation time must lie within one minute of the test's clock.
        assertTrue(Math.abs(report.getLong("creation_time") - System.currentTimeMillis()) < 60000);

        // a refused upload still completes the broadcast, with the time but no report
        answer = diagnostics(null);
        // The count stays at 1, which shows the refused request was not recorded as an upload.
        assertEquals(1, backend.diagnostics.size());
        assertEquals(Activity.RESULT_OK, answer[0]);
        assertTrue(Long.parseLong((String) answer[1]) > 0);
        assertNull(answer[2]);
    }

    /** Sends the diagnostics broadcast and returns its final result code, data and extras. */
    Object[] diagnostics(String token) {
        final List<Object[]> results = new ArrayList<>();
        // setPackage limits delivery to this app. The anonymous receiver is the final result
        // receiver, which runs after all others and reads what they set.
        app.sendOrderedBroadcast(new Intent(PrivonorActionReceiver.ACTION_DIAGNOSTICS).setPackage(app.getPackageName())
                .putExtra("token", token), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // With false, getResultExtras returns null instead of creating an empty
                        // Bundle, which is what lets the refused case assert that no report was
                        // sent.
                        results.add(new Object[]{getResultCode(), getResultData(), getResultExtras(false)});
                    }
                }, null, 0, null, null);
        Wait.until(() -> !results.isEmpty());
        return results.get(0);
    }
}
