/*
 * Hosts a test page in a web view and keeps the device in a lockdown flow around it. Launch extras
 * give the URL, silent mode and screen security. bindViews builds the layout binding, and
 * setupViews wires the web clients, the drawer, the exit screen and the JavaScript bridge. Lock
 * changes reported by the base class move the root view into or out of a system overlay window,
 * and each change is reported to the page through sendMessageToPage. Launchers registered in
 * registerLaunchers carry the settings, permission, error and file-picker round trips, and several
 * of them end the activity.
 */
package com.evtevio.mercermettl.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.evtevio.mercermettl.R;
import com.evtevio.mercermettl.ui.fragment.ExitScanAndUploadFragment;
import com.evtevio.mercermettl.ui.view.CustomWebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import actions.ActionUtils;

import bridge.JsEvaluationTask;
import bridge.MessageType;
import bridge.PermissionResult;
import bridge.PopupActionListener;
import bridge.PopupDismissListener;

import contacts.ContactInfo;
import contacts.ContactManager;

import databinding.ActivityBinding;

import dialog.DialogHelper;

import js.JsInterface;

import org.json.JSONException;
import org.json.JSONObject;

import utils.JsDispatcher;
import utils.PermissionUtils;
import utils.ScreenUtils;
import utils.SharedState;

import web.WebViewSetup;

public class WebViewActivity extends BaseTestActivity
        implements ExitScanAndUploadFragment.Listener,
        JsInterface.Listener,
        NavigationView.OnNavigationItemSelectedListener {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Rebuilt each time bindViews runs, including after every overlay teardown. cleanup sets it to
     * null, so code that can run after cleanup has to check it first.
     */
    public ActivityBinding binding;
    public String loadUrl;
    /**
     * Pending answer for the page's file input. It gets exactly one onReceiveValue per request and
     * is cleared afterwards; onShowFileChooser answers an older one with null before it stores a
     * new one.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public ChromeClient chromeClient;
    /**
     * Parameters of the latest file request. openFileChooser reads them, possibly only after a
     * permission round trip.
     */
    public WebChromeClient.FileChooserParams fileChooserParams;
    public WebClient webClient;
    public CustomWebView webView;
    /**
     * Non-null only while the root view is attached to the WindowManager as its own overlay
     * window. addOverlay, removeOverlay, setSecure and getWindowFlags all switch on this field.
     */
    public DrawerLayout overlay;
    /**
     * When this is true and lock mode is active, cleanup reapplies the current lockState before it
     * tears down the web view.
     */
    public boolean unpinOnExit;
    public ExitScanAndUploadFragment exitFragment;
    /**
     * Read from the "First" extra. When true the side drawer with the exit and contact items is
     * shown; otherwise the drawer is locked closed.
     */
    public boolean firstLaunch;
    /**
     * Combined with lock mode already being active at setup, this makes the activity start at lock
     * step 1 with state LOCK.
     */
    public boolean silentMode;
    public ActivityResultLauncher<MettlPermissionActivity.Action> unlockLauncher;
    /**
     * Set to true in setupViews. While it is true, setLockState sends the exited-lockdown message
     * and launches finishLauncher, unless the call is a step 2 unlock by the user. Error, unlock
     * and permission paths clear it first so that message is not sent.
     */
    public boolean exitingLockdown;
    public ActivityResultLauncher<MettlPermissionActivity.Action> finishLauncher;
    /**
     * Set by onExit. From then on every setLockState call starts MainActivity again.
     */
    public boolean launchMainOnResume;
    public ActivityResultLauncher<String> notificationPolicyLauncher;
    public ActivityResultLauncher<MettlPermissionActivity.Action> settingsLauncher;
    public ActivityResultLauncher<String> errorLauncher;
    /**
     * When true, the back key steps back through the web view's history before any lock handling.
     */
    public boolean handleWebViewBack;
    public ActivityResultLauncher<Intent> fileChooserLauncher;

    /**
     * Reports a failed bridge call to the page as ERROR_ANDROID_FUNCTION_CALL. For action "x",
     * data "{}" and error "bad", the text ends with "execute(x, {}) calling error[bad]".
     */
    public static void reportFunctionCallError(WebViewActivity activity, String action, String data, String error) {
        activity.sendMessageToPage(MessageType.ERROR_ANDROID_FUNCTION_CALL,
                "function MercerMettlApp.execute(" + action + ", " + data + ") calling error[" + error + "]");
    }

    /**
     * Builds the launch intent. It sets no handle_web_view_back or First extra, so both read as
     * false when the activity is started through this intent.
     */
    public static Intent createIntent(Context context, String loadUrl, boolean silentMode, boolean flagSecure) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("load_url", loadUrl);
        intent.putExtra("silent_mode", silentMode);
        intent.putExtra("flag_secure", flagSecure);
        return intent;
    }

    @Override
    public final void readIntentExtras(Intent intent) {
        // Missing extras fall back to false, except flag_secure, which defaults to true so the
        // screen stays protected unless the launcher turns that off.
        loadUrl = intent.getStringExtra("load_url");
        silentMode = intent.getBooleanExtra("silent_mode", false);
        handleWebViewBack = intent.getBooleanExtra("handle_web_view_back", false);
        flagSecure = intent.getBooleanExtra("flag_secure", true);
        firstLaunch = intent.getBooleanExtra("First", false);
    }

    @Override
    public final void bindViews() {
        // Inflated without a parent. The root must be a DrawerLayout, because it is cast to one
        // below.
        View v = getLayoutInflater().inflate(R.layout.activity_web_view, null, false);
        // i always holds the ID being looked up, so the exception after the block can name the
        // first view that is missing.
        int i = R.id.back_button;
        // Any missing view breaks out of this labeled block to the throw below; when every view is
        // found, the block returns from inside.
        missing:
        {
            Button backButton = v.findViewById(R.id.back_button);
            if (backButton == null) {
                break missing;
            }
            DrawerLayout rootView = (DrawerLayout) v;
            i = R.id.layout_new_tab;
            RelativeLayout layoutNewTab = v.findViewById(R.id.layout_new_tab);
            if (layoutNewTab == null) {
                break missing;
            }
            i = R.id.layout_new_tab_web_view;
            RelativeLayout popupView = v.findViewById(R.id.layout_new_tab_web_view);
            if (popupView == null) {
                break missing;
            }
            i = R.id.layout_web_view;
            FrameLayout webLayout = v.findViewById(R.id.layout_web_view);
            if (webLayout == null) {
                break missing;
            }
            i = R.id.nav_toolbar;
            LinearLayout navToolbar = v.findViewById(R.id.nav_toolbar);
            if (navToolbar == null) {
                break missing;
            }
            i = R.id.nav_view;
            NavigationView navView = v.findViewById(R.id.nav_view);
            if (navView == null) {
                break missing;
            }
            i = R.id.new_tab_web_view;
            WebView newWebView = v.findViewById(R.id.new_tab_web_view);
            if (newWebView == null) {
                break missing;
            }
            i = R.id.new_tab_web_view_close;
            AppCompatTextView newWebViewClose = v.findViewById(R.id.new_tab_web_view_close);
            if (newWebViewClose == null) {
                break missing;
            }
            i = R.id.pop_up_dialog;
            AppCompatButton popUpDialog = v.findViewById(R.id.pop_up_dialog);
            if (popUpDialog == null) {
                break missing;
            }
            i = R.id.side_bar;
            AppCompatButton sideBar = v.findViewById(R.id.side_bar);
            if (sideBar == null) {
                break missing;
            }
            i = R.id.web_view;
            CustomWebView activityWebView = v.findViewById(R.id.web_view);
            if (activityWebView == null) {
                break missing;
            }
            // The root drawer is passed twice because the binding exposes it both as rootView,
            // which the overlay uses, and as drawerLayout, which the drawer calls use.
            this.binding = new ActivityBinding(
                    rootView,
                    backButton,
                    rootView,
                    layoutNewTab,
                    webLayout,
                    navToolbar,
                    navView,
                    newWebView,
                    newWebViewClose,
                    popUpDialog,
                    sideBar,
                    activityWebView);
            setContentView(rootView);
            // Reuse the existing web view if there is one.
            if (webView == null) {
                webView = binding.webView;
            } else {
                // On a rebind (removeOverlay calls bindViews again), the existing web view and its
                // loaded page are moved into the new layout's container. It has to be detached
                // from its old parent first, because a view can have only one parent. The freshly
                // inflated web view is cleared out along with the container's other children.
                ViewParent p = webView.getParent();
                if (p instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) p;
                    parent.removeView(webView);
                }
                binding.layoutWebView.removeAllViews();
                binding.layoutWebView.addView(webView);
            }
            return;
        }
        // Reached only through a break. The exception names the resource of the view that was
        // missing.
        String resourceName = v.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    // Setup views like button listener.
    @Override
    public final void setupViews() {
        super.setupViews();
        // From here on, a lock change that is not a step 2 user unlock ends the activity through
        // finishLauncher.
        exitingLockdown = true;
        // FLAG_SECURE blocks screenshots and screen recording of this window, and
        // FLAG_KEEP_SCREEN_ON stops it from sleeping during the test.
        if (flagSecure) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Silent mode skips the earlier setup steps when the device is already in lock mode: lock
        // step 1 and state LOCK are set directly.
        if (silentMode && isInLockMode()) {
            setLockStep(1);
            lockState = LockMode.LOCK;
        }
        // Both clients must exist before WebViewSetup.setup, which obtains them through the
        // provider below.
        webClient = new WebClient();
        chromeClient = new ChromeClient();
        // Ask before leaving lockdown mode.
         binding.popUpDialog.setOnClickListener(
                 new View.OnClickListener() {
                     @Override
                     public final void onClick(View v) {
                         // The overlay window sits above application windows, so it is removed
                         // first; otherwise the confirmation dialog would be hidden under it.
                         removeOverlay();
                         DialogHelper.show(
                                 dialogHost,
                                 R.string.msg_exit_lockdown_mode_title,
                                 R.string.msg_exit_lockdown_mode_desc,
                                 R.string.txt_yes,
                                 R.color.color_primary_blue,
                                 R.string.txt_no,
                                 new ExitLockdownListener(WebViewActivity.this),
                                 false);
                     }
                 });
        // The splash colour shows until WebClient.onPageFinished switches the background to white.
        webView.setBackgroundColor(ContextCompat.getColor(baseActivity, R.color.color_splash_bg));
        WebViewSetup.setup(hostActivity,
                webView,
                loadUrl,
                new WebViewSetup.ClientProvider() {
                    @Override
                    public final WebClient getWebClient() {
                        return webClient;
                    }

                    @Override
                    public final ChromeClient getChromeClient() {
                        return chromeClient;
                    }

                    // Nothing extra is needed once setup is done.
                    @Override
                    public final void onConfigured() {
                    }
                });
            if (firstLaunch){
                binding.sideBar.setVisibility(View.VISIBLE);
                binding.navView.setVisibility(View.VISIBLE);
                // Any drawer item simply closes the drawer. Returning true marks the item as
                // handled.
                NavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener =
                        new NavigationView.OnNavigationItemSelectedListener(){
                            @Override
                            public final boolean onNavigationItemSelected(
                                    MenuItem item)
                            {
                                binding.drawerLayout.closeDrawers();
                                return true;
                            }
                        };
                // Navigation drawer takes 80% of the screen width.
                float width =
                        ScreenUtils.getWidth(baseActivity) * 80 / 100f;
                binding.navView.getLayoutParams().width = Math.round(width);
                // Back arrow layout
                View helpHeader =
                        binding.navView.getHeaderView(0);
                // The first header view holds the back arrow. The binding is read again at click
                // time and checked for null, because cleanup may already have cleared it.
                helpHeader.findViewById(R.id.layout_back_arrow).setOnClickListener(new View.OnClickListener()
                         {
                            @Override
                            public final void onClick(
                                    View v)
                            {
                                ActivityBinding current = binding;
                                if (current != null) {
                                    current.drawerLayout.closeDrawers();
                                }
                            }
                        });
                binding.navView.setNavigationItemSelectedListener(
                        onNavigationItemSelectedListener);
                Menu navMenu = binding.navView.getMenu();
                // Exit
                MenuItem exitMenuItem =
                        navMenu.findItem(R.id.nav_exit_button);
                // The exit item shows the toolbar with its back button, hides the side bar and
                // places ExitScanAndUploadFragment in the web view container on the back stack. It
                // returns false so the click is not consumed and still reaches the navigation
                // listener, which closes the drawer.
                exitMenuItem.setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener(){
                            @Override
                            public final boolean onMenuItemClick(
                                    MenuItem menuItem)
                            {
                                binding.navToolbar.setVisibility(View.VISIBLE);
                                binding.sideBar.setVisibility(View.GONE);
                                androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
                                androidx.fragment.app.FragmentTransaction transaction =
                                        manager.beginTransaction();
                                transaction.replace(
                                        R.id.layout_web_view,
                                        exitFragment =
                                                new ExitScanAndUploadFragment());
                                transaction.addToBackStack(null);
                                transaction.commit();
                                return false;
                            }
                        });
                // The span covers the whole title, from 0 to its length, so the entire exit label
                // takes the exit text style.
                SpannableString spanTitle =
                        new SpannableString(
                                exitMenuItem.getTitle());
                TextAppearanceSpan span =
                        new TextAppearanceSpan(baseActivity, R.style.TextAppearance_Menu_Exit);
                spanTitle.setSpan(span, 0, spanTitle.length(), 0);
                exitMenuItem.setTitle(spanTitle);
                MenuItem contactHeader = navMenu.findItem(R.id.nav_header_contact);
                spanTitle = new SpannableString(contactHeader.getTitle());
                span = new TextAppearanceSpan(
                        baseActivity,
                        R.style.TextAppearance_Menu_Header);
                spanTitle.setSpan(span, 0, spanTitle.length(), 0);
                contactHeader.setTitle(spanTitle);
                // Each contact item's title is the key looked up in ContactManager, so these
                // titles must match known contact names.
                addContactItem(navMenu.findItem(
                        R.id.nav_contact_1));
                addContactItem(navMenu.findItem(
                        R.id.nav_contact_2));
            }else {
                // Locking the drawer closed means a swipe cannot open it when the side bar is not
                // offered.
                binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        // Side bar opens the drawer.
        binding.sideBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                binding.drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        // Undoes the exit screen: it hides the toolbar, shows the side bar again, hides the
        // keyboard and removes exitFragment. It relies on the exit item having been tapped first,
        // since exitFragment is only set there.
        binding.backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        binding.navToolbar.setVisibility(View.GONE);
                        binding.sideBar.setVisibility(View.VISIBLE);
                        InputMethodManager im =
                                (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(
                                view.getWindowToken(), 0);
                        androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
                        androidx.fragment.app.FragmentTransaction transaction =
                                manager.beginTransaction();
                        transaction.remove(exitFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
        // Disable long press on the page.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v)
            {
                return true;
            }
        });
        webView.setLongClickable(false);
        // Expose the JS bridge to the page.
        webView.addJavascriptInterface(
                new JsInterface(this), "MercerMettlApp");
    }

    /**
     * Replaces a plain menu entry with a custom row showing the contact's flag and name, which
     * opens the contact when tapped. The title is trimmed before the lookup and cleared
     * afterwards, so the name is not shown twice next to the custom row.
     */
    public final void addContactItem(MenuItem item) {
        final String contactName= item.getTitle().toString().trim();
        ContactInfo contactInfo = ContactManager.getInstance(baseActivity).find(contactName);
        View itemView = LayoutInflater.from(baseActivity).inflate(R.layout.layout_contact_list_item,null);
        ImageView contactImage = itemView.findViewById(R.id.flag);
        contactImage.setImageBitmap(ContactManager.getFlag(baseActivity, contactInfo));
        TextView contactView = itemView.findViewById(R.id.contact);
        Typeface contactTypeface = ResourcesCompat.getFont(baseActivity, R.font.fm_noto_sans_medium);
        contactView.setTypeface(contactTypeface);
        contactView.setTextColor(ContextCompat.getColor(baseActivity,R.color.color_quill));
        contactView.setText(contactName);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ActionUtils.openContact(baseActivity,contactName);
            }
        });
        item.setActionView(itemView);
        item.setTitle("");
    }

    @Override
    public final void registerLaunchers() {
        // All launchers below go through registerForActivityResult, which must be called before
        // the activity reaches the started state.
        super.registerLaunchers();
        // Opens this app's details page in system settings. The permission string passed in is
        // ignored, and the result is true only for RESULT_OK.
        ActivityResultContract<String, Boolean> appDetailsContract = new ActivityResultContract<String, Boolean>() {
            @Override
            public final Intent createIntent(Context context, String permission) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", hostActivity.getPackageName(), null);
                intent.setData(uri);
                return intent;
            }

            @Override
            public final Boolean parseResult(int resultCode, Intent intent) {
                return resultCode == Activity.RESULT_OK;
            }
        };
        // Whatever the settings screen returns, onSettingsReturned moves the lock flow to step 2.
        notificationPolicyLauncher =
                registerForActivityResult(settingsContract,
                        new ActivityResultCallback<Boolean>() {
                            @Override
                            public final void onActivityResult(Boolean unused) {
                                onSettingsReturned();
                            }
                        });
        // A RESULT_OK permission result goes on to the notification policy settings screen. A
        // cancelled result ends the activity with RESULT_CANCELED. A null result or any other code
        // does nothing.
        settingsLauncher = registerForActivityResult(permissionContract,
                new ActivityResultCallback<PermissionResult>() {
                    @Override
                    public final void onActivityResult(PermissionResult result) {
                        if (result != null && result.resultCode == Activity.RESULT_OK) {
                            // Allow notification policy
                            notificationPolicyLauncher.launch(
                                    Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        } else if (result != null && result.resultCode == Activity.RESULT_CANCELED) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    }
                });
        // App Settings
        registerForActivityResult(appDetailsContract,
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public final void onActivityResult(Boolean result) {
                        if (chromeClient != null) {
                            ArrayList<String> requested = chromeClient.requestedPermissions;
                            String[] perms = requested.toArray(
                                    new String[requested.size()]);
                            if (PermissionUtils.hasPermissions(baseActivity, perms)) {
                                PermissionRequest request =
                                        chromeClient.permissionRequest;
                                if (request != null) {
                                    if (PermissionUtils.hasPermissions(baseActivity, requested.toArray(
                                            new String[requested.size()]))) {
                                        request.grant(request.getResources());
                                    } else {
                                        request.deny();
                                    }
                                }
                            } else {
                                ActivityCompat.requestPermissions(hostActivity, perms, 3545);
                            }
                        }
                    }
                });
        // Shows the server-not-reachable error screen with the given message. Whatever comes back,
        // the lock is released as a user unlock and the activity finishes; exitingLockdown is
        // cleared first so no exited-lockdown message is sent.
        errorLauncher =
                registerForActivityResult(new ActivityResultContract<String, Boolean>() {
                 @Override
                 public final Intent createIntent(Context context, String input) {
                     String title = getResources().
                             getString(R.string.server_not_reachable);
                     Intent errorIntent = MettlErrorActivity.createIntent(baseActivity, title, input);
                     return errorIntent;
                 }

                 @Override
                 public final Boolean parseResult(int resultCode, Intent intent) {
                     return resultCode == Activity.RESULT_OK;
                 }
             },
                new ActivityResultCallback<Boolean>() {
             @Override
             public final void onActivityResult(Boolean success) {
                 exitingLockdown = false;
                 setLockState(LockMode.UNLOCK_BY_USER);
                 finish();
             }
        });
        // Used after a permission was denied for good. The lock is released as a user unlock and
        // the activity finishes; only a RESULT_OK result also runs the permission-granted action.
        unlockLauncher = registerForActivityResult(permissionContract,
                new ActivityResultCallback<PermissionResult>() {
                    @Override
                    public final void onActivityResult(PermissionResult result) {
                        exitingLockdown = false;
                        setLockState(LockMode.UNLOCK_BY_USER);
                        finish();
                        if (result != null && result.resultCode == Activity.RESULT_OK) {
                            ActionUtils.handlePermissionGranted(baseActivity);
                        }
                    }
                });
        // Launched by setLockState with MANUAL_UNPIN. The activity finishes whatever result comes
        // back.
        finishLauncher =
                        registerForActivityResult(permissionContract,
                                new ActivityResultCallback<PermissionResult>() {
                                    @Override
                                    public final void onActivityResult(PermissionResult result) {
                                        finish();
                                    }
                                });
                // openFileChooser removed the overlay before launching the picker, so it is
                // restored first. A picked file returns URIs through parseResult. A camera capture
                // without an output file returns a small Bitmap in the "data" extra, which is
                // stored in MediaStore to get a content URI. Any other outcome leaves results
                // null.
                fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public final void onActivityResult(ActivityResult result) {
                        addOverlay();
                        int resultCode = result.getResultCode();
                        Uri[] results = null;
                        try {
                            if (resultCode == Activity.RESULT_OK) {
                                Intent data = result.getData();
                                if (data != null) {
                                    if (!data.hasExtra("data")) {
                                        // File locations picked by the user.
                                        results = WebChromeClient.FileChooserParams
                                                .parseResult(resultCode, data);
                                    } else {
                                        // Image data returned by the camera.
                                        Parcelable obj = data.getParcelableExtra("data");
                                        if (obj instanceof Bitmap) {
                                            Bitmap bitmap = (Bitmap) obj;
                                            // Convert Bitmap to URI
                                            Context context = baseActivity;
                                            // The name is "IMG_" followed by the current time in
                                            // milliseconds.
                                            String fileName = "IMG_" + System.currentTimeMillis();
                                            Uri uri;
                                            if (context != null && bitmap != null && !TextUtils.isEmpty(fileName)) {
                                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                                uri = Uri.parse(MediaStore.Images.Media.insertImage(
                                                        context.getContentResolver(), bitmap, fileName, null));
                                            } else {
                                                uri = null;
                                            }
                                            results = uri != null ? new Uri[] {uri} : null;
                                        } else {
                                            showMessage("Not Supported.");
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMessage("Error : [" + e.getMessage() + "]");
                        }

                        // The page's callback is always answered, with null on cancel or error,
                        // and then cleared, so its file input can be used again.
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(results);
                            filePathCallback = null;
                        }
                    }
                });
    }

    /**
     * Builds the picker from the stored parameters. Camera and video capture are offered next to
     * it only when storage and camera permission are both held. When no parameters are stored,
     * nothing is launched and filePathCallback is left as it is.
     */
    public final void openFileChooser() {
        Intent openFile = null;
        String[] acceptedTypes = null;
        if (fileChooserParams != null) {
            openFile = fileChooserParams.createIntent();
            acceptedTypes = fileChooserParams.getAcceptTypes();
        }
        boolean acceptImage = false;
        boolean acceptVideo = false;
        if (acceptedTypes != null) {
            int length = acceptedTypes.length;
            for (int i = 0; i < length; i++) {
                String acceptedType = acceptedTypes[i];
                if (TextUtils.isEmpty(acceptedType)) {
                    continue;
                }
                // Types are compared lowercased and trimmed. For example, accept types
                // {"Image/PNG", ""} skip the empty entry and turn on image only.
                acceptedType = acceptedType.toLowerCase().trim();
                if (!acceptImage) {
                    acceptImage = acceptedType.startsWith("image");
                }
                if (!acceptVideo) {
                    acceptVideo = acceptedType.startsWith("video");
                }
                if (acceptImage && acceptVideo) {
                    break;
                }
            }
        }
        // No image or video type given: offer both.
        if (!acceptImage && !acceptVideo) {
            acceptImage = true;
            acceptVideo = true;
        }
        if (openFile != null) {
            try {
                // The overlay would cover the picker, so it is removed here and restored in the
                // fileChooserLauncher callback.
                removeOverlay();
                Intent chooser = Intent.createChooser(openFile, "Select File ...");
                final String[] permissions = new String[] {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA
                };
                Intent[] additional = null;
                if (PermissionUtils.hasPermissions(baseActivity, permissions)) {
                    Intent imageIntent = null;
                    if (acceptImage) {
                        imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                    Intent videoIntent = null;
                    if (acceptVideo) {
                        videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    }
                    // Keeps whichever capture intents are non-null. At least one flag is always
                    // true after the fallback above, so this is null only when the permissions are
                    // missing.
                    additional = (imageIntent != null) && (videoIntent != null) ?
                            new Intent[]{imageIntent, videoIntent} :
                            ((videoIntent != null) && (imageIntent == null)) ?
                                    new Intent[]{videoIntent} :
                                    (((imageIntent != null) && (videoIntent == null)) ?
                                            new Intent[]{imageIntent} :
                                            null);
                }
                // Offer camera capture next to the file picker.
                if (additional != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, additional);
                }
                fileChooserLauncher.launch(chooser);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                addOverlay();
                filePathCallback = null;
                showMessage("Cannot Open File Chooser");
            }
        }
    }

    /**
     * A permission counts as denied for good when it is not granted and Android would no longer
     * show a rationale. For example, camera denied with "don't ask again" leads to the unlock
     * launcher. A first-time denial still shows a rationale, so the request goes on; with code
     * 5464 the picker then opens without camera options. An empty permissions array never
     * redirects.
     */
    @Override
    public final void onRequestPermissionsResult(
            final int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.handleResult(hostActivity, permissions, grantResults);
        boolean redirectToSettings = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(baseActivity, permission) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Granted, or the user can still be asked again.
            } else {
                // Permanently denied.
                redirectToSettings = true;
                break;
            }
        }
        if (redirectToSettings) {
            exitingLockdown = false;
            unlockLauncher.launch(MettlPermissionActivity.Action.REQUEST_PERMISSIONS);
        } else {
            // Code 5464 comes from onShowFileChooser; code 3545 comes from the page's permission
            // requests.
            if (requestCode == 5464) {
                openFileChooser();
            } else {
                // Requests with any other code leave the page's pending permission request
                // unanswered.
                PermissionRequest request = chromeClient.permissionRequest;
                if (request != null) {
                    if (requestCode == 3545) {
                    	if (PermissionUtils.hasPermissions(baseActivity, permissions)) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                }
            }
        }
    }

    /**
     * When lock mode is active and unpinOnExit is set, the current lock state is reapplied with
     * the exited-lockdown message suppressed. The web view is then emptied and paused before
     * destroy, and the binding, the shared reference and three launchers are cleared. pauseTimers
     * acts on every web view in the process, not only this one.
     */
    @Override
    public final void cleanup() {
        if (isInLockMode() && unpinOnExit) {
            exitingLockdown = false;
            setLockState(lockState);
        }
        removeOverlay();
        // Comprehensive cleanup of WebView
        CustomWebView wv = webView;
        if (wv != null) {
            wv.clearHistory();
            wv.clearCache(true);
            wv.loadUrl("about:blank");
            wv.onPause();
            wv.removeAllViews();
            wv.destroyDrawingCache();
            wv.pauseTimers();
            wv.destroy();
        }
        SharedState.current = null;
        binding = null;
        errorLauncher = null;
        unlockLauncher = null;
        finishLauncher = null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with this activity as lifecycle owner, so the callback is active only while
        // the activity is started.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Enabled from the start, so it always consumes the back key. In lock mode, once the keyboard
     * and web history cases are past, back does nothing.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public final void handleOnBackPressed() {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                imm = WebViewActivity.this.getSystemService(InputMethodManager.class);
            }
            // While the keyboard is up, back only hides it and does nothing else.
            boolean clearKeyboard = imm.isAcceptingText();
            if (clearKeyboard) {
                // Back only hides the keyboard.
                View view = getCurrentFocus();
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return;
            }
            boolean consumed = false;
            // Web history is used only when the launch intent asked for it; a view with no history
            // falls through to the lock handling.
            if (handleWebViewBack) {
                CustomWebView wv = webView;
                if (wv != null && wv.canGoBack()) {
                    consumed = true;
                    wv.goBack();
                }
            }
            if (consumed) {
                return;
            }
            boolean isLocked = WebViewActivity.this.isInLockMode();
            if (!isLocked) {
                // Outside lock mode, a LOCK state is released as a user unlock; in any other
                // state, back only removes the overlay.
                if (lockState == LockMode.LOCK && !WebViewActivity.this.isInLockMode()) {
                    exitingLockdown = false;
                    setLockState(LockMode.UNLOCK_BY_USER);
                } else {
                    WebViewActivity.this.removeOverlay();
                }
            }
        }

    };

    @Override
    public final void onPause()
    {
        super.onPause();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        isInLockMode();
    }

    /**
     * Shows the whole activity layout as an overlay window above other apps, but only at lock step
     * 2 and only once. From Android M the app must be allowed to draw overlays; without that
     * permission nothing happens. Android O and later require TYPE_APPLICATION_OVERLAY in place of
     * TYPE_PHONE. The flags follow flagSecure just as the activity window's flags do.
     */
    public final void addOverlay() {
        if (lockStep != 2) {
            return;
        }
        if (overlay == null)
        {
        	int sdkInt = Build.VERSION.SDK_INT;
        	boolean canDrawOverlays = true;
            if ((sdkInt >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(baseActivity)) {
                canDrawOverlays = false;
            }
            if (canDrawOverlays) {
                WindowManager windowManager = getWindowManager();
                int codes = WindowManager.LayoutParams.TYPE_PHONE;
                if (sdkInt >= Build.VERSION_CODES.O) {
                    codes = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                int flags = flagSecure
                	? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SECURE
                	: WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    codes,
                    flags
                );
                // The root view is taken out of the activity content and re-added as its own
                // window; the overlay field then marks that state.
                overlay = binding.rootView;
                ViewParent p = overlay.getParent();
                if (p instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) p;
                    parent.removeView(overlay);
                }
                windowManager.addView(overlay, params);
            }
        }
    }

    /**
     * Takes the root view out of the overlay window, then calls bindViews to inflate a new layout
     * as activity content, which moves the existing web view across. If draw-over permission has
     * since been revoked, nothing is removed and overlay stays set.
     */
    public final void removeOverlay() {
        if (overlay != null) {
        	int sdkInt = Build.VERSION.SDK_INT;
        	boolean canDrawOverlays = true;
            if ((sdkInt >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(baseActivity)) {
                canDrawOverlays = false;
            }
            if (canDrawOverlays) {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(overlay);
                ViewParent p = overlay.getParent();
                if (p instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) p;
                    parent.removeView(overlay);
                }
                bindViews();
                overlay = null;
            }
        }
    }

    @Override
    public final void onScreenPermissionSuccess() {
        sendMessageToPage(MessageType.SCREEN_PERMISSION_SUCCESS, "");
    }

    /**
     * setLockState runs before launchMainOnResume is set, so MainActivity is started here
     * explicitly; later lock changes will start it again.
     */
    @Override
    public final void onExit() {
        setLockState(LockMode.UNLOCK_BY_USER);
        launchMainOnResume = true;
        Intent mainActivityIntent = new Intent(baseActivity, MainActivity.class);
        startActivity(mainActivityIntent);
    }

    @Override
    public final void onTestResumed() {
        sendMessageToPage(MessageType.TEST_RESUME, "");
    }

    /**
     * addOverlay has an effect only at lock step 2. Clearing exitingLockdown means later lock
     * changes no longer send the exited-lockdown message or finish through finishLauncher.
     */
    @Override
    public final void onLocked() {
        resetPendingState();
        addOverlay();
        sendMessageToPage(MessageType.LOCKED, "");
        exitingLockdown = false;
    }


    @Override
    public final void onUnlocked() {
        setScreenAwake(false);
        removeOverlay();
        // A call-style audio mode left over from the test is reset to normal; any other mode is
        // kept.
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * At lock step 2, a user unlock that changes the state sends UNLOCKED_BY_USER and suppresses
     * the exited-lockdown path. For example, state LOCK with a call for UNLOCK_BY_USER sends only
     * the unlock message. The same call while already in UNLOCK_BY_USER, with exitingLockdown set,
     * sends the exited message and finishes through finishLauncher.
     */
    @Override
    public final void setLockState(LockMode lockMode) {
        boolean callback;
        if (lockStep == 2 &&
                lockMode == LockMode.UNLOCK_BY_USER &&
                lockState != lockMode) {
            sendMessageToPage(MessageType.UNLOCKED_BY_USER, "");
            callback = false;
        } else {
            callback = true;
        }

        super.setLockState(lockMode);

        if (launchMainOnResume) {
            Intent mainActivityIntent = new Intent(baseActivity, MainActivity.class);
            startActivity(mainActivityIntent);
        }
        if (exitingLockdown && callback) {
            sendMessageToPage(MessageType.MMA_EXITED_LOCKDOWN_MODE, "");
            finishLauncher.launch(MettlPermissionActivity.Action.MANUAL_UNPIN);
            // Cleared so the exited message and the finish launch happen at most once until
            // exitingLockdown is set again.
            exitingLockdown = false;
        }
    }

    /**
     * The drawer is given the anonymous listener from setupViews, so this implementation is not
     * the one it calls.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Step 2 is the step that addOverlay requires before it will show the overlay.
     */
    @Override
    public final void onSettingsReturned() {
        resetPendingState();
        setLockStep(2);
    }

    @Override
    public final boolean isNotificationPolicyGranted() {
        boolean granted = true;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Before Android M there is no notification policy access to grant, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = nm.isNotificationPolicyAccessGranted();
        }
        return granted;
    }

    /**
     * Window flags are changed on the UI thread. With an overlay present, the overlay's flags are
     * replaced as a whole with the same set addOverlay uses, and the activity window is left
     * untouched.
     */
    @Override
    public final void setSecure(final boolean secure)
    {
        runOnUiThread(
            new Runnable() {
                @Override
                public final void run() {
            if (overlay == null) {
                Window window = getWindow();
                if (secure) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            } else {
                // The overlay has its own window flags.
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
                params.flags = secure
                        ? WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        : WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                WindowManager wm = getWindowManager();
                wm.updateViewLayout(overlay, params);
            }
        }
        });
    }

    /**
     * While the overlay is shown, its window's flags are the ones that apply, so those are
     * returned in place of the base class's value.
     */
    @Override
    public final int getWindowFlags() {
        if (overlay == null) {
            return super.getWindowFlags();
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        return params.flags;
    }

    /**
     * Nothing is sent when the error type has an empty value. Otherwise the page gets JSON such as
     * {"type":"<value>","message":""}, where a null or empty message becomes "". accumulate on a
     * new key acts as a plain put.
     */
    @Override
    public final void reportError(MessageType eventType, ErrorType type, String message) {
        String code = type.value;
        if (!TextUtils.isEmpty(code)) {
            JSONObject obj = new JSONObject();
            try {
                obj.accumulate("type", code);
                if (TextUtils.isEmpty(message))
                {
                    message = "";
                }
                obj.accumulate("message", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendMessageToPage(eventType, obj.toString());
        }
    }

    /**
     * An empty image is reported as an error under SCREEN_PERMISSION_REVOKE. Otherwise the data is
     * URI-encoded before it is placed in the script string.
     */
    @Override
    public final void sendScreenImage(String image) {
        if (TextUtils.isEmpty(image)) {
            reportError(MessageType.SCREEN_PERMISSION_REVOKE, ErrorType.INVALID_SCREEN_IMAGE, "Empty data url.");
        } else {
            sendMessageToPage(MessageType.SCREEN_IMAGE, Uri.encode(image));
        }
    }

    // Calls onMessageReceived on the page.
    public final void sendMessageToPage(MessageType messageType, String message) {
        // The message is inserted as-is between single quotes. For example, LOCKED with "" gives
        // onMessageReceived('<value>' , ''); and the script is handed to JsDispatcher as a
        // JsEvaluationTask.
        String script = "onMessageReceived('" + messageType.value + "' , '" + message + "');";
        JsDispatcher.post(new JsEvaluationTask(this, script));
    }

    /**
     * Used by both the main web view and the popup web view; the host check below applies only to
     * the main one.
     */
    public final class WebClient extends WebViewSetup.WebClientBase {

    	/**
    	 * For example, if loadUrl is on host A, a link to host B is blocked in the main view,
    	 * while another page on host A loads. In the popup view any host loads. Both cases return
    	 * true, because the view loads the URL itself.
    	 */
    	@Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the test's own site loads in the web view that holds the app's bridge.
            if (view == webView && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(loadUrl).getHost())) {
                return true;
            }
            view.loadUrl(url);
            return true;
        }

    	/**
    	 * Replaces the splash colour set before loading.
    	 */
    	@Override
        public final void onPageFinished(
                WebView view,
                String url) {
            // Once page is loaded.
                view.setBackgroundColor(ContextCompat.getColor(baseActivity, R.color.white));
        }

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

        /**
         * Only main-frame failures count. The main web view is set to a blank page, and the error
         * screen is shown with the error description and code. Since this callback form exists
         * only from Android M, the message is normally filled in. exitingLockdown is cleared so
         * the error path finishes without the exited-lockdown message.
         */
        @Override
        public final void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error) {
            boolean isMain = request.isForMainFrame();
            // Only the main page load counts as an error.
            if (isMain) {
                // stop loading
                webView.loadUrl("about:blank");
                String msg = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CharSequence desc = error.getDescription();
                    int errorCode = error.getErrorCode();
                    msg = getResources().getString(R.string.error_webview_description,
                            desc.toString(), String.valueOf(errorCode));
                }
                exitingLockdown = false;
                errorLauncher.launch(msg);
            }
        }
    }

    public final class ChromeClient extends WebViewSetup.ChromeClientBase {

        /**
         * Returning true tells the web view the app will answer filePathCallback. When the
         * permissions are missing, they are requested with code 5464, and
         * onRequestPermissionsResult opens the picker once the user has answered.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public final boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            if (WebViewActivity.this.filePathCallback != null) {
                WebViewActivity.this.filePathCallback.onReceiveValue(null);
                WebViewActivity.this.filePathCallback = null;
            }
            WebViewActivity.this.filePathCallback = filePathCallback;
            WebViewActivity.this.fileChooserParams = fileChooserParams;
            final String[] permissions = new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA};
            if (!PermissionUtils.hasPermissions(baseActivity, permissions)) {
            	// Ask for permission and provide a callback
                ActivityCompat.requestPermissions(WebViewActivity.this, permissions, 5464);
            } else {
            	// Start file chooser dialog directly.
                WebViewActivity.this.openFileChooser();
            }
            return true;
        }

        // Opens pages requested as new windows in the popup web view: the page gets a blank web view
        // for its window, and the address that it first loads there goes to the popup.
        @Override
        public final boolean onCreateWindow(
                WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            // The popup gets its own WebClient and ChromeClient. Its view is not the main web
            // view, so the host check in WebClient does not restrict it.
            binding.layoutNewTab.setVisibility(View.VISIBLE);
            WebView popupWebView = binding.newTabWebView;
            popupWebView.setBackgroundColor(
                    ContextCompat.getColor(baseActivity,
                    R.color.color_splash_bg));
            WebClient popClient = new WebClient();
            ChromeClient chromeClient = new ChromeClient();
            WebViewSetup.setup(WebViewActivity.this, popupWebView, null, new PopupClients(popClient, chromeClient));
            binding.newTabWebViewClose.setOnClickListener(new PopupActionListener(WebViewActivity.this, popupWebView));
            binding.layoutNewTab.setOnClickListener(new PopupDismissListener(WebViewActivity.this, popupWebView));
            // This throwaway web view is handed back through the transport. Its first navigation
            // is diverted into the popup view, and sendToTarget completes the window creation.
            WebView window = new WebView(WebViewActivity.this);
            window.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    popupWebView.loadUrl(url);
                    return true;
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public final void onReceivedTitle(WebView webView, String title)
        {
            // webTitle keeps the page title, and the activity title follows it.
            webTitle = title;
            setTitle(title);
        }

        /**
         * The base chrome client is given the enclosing activity.
         */
        public ChromeClient() {
            super(WebViewActivity.this);
        }
    }
}
