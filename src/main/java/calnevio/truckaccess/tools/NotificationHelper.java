/*
 * Builds and posts status-bar notifications for five type codes, each with its own texts, icon and
 * tap target. The type code is also the notification id and the base of the pending-intent request
 * code, so posting a type again replaces its earlier notification. Planning and message
 * notifications also set "YES" flags in PreferenceStore. cancelNotification clears only the
 * planning flag, and refreshPlanningNotification reposts the planning notification only while that
 * flag is still "YES".
 */
package calnevio.truckaccess.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.activities.Accueil;
import calnevio.truckaccess.activities.ChatActivity;
import calnevio.truckaccess.activities.Planning;
import calnevio.truckaccess.update.AppVersion;

/**
 * Génération et affichage des notifications
 */
public final class NotificationHelper {

    /**
     * Afficher une notification quelconque
     * @param type un entier déterminant le type de notification, afin d'associer une information complémentaire le paramètre optionel peut être rempli
     */
    public static void showNotification(int type) {
        // Passes info 0, which for type 3 selects the successful-authentication texts.
        showNotification(type, 0, null);
    }

    /**
     * Afficher une notification avec une information complémentaire
     * @param type Type de notification à afficher
     * @param info Information complémentaire déterminant un état à afficher, facultatif
     * @param url_page inutilisé, facultatif
     */
    public static void showNotification(int type, int info, String url_page) {
        Context mContext = TruckAccessMobileApplication.getAppContext();
        Intent targetIntent = null;

        // The channel id "NOTIF" must match the channel created further down; on Android O and
        // later a notification posted to a channel that does not exist is not shown.
        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(TruckAccessMobileApplication.getAppContext(), "NOTIF");
        builder.setAutoCancel(true);
        builder.setColor(ContextCompat.getColor(TruckAccessMobileApplication.getAppContext(), R.color.primary));
        builder.setPriority(1);
        builder.setDefaults(5);
        builder.setCategory("status");
        // A random group key on each call keeps this notification out of any group formed by
        // earlier ones, so they are not bundled together.
        builder.setGroup(Double.toString(Math.random()));

        // A type outside 1 to 5 matches no case and leaves targetIntent null, so nothing is
        // posted.
        switch(type) {
            case 1:
                builder.setTicker((CharSequence) mContext.getString(R.string.notification_planning_ticker));
                builder.setSmallIcon(R.drawable.notifications_actualiser_blanc);
                builder.setContentTitle((CharSequence) mContext.getString(R.string.notification_planning_title));
                builder.setContentText((CharSequence) mContext.getString(R.string.notification_planning_body));
                targetIntent = new Intent(mContext, Planning.class);

                // Notification spécifique qui reste à afficher, tant qu'elle n'a pas été ouverte
                PreferenceStore.putSetting(null, PreferenceStore.STRING, "IS_MAJ_PLANNING", "YES");
                break;

            case 2:
                builder.setTicker((CharSequence) mContext.getString(R.string.notification_message_ticker));
                builder.setSmallIcon(R.drawable.notifications_enveloppe_blanc);
                builder.setContentTitle((CharSequence) mContext.getString(R.string.notification_message_title));
                builder.setContentText((CharSequence) mContext.getString(R.string.notification_message_body));
                targetIntent = new Intent(mContext, ChatActivity.class);

                PreferenceStore.putSetting(null, PreferenceStore.STRING, "IS_MAJ_MESSAGES", "YES");
                break;

            case 3:
                // Info 0 selects the success texts and 2 the disabled texts; any other value, such
                // as 1, selects the failure texts. All three share the same icon and home-screen
                // target.
                if(info == 0) {
                    builder.setTicker((CharSequence) mContext.getString(R.string.notification_auth_ok_ticker));
                    builder.setContentTitle((CharSequence) mContext.getString(R.string.notification_auth_ok_title));
                    builder.setContentText((CharSequence) mContext.getString(R.string.notification_auth_ok_body));
                } else if(info == 2) {
                    builder.setTicker((CharSequence) mContext.getString(R.string.notification_auth_disabled_ticker));
                    builder.setContentTitle((CharSequence) mContext.getString(R.string.notification_auth_disabled_title));
                    builder.setContentText((CharSequence) mContext.getString(R.string.notification_auth_disabled_body));
                }
                else {
                    builder.setTicker((CharSequence) mContext.getString(R.string.notification_auth_nok_ticker));
                    builder.setContentTitle((CharSequence) mContext.getString(R.string.notification_auth_nok_title));
                    builder.setContentText((CharSequence) mContext.getString(R.string.notification_auth_nok_body));
                }
                builder.setSmallIcon(R.drawable.notifications_user);
                targetIntent = new Intent(mContext, Accueil.class);
                break;
            case 4:
                builder.setTicker((CharSequence) mContext.getString(R.string.notification_gps_ticker));
                builder.setSmallIcon(R.drawable.notifications_activation_gps_blanc);
                builder.setContentTitle((CharSequence) mContext.getString(R.string.notification_gps_title));
                builder.setContentText((CharSequence) mContext.getString(R.string.notification_gps_body));
                // Opens the system location settings screen rather than an activity of the app.
                targetIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;
            case 5:
                builder.setTicker((CharSequence) mContext.getString(R.string.notification_application_maj_ticker));
                builder.setSmallIcon(R.drawable.baseline_new_releases_white_24);
                builder.setContentTitle((CharSequence) mContext.getString(R.string.notification_application_maj_title));
                builder.setContentText((CharSequence) mContext.getString(R.string.notification_application_maj_body));
                // An ongoing notification cannot be swiped away, so it stays until
                // cancelNotification(5) runs or a repost replaces it.
                builder.setOngoing(true);
                // If this returns null, the null check after the switch skips posting altogether.
                targetIntent = AppVersion.getUpdateIntent();
                break;
        }

        if(targetIntent != null) {
            // With clear-top, an already running instance of the target activity is brought
            // forward and the activities above it are closed, instead of a copy being stacked.
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code type * 200 gives each type its own pending intent, for example 200 for
            // planning and 1000 for update. Cancel-current discards any earlier intent with the
            // same code, so the new one is used.
            PendingIntent contentIntent = PendingIntent.getActivity(TruckAccessMobileApplication.getAppContext(), type * 200, targetIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationManager notificationManager = (NotificationManager) (TruckAccessMobileApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));

            // Notification channels exist only from Android O; on older versions the builder's own
            // settings apply.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The channel is created only once. An existing channel keeps the properties it
                // was first created with, so changing these values later has no effect where the
                // channel already exists.
                if (notificationManager.getNotificationChannel("NOTIF") == null) {
                    // Propriétés du canal de notification
                    NotificationChannel channel = new NotificationChannel(
                            "NOTIF", "TruckAccess Notifications", NotificationManager.IMPORTANCE_HIGH);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    notificationManager.createNotificationChannel(channel);
                }
            }

            // The id is the type, so a second planning notification replaces the first instead of
            // adding another.
            notificationManager.notify(type, builder.setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).build());
        }
    }

    /**
     * Annulation d'une notification, pour le planning efface aussi le flag associé
     * @param type Type de notification à cacher
     */
    public static void cancelNotification(int type) {
        NotificationManager notificationManager = (NotificationManager)
                (TruckAccessMobileApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));

        // Only the planning type has its flag cleared here; the messages flag set by type 2 is
        // left untouched.
        switch(type) {
            case 1:
                PreferenceStore.putSetting(null, PreferenceStore.STRING, "IS_MAJ_PLANNING", "");
                break;
        }

        notificationManager.cancel(type);
    }

    /**
     * Réaffiche la notification du planning uniquement si son flag vaut "YES"
     * @param type doit être une notification du planning
     */
    public static void refreshPlanningNotification(int type) {
        NotificationManager notificationManager = (NotificationManager)
                (TruckAccessMobileApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));

        // Reposts only when type is 1 and the planning flag is still "YES", meaning a planning
        // notification was shown and not cancelled since. Any other type does nothing.
        if(type == 1 && "YES".equals(PreferenceStore.getSetting(null, PreferenceStore.STRING, "IS_MAJ_PLANNING"))) {
            notificationManager.cancel(type);
            // Cancelling and then reposting renews the notification's timestamp, and
            // showNotification(1) writes the flag "YES" again.
            showNotification(1);
        }
    }
}
