/*
 * Watches incoming SMS for provisioning messages that carry encrypted login data, and uses them to
 * set the server mode, server URL and credentials and start an authentication. onReceive joins
 * multipart messages per sender, and handleMessage recognises the two prefixes, decrypts the rest
 * with AesDecryptor, splits it on '|' and passes the fields to AuthTask. The AuthTask listener
 * shows notification 3 with 0, 1 or 2 as second argument. Any failure along the way ends in the
 * same notification as a failed authentication.
 */
package calnevio.truckaccess.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.tools.AesDecryptor;
import calnevio.truckaccess.tools.AuthTask;
import calnevio.truckaccess.tools.DbSchema;
import calnevio.truckaccess.tools.NotificationHelper;
import calnevio.truckaccess.tools.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras carry no PDUs and are ignored.
        if (intent.getExtras() == null)
            return;

        SmsMessage[] smsMessageArr = getMessages(intent);
        if (smsMessageArr == null)
            return;

        // Parts are concatenated in arrival order per originating address, so a long message split
        // over several PDUs is handled as one body.
        Map<String, StringBuilder> smsContents = new HashMap<>();
        for (SmsMessage sm : smsMessageArr) {
            if (sm != null) {
                String from = sm.getDisplayOriginatingAddress();
                StringBuilder sb;
                if (!smsContents.containsKey(from)) {
                    sb = new StringBuilder();
                    smsContents.put(from, sb);
                }
                else {
                    sb = smsContents.get(from);
                }
                if (sb != null) {
                    sb.append(sm.getDisplayMessageBody());
                }
            }
        }

        // Each sender's full text is checked once; bodies without a known prefix are ignored.
        for (Map.Entry<String, StringBuilder> smsContent : smsContents.entrySet()) {
            String body = smsContent.getValue().toString();
            handleMessage(context, body);
        }
    }

    private void handleMessage(Context context, String body) {
        if (body.startsWith("[TruckAccessAuth]") || body.startsWith("<TruckAccessAuth>")) {
            // Stops the ordered broadcast so lower-priority receivers do not get this message.
            abortBroadcast();
            // Both prefix forms have the same length, so one substring call strips either of them.
            String authString = body.substring("[TruckAccessAuth]".length());
            try {
                AesDecryptor decryptor = new AesDecryptor();
                byte[] pwd = decryptor.decrypt(authString);
                final String message = new String(pwd, "UTF-8").trim();
                String[] parts = message.split("\\|");
                // The decrypted text must split into exactly five fields: mode, client name,
                // client password, user name, user password; any other count is thrown and
                // reported through the catch below.
                if (parts.length == 5) {
                    String prodDev = parts[0];
                    String clientName = parts[1];
                    String clientPass = parts[2];
                    String userName = parts[3];
                    String userPass = parts[4];

                    PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "MODE_PROD_DEV", prodDev);
                    // The mode also indexes DbSchema.SERVER_URLS, so a non-numeric or out-of-range
                    // value throws and ends in the failure notification, after MODE_PROD_DEV has
                    // already been stored.
                    PreferenceStore.putSetting(null, PreferenceStore.STRING, "SRV_URL", DbSchema.SERVER_URLS[Integer.valueOf(prodDev)]);

                    AuthTask at = new AuthTask();
                    at.setListener(new AuthTask.AuthListener() {
                        @Override
                        public void onResult(AuthTask.AuthStatus status) {
                            if (status == AuthTask.AuthStatus.Success) {
                                NotificationHelper.showNotification(3, 0, null);
                            } else if (status == AuthTask.AuthStatus.Disabled) {
                                NotificationHelper.showNotification(3, 2, null);
                            } else {
                                NotificationHelper.showNotification(3, 1, null);
                            }
                        }
                    });
                    at.authenticate(context, clientName, clientPass, userName, userPass);
                } else {
                    throw new Exception("AuthString has " + parts.length + " part(s) instead of 5");
                }
            } catch (Exception e) {
                // Decryption, decoding and parsing errors all end here with notification (3, 1).
                e.printStackTrace();
                NotificationHelper.showNotification(3, 1, null);
            }
        }
        else if (body.startsWith("[TruckAccessAuth2]") || body.startsWith("<TruckAccessAuth2>")) {
            abortBroadcast();
            String authString = body.substring("[TruckAccessAuth2]".length());
            try {
                AesDecryptor decryptor = new AesDecryptor();
                byte[] pwd = decryptor.decrypt(authString);
                final String message = new String(pwd, "UTF-8").trim();
                String[] parts = message.split("\\|");
                // This form carries six fields, with the server URL second; the URL is stored as
                // given instead of being taken from SERVER_URLS.
                if (parts.length == 6) {
                    String prodDev = parts[0];
                    String srvURL = parts[1];
                    String clientName = parts[2];
                    String clientPass = parts[3];
                    String userName = parts[4];
                    String userPass = parts[5];

                    PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "MODE_PROD_DEV", prodDev);
                    PreferenceStore.putSetting(null, PreferenceStore.STRING, "SRV_URL", srvURL);

                    AuthTask at = new AuthTask();
                    at.setListener(new AuthTask.AuthListener() {
                        @Override
                        public void onResult(AuthTask.AuthStatus status) {
                            if (status == AuthTask.AuthStatus.Success) {
                                // Only this form keeps the whole received body, prefix included,
                                // under PREFCODE_USER_AUTH_STRING, and only after a successful
                                // authentication.
                                PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "PREFCODE_USER_AUTH_STRING", body);
                                NotificationHelper.showNotification(3, 0, null);
                            } else if (status == AuthTask.AuthStatus.Disabled) {
                                NotificationHelper.showNotification(3, 2, null);
                            } else {
                                NotificationHelper.showNotification(3, 1, null);
                            }
                        }
                    });
                    at.authenticate(context, clientName, clientPass, userName, userPass);
                } else {
                    throw new Exception("AuthString2 has " + parts.length + " part(s) instead of 6");
                }
            } catch (Exception e) {
                e.printStackTrace();
                NotificationHelper.showNotification(3, 1, null);
            }
        }
    }

    /**
     * From API 19 the platform helper parses the PDUs; before that they are read from the pdus
     * extra, and a missing or mistyped extra yields null, which onReceive treats as no messages.
     */
    private static SmsMessage[] getMessages(Intent intent) {
        SmsMessage[] msgs;
        if (Build.VERSION.SDK_INT >= 19) { // KITKAT
            msgs=Telephony.Sms.Intents.getMessagesFromIntent(intent);
        }
        else {
            Object pdus[];
            try {
                pdus=(Object[]) intent.getSerializableExtra("pdus");
            } catch (ClassCastException cce) {
                return null;
            }
            if (pdus == null){
                return null;
            }
            msgs=new SmsMessage[pdus.length];
            for(int i=0; i<msgs.length; i++){
                msgs[i]=SmsMessage.createFromPdu((byte[])pdus[i]);
            }
        }
        return msgs;
    }
}
