package com.velravo.clubahorrovip.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.PrincipalActivity;
import com.velravo.clubahorrovip.R;
import com.velravo.clubahorrovip.config.ConstantsConfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class NotificationDialogTool {
	
	// Constantes.
	public final static String TAG = "NotificationTool";
	/**
	 * Extra key put on every notification intent with value 1, so the opened activity can tell the
	 * launch came from here.
	 */
	public final static String NOTIFICATION_FLAG = "ToolBox-Notification-Flag";
	
	// Random para número de ID de las notificaciones.
	private static Random random;
	
	// Tip para el tipo de barra de progreso.
	public enum NOTIFICATION_PROGRESSBAR_STYLE {
		NONE,
		DETERMINATE,
		INDETERMINATE
	};
	public enum NOTIFICATION_STYLE {
		NORMAL_STYLE,										// Notificación normal.
		EXPANDABLE_BIG_TEXT_STYLE,							// Notificación expandible texto largo.
		EXPANDABLE_BIG_PICTURE_STYLE,						// Notificación expandible imagen grande.
		EXPANDABLE_INBOX_STYLE,								// Notificación expandible mensaje-cuadro.
		CUSTOM_STYLE										// Notificación expandible personalizada. Se proporciona así el RemoteView.
	};
	/**
	 * Numbers match NotificationCompat's PRIORITY_MIN (-2) through PRIORITY_MAX (2) and are passed
	 * to setPriority unchanged.
	 */
	public enum NOTIFICATION_PRIORITY {
		DEFAULT(0),
		MIN(-2),
		LOW(-1),
		HIGH(1),
		MAX(2);

	    private final int number;

	    NOTIFICATION_PRIORITY(int number) {
	        this.number = number;
	    }
	    
	    public int getNumber() { return number; }

	}
	/**
	 * Numbers match NotificationCompat's VISIBILITY_PUBLIC (1), PRIVATE (0) and SECRET (-1).
	 */
	public enum NOTIFICATION_LOCK_SCREEN_PRIVACY {
		PUBLIC(1),
		PRIVATE(0),
		SECRET(-1);

	    private final int number;

	    NOTIFICATION_LOCK_SCREEN_PRIVACY(int number) {
	        this.number = number;
	    }
	    
	    public int getNumber() { return number; }
	}
	
	/**
	 * Creates android a notification with the specified information.
	 * @param context Application context.
	 * @param notTitle Notification title.
	 * @param notMessage Notification message.
	 */
	public static void generateSimpleNotification(Context context, Integer idNotification, String notTitle, String notMessage, Integer iconResourceID, Bundle extraData) {
		// The title gets the app name prefixed: app "Club" and title "Oferta" give "Club Oferta",
		// and a null title gives just the app name. Without an id,
		// ConstantsConfig.INTERNAL_NOTIFICATION_ID is used, so such notifications replace each
		// other.
		NotificationDialogTool.generateSystemNotification(context, NOTIFICATION_STYLE.EXPANDABLE_BIG_TEXT_STYLE, NOTIFICATION_PRIORITY.DEFAULT, true, true, null, null, Tools.application_nameInfo(context, context.getPackageName()) + (notTitle != null ? " " + notTitle : ""), notMessage, null, null, null, null, notMessage, null, null, null, iconResourceID != null ? String.valueOf(iconResourceID) : String.valueOf(R.mipmap.ic_launcher), null, true, extraData, (idNotification != null ? idNotification : ConstantsConfig.INTERNAL_NOTIFICATION_ID), null);
	}
	/**
	 * Creates android a notification with the specified information. Used internally in the application so is hardcoded.
	 * @param context Application context.
	 * @param notStyle Type of notification style.
	 * @param notPriority Android priority.
	 * @param groupNotifications True to notification group bhaviour (notification adding/removing in same notification object).
	 * @param notSound True to add notification sound.
	 * @param notSoundRawId Used for custom notification sound.
	 * @param notAction Action to perform when clicked.
	 * @param notTitle Notification title.
	 * @param notMessage Notification message.
	 * @param notTicker Ticker text for the notification.
	 * @param notContentInfo Middle-right text for content.
	 * @param lockScreenPrivacy Android OS lock screen privacy option, can be (PRIVATE, PUBLIC, SECRET).
	 * @param notBigStyleTitle Title for the expanded notification.
	 * @param notBigStyleContent Content for the expanded notification.
	 * @param notBigStyleImage Big image in some type of notifications.
	 * @param notBigStyleInboxContent Content for inbox style notifications.
	 * @param notBigStyleInboxLineSeparator Separator used to split the inbox content in lines.
	 * @param notBigStyleLargeIcon Large TOP_LEFT icon for the notification.
	 * @param notBigStyleSummary Summary text for the expanded notification.
	 * @param wakeUp True to wake up android phone.
	 * @param extras Extra data added to the notification intent.
	 * @param notificationId Notification ID to create notification or update existing one for the specific ID.
	 * @param actions Here you can specify action buttons for the notification. OverAll they must be static actions, not runnables or tasks to perform. 
	 * It can specify the ACTION and TITLE. It has not top limit for actions adding.
	 */
	@SuppressWarnings("ConstantConditions")
	public static void generateSystemNotification(Context context, NOTIFICATION_STYLE notStyle, NOTIFICATION_PRIORITY notPriority, boolean groupNotifications, boolean notSound, Integer notSoundRawId, String notAction,String notTitle, String notMessage, String notTicker, String notContentInfo, NOTIFICATION_LOCK_SCREEN_PRIVACY lockScreenPrivacy, String notBigStyleTitle, String notBigStyleContent, String notBigStyleImage, String notBigStyleInboxContent, String notBigStyleInboxLineSeparator, String notBigStyleLargeIcon, String notBigStyleSummary, boolean wakeUp, Bundle extras, Integer notificationId, List<NotificationCompat.Action> actions) {
        try {
            // Si no se especifica estilo de notificación, se crea uno por defecto de notificación normal.
            if (notStyle == null) notStyle = NOTIFICATION_STYLE.NORMAL_STYLE;
            if (notAction == null) notAction = "INTERNAL_NOTIFICATION";
            if (lockScreenPrivacy == null) lockScreenPrivacy = NOTIFICATION_LOCK_SCREEN_PRIVACY.PRIVATE;
            // Filtrado entre modificar notificación existente o no.
            if (notificationId == null) {
                // With no id, action buttons are dropped, and the caller's list is emptied in
                // place. A list passed in is therefore empty after the call.
                if (actions != null) actions.clear();
                actions = null;
            }
            // Si se van a agrupar notificaciones, se especifica la clave de agrupamiento.
            // Si no, se fuerza no agrupar notificaciones ya que esto es necesario para crear nuevas notificaciones.
            String groupKey = null; boolean multipleNotifications = true;
            // Grouping makes notification_create get multipleNot false. With no explicit id the id
            // is then 0, so each grouped notification replaces the previous one. Without grouping
            // and with no id, every call gets a random id and stays separate.
            if (groupNotifications) {
                groupKey = "AppInternalNotification";
                multipleNotifications = false;
            }
            // Creación del objeto NotificationChannel para la creación de notificaciones forzado por Android 26+.
            NotificationChannel notificationChannel = NotificationDialogTool.application_notificationChannelCreate(context, null, null, null, null, null);
            // Below Android 26 this is null, and notification_create only reads it on 26+.
            String notificationChannelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel != null ? notificationChannel.getId() : null);
            // Creación de la notificación.
            // forceSound is false on this path, so the ringer mode is never changed from here. The
            // color and target activity are fixed.
            NotificationDialogTool.notification_create(context, notSound, notSoundRawId, false, multipleNotifications, groupKey, notAction, notTitle, notMessage, notTicker, notContentInfo, notBigStyleTitle, notBigStyleContent, notBigStyleSummary, notBigStyleImage, notBigStyleInboxContent, notBigStyleInboxLineSeparator, "#000000", PrincipalActivity.class, extras, wakeUp, notPriority, notStyle, lockScreenPrivacy, notBigStyleLargeIcon, null, notificationId, null, actions, notificationChannelId);
        } catch(Exception e) {
            Log.e("voyalgrupo", "Notification could not be created [" + e.getMessage() + "].", e);
        }
	}
	/**
	 * Creates a new android notification.
	 * Already include a way to generate a custom id for the notification.
	 * @param context application context
	 * @param notSound notification sound
	 * @param notSoundRawId notification sound accesible with context.getresources().getidentifier()
	 * @param forceSound force sound even when the android sound is mode.silent
	 * @param multipleNot true to create one notificaton per alarm even if multiples alarms, false otherwise (alarms notifications will be replaced), uses groupkey to differeciate notifications
	 * @param groupMultipleNotKey used to distinguish between notifications when they are the same object, just in multimple notifications enabled
	 * @param notAction action to show alarm
	 * @param notTitle notification title
	 * @param notMessage notification message
	 * @param notTicker notification ticker
	 * @param notContentInfo notification content info (center top of notification)
	 * @param bigContentTitle big content style title
	 * @param bigContentText big content style content text
	 * @param bigContentSummary big content style summary text
	 * @param bigContentImage big content style uri/url to find image
	 * @param bigStyleInboxContent big inbox content
	 * @param bigStyleInboxSeparator used to create inbox lines
	 * @param notBackgroundColor background color
	 * @param notClazz class to open when clicked notification
	 * @param extras extra data
	 * @param wakeUp true to wake up phone
	 * @param notPriority android notification priority level (maximum, high, default, etc)
	 * @param notStyle android notification type
	 * @param notVisibility notification visibility in lock screen
	 * @param largeIconResource large icon for the notification
	 * @param contentView when CUSTOM_STYLE, content view to set.
	 * @param notifyID external notification id, used to replace notification cancel.
	 * @param progressBarFinishText text the progressbar notification will autofinish with, colud be null to not let it autofinish.
	 * @param actions buttons to show that user can clic.
	 * @param notificationChannelId notification channel to use in android 26+.
	 */
    public static void notification_create(Context context, boolean notSound, Integer notSoundRawId, boolean forceSound, boolean multipleNot, String groupMultipleNotKey, String notAction, String notTitle, String notMessage, String notTicker, String notContentInfo, String bigContentTitle, String bigContentText, String bigContentSummary, String bigContentImage, String bigStyleInboxContent, String bigStyleInboxSeparator, String notBackgroundColor, Class<?> notClazz, Bundle extras, boolean wakeUp, NOTIFICATION_PRIORITY notPriority, NOTIFICATION_STYLE notStyle, NOTIFICATION_LOCK_SCREEN_PRIVACY notVisibility, String largeIconResource, RemoteViews contentView, Integer notifyID, String progressBarFinishText, List<NotificationCompat.Action> actions, String notificationChannelId) {
        try {
            // Creación del intent a ejecutar cuando se pulse sobre la notificación, apuntando a la activity que se desee.
            Intent intent = new Intent(context, notClazz);
            // The action is the class name plus "." plus notAction. Intents with different actions
            // are not equal under filterEquals, so their PendingIntents are not merged. notClazz
            // must be non-null or this throws, and the outer catch only logs.
            intent.setAction(notClazz.getName() + "." + notAction);
            if (extras == null) extras = new Bundle();

            // Añadir el flag para que las notificaciones en la activity principal se filtre desde esta herramienta.
            extras.putInt(NOTIFICATION_FLAG, 1);
            // putExtras copies the bundle's current contents, so keys merged into extras later
            // only reach the intent through the second putExtras below.
            intent.putExtras(extras);

            // Se copian al intent los extras de las acciones que no estén ya presentes.
            if (actions != null && actions.size() > 0) {
                for (NotificationCompat.Action action : actions) {
                    for (String key : action.getExtras().keySet()) {

                        Object actionValue = action.getExtras().get(key);
                        // Check order matters here: String must come before CharSequence and
                        // Serializable, and boxed numbers before Serializable, or they would be
                        // stored with the wrong Bundle type. A key already in extras is never
                        // overwritten, so caller extras win over action extras. A value matching
                        // none of these types is dropped.
                        if (actionValue instanceof String) {
                            if (!extras.containsKey(key)) extras.putString(key, (String) actionValue);
                        } else if (actionValue instanceof Integer) {
                            if (!extras.containsKey(key)) extras.putInt(key, (Integer) actionValue);
                        } else if (actionValue instanceof Boolean) {
                            if (!extras.containsKey(key)) extras.putBoolean(key, (Boolean) actionValue);
                        } else if (actionValue instanceof Character) {
                            if (!extras.containsKey(key)) extras.putChar(key, (Character) actionValue);
                        } else if (actionValue instanceof CharSequence) {
                            if (!extras.containsKey(key)) extras.putCharSequence(key, (CharSequence) actionValue);
                        } else if (actionValue instanceof Double) {
                            if (!extras.containsKey(key)) extras.putDouble(key, (Double) actionValue);
                        } else if (actionValue instanceof Float) {
                            if (!extras.containsKey(key)) extras.putFloat(key, (Float) actionValue);
                        } else if (actionValue instanceof Long) {
                            if (!extras.containsKey(key)) extras.putLong(key, (Long) actionValue);
                        } else if (actionValue instanceof Serializable) {
                            if (!extras.containsKey(key)) extras.putSerializable(key, (Serializable) actionValue);
                        } else if (actionValue instanceof Parcelable) {
                            if (!extras.containsKey(key)) extras.putParcelable(key, (Parcelable) actionValue);
                        } else if (actionValue instanceof Byte) {
                            if (!extras.containsKey(key)) extras.putByte(key, (Byte) actionValue);
                        } else if (actionValue instanceof String[]) {
                            if (!extras.containsKey(key)) extras.putStringArray(key, (String[]) actionValue);
                        } else if (actionValue instanceof byte[]) {
                            if (!extras.containsKey(key)) extras.putByteArray(key, (byte[]) actionValue);
                        }
                    }
                }
                intent.putExtras(extras);
            }

            // CLEAR_TOP with SINGLE_TOP finishes activities above an existing instance of the
            // target. That instance then gets onNewIntent instead of being recreated.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(notClazz);
            stackBuilder.addNextIntent(intent);

            // ID de la notificación: el especificado, uno derivado de la clave de grupo o uno aleatorio.
            int notifyId = 0;
            // Id rule: an explicit id wins. Otherwise, with multipleNot and a non-empty key, the
            // key's hashCode is used, so the same key always replaces the same notification. With
            // multipleNot and no key, a random id is used. Without multipleNot, the id is 0.
            if (notifyID != null) {
                notifyId = notifyID;
            } else {
                if (multipleNot) {
                    if (groupMultipleNotKey == null || groupMultipleNotKey.length() <= 0) {
                        // Número aleatorio con alto margen para notificación múltiple.
                        if (random == null) random = new Random();
                        // Any int, negative included, is a valid notification id. A repeated value
                        // replaces whatever notification already has it.
                        notifyId = random.nextInt();
                    } else {
                        notifyId = groupMultipleNotKey.hashCode();
                    }
                }
            }
            // The request code equals the notification id, so notifications with different ids
            // keep separate PendingIntents. FLAG_UPDATE_CURRENT swaps in the new extras when the
            // same code and action meet again.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Construcción de la notificación.
            int application_icon = NotificationDialogTool.notification_getApplicationIcon(context);
            long time_notification = System.currentTimeMillis();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setWhen(time_notification);
            builder.setSmallIcon(application_icon);
            // Only strings starting with "#" are parsed. A malformed value such as "#12" makes
            // parseColor throw, and the outer catch then drops the whole notification.
            if(notBackgroundColor != null && notBackgroundColor.length() > 0 && notBackgroundColor.startsWith("#")) builder.setColor(Color.parseColor(notBackgroundColor));
            builder.setAutoCancel(true);

            if(notTicker != null) builder.setTicker(notTicker);
            if(notContentInfo != null) builder.setContentInfo(notContentInfo);
            // The enum numbers are passed straight to the builder.
            if(notVisibility != null) builder.setVisibility(notVisibility.getNumber());

            if (notPriority != null) {
                builder.setPriority(notPriority.getNumber());
            } else {
                builder.setPriority(NOTIFICATION_PRIORITY.DEFAULT.getNumber());
            }
            // Acciones especificadas por parámetro.
            if (actions != null && actions.size() > 0) {
                for (NotificationCompat.Action action : actions) {
                    builder.addAction(action);
                }
            }
            builder.setContentIntent(resultPendingIntent);

            // The default sound is set even when notSound is false; notSound only selects the
            // custom raw resource. On Android 26+ the channel's sound is used instead of the
            // builder's.
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            if (notSound && notSoundRawId != null && notSoundRawId > 0) {
                try {
                    builder.setSound(Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + notSoundRawId));
                } catch (Exception e) {
                    // No lanzar excepción si el sonido no lo puede reproducir.
                    if (AppConfig.LOG_ENABLE) Log.w(TAG, "Custom sound " + notSoundRawId + "could not be found. Using default.");
                }
            }
            // Estilo expandible de la notificación.
            String bigStyleTitle = (bigContentTitle != null ? bigContentTitle : notTitle);
            String bigStyleSummary = (bigContentSummary != null ? bigContentSummary : notMessage);
            builder.setContentTitle(notTitle);
            // The text is read as HTML, so "<b>" renders bold and "&amp;" shows as "&". A null
            // message becomes empty text.
            builder.setContentText(Html.fromHtml(notMessage != null ? notMessage : ""));
            if (notStyle == NOTIFICATION_STYLE.CUSTOM_STYLE) {
                if (contentView != null) builder.setContent(contentView);
            } else if (notStyle == NOTIFICATION_STYLE.EXPANDABLE_BIG_PICTURE_STYLE) {
            } else if (notStyle == NOTIFICATION_STYLE.EXPANDABLE_BIG_TEXT_STYLE) {
                String smallContent = (notMessage != null ? notMessage : "");
                // Empty big text falls back to notMessage.
                String bigContent = (bigContentText != null && bigContentText.length() > 0 ? bigContentText : notMessage);
                builder.setStyle(
                                        new NotificationCompat.BigTextStyle()
                                        .setBigContentTitle(bigStyleTitle)
                                        .setSummaryText(bigStyleSummary)
                                        .bigText(Html.fromHtml(bigContent))
                );
                // The collapsed line shows the plain message, not the big content.
                builder.setContentText(Html.fromHtml(smallContent));

            } else if (notStyle == NOTIFICATION_STYLE.EXPANDABLE_INBOX_STYLE) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(bigStyleTitle);
                inboxStyle.setSummaryText(bigStyleSummary);
                int number_lines = 0;
                // Contenido de la notificación.
                if (bigStyleInboxSeparator != null && bigStyleInboxContent != null && bigStyleInboxContent.length() > 0) {
                    // split takes a regex, so separators like "|" or "." need escaping, e.g.
                    // "\\|". Trailing empty parts are dropped, so "a;b;" with ";" gives 2 lines.
                    String[] inbox_lines = bigStyleInboxContent.split(bigStyleInboxSeparator);
                    number_lines = inbox_lines.length;
                    for (String line : inbox_lines) {
                        inboxStyle.addLine(Html.fromHtml(line));
                    }
                } else {
                    // With no separator or no content, the inbox shows notMessage as a single line
                    // and the count is 1.
                    inboxStyle.addLine(notMessage);
                    number_lines++;
                }
                // Indicar el número de líneas reales para Android.
                builder.setStyle(inboxStyle);
                // The badge number is the real line count, e.g. "a;b;c" split on ";" gives 3.
                builder.setNumber(number_lines);

            } else if (notStyle == NOTIFICATION_STYLE.NORMAL_STYLE) {

            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Seteo de canal de notificación. Crea uno genérico si no existe y es obligatorio.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A given channel id is used only if that channel already exists. Otherwise the
                // default channel is created or reused.
                if (notificationChannelId != null && notificationChannelId.length() != 0 && notificationManager.getNotificationChannel(notificationChannelId) != null) {
                    // Hay canal y existe, se asigna el canal especificado.
                    builder.setChannelId(notificationChannelId);
                } else {
                    // Canal no especificado o inexistente. Se usa el canal por defecto de la aplicación.
                    Log.w(TAG, "Notification channel not specified, generating an application default notification channel due to Android version (26+). See https://developer.android.com/training/notify-user/channels.html");
                    NotificationChannel channel = NotificationDialogTool.application_notificationChannelCreate(context, null, null, null, null, null);
                    if (channel != null) {
                        builder.setChannelId(channel.getId());
                    } else {
                        Log.w(TAG, "Default Notification channel for the application could not be generated. Notification is not going to be show by the system because no valid notification channel was found.");
                    }
                }
            }
            // Se chequea el modo de audio del telefono para habilitar el sonido en el caso de que sea requerido.
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int originalRingerMode = audioManager.getRingerMode();
            // Forzar el modo de sonido normal para que suene la notificación.
            if (forceSound && notSound && originalRingerMode != AudioManager.RINGER_MODE_NORMAL) audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

            // Notificación nueva o actualizar notificación existente.
            notificationManager.notify(notifyId, builder.build());
            // The sleep blocks the calling thread for 3000 ms so the sound can start before the
            // ringer mode is restored. It runs only when the mode was changed; the restore itself
            // always runs when forceSound is set.
            if (forceSound) {
                // Se vuelve al estado original de vibración.
                if (originalRingerMode != AudioManager.RINGER_MODE_NORMAL) try { Thread.sleep(3000); } catch (Exception ignored) {}
                audioManager.setRingerMode(originalRingerMode);
            }
            Log.d(TAG, "Android Notification created.");

        } catch(Exception e) {
            if (AppConfig.LOG_ENABLE) Log.e(TAG, "The notification could not be created (" + e.getMessage() + ")", e);
        }
	}

	/**
	 * Gestiona un nuevo canal de notificación de android 26+ o lo busca si ya existe para devolverlo.
	 * Devuelve null si la versión de Android no es compatible.
	 * @param channelId ID del canal a buscar o crear.
	 */
	public static NotificationChannel application_notificationChannelCreate(Context context, String channelId, String channelName, String channelDecription, Integer channelImportance, String channelGroup) {
		// Below Android 26 this returns null and never touches the notification manager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Obtenemos el ID del canal de notificación por defecto si no se ha especificado.
			if (channelId == null || (channelId != null && channelId.trim().length() == 0)) channelId = NotificationDialogTool.application_notificationChannelGetDefaultId(context);

			// Si el canal existe se actualizan nombre y descripción; si no, se crea uno nuevo.
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// For an existing channel only the name and description are updated here. Importance
			// and group stay as first created.
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
			if (notificationChannel != null) {
				if (channelName != null && channelName.length() > 0) notificationChannel.setName(channelName);
				if (channelDecription != null && channelDecription.length() > 0) notificationChannel.setDescription(channelDecription);

			} else {
				// A blank name falls back to the app label, or to the last package segment.
				if (channelName == null || (channelName != null && channelName.trim().length() == 0)) channelName = NotificationDialogTool.application_notificationChannelGetDefaultName(context);
				if (channelImportance == null) channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

				// Creación del canal con su nombre, descripción y grupo.
				notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
				if (channelDecription != null) notificationChannel.setDescription(channelDecription);
				if (channelGroup != null) notificationChannel.setGroup(channelGroup);
			}
			// Es necesario crear el canal además de configurarlo cada vez que cambie ciertas propiedades.
			notificationManager.createNotificationChannel(notificationChannel);
			return notificationChannel;
		}
		return null;
	}

	/**
	 * Devuelve el nombre por defecto para un nuevo canal de notificación.
	 * @param context Contexto de la aplicación.
	 */
	public static String application_notificationChannelGetDefaultName(Context context) {
		String appName = Tools.application_nameInfo(context, context.getPackageName());
		if (appName == null) {
			// E.g. "com.velravo.clubahorrovip" gives "clubahorrovip".
			String[] arrayFormat = context.getPackageName().split("\\.");
			appName = arrayFormat[arrayFormat.length - 1];
		}
		return appName;
	}

	/**
	 * Devuelve el id por defecto para un nuevo canal de notificación.
	 * @param context Contexto de la aplicación.
	 */
	public static String application_notificationChannelGetDefaultId(Context context) {
		String appName = Tools.application_nameInfo(context, context.getPackageName());
		if (appName == null) {
			String[] arrayFormat = context.getPackageName().split("\\.");
			String lastName = arrayFormat[arrayFormat.length - 1];
		}
		return "1234567897";
	}

    /**
     * Prefers the drawable ic_stat_silhouette. getIdentifier returns 0 when it is missing, and the
     * launcher icon from the application info is used instead.
     */
    private static int notification_getApplicationIcon(Context context) throws Exception {
		try {
            int resourceId = context.getResources().getIdentifier("ic_stat_silhouette", "drawable", context.getPackageName());
            if (resourceId == 0) {
                return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
            } else {
                return resourceId;
            }
        } catch (PackageManager.NameNotFoundException e) {
			if (AppConfig.LOG_ENABLE) Log.e(TAG, "Application package not found!.");
			throw e;
		}
	}
    
	/**
	 * Mostrar diálogo de acción descriptiva de lo que se va a hacer.
	 * @return Referencia al diálogo mostrado.
	 */
	public static AlertDialog dialog_showCustomActionsDialog(final Context context, String dialogTitle, String dialogContent, String actionPositiveText, final Runnable onPositiveAction, String actionNegativeText, final Runnable onNegativeAction, String actionNeutralText, final Runnable onNeutralAction, boolean canRelaunchDialog) {
		// Mostrar diálogo con las acciones indicadas.
		AlertDialog customDialog = new AlertDialog.Builder(context).create();
        customDialog.setTitle(dialogTitle);
        customDialog.setMessage(dialogContent);
        // With canRelaunchDialog true, back and outside taps do nothing, so a button must be
        // pressed.
        customDialog.setCancelable(!canRelaunchDialog);

        // The negative button is always set and always dismisses after running its action.
        customDialog.setButton(AlertDialog.BUTTON_NEGATIVE, actionNegativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	if (onNegativeAction != null) onNegativeAction.run();
                dialog.dismiss();
            }
        });
        if (onNeutralAction != null) {
	        // Neutral and positive rely on AlertDialog's own dismiss after a button click.
	        customDialog.setButton(AlertDialog.BUTTON_NEUTRAL, actionNeutralText, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	if (onNeutralAction != null) onNeutralAction.run();
	            }
	        });
        }
		if (onPositiveAction != null) {
	        customDialog.setButton(AlertDialog.BUTTON_POSITIVE, actionPositiveText, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
					if (onPositiveAction != null) onPositiveAction.run();
	            }
	        });
		}
		customDialog.show();
		
		return customDialog;
	}
	
	/**
	 * Permisos descriptivos para otorgar a la app
	 * */
	public static void showDescriptivePermissionsDialog(final Activity context, final List<String> permissions, List<String> permissionsNeeded, final int requestCode, String dialogTitle, String positiveBtnText, String negativeBtnText, String dialogDesc){
        // Cadena para mostrar permisos necesarios en body de diálogo.
        String permision_title_out = permissionsNeeded.get(0);
        for (int i = 1; i < permissionsNeeded.size(); i++) permision_title_out += ", " + permissionsNeeded.get(i);

        // The dialog is cancellable here, and cancelling with back runs neither action.
        dialog_showCustomActionsDialog(context, dialogTitle, dialogDesc + permision_title_out + ".", positiveBtnText, new Runnable() {
			@Override
			public void run() {
				// Pedir permisos.
				ActivityCompat.requestPermissions(context, permissions.toArray(new String [permissions.size()]), requestCode);
			}
		}, negativeBtnText, new Runnable() {
			@Override
			public void run() {
				// No otorgados.
			}
		}, null, null, false);

    }

	/**
	 * Mostrar diálogo de permisos de localización. Si se deniegan, se informa a la web.
	 * */
	public static void showPermissionLocationDialog(final Activity context, final List<String> permissions, List<String> permissionsNeeded, final int requestCode, String dialogTitle, String positiveBtnText, String negativeBtnText, String dialogDesc){
		// Cadena para mostrar permisos necesarios en body de diálogo.
		String permision_title_out = permissionsNeeded.get(0);
		for (int i = 1; i < permissionsNeeded.size(); i++) permision_title_out += ", " + permissionsNeeded.get(i);

		dialog_showCustomActionsDialog(context, dialogTitle, dialogDesc + permision_title_out + ".", positiveBtnText, new Runnable() {
			@Override
			public void run() {
				// Pedir permisos.
				ActivityCompat.requestPermissions(context, permissions.toArray(new String [permissions.size()]), requestCode);
			}
		}, negativeBtnText, new Runnable() {
			@Override
			public void run() {
                // Declining informs the web only from PrincipalActivity, through its static
                // appWebJSInterface.
                if(context instanceof PrincipalActivity) {
                    PrincipalActivity.appWebJSInterface.androidAppInformLocationToWeb(true);
                }
			}
		}, null, null, false);

	}
    /**
     * The dialog is returned unshown and cannot be cancelled, so the caller must show it.
     */
    public static Dialog showEnableGpsDialog (final PrincipalActivity activity) {
        // Mostrar diálogo.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.location_service_disabled))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.update_process_update_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The preference is stored before leaving for the location settings
                        // screen.
                        PreferenceTool.setLocationEnableAskDialog(activity, true);
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(intent);
                    }
        });
        builder.setNegativeButton(activity.getString(R.string.update_process_update_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // This uses the static PrincipalActivity.appWebJSInterface, which must be set when
                // the button is pressed.
                PrincipalActivity.appWebJSInterface.androidAppInformLocationToWeb(true);
            }
        });
        return builder.create();
    }

	/**
	 * Muestra un diálogo en el caso de que el dispositivo android este rooteado para el usuario advirtiendo que la aplicación puede no ser segura y va a cerrarse. Salga de la app después de mostrar el dialog y el botón pulsado es de confirmación.
	 * @param activity Actividad principal.
	 */
	public static void launchDeviceRootedDialogBox(final PrincipalActivity activity) {
		// Advertir al usuario de que el dispositivo está rooteado. Pulsar botón de OK = CERRAR LA APP.
		NotificationDialogTool.dialog_showCustomActionsDialog(activity, activity.getString(R.string.device_rooted_title), activity.getString(R.string.device_rooted_message), activity.getString(R.string.permissions_button_ok), new Runnable() {
			@Override
			public void run() {
				// OK closes the activity; the dialog cannot be cancelled, so there is no other way
				// out.
				activity.finish();
			}
		}, null, null, null, null, true);
	}
	public static Map<Long, Toast> backPressedAction(Activity context, long backLastPressed, long backPressTimeInterval, String textToShow) {
        Map<Long, Toast> map = new HashMap<>();
        // Double back to exit. A first press, or one after the interval, shows the toast and
        // returns it keyed by the press time. A second press within the interval finishes the
        // activity and returns key 0 with a null toast. E.g. with an interval of 2000 and a last
        // press at 10000, a press at 11500 finishes, and one at 12000 shows the toast again. A
        // last-press value of 0 means never pressed.
        if (backLastPressed == 0 || backLastPressed + backPressTimeInterval <= System.currentTimeMillis()) {
            // Guardar el momento en el que se pulsa back para salir si se pulsa éste de nuevo.
            Toast toast = Toast.makeText(context.getBaseContext(), textToShow, Toast.LENGTH_SHORT);
            toast.show();
            // The key comes from a second clock read, so it may be a few ms later than the time
            // compared above.
            map.put(System.currentTimeMillis(), toast);
        } else {
            // Salir del activity hijo.
            map.put(0L, null);
            context.finish();
        }
        return map;
    }


	/**
	 * Clase para crear una notificación con barra de progreso para eliminar las redundancias de una única vez.
	 *
	 */
	public static abstract class NotificationProgressBarRunnable implements Runnable {
		private NotificationManager notificationManager = null;
		private NotificationCompat.Builder notificationBuilder = null;
		// Determinar si va a ser indeterminada.
		private boolean indeterminate = false;
		protected String finalizationText = null;
		private int notificationId = 0;
		protected int pBarProgress = 0;
		
		public void initialize(NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder, int notificationId, boolean indeterminate, String finalizationText) {
			this.notificationManager = notificationManager;
			this.notificationBuilder = notificationBuilder;
			this.notificationId = notificationId;
			this.indeterminate = indeterminate;
			// A blank finalization text becomes "Done", so it is never empty after initialize.
			this.finalizationText = (finalizationText != null && finalizationText.length() > 0 ? finalizationText : "Done");
			// Ongoing keeps the notification from being swiped away until notifyFinish clears it.
			this.notificationBuilder.setOngoing(true);
		}
		/**
		 * Se realiza la primera notificación.
		 */
		@Override
		public void run() {
			// Se notifica operación en espera (pasando 0) y se procesa la tarea en este hilo.
			notify(0);
			doTask();
		}
		/**
		 * Notificar en la barra de progreso.
		 * @param progress Progreso de la tarea (máximo 100).
		 */
		protected void notify(int progress) {
			// Only values above 100 are clamped; negative values pass through.
			if (progress > 100) progress = 100;
			// Actualizamos la notificación.
            if (!indeterminate) {
                this.notificationBuilder.setProgress(100, progress, false);
            } else {
                // Indeterminate mode ignores the progress value.
                this.notificationBuilder.setProgress(0, 0, true);
            }

			notificationManager.notify(notificationId, this.notificationBuilder.build());
			// Silenciar posible sonido de la notificación anterior.
			this.notificationBuilder.setSound(null);
		}
		/**
		 * Notificar entrada en la notificación final al completar una tarea. Si se ha especificado texto en la inicialización
		 * o se especifica en el parametro, se mostrará éste.
		 * @param finalizationMessage Texto a mostrar en la notificación de progreso una vez haya finaliazdo la tarea.
		 */
		protected void notifyFinish(String finalizationMessage) {
			// Se puede especificar un mensaje alternativo a mostrar o el original.
			if (finalizationMessage == null || (finalizationMessage != null && finalizationMessage.length() == 0)) {
				// Without a message, this shows finalizationText, which is never blank after
				// initialize unless a subclass changes it.
				if (this.finalizationText != null && this.finalizationText.length() > 0) this.notificationBuilder.setContentText(this.finalizationText);
			} else {
				this.notificationBuilder.setContentText(finalizationMessage);
			}
            // Max 0 with indeterminate false removes the bar.
            this.notificationBuilder.setProgress(0, 0, false);
			this.notificationBuilder.setOngoing(false);
            notificationManager.notify(notificationId, this.notificationBuilder.build());
		}
		protected abstract void doTask();
	}

}
