/*
 * Runs the incoming-call lifecycle through static state that every method shares. A push payload
 * is stored as the pending call. It is then either handed to a foreground handler or rung through
 * a foreground service, a self-managed Telecom connection, a full-screen notification, an
 * incoming-call activity, a looping ringtone and vibration. Accepting sets one-shot flags that the
 * JS shell reads back and switches the service to in-call mode. Declining or cancelling clears the
 * pending payload, disconnects Telecom and tears down sound, notification and UI. Permission and
 * settings helpers sit alongside.
 */
package com.zaldefen.app;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/** Wake the device and show incoming-call UI (locked / in background). */
public final class IncomingCallWake {

  /**
   * Application context stored by attachApp; stopSound, showIncomingFromTelecom and
   * onTelecomDisconnected can only reach system services once it is set.
   */
  private static Context app;

  /**
   * Created by ensureChannel with high importance and no sound, because the ringtone is played
   * separately by playIncomingSound.
   */
  public static final String CHANNEL_ID = "neyra_calls_v3";
  /**
   * Used both as an intent extra (boolean, or string "true"/"1" per intentWantsAccept) and as a JS
   * payload key carrying the string "true".
   */
  public static final String EXTRA_ACCEPT = "call_wake_accept";
  /** Older channel ids, deleted in {@link #ensureChannel}. */
  private static final String CHANNEL_LEGACY = "neyra_calls";
  private static final String CHANNEL_V2 = "neyra_calls_v2";

  /**
   * Also the base request code: the content, decline and accept PendingIntents use NOTIF_ID, +1
   * and +2 so FLAG_UPDATE_CURRENT does not make one overwrite another.
   */
  public static final int NOTIF_ID = 7101;
  public static final String ACTION_DECLINE = "com.zaldefen.app.ACTION_DECLINE_CALL";
  private static final int PERM_REQ = 7102;
  /**
   * Id inside the PhoneAccountHandle; registration and addNewIncomingCall must use the same
   * handle.
   */
  private static final String ACCOUNT_ID = "neyra_calls";

  /**
   * Latest call payload; set only through remember, which rejects non-call bundles, and cleared
   * only by cancel.
   */
  private static Bundle pending;
  /**
   * Set by bindConnection; while non-null, startRinging skips registering the call with Telecom
   * again.
   */
  private static Connection telecomConnection;
  /**
   * Set by markAccept; cleared by decline and setInCall(false), but not by cancel.
   */
  private static boolean pendingAccept;
  private static boolean resumeHandoff;
  /** Set when a call is accepted; read once by {@link #consumeLaunchedFromWake}. */
  private static boolean launchedFromWake;
  /** A call is active. */
  private static boolean inCall;
  /**
   * True after a notify call returned normally; reset by cancel.
   */
  private static boolean posted;
  private static MediaPlayer player;
  /**
   * Weak, so this static field does not keep a destroyed activity alive.
   */
  private static WeakReference<Activity> incomingUi;
  private static DeclineHandler declineHandler;
  private static IncomingHandler incomingHandler;
  /**
   * Reported to the JS shell by peekPendingJs until takePending hands it over.
   */
  private static String declinedConversationId;

  /**
   * Called by decline only when the conversation id is non-empty.
   */
  interface DeclineHandler {
    void onDeclined(String conversationId);
  }

  /**
   * Called by onCallArrived instead of any ringing when the main activity is resumed and the
   * device is unlocked.
   */
  interface IncomingHandler {
    void onIncoming(Bundle extras);
  }

  private IncomingCallWake() {}

  /** Keep the application context for callers that have none. */
  static void attachApp(Context context) {
    if (context != null) app = context.getApplicationContext();
  }

  static Context appContext() {
    return app;
  }

  static void setDeclineHandler(DeclineHandler handler) {
    declineHandler = handler;
  }

  static void setIncomingHandler(IncomingHandler handler) {
    incomingHandler = handler;
  }

  /** Called when incoming-call Activity is visible. */
  static void bindIncomingUi(Activity activity) {
    // A later bind replaces the earlier activity; the notification is re-posted silently because
    // the call UI is already on screen.
    incomingUi = new WeakReference<>(activity);
    // Refresh the call notification without a full-screen intent.
    if (activity != null) showCallNotification(activity, pending, false);
  }

  static void unbindIncomingUi(Activity activity) {
    // Clears only when the same activity unbinds, so a late unbind from an older instance does not
    // drop a newer one.
    if (incomingUi != null && incomingUi.get() == activity) incomingUi = null;
  }

  static boolean incomingUiShowing() {
    Activity a = incomingUi != null ? incomingUi.get() : null;
    // An activity that is finishing counts as not showing, so a new ring is allowed through.
    return a != null && !a.isFinishing();
  }

  public static boolean isCall(Bundle extras) {
    if (extras == null) return false;
    String type = str(extras, "type");
    String entity = str(extras, "entity_type");
    String body = str(extras, "body");
    // A payload is a call if type is dm_call, entity_type is an audio or video call, or the body
    // contains both Russian keywords. For example type "message" with entity_type "dm_call_video"
    // still returns true.
    return "dm_call".equals(type)
        || "dm_call_audio".equals(entity)
        || "dm_call_video".equals(entity)
        || (body != null
            && body.toLowerCase().contains("входящий")
            && body.toLowerCase().contains("звонок"));
  }

  public static boolean isLocked(Context c) {
    KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
    // A missing KeyguardManager is treated as unlocked.
    return km != null && km.isKeyguardLocked();
  }

  public static void remember(Bundle extras) {
    // Null and non-call bundles are ignored, so pending never holds an ordinary message.
    if (!isCall(extras)) return;
    pending = extras;
  }

  static Bundle peekExtras() {
    return pending;
  }

  /** True while a call is pending but neither accepted nor in progress. */
  static boolean hasRingingPending() {
    return pending != null && !pendingAccept && !inCall;
  }

  public static boolean intentWantsAccept(Intent intent) {
    if (intent == null) return false;
    // Accepts a boolean extra or a string: "TRUE" or "1" returns true, "yes" returns false.
    if (intent.getBooleanExtra(EXTRA_ACCEPT, false)) return true;
    String v = intent.getStringExtra(EXTRA_ACCEPT);
    return v != null && ("true".equalsIgnoreCase(v) || "1".equals(v));
  }

  /** User tapped Accept. */
  public static void markAccept(Bundle extras) {
    pendingAccept = true;
    resumeHandoff = true;
    launchedFromWake = true;
    if (extras != null) {
      // The caller's bundle is changed in place, so intents and JS payloads built from it later
      // carry the accept flag.
      extras.putBoolean(EXTRA_ACCEPT, true);
      remember(extras);
    }
  }

  public static boolean isPendingAccept() {
    return pendingAccept;
  }

  public static boolean consumeResumeHandoff() {
    // One-shot: the flag is reset either way. For example, after cancel cleared pending with no
    // accept, it returns false even though the flag was set.
    boolean h = resumeHandoff && (pending != null || pendingAccept);
    resumeHandoff = false;
    return h;
  }

  /** Return latest wake payload for the JS shell (incoming, accept, or decline). */
  public static JSObject takePending() {
    JSObject o = peekPendingJs();
    // A decline is handed over once, so later payloads for new calls do not report it again.
    declinedConversationId = null;
    return o;
  }

  static JSObject peekPendingJs() {
    JSObject o = new JSObject();
    // The declined id is written first, so a bundle key of the same name would overwrite it.
    if (declinedConversationId != null) o.put("declinedConversationId", declinedConversationId);

    putBundle(o, pending);
    // Added after the bundle, so an accepted call always reports the string "true".
    if (pendingAccept) o.put(EXTRA_ACCEPT, "true");
    return o;
  }

  static JSObject extrasToJs(Bundle extras) {
    JSObject o = new JSObject();
    putBundle(o, extras);
    // Uses the global accept flag, not anything stored in the given bundle.
    if (pendingAccept) o.put(EXTRA_ACCEPT, "true");
    return o;
  }

  private static void putBundle(JSObject o, Bundle extras) {
    if (extras == null) return;
    for (String k : extras.keySet()) {
      Object v = extras.get(k);
      if (v == null) continue;
      // Every non-null value is stringified: boolean true becomes "true", an int 5 becomes "5";
      // null values are skipped.
      o.put(k, String.valueOf(v));
    }
  }

  public static void ensureChannel(Context c) {
    attachApp(c);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // Older channel ids are deleted on each call before the current channel is created, so only
    // one call channel remains in the app's settings.
    nm.deleteNotificationChannel(CHANNEL_LEGACY);
    nm.deleteNotificationChannel(CHANNEL_V2);
    NotificationChannel ch =
        new NotificationChannel(CHANNEL_ID, "Звонки Нейра", NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("Входящие звонки");
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    ch.enableVibration(true);
    // No channel sound, so the notification does not play over the MediaPlayer ringtone.
    ch.setSound(null, null);
    nm.createNotificationChannel(ch);
  }

  static void applyIncomingUiLock(Activity a) {
    if (a == null) return;
    // On API 27 and later the activity methods are used; the window flags below are added on every
    // version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      a.setShowWhenLocked(true);
      a.setTurnScreenOn(true);
    }
    a.getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Incoming call hit this device.
   * <ul>
   *   <li>App in foreground + unlocked → incoming handler, if one is set.</li>
   *   <li>Background / locked → ringing, unless this call is already shown or accepted.</li>
   * </ul>
   */
  public static void onCallArrived(Context c, Bundle extras) {
    attachApp(c);
    remember(extras);
    // In the foreground and unlocked, the payload is still remembered but no ringing starts; the
    // handler decides what to show.
    boolean visibleUnlocked = MainActivity.isResumedNow() && !isLocked(c);
    if (visibleUnlocked) {
      if (incomingHandler != null) {
        incomingHandler.onIncoming(extras);
      }
      return;
    }
    // The incoming screen already shows this conversation, so a repeated push does not ring again.
    if (incomingUiShowing() && sameConversation(extras, pending)) return;
    // An accepted call is never rung again by a late duplicate push.
    if (isPendingAccept()
        || (posted && sameConversation(extras, pending) && incomingUiShowing())) return;
    startRinging(c, extras);
  }

  /** Start the ring service and report the call to Telecom, falling back to full-screen UI. */
  static void startRinging(Context c, Bundle extras) {
    // Null extras fall back to the stored payload; if both are null, the service gets null.
    if (extras == null) extras = pending;
    remember(extras);
    // Already visible or already known to Telecom: only the ring service is (re)started, with no
    // second Telecom call and no second UI.
    if (incomingUiShowing() || telecomConnection != null) {
      CallForegroundService.startRing(c, extras);
      return;
    }
    ensureChannel(c);
    ensurePhoneAccount(c);
    CallForegroundService.startRing(c, extras);
    // If Telecom takes the call, no UI starts here. If Telecom refuses, or on versions below API
    // 26, the full-screen notification and activity are used instead.
    if (!addTelecomIncoming(c, extras)) bringToFront(c, extras);
  }

  /** Full-screen incoming call when the app is not visible and unlocked. */
  public static void bringToFront(Context c, Bundle extras) {
    if (extras == null) extras = pending;
    remember(extras);

    // Same visibility test as onCallArrived, so no full-screen UI covers the app while it is in
    // use.
    boolean visibleUnlocked = MainActivity.isResumedNow() && !isLocked(c);
    if (visibleUnlocked) return;

    if (incomingUiShowing()) return;

    // The notification carries a full-screen intent as a second route, because a direct activity
    // start can fail from the background and startIncomingUi swallows that failure.
    showCallNotification(c, extras, true);
    startIncomingUi(c, extras);
    // Start ringing unless it is already playing.
    if (player == null) playIncomingSound(c);
  }

  /** Full-screen intent + loud ringing (locked / background incoming call). */
  public static void showFullScreen(Context c, Bundle extras) {
    bringToFront(c, extras);
  }

  public static void showCallNotification(Context c, Bundle extras) {
    showCallNotification(c, extras, true);
  }

  static void showCallNotification(Context c, Bundle extras, boolean fullscreen) {
    Notification n = buildCallNotification(c, extras, fullscreen);
    try {
      // If notify throws SecurityException, posted keeps its previous value.
      NotificationManagerCompat.from(c).notify(NOTIF_ID, n);
      posted = true;
    } catch (SecurityException ignored) {}
  }

  static Notification buildCallNotification(Context c, Bundle extras, boolean fullscreen) {
    ensureChannel(c);
    // Building a notification also updates the pending payload.
    remember(extras);
    // Tapping the notification and the full-screen intent both open IncomingCallActivity.
    PendingIntent ui =
        PendingIntent.getActivity(
            c,
            NOTIF_ID,
            incomingIntent(c, extras),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Intent decline = new Intent(c, CallDeclineReceiver.class);
    decline.setAction(ACTION_DECLINE);
    putConversation(decline, extras);
    PendingIntent declinePi =
        PendingIntent.getBroadcast(
            c,
            NOTIF_ID + 1,
            decline,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent acceptPi =
        PendingIntent.getActivity(
            c,
            NOTIF_ID + 2,
            acceptIntent(c, extras),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // str never returns null; the checks only fall back when the value is empty, choosing the
    // ringing or in-call text from inCall.
    String title = extras != null ? str(extras, "title") : null;
    String body = extras != null ? str(extras, "body") : null;
    NotificationCompat.Builder b =
        new NotificationCompat.Builder(c, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title != null && !title.isEmpty() ? title : "Нейра")
            .setContentText(body != null && !body.isEmpty() ? body : (inCall ? "Звонок" : "Входящий звонок"))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(ui)
            .setOngoing(true)
            .setAutoCancel(false)
            .setColor(0xFF5ED8C4)
            .setColorized(true);
    // Decline and Accept buttons appear only while the call is still ringing.
    if (!inCall) {
      b.addAction(0, "Отклонить", declinePi).addAction(0, "Ответить", acceptPi);
    }
    // Loud full-screen form only when requested and not in a call; otherwise the notification is
    // silent, so refreshes such as bindIncomingUi do not alert again.
    if (fullscreen && !inCall) {
      b.setPriority(NotificationCompat.PRIORITY_MAX).setFullScreenIntent(ui, true);
    } else {
      b.setPriority(inCall ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_LOW)
       .setSilent(true);
    }
    return b.build();
  }

  static void startIncomingUi(Context c, Bundle extras) {
    try {
      c.startActivity(incomingIntent(c, extras));
    } catch (RuntimeException ignored) {}
  }

  /** Telecom bound the ringing connection — show UI. */
  static void showIncomingFromTelecom() {
    // Needs attachApp to have run, and uses the stored payload because Telecom callbacks pass none
    // here.
    if (app == null) return;
    startIncomingUi(app, pending);
    // Skips the ringtone when bringToFront is already playing it, so it does not restart.
    if (player == null) playIncomingSound(app);
  }

  static Intent incomingIntent(Context c, Bundle extras) {
    Intent i = new Intent(c, IncomingCallActivity.class);
    // SINGLE_TOP delivers a new call to a running incoming screen instead of stacking a second
    // one.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    if (extras != null) i.putExtras(extras);
    // Defaults the type so isCall recognises the activity's extras, for example a payload that
    // only carried a body.
    if (i.getStringExtra("type") == null) i.putExtra("type", "dm_call");
    return i;
  }

  static Intent acceptIntent(Context c, Bundle extras) {
    Intent i = new Intent(c, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    if (extras != null) i.putExtras(extras);
    if (i.getStringExtra("type") == null) i.putExtra("type", "dm_call");
    i.putExtra(EXTRA_ACCEPT, true);
    return i;
  }

  /** Accept the call and open {@link MainActivity} with the accept flag. */
  public static void acceptIntoApp(Context c, Bundle extras) {
    if (c == null) c = app;
    if (c == null) return;
    // Order: record the accept, silence the ring, close the incoming screen, mark the Telecom
    // connection active, then set inCall before the service and main screen start.
    markAccept(extras);
    stopSound();
    finishIncomingUi();
    setTelecomActive();
    inCall = true;
    CallForegroundService.startInCall(c, extras != null ? extras : pending);
    c.startActivity(acceptIntent(c, extras != null ? extras : pending));
  }

  public static void decline(Context c, String conversationId) {
    // A null or empty id reports nothing to the handler or the JS shell, but the state below is
    // still cleared.
    if (conversationId != null && !conversationId.isEmpty()) {
      declinedConversationId = conversationId;
      if (declineHandler != null) declineHandler.onDeclined(conversationId);
    }
    pendingAccept = false;
    resumeHandoff = false;
    // Telecom is told the call was rejected before cancel clears the payload, notification and
    // service.
    disconnectTelecom(DisconnectCause.REJECTED);
    cancel(c);
    finishIncomingUi();
  }

  /** Stop ringing; keep the in-call service if accepted or in a call, otherwise cancel. */
  public static void dismissIncoming(Context c) {
    stopSound();
    finishIncomingUi();
    // Once accepted or in a call, the service switches to in-call mode and the notification stays;
    // otherwise everything is cancelled.
    if (pendingAccept || inCall) {
      CallForegroundService.startInCall(c, pending);
    } else {
      cancel(c);
    }
  }

  public static void cancel(Context c) {
    // Resets pending, posted and inCall but not the accept flags. A null context skips the
    // notification and the service, but sound and UI are still stopped.
    pending = null;
    posted = false;
    inCall = false;
    stopSound();
    if (c != null) {
      NotificationManagerCompat.from(c).cancel(NOTIF_ID);
      CallForegroundService.stop(c);
    }
    finishIncomingUi();
  }

  /** Mark a call as active or ended. */
  static void setInCall(Context c, boolean active) {
    attachApp(c);
    inCall = active;
    // Ending a call clears the accept flag, disconnects Telecom with a local cause and cancels
    // everything.
    if (!active) {
      pendingAccept = false;
      disconnectTelecom(DisconnectCause.LOCAL);
      cancel(c);
      return;
    }
    if (c == null) return;
    // Starting a call registers the account again, moves the service to in-call mode and marks the
    // connection active.
    ensurePhoneAccount(c);
    CallForegroundService.startInCall(c, pending);
    setTelecomActive();
  }

  static void bindConnection(Connection connection, Bundle extras) {
    telecomConnection = connection;
    if (extras != null) remember(extras);
  }

  static void onTelecomDisconnected() {
    // Cleared first, so the disconnectTelecom call inside decline finds no connection and does not
    // disconnect it a second time.
    telecomConnection = null;
    decline(app, conversationId(peekExtras()));
  }

  private static void setTelecomActive() {
    if (telecomConnection == null) return;
    try {
      telecomConnection.setActive();
    } catch (RuntimeException ignored) {}
  }

  static void disconnectTelecom(int cause) {
    Connection c = telecomConnection;
    // Cleared before use, so repeated calls disconnect at most once.
    telecomConnection = null;
    if (c == null) return;
    try {
      c.setDisconnected(new DisconnectCause(cause));
      c.destroy();
    } catch (RuntimeException ignored) {}
  }

  static PhoneAccountHandle accountHandle(Context c) {
    return new PhoneAccountHandle(
        new ComponentName(c, CallConnectionService.class), ACCOUNT_ID);
  }

  static void ensurePhoneAccount(Context c) {
    if (c == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    attachApp(c);
    TelecomManager tm = c.getSystemService(TelecomManager.class);
    if (tm == null) return;
    // Self-managed, so the app shows its own call UI; the SIP scheme matches the address built in
    // addTelecomIncoming.
    PhoneAccount account =
        PhoneAccount.builder(accountHandle(c), "Нейра")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .setSupportedUriSchemes(Collections.singletonList(PhoneAccount.SCHEME_SIP))
            .build();
    try {
      tm.registerPhoneAccount(account);
    } catch (RuntimeException ignored) {}
  }

  static boolean addTelecomIncoming(Context c, Bundle extras) {
    if (c == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
    TelecomManager tm = c.getSystemService(TelecomManager.class);
    if (tm == null) return false;
    String cid = conversationId(extras);
    // A payload without a conversation id still gets a non-empty SIP address.
    if (cid.isEmpty()) cid = "neyra";
    Bundle fwd = new Bundle();
    // Copies the extras, so the caller's bundle does not gain the address extra.
    if (extras != null) fwd.putAll(extras);
    fwd.putParcelable(
        TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
        Uri.fromParts(PhoneAccount.SCHEME_SIP, cid, null));
    try {
      // True means only that Telecom accepted the request; if the call throws, false sends
      // startRinging to its fallback.
      tm.addNewIncomingCall(accountHandle(c), fwd);
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  public static boolean consumeLaunchedFromWake() {
    // One-shot: the first read after an accept returns true, later reads return false.
    boolean v = launchedFromWake;
    launchedFromWake = false;
    return v;
  }

  public static void applyInCallLock(Activity a, boolean active) {
    // Below API 27 nothing changes, including the keep-screen-on flag.
    if (a == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return;
    a.setShowWhenLocked(active);
    a.setTurnScreenOn(active);
    if (active) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  public static void playIncomingSound(Context c) {
    // Stops and releases any earlier player, so only one ringtone plays.
    stopSound();
    if (c == null) return;
    // Looks up a bundled raw sound by name; id 0 means it is absent and the default ringtone is
    // used.
    int id = c.getResources().getIdentifier("incoming_call", "raw", c.getPackageName());
    try {
      player = id != 0 ? MediaPlayer.create(c, id) : MediaPlayer.create(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
      // If create returns null, the method returns before requesting focus or vibrating.
      if (player == null) return;
      AudioAttributes aa =
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build();
      player.setAudioAttributes(aa);
      player.setVolume(1f, 1f);
      // Loops until stopSound releases the player.
      player.setLooping(true);
      // Focus is requested through the application context's AudioManager, the one stopSound
      // abandons it through.
      AudioManager am = (AudioManager) c.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
      if (am != null) {
        // Transient focus on the ring stream with no listener; stopSound abandons it.
        am.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
      }
      player.start();
    } catch (RuntimeException ignored) {
      player = null;
    }
    // Vibrate along with the ringtone, or alone if playback failed.
    vibrate(c, true);
  }

  public static void stopSound() {
    if (player != null) {
      try { player.stop(); } catch (RuntimeException ignored) {}
      player.release();
      player = null;
    }
    // Vibration and audio focus are released through the stored application context, so they are
    // only released once attachApp has run.
    if (app != null) vibrate(app, false);
    AudioManager am = app != null ? (AudioManager) app.getSystemService(Context.AUDIO_SERVICE) : null;
    if (am != null) am.abandonAudioFocus(null);
  }

  private static void vibrate(Context c, boolean on) {
    Vibrator v = vibrator(c);
    if (v == null) return;
    try {
      if (!on) {
        v.cancel();
        return;
      }
      // Timings in milliseconds: wait 0, buzz 500, pause 400, buzz 500, pause 800. Repeat index 0
      // loops the whole 2200 ms cycle until cancelled.
      long[] pattern = {0L, 500L, 400L, 500L, 800L};
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        v.vibrate(VibrationEffect.createWaveform(pattern, 0));
      } else {
        //noinspection deprecation
        v.vibrate(pattern, 0);
      }
    } catch (RuntimeException ignored) {}
  }

  private static Vibrator vibrator(Context c) {
    if (c == null) return null;
    // From API 31 the default vibrator comes from VibratorManager.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager vm = c.getSystemService(VibratorManager.class);
      return vm != null ? vm.getDefaultVibrator() : null;
    }
    //noinspection deprecation
    return (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
  }

  static void finishIncomingUi() {
    Activity a = incomingUi != null ? incomingUi.get() : null;
    if (a != null && !a.isFinishing()) a.finish();
  }

  static String conversationId(Bundle extras) {
    if (extras == null) return "";
    String c = str(extras, "conversationId");
    // Falls back to entity_id: {entity_id: 42} gives "42", and a null bundle gives "".
    if (c.isEmpty()) return str(extras, "entity_id");
    return c;
  }

  private static boolean sameConversation(Bundle a, Bundle b) {
    String ca = conversationId(a);
    // An empty id never matches, so two calls without ids are never treated as the same
    // conversation.
    return !ca.isEmpty() && ca.equals(conversationId(b));
  }

  private static void putConversation(Intent i, Bundle extras) {
    String c = conversationId(extras);
    if (!c.isEmpty()) i.putExtra("conversationId", c);
    // The derived conversationId is set first, then every bundle key is copied over it.
    if (extras != null) i.putExtras(extras);
  }

  static String str(Bundle extras, String key) {
    Object v = extras == null ? null : extras.get(key);
    // Returns "" for a null bundle, a missing key or a null value; any other value is stringified.
    return v == null ? "" : String.valueOf(v);
  }

  static JSObject permissionSnapshot(Context c) {
    JSObject o = new JSObject();
    // Below API 33 the notification permission counts as granted; below API 34 full-screen intents
    // count as allowed.
    boolean notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    boolean microphone = ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
    boolean full = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      NotificationManager nm = c.getSystemService(NotificationManager.class);
      full = nm != null && nm.canUseFullScreenIntent();
    }
    PowerManager pm = c.getSystemService(PowerManager.class);
    boolean battery = pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    o.put("notifications", notifications);
    o.put("microphone", microphone);
    o.put("fullScreenIntent", full);
    o.put("batteryUnrestricted", battery);
    return o;
  }

  static void requestRuntimePerms(Activity a) {
    if (a == null) return;
    ArrayList<String> perms = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      perms.add(Manifest.permission.POST_NOTIFICATIONS);
    }
    if (ContextCompat.checkSelfPermission(a, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      perms.add(Manifest.permission.RECORD_AUDIO);
    }
    // Requests only the permissions that are missing, then always moves on to the battery prompt,
    // which returns early if optimisation is already ignored.
    if (!perms.isEmpty()) ActivityCompat.requestPermissions(a, perms.toArray(new String[0]), PERM_REQ);
    requestIgnoreBattery(a);
  }

  static void requestIgnoreBattery(Activity a) {
    if (a == null) return;
    PowerManager pm = a.getSystemService(PowerManager.class);
    if (pm == null || pm.isIgnoringBatteryOptimizations(a.getPackageName())) return;
    try {
      Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      // Asks directly for this package; if that screen cannot open, the general battery
      // optimisation list is opened instead.
      i.setData(Uri.parse("package:" + a.getPackageName()));
      a.startActivity(i);
    } catch (RuntimeException e) {
      try { a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); } catch (RuntimeException ignored) {}
    }
  }

  static void openAppNotificationSettings(Context c) {
    if (c == null) return;
    Intent i;
    try {
      // From API 26 opens this app's notification settings, otherwise its app details page; the
      // catch opens the details page if the first intent fails.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName());
      } else {
        i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + c.getPackageName()));
      }
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      c.startActivity(i);
    } catch (RuntimeException e) {
      i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      i.setData(Uri.parse("package:" + c.getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      c.startActivity(i);
    }
  }

  static void openFullScreenIntentSettings(Context c) {
    if (c == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    // Does nothing below API 34 or when full-screen intents are already allowed; if the dedicated
    // screen cannot open, the notification settings are opened instead.
    if (nm != null && nm.canUseFullScreenIntent()) return;
    try {
      Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
      i.setData(Uri.parse("package:" + c.getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      c.startActivity(i);
    } catch (RuntimeException e) {
      openAppNotificationSettings(c);
    }
  }
}
