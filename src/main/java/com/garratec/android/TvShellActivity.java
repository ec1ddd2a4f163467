/*
 * Hosts a full-screen WebView that loads a page bundled in the APK's assets through
 * WebViewAssetLoader and connects it to native code in both directions. Remote D-pad and enter
 * keys are mapped to short names, throttled, queued in keyEventQueue and drained by tasks posted
 * on animation frames, with the generation counter marking which tasks were posted before a clear.
 * handleBridgeMessage answers JSON requests by their "op": device info, interface preferences,
 * session and auth through ApiClient and SessionStore, an allow-listed API proxy, and an update
 * check followed by a download that share updater.release under the updater's lock. Native code
 * reaches the page only through evaluateScript and dispatchEvent. onPause and onDestroy clear the
 * key queue, and onDestroy also stops executors, cancels HTTP calls and tears down the WebView.
 */
package com.garratec.android;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.util.Pair;
import androidx.webkit.WebViewAssetLoader;

import app.tv.web.ShellAdapter;
import app.tv.web.WebFeature;

import boundary.BoundaryUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionStore;

public final class TvShellActivity extends androidx.appcompat.app.AppCompatActivity
{
   public static final int DEFAULT_MODE = 0;

   /**
    * Cap on pending key tokens; once 16 are waiting, further keys are not queued but are still
    * consumed by dispatchKeyEvent.
    */
   private static final int MAX_KEY_QUEUE = 16;

   /**
    * Its pool deque holds the pending key tokens; dispatchKeyEvent appends to it and clearKeyQueue
    * empties it.
    */
   public final ObjectPool
      keyEventQueue = new ObjectPool( 0 );

   /**
    * Core and maximum size are both 2, so the 15 s keep-alive does not retire these threads; with
    * both busy and 32 tasks queued, the default policy rejects new tasks with
    * RejectedExecutionException. onDestroy stops it with shutdownNow.
    */
   public final ThreadPoolExecutor executor = new ThreadPoolExecutor
   (
      2,
      2,
      15L,
      TimeUnit.SECONDS,
      new ArrayBlockingQueue<>( 32 )
   );

   public WebView webView;
   public ApiClient apiClient;
   public TvUpdater updater;
   public TvArtworkLoader artworkLoader;
   /**
    * While false, mapped keys fall through to default dispatch and scheduleQueueDrain posts
    * nothing; onDestroy sets it false.
    */
   public boolean ready;
   /**
    * Bumped by each clearKeyQueue; scheduleQueueDrain hands the current value to the frame task,
    * so a task posted before a clear holds an outdated number.
    */
   public int generation;
   /**
    * One-shot flag, consumed in onResume to send a playerReturned event to the page.
    */
   public boolean playerReturnPending;
   public boolean paused;
   /**
    * frameScheduled and queueBusy both block scheduleQueueDrain from posting another frame task;
    * clearKeyQueue resets both.
    */
   public boolean frameScheduled;
   public boolean queueBusy;
   /**
    * Uptime of the last accepted ACTION_DOWN, the reference point for the 80 ms repeat throttle.
    */
   public long lastKeyTime;

   @Override
   @SuppressLint( "SetJavaScriptEnabled" )
   public void onCreate( final Bundle savedInstanceState )
   {
      // Switch the default night mode; the delegate re-applies it to every live activity.
      if ( AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES )
      {
         AppCompatDelegate.setDefaultNightMode( AppCompatDelegate.MODE_NIGHT_YES );
      }
      super.onCreate( savedInstanceState );

      // Keeps the display awake whenever this activity's window is visible.
      getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
      PlayerUtils.configureWindowInsets( getWindow() );
      apiClient = new ApiClient( this );

      updater = new TvUpdater
      ();
      // A single thread runs the updater's tasks, such as UpdateVerifyRunnable from onResume, one
      // at a time and off the main thread.
      updater.executor = Executors.newSingleThreadExecutor();
      final OkHttpClient.Builder
         builder = new OkHttpClient.Builder();
      // With redirects off, a 3xx answer reaches checkUpdate and downloadUpdate as a
      // non-successful response and is rejected by their isSuccessful checks.
      builder.followRedirects( false );
      builder.followSslRedirects( false );
      builder.connectTimeout( 12L, TimeUnit.SECONDS );
      builder.readTimeout( 30L, TimeUnit.SECONDS );
      // Bounds the whole call, body reading included, so a stalled APK download fails after five
      // minutes even when individual reads keep succeeding.
      builder.callTimeout( 5L, TimeUnit.MINUTES );
      updater.client = builder.build();
      // Back reference used by the update code for shared preferences, the files directory and the
      // package name.
      updater.activity = this;

      artworkLoader = new TvArtworkLoader( this );

      // Without the message listener feature the page cannot reach native code, so a
      // non-cancelable dialog is shown and onCreate returns before webView is created; webView
      // stays null and every later null check skips WebView work.
      if ( !WebFeature.MESSAGE_LISTENER.isSupported() )
      {
         final android.app.AlertDialog.Builder
            dialog = new androidx.appcompat.app.AlertDialog.Builder( this ).setTitle( "Android System WebView" );
         dialog.setMessage( "Esta TV precisa de uma versão atualizada do Android System WebView." );
         final FinishOnClickListener closeListener = new FinishOnClickListener( this, 1 );
         dialog.setPositiveButton( "Fechar", closeListener );
         dialog.setCancelable( false );
         dialog.create().show();

         return;
      }

      webView = new WebView( this );
      webView.setBackgroundColor( Color.rgb( 0, 5, 13 ) );
      setContentView( webView );
      // Remote debugging stays off, and the settings below block file and content URLs, DOM
      // storage, popups and mixed content, so the page's own files can only come through the asset
      // loader on an https origin.
      WebView.setWebContentsDebuggingEnabled( false );
      final WebSettings
         settings = webView.getSettings();
      settings.setJavaScriptEnabled( true );
      settings.setDomStorageEnabled( false );
      settings.setAllowFileAccess( false );
      settings.setAllowContentAccess( false );
      settings.setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW );
      settings.setSafeBrowsingEnabled( true );
      settings.setSupportMultipleWindows( false );
      settings.setJavaScriptCanOpenWindowsAutomatically( false );
      // Media needs a user gesture to start; text zoom is pinned at 100 percent so system font
      // scaling does not resize the page.
      settings.setMediaPlaybackRequiresUserGesture( true );
      settings.setTextZoom( 100 );
      // Keeps the stock user-agent string and appends an app token with version 1.0.3, the same
      // version the device op reports.
      settings.setUserAgentString( settings.getUserAgentString() + " BerryTV/1.0.3" );
      CookieManager.getInstance().setAcceptThirdPartyCookies( webView, false );
      // Each pair maps a URL path prefix to a handler; the single /assets/ entry serves files from
      // the APK's assets folder, so /assets/tv/index.html is read from assets/tv/index.html.
      final ArrayList<Pair<String, WebViewAssetLoader.AssetsPathHandler>>
         handlers = new ArrayList<>();
      handlers.add( new Pair<>( "/assets/", new WebViewAssetLoader.AssetsPathHandler
      (
         this
      ) ) );
      final ArrayList<WebViewAssetLoader.PathMatcher>
         pathMatchers = new ArrayList<>();
      for ( final Pair<String, WebViewAssetLoader.AssetsPathHandler> handler : handlers )
      {
         pathMatchers.add( new WebViewAssetLoader.PathMatcher( handler.first, handler.second ) );
      }
      final WebViewAssetLoader
         assetLoader = new WebViewAssetLoader
      (
         pathMatchers
      );
      webView.setWebViewClient( new TvWebViewClient( this, assetLoader ) );
      webView.setWebChromeClient( new TvWebChromeClient() );
      // Per the WebView message listener contract, the host object is injected only into frames
      // whose origin matches this set, i.e. the page served by the asset loader.
      final Set<String>
         origins = Set.of( "https://appassets.androidplatform.net" );
      final HiDrmSegmenter
         messageListener = new HiDrmSegmenter
         (
            this
         );
      if ( !WebFeature.MESSAGE_LISTENER.isSupported() )
      {
         throw new UnsupportedOperationException( "This method is not supported by the current version of the framework and the current WebView APK" );
      }
      final WebViewProviderBoundaryInterface
         boundary = WebFeature.getProvider( webView );
      // The same listener name is passed to removeWebMessageListener in onDestroy; the two strings
      // must stay equal.
      boundary.addWebMessageListener
      (
         "BerryHost",
         origins.toArray( new String[ 0 ] ),
         BoundaryUtil.invocationHandlerFor( new ShellAdapter( 0, messageListener ) )
      );
      // BackCallback is tied to this activity's lifecycle, so it is active only while the activity
      // is at least started.
      getOnBackPressedDispatcher().addCallback
      (
         this,
         new BackCallback( this, 2 )
      );
      // The https URL on the asset origin matches both the /assets/ handler and the listener's
      // allowed origin; focusing the WebView gives remote keys a target.
      webView.loadUrl( "https://appassets.androidplatform.net/assets/tv/index.html" );
      webView.requestFocus();
   }

   @Override
   public final void onResume()
   {
      super.onResume();
      // Cleared before anything else so that scheduleQueueDrain can post frames again.
      paused = false;
      PlayerUtils.configureWindowInsets( getWindow() );
      if ( webView != null )
      {
         webView.onResume();

         // The flag is only consumed when a WebView exists; otherwise it stays set.
         if ( playerReturnPending )
         {
            playerReturnPending = false;
            dispatchEvent( "playerReturned", new JSONObject() );
         }
      }
      if ( updater != null )
      {
         final TvShellActivity
            activity = updater.activity;
         final android.content.SharedPreferences
            preferences = activity.getSharedPreferences( "tv-updater", MODE_PRIVATE );
         // The resume flag is one-shot: it is cleared before the permission check, so if installs
         // still cannot be requested, no verification is queued and the flag is gone.
         if ( preferences.getBoolean( "resume", false ) )
         {
            preferences.edit().putBoolean( "resume", false ).apply();
            if ( activity.getPackageManager().canRequestPackageInstalls() )
            {
               // Verification runs on the updater's own single-thread executor, not on the main
               // thread.
               updater.executor.execute( new UpdateVerifyRunnable
               (
                  updater,
                  0
               ) );
            }
         }
      }
   }

   @Override
   public void onWindowFocusChanged( final boolean hasFocus )
   {
      super.onWindowFocusChanged( hasFocus );
      if ( hasFocus )
      {
         // Insets are reapplied on each gain of focus, as in onCreate and onResume; losing focus
         // changes nothing.
         PlayerUtils.configureWindowInsets( getWindow() );
      }
   }

   @Override
   public final void onPause()
   {
      // Set first, so dispatchKeyEvent swallows mapped keys and scheduleQueueDrain refuses to
      // post; clearKeyQueue then bumps generation so frames already posted carry a stale number.
      paused = true;
      clearKeyQueue();
      if ( webView != null )
      {
         // The page is asked to suspend before the WebView itself is paused; the guard in the
         // script makes this a no-op if the page defines no such object.
         evaluateScript( "window.BerryTV&&window.BerryTV.suspend()" );
         webView.onPause();
      }
      super.onPause();
   }

   @Override
   public final void onDestroy()
   {
      // Cleared first so that keys arriving during teardown go to default dispatch instead of the
      // queue.
      ready = false;
      clearKeyQueue();
      // shutdownNow interrupts running workers; the read loop in downloadUpdate checks the
      // interrupt flag after each chunk and aborts with IOException.
      executor.shutdownNow();
      if ( updater != null )
      {
         updater.executor.shutdownNow();
         // Cancels queued and running calls on the updater's client, so blocked execute or body
         // reads fail with IOException.
         updater.client.dispatcher().cancelAll();
      }
      if ( artworkLoader != null )
      {
         artworkLoader.close();
      }
      if ( webView != null )
      {
         if ( !WebFeature.MESSAGE_LISTENER.isSupported() )
         {
            throw new UnsupportedOperationException( "This method is not supported by the current version of the framework and the current WebView APK" );
         }
         // The listener is removed while the WebView is still alive, then loading is stopped and
         // the WebView destroyed.
         WebFeature.getProvider( webView ).removeWebMessageListener( "BerryHost" );
         webView.stopLoading();
         webView.destroy();
         // Nulling the field turns later evaluateScript and scheduleQueueDrain calls into no-ops.
         webView = null;
      }
      super.onDestroy();
   }

   @Override
   public boolean dispatchKeyEvent( final KeyEvent event )
   {
      final int
         keyCode = event.getKeyCode();

      // Only the keys below get a name; every other key keeps an empty name and goes to default
      // dispatch.
      String
         key = "";
      switch ( keyCode )
      {
         case KeyEvent.KEYCODE_ENTER, 23, KeyEvent.KEYCODE_NUMPAD_ENTER -> key = "enter";
         case KeyEvent.KEYCODE_DPAD_UP -> key = "up";
         case KeyEvent.KEYCODE_DPAD_DOWN -> key = "down";
         case KeyEvent.KEYCODE_DPAD_LEFT -> key = "left";
         case KeyEvent.KEYCODE_DPAD_RIGHT -> key = "right";
         default -> key = "";
      }

      // Before the page is ready, or for unmapped keys such as back, the framework's normal
      // dispatch handles the event.
      if ( !ready || key.isEmpty() )
      {
         return super.dispatchKeyEvent( event );
      }

      // While paused, mapped keys are consumed and discarded.
      if ( paused )
      {
         return true;
      }

      // Throttle auto-repeated navigation keys.
      if
      (
         event.getAction() == KeyEvent.ACTION_DOWN
         && event.getRepeatCount() > 0
         && !key.equals( "enter" )
      )
      {
         // Example: after a press at 0 ms with repeats at 50, 100, 150 and 200 ms, the 50 ms
         // repeat is dropped (50 < 80), 100 is accepted and becomes lastKeyTime, 150 is dropped
         // and 200 is accepted, so at most one repeat passes per 80 ms.
         final long
            now = SystemClock.uptimeMillis();
         if ( now - lastKeyTime < 80L )
         {
            return true;
         }
         lastKeyTime = now;
      }
      else if ( event.getAction() == KeyEvent.ACTION_DOWN )
      {
         // A fresh press resets the reference time, so the first repeat is measured from the press
         // itself.
         lastKeyTime = SystemClock.uptimeMillis();
      }

      // Key-ups and repeated enter events are consumed without queuing, so holding enter produces
      // one activation.
      if
      (
         event.getAction() != KeyEvent.ACTION_DOWN
         || ( key.equals( "enter" ) && event.getRepeatCount() != 0 )
      )
      {
         return true;
      }

      final boolean
         repeat = event.getRepeatCount() > 0;
      // now minus time is how long the event waited before reaching this method.
      final long
         time = event.getEventTime(),
         now = SystemClock.uptimeMillis();

      final ArrayDeque<TokenFlag>
         queue = keyEventQueue.pool;

      // Stale repeats are dropped; a repeat replaces a queued repeat.
      if ( !repeat || now - time <= 180L )
      {
         if ( !repeat )
         {
            queue.removeIf( new HeaderFilterPredicate( 2 ) );
         }
         else if ( !queue.isEmpty() && queue.peekLast().enabled )
         {
            // Dropping the last token before appending keeps a held key from piling up repeats
            // that the page has not yet consumed.
            queue.removeLast();
         }
         // Example: with 16 tokens waiting, a 17th press is not added yet still returns true
         // below.
         if ( queue.size() < MAX_KEY_QUEUE )
         {
            queue.addLast( new TokenFlag( key, repeat ) );
         }
      }

      // Called even when nothing was queued, e.g. a repeat older than 180 ms, so tokens already
      // waiting still get drained.
      scheduleQueueDrain();
      // Returning true keeps the WebView's own focus navigation from also acting on the key.
      return true;
   }

   /**
    * Posts at most one frame task at a time, and only while the activity is live, resumed and
    * ready with tokens waiting. frameScheduled is set before posting, and the generation captured
    * here travels with the task so it can be compared with the value after a clear.
    */
   public final void scheduleQueueDrain()
   {
      if
      (
         frameScheduled
         || queueBusy
         || paused
         || !ready
         || webView == null
         || isDestroyed()
         || keyEventQueue.pool.size() == 0
      )
      {
         return;
      }
      frameScheduled = true;
      final int frameGeneration = generation;
      webView.postOnAnimation( new ValueTask( this, frameGeneration, 3 ) );
   }

   /**
    * Answers one request from the page, chosen by its op field. Unknown ops and disallowed paths
    * throw IllegalArgumentException, and the checked exceptions of the network, keystore, crypto
    * and JSON calls propagate unchanged to the caller.
    */
   public final JSONObject handleBridgeMessage( final JSONObject request )
      throws PackageManager.NameNotFoundException, IOException,
         InvalidAlgorithmParameterException, InvalidKeyException,
         KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
         UnrecoverableKeyException, CertificateException,
         BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
         JSONException
   {
      final String
         op = PlayerUtils.getJsonString( "op", request ),
         path = PlayerUtils.getJsonString( "path", request );
      // A missing or non-object body becomes an empty object, so the handlers below never see
      // null.
      final JSONObject
         body = request.optJSONObject( "body" ) == null
            ? new JSONObject()
            : request.optJSONObject( "body" );

      final JSONObject
         responseJson;

      switch ( op )
      {
         case "device":
            // Fixed version values plus live SDK level, the first entry of SUPPORTED_ABIS (the
            // most preferred ABI) and the current preferences, read without writing by passing
            // null.
            responseJson = PlayerUtils.buildJsonObject
            (
               "version",
               "1.0.3",
               "versionCode",
               10003,
               "packageName",
               getPackageName(),
               "development",
               false,
               "sdk",
               Build.VERSION.SDK_INT,
               "architecture",
               Build.SUPPORTED_ABIS[ 0 ],
               "artworkVariants",
               true,
               "preferences",
               handlePreferences( null )
            );
            break;

         case "preferences":
            responseJson = handlePreferences( body );
            break;

         case "checkUpdate":
            // checkUpdate and downloadUpdate block on network I/O in the calling thread.
            responseJson = checkUpdate();
            break;

         case "downloadUpdate":
            // Works only after a successful checkUpdate in this process has stored
            // updater.release; otherwise it throws IOException.
            responseJson = downloadUpdate();
            break;

         case "session":
            responseJson = AuthHelper.sessionPayload( ( (SessionStore) apiClient.store ).readSession() );
            break;

         case "auth":
            // Only routes listed in AuthHelper.ALLOWED_ROUTES reach the server.
            if ( !AuthHelper.ALLOWED_ROUTES.contains( path ) )
            {
               throw new IllegalArgumentException();
            }
            final JSONObject
               authResult = apiClient.postAuth( path, body );
            // A non-empty accessToken means sign-in finished, so the result is stored and returned
            // as a session; otherwise nothing is written and only the flags come back, e.g.
            // verificationRequired true, retryAfter 30, ok true.
            if ( !PlayerUtils.getJsonString( "accessToken", authResult ).isEmpty() )
            {
               ( (SessionStore) apiClient.store ).writeSession( authResult );
               responseJson = AuthHelper.sessionPayload( authResult );
            }
            else
            {
               responseJson = PlayerUtils.buildJsonObject
               (
                  "verificationRequired",
                  authResult.optBoolean( "verificationRequired" ),
                  "retryAfter",
                  authResult.optInt( "retryAfter" ),
                  "ok",
                  true
               );
            }
            break;

         case "logout":
            // The remote revoke may fail with any exception, which is swallowed; the local session
            // is cleared in finally under ApiClient.LOCK either way, so ok is always true and
            // remoteRevoked tells whether the server call returned normally.
            boolean r = false;
            try {
               apiClient.logout();
               r = true;
            } catch ( final Exception e ) {
               r = false;
            } finally {
               synchronized ( ApiClient.LOCK )
               {
                  ( (SessionStore) apiClient.store ).clear();
               }
            }
            responseJson = PlayerUtils.buildJsonObject
            (
               "ok",
               true,
               "remoteRevoked",
               r
            );
            break;

         case "api":
            final String
               method = PlayerUtils.getJsonString( "method", request );
            final boolean
               allowed;
            // Paths longer than 1600 characters, or with a fragment, backslash, dot-dot segment or
            // line break, are refused before any route matching.
            if
            (
               path.length() <= 1600
               && !path.contains( "#" )
               && !path.contains( "\\" )
               && !path.contains( ".." )
               && !path.contains( "\n" )
               && !path.contains( "\r" )
            )
            {
               // Only GET matches the route before the first question mark, so a query is allowed
               // there: animes/abc_1?page=2 yields route animes/abc_1, which matches. PATCH,
               // DELETE and POST match the whole path, so any query string makes them fail.
               final String
                  route = path.split( "\\?", 2 )[ 0 ];
               if ( "GET".equals( method ) )
               {
                  allowed = route.matches( "(?:bootstrap|profiles|settings|home|animes|library|onboarding/assets|animes/[A-Za-z0-9_-]{1,100})" );
               }
               else if ( "PATCH".equals( method ) )
               {
                  allowed = path.equals( "settings" ) || path.matches( "profiles/[A-Za-z0-9_-]{1,100}" );
               }
               else if ( "DELETE".equals( method ) )
               {
                  allowed = path.matches( "profiles/[A-Za-z0-9_-]{1,100}" );
               }
               else
               {
                  // Any method other than GET, PATCH, DELETE or POST falls here and is refused
                  // because it is not POST.
                  allowed = "POST".equals( method )
                     && ( path.equals( "profiles" )
                        || path.equals( "profiles/select" )
                        || path.equals( "onboarding/complete" )
                        || path.matches( "animes/[A-Za-z0-9_-]{1,100}/favorite" ) );
               }
            }
            else
            {
               allowed = false;
            }
            if ( !allowed )
            {
               throw new IllegalArgumentException();
            }

            if ( method.equals( "GET" ) )
            {
               // The fourth argument is true for GET, DELETE and PATCH; POST goes through
               // requestWithProfile instead.
               responseJson = apiClient.request
               (
                  "GET",
                  path,
                  null,
                  true
               );
            }
            else if ( method.equals( "DELETE" ) )
            {
               final SessionStore
                  sessionStore = (SessionStore) apiClient.store;
               final JSONObject
                  deleted;
               // The lock spans the before read, the request and the after read, so no other
               // session write under ApiClient.LOCK can land between them.
               synchronized ( ApiClient.LOCK )
               {
                  final JSONObject
                     before = sessionStore.readSession();
                  deleted = apiClient.request( "DELETE", path, body, true );
                  final JSONObject
                     after = sessionStore.readSession();
                  // Deleting the active profile clears it from the stored session.
                  if
                  (
                     PlayerUtils.getJsonString( "sessionId", before ).equals( PlayerUtils.getJsonString( "sessionId", after ) )
                     && path.equals( "profiles/".concat( PlayerUtils.getJsonString( "activeProfileId", after ) ) )
                  )
                  {
                     // Example: with activeProfileId p1, an unchanged sessionId and path
                     // profiles/p1, both active profile fields are dropped and the session
                     // rewritten; deleting profiles/p2 leaves the session untouched.
                     after.remove( "activeProfile" );
                     after.remove( "activeProfileId" );
                     sessionStore.writeSession( after );
                  }
               }
               responseJson = deleted;
            }
            else if ( method.equals( "PATCH" ) )
            {
               final SessionStore
                  sessionStore = (SessionStore) apiClient.store;
               // Unlike DELETE, the before read and the request run outside the lock; only the
               // merge below is locked.
               final JSONObject
                  before = sessionStore.readSession();
               final JSONObject
                  patched = apiClient.request( "PATCH", path, body, true );
               // && binds tighter than ||, so this reads (settings with a user) or (any response
               // carrying a profile): a profile in any PATCH response qualifies.
               if
               (
                  path.equals( "settings" ) && patched.optJSONObject( "user" ) != null
                  || patched.optJSONObject( "profile" ) != null
               )
               {
                  synchronized ( ApiClient.LOCK )
                  {
                     final JSONObject
                        after = sessionStore.readSession();
                     // Only merge into the session the request was made with.
                     if
                     (
                        PlayerUtils.getJsonString( "sessionId", before ).equals( PlayerUtils.getJsonString( "sessionId", after ) )
                        && PlayerUtils.getJsonString( "activeProfileId", before ).equals( PlayerUtils.getJsonString( "activeProfileId", after ) )
                        && !PlayerUtils.getJsonString( "accessToken", after ).isEmpty()
                     )
                     {
                        // The user is merged only when present, and the profile becomes
                        // activeProfile only when its id equals the session's activeProfileId;
                        // patching another profile still rewrites the session but leaves
                        // activeProfile alone.
                        if ( patched.optJSONObject( "user" ) != null )
                        {
                           after.put( "user", patched.optJSONObject( "user" ) );
                        }
                        final JSONObject
                           profile = patched.optJSONObject( "profile" );
                        if
                        (
                           profile != null
                           && PlayerUtils.getJsonString( "activeProfileId", after ).equals( PlayerUtils.getJsonString( "id", profile ) )
                        )
                        {
                           after.put( "activeProfile", profile );
                        }
                        sessionStore.writeSession( after );
                     }
                  }
               }
               responseJson = patched;
            }
            else
            {
               // POST requests go through requestWithProfile.
               responseJson = apiClient.requestWithProfile( path, body );
            }
            break;

         default:
            throw new IllegalArgumentException();
      }

      return responseJson;
   }

   /**
    * Fire-and-forget: the null callback discards the script's result, and a missing or destroyed
    * WebView makes the call a no-op. WebView methods must run on the thread that created it, here
    * the main thread.
    */
   public final void evaluateScript( final String script )
   {
      if ( webView == null || isDestroyed() )
      {
         return;
      }

      webView.evaluateJavascript
      (
         script,
         null
      );
   }

   /**
    * The name is quoted as a JavaScript string literal and the payload's JSON text is a valid
    * object literal, e.g. playerReturned with an empty object yields
    * window.BerryTV&&window.BerryTV.event("playerReturned",{}); the guard skips the call if the
    * page defines no such object.
    */
   public final void dispatchEvent
   (
      final String name,
      final JSONObject payload
   )
   {
      evaluateScript
      (
         "window.BerryTV&&window.BerryTV.event("
            + JSONObject.quote( name )
            + ","
            + payload
            + ")"
      );
   }

   private JSONObject checkUpdate()
      throws IOException, JSONException
   {
      // Check and download both lock the updater, so they never interleave on updater.release.
      synchronized ( updater )
      {
         // Cleared up front so that a failed or negative check leaves no earlier release for
         // downloadUpdate to use.
         updater.release = null;
         final OkHttpClient
            client = updater.client;
         final Request.Builder
            requestBuilder = new Request.Builder();
         requestBuilder.url( "https://updates.example/downloads/tv/release-stable.json" );
         requestBuilder.header( "Accept", "application/json" );
         final Request
            updateRequest = requestBuilder.build();
         try ( final Response response = client.newCall( updateRequest ).execute() )
         {
            // A 404 means no manifest is published, reported as not configured rather than as an
            // error.
            if ( response.code() == 404 )
            {
               updater.release = null;
               return PlayerUtils.buildJsonObject
               (
                  "available",
                  Boolean.FALSE,
                  "configured",
                  Boolean.FALSE,
                  "version",
                  "1.0.3"
               );
            }
            if ( !response.isSuccessful() || response.body() == null )
            {
               throw new IOException();
            }
            final ByteArrayOutputStream
               output = new ByteArrayOutputStream();
            final InputStream
               input = response.body().byteStream();
            final byte[]
               buffer = new byte[ 2048 ];
            int read;
            // The manifest is capped at 16384 bytes; a chunk that would push the total past the
            // cap throws before being written.
            while ( ( read = input.read( buffer ) ) != -1 )
            {
               if ( output.size() + read > 16384 )
               {
                  throw new IOException();
               }
               output.write( buffer, 0, read );
            }
            JSONObject
               release = new JSONObject( new String( output.toByteArray(), StandardCharsets.UTF_8 ) );
            // The manifest may be the top-level object or nested under a release key; both forms
            // are accepted.
            if ( release.optJSONObject( "release" ) != null )
            {
               release = release.optJSONObject( "release" );
            }
            if
            (
               !PlayerUtils.isValidUpdateManifest
               (
                  release,
                  updater.activity.getPackageName(),
                  Build.VERSION.SDK_INT
               )
            )
            {
               // A manifest that fails validation but names this package with versionCode 10003
               // describes the installed build, so it counts as no update; any other failing
               // manifest is an error.
               if
               (
                  !updater.activity.getPackageName().equals( PlayerUtils.getJsonString( "packageName", release ) )
                  || release.optLong( "versionCode" ) != 10003L
               )
               {
                  throw new IOException( "Invalid update metadata" );
               }
               return PlayerUtils.buildJsonObject
               (
                  "available",
                  Boolean.FALSE,
                  "configured",
                  Boolean.TRUE,
                  "version",
                  "1.0.3"
               );
            }
            // Stored for downloadUpdate, which revalidates it under the same lock.
            updater.release = release;
            return PlayerUtils.buildJsonObject
            (
               "available",
               Boolean.TRUE,
               "version",
               PlayerUtils.getJsonString( "versionName", release ),
               "notes",
               PlayerUtils.getJsonString( "notes", release ),
               "bytes",
               release.optLong( "bytes" )
            );
         }
      }
   }

   private JSONObject downloadUpdate()
      throws PackageManager.NameNotFoundException, IOException,
         InvalidAlgorithmParameterException, InvalidKeyException,
         KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
         UnrecoverableKeyException, CertificateException,
         BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
         JSONException
   {
      synchronized ( updater )
      {
         final JSONObject
            release = updater.release;
         // The stored manifest is checked again, so only a manifest that still passes validation
         // is downloaded.
         if
         (
            release == null
            || !PlayerUtils.isValidUpdateManifest
               (
                  release,
                  updater.activity.getPackageName(),
                  Build.VERSION.SDK_INT
               )
         )
         {
            throw new IOException();
         }
         final File
            directory = new File( updater.activity.getFilesDir(), "tv-updates" );
         // The update files live in app-private internal storage; a path that exists but is not a
         // directory and cannot be created fails here.
         if ( !directory.isDirectory() && !directory.mkdirs() )
         {
            throw new IOException();
         }
         final File
            partial = new File( directory, "candidate.apk.part" ),
            candidate = new File( directory, "candidate.apk" );
         final long
            expectedBytes = updater.release.optLong( "bytes" );
         try
         {
            final OkHttpClient
               client = updater.client;
            final Request.Builder
               requestBuilder = new Request.Builder();
            requestBuilder.url( PlayerUtils.getJsonString( "url", updater.release ) );
            final Request
               downloadRequest = requestBuilder.build();
            try ( final Response response = client.newCall( downloadRequest ).execute() )
            {
               // The declared length must be unknown (-1) or exactly the manifest's size: with
               // bytes 5000000, a Content-Length of 4999999 is rejected before reading.
               if
               (
                  !response.isSuccessful()
                  || response.body() == null
                  || !( response.body().contentLength() < 0L || response.body().contentLength() == expectedBytes )
               )
               {
                  throw new IOException();
               }
               long received = 0L;
               try ( final InputStream input = response.body().byteStream() )
               {
                  try ( final FileOutputStream output = new FileOutputStream( partial ) )
                  {
                     final byte[]
                        buffer = new byte[ 65536 ];
                     // Starting at 0 makes the first chunk always report progress.
                     long lastProgress = 0L;
                     int read;
                     while ( ( read = input.read( buffer ) ) != -1 )
                     {
                        if ( Thread.currentThread().isInterrupted() )
                        {
                           throw new IOException();
                        }
                        received += read;
                        // A body longer than the manifest's size aborts as soon as the running
                        // total passes it.
                        if ( received > expectedBytes )
                        {
                           throw new IOException();
                        }
                        output.write( buffer, 0, read );
                        // Report progress at most every 400 ms.
                        if ( System.currentTimeMillis() - lastProgress > 400L )
                        {
                           lastProgress = System.currentTimeMillis();
                           final JSONObject
                              progress = PlayerUtils.buildJsonObject( "received", received, "total", expectedBytes );
                           runOnUiThread( new UiTask( this, progress, 4 ) );
                        }
                     }
                     // Flushes the partial file to disk before it is verified and moved.
                     output.getFD().sync();
                  }
               }
               // The partial file is passed with the release to updater.verify before it replaces
               // candidate.apk.
               updater.verify( partial, updater.release );
               // Replacing candidate.apk only after verification means a failed download never
               // overwrites an earlier candidate.
               Files.move( partial.toPath(), candidate.toPath(), StandardCopyOption.REPLACE_EXISTING );
               // The verified manifest is saved as JSON text under the verified key.
               updater.activity.getSharedPreferences( "tv-updater", MODE_PRIVATE ).edit()
                  .putString( "verified", updater.release.toString() ).apply();
               final JSONObject
                  progress = PlayerUtils.buildJsonObject( "received", received, "total", expectedBytes );
               // A final progress event is sent whatever the 400 ms timer says.
               runOnUiThread( new UiTask( this, progress, 4 ) );
               return PlayerUtils.buildJsonObject( "ready", Boolean.TRUE );
            }
         }
         finally
         {
            // On any failure the partial file is removed; after a successful move it no longer
            // exists, so nothing is deleted.
            if ( partial.isFile() )
            {
               partial.delete();
            }
         }
      }
   }

   /**
    * A null body only reads; otherwise just the three known keys are written, and only when their
    * values are real booleans, so largeText set to the string yes is ignored. apply updates the
    * in-memory values at once, so the returned object already reflects the edit.
    */
   public final JSONObject handlePreferences( final JSONObject body )
   {
      final android.content.SharedPreferences
         preferences = getSharedPreferences
         (
            "tv-interface",
            MODE_PRIVATE
         );
      if ( body != null )
      {
         final android.content.SharedPreferences.Editor
            editor = preferences.edit();
         for ( final String key : new String[]
         {
            "reducedMotion",
            "highContrast",
            "largeText"
         } )
         {
            if ( body.has( key ) && body.opt( key ) instanceof Boolean )
            {
               editor.putBoolean( key, body.optBoolean( key ) );
            }
         }
         editor.apply();
      }
      return PlayerUtils.buildJsonObject
      (
         "reducedMotion",
         preferences.getBoolean( "reducedMotion", false ),
         "highContrast",
         preferences.getBoolean( "highContrast", false ),
         "largeText",
         preferences.getBoolean( "largeText", false )
      );
   }

   /**
    * Empties the queue, bumps generation and resets both flags, so drains can be scheduled afresh
    * once the activity is resumed and ready; onPause and onDestroy both call it.
    */
   public final void clearKeyQueue()
   {
      keyEventQueue.pool.clear();
      generation += 1;
      queueBusy = false;
      frameScheduled = false;
   }
}
