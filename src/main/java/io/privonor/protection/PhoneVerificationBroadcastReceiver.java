/*
 * Turns the SMS retriever's broadcast into one of three outcomes. A timeout goes to the hint
 * listener's onSmsTimeout, and a message without a usable code goes to its onCannotExtractCode.
 * Otherwise the extracted code goes to ProtectionManager.verifyPhoneCode along with the stored
 * callback. The listener and callback live in static fields, so they must be set before the
 * broadcast arrives, and the last setter wins for every instance.
 */
package io.privonor.protection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import privonor.sdk.client.ProtectionManager;
import privonor.sdk.client.SmsVerificationHelper;

/**
 * Takes the verification code out of an SMS_RETRIEVED broadcast (extras: the retriever's Status
 * and the message text) and verifies it through ProtectionManager.verifyPhoneCode. A timeout or a
 * message without a code goes to the hint listener. Listener and callback are shared by all
 * instances.
 */
public class PhoneVerificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * The action and extra keys of the SMS retriever broadcast; onReceive compares the action and
     * reads both extras with them.
     */
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    /**
     * Status code the retriever sends when no message arrived in time.
     */
    public static final int STATUS_TIMEOUT = 15;
    /**
     * The code: the first group of 4 to 8 digits standing alone.
     */
    public static final Pattern CODE = Pattern.compile("\\b(\\d{4,8})\\b");

    /**
     * Either may be null. onReceive checks the listener before each call but hands the callback to
     * verifyPhoneCode as it is.
     */
    public static SmsVerificationHelper.HintListener hintListener;
    public static ProtectionManager.PhoneVerifyCallback verifyCallback;

    public static void setHintListener(SmsVerificationHelper.HintListener listener) {
        hintListener = listener;
    }

    public static void setVerifyCallback(ProtectionManager.PhoneVerifyCallback callback) {
        verifyCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions and a broadcast without extras are ignored, so neither a hint nor a
        // verification follows.
        if (!SMS_RETRIEVED_ACTION.equals(intent.getAction()) || intent.getExtras() == null) {
            return;
        }
        Status status = intent.getExtras().getParcelable(EXTRA_STATUS);
        // A missing status is not taken as a timeout; the message is still read.
        if (status != null && status.getStatusCode() == STATUS_TIMEOUT) {
            if (hintListener != null) {
                hintListener.onSmsTimeout();
            }
            return;
        }
        String message = intent.getExtras().getString(EXTRA_SMS_MESSAGE);
        // A null message becomes an empty string, which never matches, so it ends in
        // onCannotExtractCode. For example, "Your code is 123456." yields 123456, "12-34" has no
        // group of four digits and fails, and a lone nine-digit number matches nowhere because \b
        // cannot fall inside it.
        Matcher matcher = CODE.matcher(message == null ? "" : message);
        if (!matcher.find()) {
            if (hintListener != null) {
                hintListener.onCannotExtractCode();
            }
            return;
        }
        // Only the first match is used, and group(1) holds just its digits.
        ProtectionManager.verifyPhoneCode(context, matcher.group(1), verifyCallback);
    }
}
