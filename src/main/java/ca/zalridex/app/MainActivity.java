/*
 * Runs every screen of a marketplace client in one Activity. A screen is a page key plus an
 * argument string, and render() rebuilds the banner, a scrolling content column and, on the four
 * tab pages, a bottom bar, then calls the matching show method. open() pushes the current screen
 * onto a history stack, switchTab() empties it and onBackPressed() pops it. Show methods draw a
 * placeholder, call the ApiClient and, in each callback, check that page (usually argument too)
 * still matches before touching views. Forms share the fields map, the selected file and the
 * selected category, while account and categories are cached JSON loaded on demand.
 */
package ca.zalridex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    /**
     * Preferences file and boolean key that record whether the welcome splash was dismissed.
     * onCreate reads the flag and finishWelcome writes true, so once the splash has been
     * dismissed, later plain launches go straight to content.
     */
    private static final String INTRO_PREFS = "introduction";
    private static final String INTRO_SEEN = "welcome_seen";
    /**
     * Request code handed to startActivityForResult by the attachment picker. onActivityResult
     * only takes a file when the returned code equals it and the result is RESULT_OK with data.
     */
    private static final int PICK_FILE = 71;
    /**
     * Callback for the category dialogs, receiving the id string of the tapped entry. The
     * service-type dialog can pass an empty string, which its caller treats as all services in the
     * category.
     */
    @FunctionalInterface
    private interface CategoryChoice {
        void chosen(String id);
    }
    /**
     * Snapshot of one navigation state, the page key and its argument. open() pushes it and
     * onBackPressed() restores it; the fields are final, so a stacked entry can't change after it
     * is saved.
     */
    private static final class Screen {
        final String page; final String argument;
        Screen(String page, String argument) { this.page=page; this.argument=argument; }
    }

    /**
     * Back stack of earlier screens, with the most recent on top. switchTab() clears it, so tab
     * pages act as roots: back from a tab with an empty stack goes to the home tab, and only back
     * from home leaves the app.
     */
    private final Deque<Screen> history = new ArrayDeque<>();
    /**
     * Root view set as the content view. showWelcome() and every render() replace its single child
     * wholesale, and its padding follows the system bar insets.
     */
    private LinearLayout host;
    /**
     * Column inside the scroll view of the current render, reassigned by render() before the show
     * method runs. Lookups by tag go through it, so after a later render they search only the new
     * tree and find nothing from the old one.
     */
    private LinearLayout content;
    private SessionStore session;
    private ApiClient api;
    /**
     * Key of the screen being shown. render() and headerLabels() switch on it, and async callbacks
     * compare against it to drop late responses. It starts at home unless onCreate finds a deep
     * link.
     */
    private String page = "home";
    /**
     * Parameter of the current page: a slug or id on detail pages, a role for login, register,
     * terms and legal_read, a category id on explore, or role|email|mode on verify. It is never
     * null because open() maps null to an empty string.
     */
    private String argument = "";
    /**
     * Cached /me payload. An empty object means not loaded yet or signed out, and the account,
     * edit-profile, create-service and order screens use length() == 0 to start refreshAccount.
     */
    private JSONObject account = new JSONObject();
    /**
     * Category list from /categories, shared by the home grid, the explore chips and every
     * category picker. It is only replaced after a successful response, so a failed refresh keeps
     * the previous list.
     */
    private JSONArray categories = new JSONArray();
    /**
     * Inputs of the form on screen, keyed by the payload name given to field(). formCard() clears
     * it, so value() only sees inputs registered since the last formCard() call.
     */
    private final Map<String, EditText> fields = new HashMap<>();
    private boolean termsAccepted;
    /**
     * Category chosen in the register or create-project picker. open() empties it on entering
     * either page, so a choice never carries from one form to the next, while re-renders of the
     * same page keep it.
     */
    private String selectedCategoryId = "";
    /**
     * Current page numbers for the business and request lists. Each new search resets them to 1,
     * and the Load more buttons increment them before fetching with append.
     */
    private int companyPage = 1;
    private int orderPage = 1;
    /**
     * Last submitted explore search text and category filter, plus the request search text. They
     * survive re-renders, so the search boxes and results come back as they were.
     */
    private String companyQuery = "";
    private String companyService = "";
    private String orderQuery = "";
    /**
     * Maps in the current render. Lifecycle calls are forwarded to each one, render() pauses and
     * drops the old ones, and findAddress() checks membership to know whether its editor is still
     * on screen.
     */
    private final List<CompanyMap> activeMaps = new ArrayList<>();
    /**
     * Companies from every page loaded for the current search, so the map pins cover all loaded
     * results. loadCompanies() replaces it with an empty array before the first page.
     */
    private JSONArray mappedCompanies = new JSONArray();
    /**
     * Pin chosen on the business registration map, or null when none is chosen. open("register")
     * resets it, and Create account refuses a business sign-up while it is null.
     */
    private GeoPoint registrationPoint;
    /**
     * Counter bumped by each loadCompanies(). A response carries the value from its request and is
     * dropped when the two differ. This catches a search re-run with the same text, filter and
     * page while the first response is still pending.
     */
    private long companyGeneration;
    /**
     * Uri of the attachment picked for the current form, or null. open() and every successful send
     * clear it, so a file never follows the user to another form.
     */
    private Uri selectedFile;
    /**
     * True while the splash is up. Back and a new intent dismiss it through finishWelcome(), and
     * the resume reload and category callback skip rendering while it is set.
     */
    private boolean showingWelcome;
    /**
     * Set when /me fails with any status other than 401. Screens that need the account then show a
     * retry message instead of calling refreshAccount again, which would otherwise loop fetch,
     * fail and render on a dead connection.
     */
    private boolean accountLoadFailed;
    /**
     * Pending auto-dismiss task for the splash, kept so finishWelcome() and onDestroy() can remove
     * it from host's queue.
     */
    private Runnable welcomeCompletion;
    /**
     * Wall-clock time of the last onPause, or 0 before the first pause. onResume uses it to decide
     * whether to reload.
     */
    private long pausedAt;
    /**
     * Tracks whether the Activity is between onResume and onPause. render() and maps created late
     * only resume maps while it is true, which keeps each map's pause and resume calls paired.
     */
    private boolean activityResumed;

    /**
     * Sets up the session, the client and the root, picks the first screen from any deep link, and
     * starts the category fetch. The link is parsed before the first render, so the opening screen
     * is the linked one with no history entry behind it.
     */
    @Override public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        getWindow().setStatusBarColor(Design.NAVY); getWindow().setNavigationBarColor(Design.NAVY);
        session = new SessionStore(this); api = new ApiClient(session);
        host = Design.column(this);
        host.setBackgroundColor(Design.NAVY); setContentView(host);
        // Pads host by the status and navigation bar insets so the header and bottom bar aren't
        // drawn under the system bars. The insets are returned unconsumed.
        host.setOnApplyWindowInsetsListener((view, insets) -> {
            host.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom()); return insets;
        });
        Uri data = getIntent().getData();
        // A launch without data gives an empty path and keeps the home page. For example, the path
        // /company/acme-plumbing sets page to company and argument to acme-plumbing.
        String path = data == null ? "" : data.getPath();
        if (path != null && path.startsWith("/company/")) { page="company"; argument=path.substring("/company/".length()); }
        else if (path != null && path.startsWith("/order/")) { page="order"; argument=path.substring("/order/".length()); }
        boolean introductionSeen = getSharedPreferences(INTRO_PREFS, MODE_PRIVATE).getBoolean(INTRO_SEEN, false);
        // The splash only appears on a plain launch that has never dismissed it; any launch
        // carrying data goes straight to content.
        if (data == null && !introductionSeen) showWelcome(); else render();
        // Runs after the first render so a callback link can show alerts and switch tabs over
        // built views. For any other path it returns false and does nothing.
        handleAppLink(data);
        // Categories load in the background. Only home and explore draw them at once, so only
        // those pages re-render, and even on error they re-render to drop the loading note. The
        // render is skipped during the splash because finishWelcome() renders anyway.
        api.get("/categories", (response, error, status) -> {
            if (error == null) categories = response.optJSONArray("data") == null ? new JSONArray() : response.optJSONArray("data");
            if (!showingWelcome && (page.equals("home") || page.equals("explore"))) render();
        });
    }

    @Override public void onNewIntent(Intent intent) {
        // setIntent keeps getIntent() pointing at the newest link, which handleAppLink relies on
        // when it clears the data.
        super.onNewIntent(intent); setIntent(intent); Uri data = intent.getData();
        if (data == null) return;
        // Closing the splash first cancels its timer, so a later auto-dismiss can't render over
        // the screen the link opens.
        if (showingWelcome) finishWelcome();
        if (handleAppLink(data)) return;
        String path = data.getPath();
        // 9 and 7 are the lengths of /company/ and /order/, so /order/42 opens order 42. open() is
        // used rather than assigning page directly, so back returns to the screen that was
        // showing.
        if (path != null && path.startsWith("/company/")) open("company", path.substring(9)); else if (path != null && path.startsWith("/order/")) open("order", path.substring(7));
    }

    @Override protected void onPause() {
        // The time is recorded before the maps pause so onResume can measure how long the Activity
        // was away.
        pausedAt = System.currentTimeMillis(); activityResumed = false;
        for (CompanyMap activeMap : activeMaps) activeMap.onPause();
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume(); activityResumed = true;
        for (CompanyMap activeMap : activeMaps) activeMap.onResume();
        // Data is refreshed after more than 60 seconds away, that is 60_000 ms between pause and
        // resume. pausedAt > 0 skips the first resume after launch, and the splash check keeps the
        // reload from drawing over the splash.
        if (!showingWelcome && pausedAt > 0 && System.currentTimeMillis() - pausedAt > 60_000 && host != null) reloadCurrent();
    }
    @Override protected void onDestroy() {
        // Removes the pending splash dismissal so it can't render into a destroyed Activity, then
        // drops the map references.
        if (welcomeCompletion != null && host != null) host.removeCallbacks(welcomeCompletion);
        activeMaps.clear(); super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Order of checks: dismiss the splash; with no history, go to the home tab from any other
        // page and leave the app only from home; otherwise restore the previous screen. Page and
        // argument are restored together, so returning to explore brings back its category filter.
        if (showingWelcome) { finishWelcome(); return; }
        if (history.isEmpty()) { if (!page.equals("home")) switchTab("home"); else super.onBackPressed(); return; }
        Screen previous = history.pop(); page = previous.page; argument = previous.argument; render();
    }

    private void open(String next, String target) {
        // The current screen is saved before page changes. Clearing selectedFile here keeps an
        // attachment chosen on one form from being sent from another.
        history.push(new Screen(page, argument)); page = next; argument = target == null ? "" : target; selectedFile = null;
        // Only entering these pages through open() resets the picked category and the pin.
        // Re-rendering them, as the role toggle does, or popping back from the terms page keeps
        // what was chosen.
        if (next.equals("register") || next.equals("create_project")) selectedCategoryId = "";
        if (next.equals("register")) registrationPoint = null; render();
    }
    /**
     * Tab changes discard history, so back from a tab goes home instead of retracing earlier
     * screens.
     */
    private void switchTab(String next) { history.clear(); page = next; argument = ""; render(); }
    /**
     * Draws the splash straight into host: a gradient background, two soft circles pushed partly
     * off-screen by negative margins, and a centered column with the mascot, the texts and an
     * accent line. showingWelcome is set first so other entry points know not to render over it.
     */
    private void showWelcome() {
        showingWelcome = true;
        FrameLayout root = new FrameLayout(this);
        root.setBackground(Design.gradient(this, Design.NAVY, Design.BLUE, 0f));

        View topLight = new View(this);
        topLight.setBackground(Design.shape(this, 0x1effffff, 200));
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(Design.dp(this,260), Design.dp(this,260), Gravity.TOP | Gravity.RIGHT);
        // Negative top and right margins push the 260 dp circle partly past the top-right corner;
        // the bottom-left circle is offset the same way.
        topParams.setMargins(0, Design.dp(this,-70), Design.dp(this,-90), 0); root.addView(topLight, topParams);

        View bottomLight = new View(this);
        bottomLight.setBackground(Design.shape(this, 0x14ffffff, 180));
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(Design.dp(this,230), Design.dp(this,230), Gravity.BOTTOM | Gravity.LEFT);
        bottomParams.setMargins(Design.dp(this,-100), 0, 0, Design.dp(this,-100)); root.addView(bottomLight, bottomParams);

        LinearLayout column = Design.column(this); column.setGravity(Gravity.CENTER);
        column.setPadding(Design.dp(this,32), Design.dp(this,24), Design.dp(this,32), Design.dp(this,24));
        root.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        FrameLayout mascotShell = new FrameLayout(this);
        mascotShell.setBackground(Design.shape(this, Design.ICE, 34));
        mascotShell.setElevation(Design.dp(this,14));
        ImageView mascot = new ImageView(this); mascot.setImageResource(R.drawable.mascot);
        mascot.setScaleType(ImageView.ScaleType.FIT_CENTER); mascot.setPadding(Design.dp(this,10), Design.dp(this,10), Design.dp(this,10), Design.dp(this,10));
        mascotShell.addView(mascot, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        column.addView(mascotShell, Design.width(this,166,166));
        column.addView(Design.spacer(this,30));
        TextView welcome = Design.text(this,"WELCOME TO",12,0xccffffff,true);
        welcome.setLetterSpacing(0.24f); welcome.setGravity(Gravity.CENTER); column.addView(welcome, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        column.addView(Design.spacer(this,8));
        TextView title = Design.text(this,"Dr. Octopus",34,Color.WHITE,true); title.setGravity(Gravity.CENTER);
        column.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        column.addView(Design.spacer(this,12));
        TextView subtitle = Design.text(this,"Your next project starts here.",15,0xdde8f6fc,false); subtitle.setGravity(Gravity.CENTER);
        column.addView(subtitle, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        column.addView(Design.spacer(this,31));
        View orangeLine = new View(this); orangeLine.setBackground(Design.shape(this, Design.ORANGE, 3));
        // With the pivot at the left edge and horizontal scale 0, the 56 dp line grows from left
        // to right over 1.2 seconds.
        column.addView(orangeLine, Design.width(this,56,4)); orangeLine.setPivotX(0); orangeLine.setScaleX(0);
        orangeLine.animate().scaleX(1).setDuration(1_200).start();

        host.removeAllViews();
        host.addView(root, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The column starts transparent and 12 dp lower, then fades and slides into place over 420
        // ms.
        column.setAlpha(0); column.setTranslationY(Design.dp(this,12));
        column.animate().alpha(1).translationY(0).setDuration(420).start();
        // The auto-dismiss fires after 1350 ms, just after the 1200 ms line animation ends. The
        // Runnable is stored so it can be removed if the user backs out first or a link arrives.
        welcomeCompletion = this::finishWelcome;
        host.postDelayed(welcomeCompletion, 1_350);
    }
    private void finishWelcome() {
        // The guard makes repeat calls harmless. The timer, back and a new intent can all reach
        // this method, but only the first call clears the flag, cancels the timer, stores the seen
        // flag and renders.
        if (!showingWelcome) return; showingWelcome = false;
        if (welcomeCompletion != null) host.removeCallbacks(welcomeCompletion); welcomeCompletion=null;
        getSharedPreferences(INTRO_PREFS, MODE_PRIVATE).edit().putBoolean(INTRO_SEEN,true).apply(); render();
    }

    /**
     * Rebuilds the whole screen for page: a banner with the header labels, a scroll area holding a
     * fresh content column, and the bottom bar on tab pages. The page's show method then fills
     * content, and the new frame is swapped into host only after that method returns.
     */
    private void render() {
        // Maps of the outgoing tree are paused only if they were resumed, then forgotten. The show
        // method refills activeMaps with the maps it creates.
        if (activityResumed) for (CompanyMap activeMap : activeMaps) activeMap.onPause();
        activeMaps.clear();
        LinearLayout frame = Design.column(this);
        frame.setBackgroundColor(Design.ICE);
        // The four tab pages get a taller banner, refresh and notification buttons and the bottom
        // bar. Every other page gets a back button instead.
        boolean tab = page.equals("home") || page.equals("explore") || page.equals("orders") || page.equals("account");
        String[] header = headerLabels();
        FrameLayout banner = new FrameLayout(this);
        // Clipping keeps the glow circles, which hang off the banner through negative margins,
        // inside its bounds.
        banner.setClipChildren(true); banner.setClipToPadding(true);
        frame.addView(banner, new LinearLayout.LayoutParams(MATCH_PARENT, Design.dp(this, tab ? 116 : 94)));
        View headerGradient = new View(this); headerGradient.setBackground(Design.gradient(this, Design.NAVY, Design.BLUE, 0f));
        banner.addView(headerGradient, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View glow = new View(this); glow.setBackground(Design.shape(this, 0x1cffffff, 120));
        FrameLayout.LayoutParams glowParams = new FrameLayout.LayoutParams(Design.dp(this,150), Design.dp(this,150), Gravity.TOP | Gravity.RIGHT);
        glowParams.setMargins(0, Design.dp(this,-33), Design.dp(this,-35), 0); banner.addView(glow, glowParams);
        View lowerGlow = new View(this); lowerGlow.setBackground(Design.shape(this, 0x14ffffff, 80));
        FrameLayout.LayoutParams lowerGlowParams = new FrameLayout.LayoutParams(Design.dp(this,95), Design.dp(this,95), Gravity.TOP | Gravity.RIGHT);
        lowerGlowParams.setMargins(0, Design.dp(this,92), Design.dp(this,38), 0); banner.addView(lowerGlow, lowerGlowParams);
        LinearLayout headerRow = Design.row(this);
        headerRow.setPadding(Design.dp(this,24), Design.dp(this,14), Design.dp(this,24), Design.dp(this,14));
        banner.addView(headerRow, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (!tab) {
            Design.Icon back = new Design.Icon(this, "back", Color.WHITE);
            Design.clickable(this, back, Design.shape(this, 0x25ffffff, 13));
            // The header back button goes through onBackPressed(), so it follows the same history
            // rules as the system back key.
            back.setOnClickListener(value -> onBackPressed()); headerRow.addView(back, Design.width(this,42,42));
            headerRow.addView(Design.spacer(this,12), Design.width(this,12,1));
        }
        LinearLayout headerText = Design.column(this);
        TextView eyebrow = Design.text(this, header[0], 11, 0xb9ddebff, true); eyebrow.setLetterSpacing(0.11f); headerText.addView(eyebrow);
        headerText.addView(Design.spacer(this,5));
        headerText.addView(Design.text(this, header[1], tab ? 24 : 22, Color.WHITE, true));
        headerRow.addView(headerText, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        if (tab) {
            // Refresh reloads data for the current tab through reloadCurrent().
            TextView refresh = Design.text(this,"↻",28,Color.WHITE,true); refresh.setGravity(Gravity.CENTER); Design.clickable(this,refresh,Design.shape(this,0x28ffffff,14)); refresh.setOnClickListener(view -> reloadCurrent());
            LinearLayout.LayoutParams refreshParams = Design.width(this,42,42); refreshParams.setMargins(0,0,Design.dp(this,9),0); headerRow.addView(refresh,refreshParams);
            Design.Icon bell = new Design.Icon(this,"bell",Color.WHITE); Design.clickable(this,bell,Design.shape(this,0x28ffffff,14)); bell.setOnClickListener(view -> open("notifications","")); headerRow.addView(bell,Design.width(this,42,42));
        }
        // Weight 1 with zero height lets the scroll view take all the space between the banner and
        // the bottom bar; fillViewport stretches short content to that height.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); frame.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // content is replaced before the switch, so the show methods and their later callbacks
        // write into the new tree.
        content = Design.column(this); content.setPadding(Design.dp(this,18),Design.dp(this,18),Design.dp(this,18),Design.dp(this,30)); scroll.addView(content,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        if (tab) bottomNav(frame);
        // Unknown page keys fall back to the home content.
        switch (page) {
            case "home": showHome(); break;
            case "explore": showExplore(); break;
            case "orders": showOrders(); break;
            case "account": showAccount(); break;
            case "company": showCompany(argument); break;
            case "order": showOrder(argument); break;
            case "quote": showQuote(argument); break;
            case "projects": showProjects(); break;
            case "project": showProject(argument); break;
            case "services": showServices(); break;
            case "create_service": showCreateService(); break;
            case "discounts": showDiscounts(); break;
            case "create_discount": showCreateDiscount(); break;
            case "conversations": showConversations(); break;
            case "conversation": showConversation(argument); break;
            case "notifications": showNotifications(); break;
            case "support": showSupport(); break;
            case "contact": showContact(); break;
            case "password": showChangePassword(); break;
            case "delete_account": showDeleteAccount(); break;
            case "login": showLogin(); break;
            case "register": showRegister(); break;
            case "verify": showVerify(); break;
            case "forgot": showForgot(); break;
            case "terms": showTerms(argument); break;
            case "edit_profile": showEditProfile(); break;
            case "opportunities": showOpportunities(); break;
            case "create_project": showCreateProject(); break;
            case "legal": showLegalHub(); break;
            case "legal_read": showLegalRead(argument); break;
            case "privacy": showPrivacy(); break;
            case "about": showAbout(); break;
            case "faq": showFaq(); break;
            default: showHome(); break;
        }
        // The old tree is removed only now, so the previous screen stays visible while the new one
        // is built.
        host.setBackgroundColor(Design.ICE); host.removeAllViews(); host.addView(frame,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Maps created by the show method are resumed to match the Activity's state.
        if (activityResumed) for (CompanyMap activeMap : activeMaps) activeMap.onResume();
    }

    /**
     * Returns the small uppercase eyebrow and the title for the banner. Pages without an entry
     * here, such as opportunities, notifications and unknown keys, get the default pair.
     */
    private String[] headerLabels() {
        switch (page) {
            case "home": return new String[]{"DR. OCTOPUS","Discover & connect"};
            case "explore": return new String[]{"EXPLORE OUR NETWORK","Business directory"};
            case "orders": return new String[]{"EXPLORE OPPORTUNITIES","Open requests"};
            case "account": return new String[]{"YOUR SPACE","My account"};
            case "projects": return new String[]{"YOUR WORK","My projects"};
            case "services": return new String[]{"YOUR BUSINESS","My services"};
            case "conversations": return new String[]{"STAY CONNECTED","Messages"};
            case "discounts": return new String[]{"GOOD DEALS","Discounts"};
            case "support": return new String[]{"WE'RE HERE TO HELP","Support"};
            case "contact": return new String[]{"CONTACT DR. OCTOPUS","We're here to help"};
            case "faq": return new String[]{"FREQUENTLY ASKED QUESTIONS","Help & support"};
            case "about": return new String[]{"ABOUT DR. OCTOPUS","Better connections"};
            case "delete_account": return new String[]{"YOUR DATA","Delete account"};
            case "project": return new String[]{"YOUR WORK","Project details"};
            case "company": return new String[]{"LOCAL EXPERT","Business profile"};
            case "order": return new String[]{"PROJECT DETAILS","The opportunity"};
            case "quote": return new String[]{"MAKE AN OFFER","Submit a quote"};
            case "login": return new String[]{"WELCOME BACK","Sign in"};
            case "register": return new String[]{"JOIN THE COMMUNITY","Create account"};
            case "verify": return new String[]{"ONE MORE STEP","Verify your email"};
            case "terms": return new String[]{"BEFORE YOU JOIN","Terms & privacy"};
            case "conversation": return new String[]{"CONVERSATION","Chat"};
            case "create_service": return new String[]{"YOUR BUSINESS","Add a service"};
            case "create_discount": return new String[]{"YOUR BUSINESS","Create a discount"};
            case "create_project": return new String[]{"LET'S GET IT DONE","Post a project"};
            case "edit_profile": return new String[]{"YOUR DETAILS","Edit profile"};
            case "password": return new String[]{"ACCOUNT SECURITY","Change password"};
            case "legal": return new String[]{"YOUR RIGHTS","Legal information"};
            case "legal_read": return new String[]{"YOUR RIGHTS","Registration terms"};
            case "privacy": return new String[]{"YOUR RIGHTS","Privacy policy"};
            default: return new String[]{"DR. OCTOPUS","Explore"};
        }
    }

    /**
     * Adds the floating bottom bar to the frame after the scroll view, so it sits below the
     * content. Each item holds a page key, a label and an icon name. The entry matching page is
     * tinted and bold, and a tap switches tab, which clears history.
     */
    private void bottomNav(LinearLayout root) {
        LinearLayout nav = Design.row(this);
        nav.setPadding(Design.dp(this,9),Design.dp(this,8),Design.dp(this,9),Design.dp(this,7));
        nav.setBackground(Design.shape(this,Color.WHITE,22)); nav.setElevation(Design.dp(this,12));
        LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(MATCH_PARENT,Design.dp(this,72)); navParams.setMargins(Design.dp(this,12),0,Design.dp(this,12),Design.dp(this,10)); root.addView(nav,navParams);
        String[][] items={{"home","Home","home"},{"explore","Explore","search"},{"orders","Requests","jobs"},{"account","Account","user"}};
        for (String[] item : items) {
            boolean selected = page.equals(item[0]); LinearLayout tab = Design.column(this); tab.setGravity(Gravity.CENTER);
            tab.addView(new Design.Icon(this,item[2],selected?Design.BLUE:Design.MUTED), Design.width(this,27,27));
            tab.addView(Design.spacer(this,4)); TextView label=Design.text(this,item[1],10,selected?Design.BLUE:Design.MUTED,selected); label.setGravity(Gravity.CENTER); tab.addView(label);
            // item is captured per iteration, so each tab's listener switches to its own page.
            tab.setOnClickListener(view -> switchTab(item[0])); nav.addView(tab,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        }
    }

    private void addSpace(int height) { content.addView(Design.spacer(this,height)); }
    /**
     * Adds a bold title and, when the subtitle is non-empty, a smaller muted line under it,
     * followed by 13 dp of space.
     */
    private void addTitle(String title, String subtitle) { content.addView(Design.text(this,title,21,Design.INK,true)); if(subtitle!=null&&!subtitle.isEmpty()){content.addView(Design.spacer(this,5)); content.addView(Design.text(this,subtitle,13,Design.MUTED,false));} addSpace(13); }
    /**
     * Builds a styled button that runs click when tapped; the caller decides where to add it.
     */
    private TextView action(String label, boolean primary, Runnable click) { TextView button=Design.button(this,label,primary); button.setOnClickListener(view -> click.run()); return button; }
    /**
     * Adds a full-width button to content, followed by 10 dp of space.
     */
    private void addButton(String label, boolean primary, Runnable click) { content.addView(action(label,primary,click),new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); addSpace(10); }

    /**
     * Home page: a hero card with quick tab buttons, up to eight category cards, the three newest
     * requests loaded in the background, and links to about and FAQ.
     */
    private void showHome() {
        LinearLayout hero = Design.card(this); hero.setBackground(Design.gradient(this,Color.WHITE,0xffeaf7fc,26));
        LinearLayout heroText = Design.row(this);
        LinearLayout heroCopy = Design.column(this); TextView eyebrow=Design.text(this,"✦  SIMPLE. SMART. CONNECTED.",10,Design.BLUE,true); eyebrow.setLetterSpacing(0.07f); heroCopy.addView(eyebrow); heroCopy.addView(Design.spacer(this,9));
        TextView headline=Design.text(this,"Discover.\nConnect.\nGet Things Done.",23,Design.NAVY,true); headline.setLineSpacing(Design.dp(this,2),1); heroCopy.addView(headline); heroText.addView(heroCopy,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        ImageView mascot=new ImageView(this); mascot.setImageResource(R.drawable.mascot); mascot.setScaleType(ImageView.ScaleType.FIT_CENTER); heroText.addView(mascot,Design.width(this,105,112)); hero.addView(heroText); hero.addView(Design.spacer(this,13));
        hero.addView(Design.text(this,"Discover local businesses, professionals, and opportunities across Canada — all in one place.",13,Design.MUTED,false)); hero.addView(Design.spacer(this,16));
        LinearLayout heroActions=Design.row(this); heroActions.addView(action("Explore",true,()->switchTab("explore")),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); heroActions.addView(Design.spacer(this,9),Design.width(this,9,1)); heroActions.addView(action("Requests",false,()->switchTab("orders")),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); hero.addView(heroActions); content.addView(hero); addSpace(27);
        addTitle("Discover Businesses & More","Explore our network by category"); addCategoriesGrid(8); addButton("Explore All Categories  →",false,()->switchTab("explore")); addSpace(24);
        addTitle("Explore Opportunities","Requests available across the marketplace"); LinearLayout projects=Design.column(this); content.addView(projects);
        // Fetches three requests. The page check drops the response if the user has left home. The
        // placeholder list is then cleared and shows the error text, an encouragement when nothing
        // came back, or one card per request.
        api.get("/orders?per_page=3",(response,error,status)->{ if(!page.equals("home"))return; projects.removeAllViews(); JSONArray data=response.optJSONArray("data"); if(error!=null)empty(projects,error); else if(data==null||data.length()==0)empty(projects,"New Opportunities Are on the Way. Explore categories or post a request to get started."); else for(int i=0;i<data.length();i++)addProjectCard(projects,data.optJSONObject(i)); });
        addSpace(10); addButton("Explore Requests",false,()->switchTab("orders")); addSpace(14);
        quickLink("How It Works","Discover. Connect. Move Forward.","spark",()->open("about",""));
        quickLink("Questions? Let's Connect.","Find answers or contact our team","chat",()->open("faq",""));
    }

    /**
     * Lays out category cards two per row, at most maximum of them. With five categories and
     * maximum 8, count is 5 and the rows hold indexes 0-1, 2-3 and 4, so the last card fills its
     * row alone.
     */
    private void addCategoriesGrid(int maximum) {
        int count=Math.min(categories.length(),maximum);
        for(int offset=0;offset<count;offset+=2){
            LinearLayout row=Design.row(this);
            // A null entry is skipped but still uses a slot, so its row may show a single card.
            for(int index=offset;index<Math.min(offset+2,count);index++){JSONObject category=categories.optJSONObject(index); if(category==null)continue; String name=category.optString("name");
                LinearLayout card=Design.card(this); card.setPadding(Design.dp(this,14),Design.dp(this,15),Design.dp(this,14),Design.dp(this,14));
                ImageView icon=new ImageView(this); icon.setImageResource(CategoryIcons.forName(name)); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.setPadding(Design.dp(this,9),Design.dp(this,9),Design.dp(this,9),Design.dp(this,9)); icon.setBackground(Design.shape(this,0xffeaf5fb,13)); card.addView(icon,Design.width(this,43,43));
                card.addView(Design.spacer(this,12)); card.addView(Design.text(this,name,14,Design.INK,true)); card.addView(Design.spacer(this,5));
                // Descriptions over 64 characters are cut to the first 61 plus an ellipsis. The
                // literal text null, which optString yields for a JSON null, is hidden like an
                // empty description.
                String description=category.optString("description",""); if(!description.isEmpty()&&!description.equals("null")){ if(description.length()>64)description=description.substring(0,61)+"…"; card.addView(Design.text(this,description,11,Design.MUTED,false)); }
                // Tapping a category opens explore with the category id as its argument and pushes
                // history, so explore starts already filtered.
                card.addView(Design.spacer(this,8)); card.addView(Design.text(this,category.optInt("jobs_count")+" Jobs · "+category.optInt("companies_count")+" Companies",10,Design.MUTED,false)); String id=category.optString("id"); card.setOnClickListener(view->open("explore",id));
                // In a pair, the left card gets a 6 dp right margin and the right card a 6 dp left
                // margin, which makes a 12 dp gutter; both get a 12 dp bottom margin.
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); params.setMargins(index==offset?0:Design.dp(this,6),0,index==offset?Design.dp(this,6):0,Design.dp(this,12)); row.addView(card,params);
            }
            content.addView(row);
        }
        // With no categories yet, a loading note is shown. The category fetch started in onCreate
        // re-renders home when it returns.
        if(count==0)empty(content,"Categories are loading…");
    }

    /**
     * Explore page: a search box, category chips, a map of loaded businesses and a paged
     * directory. argument holds the active category id, or is empty for all.
     */
    private void showExplore() {
        LinearLayout search = Design.card(this); search.addView(Design.text(this,"Discover Businesses Across Canada",20,Design.NAVY,true)); search.addView(Design.spacer(this,5));
        search.addView(Design.text(this,"Explore businesses, professionals, and organizations across Canada. Discover the right connections for your needs.",13,Design.MUTED,false)); search.addView(Design.spacer(this,17));
        EditText query=Design.input(this,"What service do you need?",InputType.TYPE_CLASS_TEXT); query.setText(companyQuery); search.addView(query,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); search.addView(Design.spacer(this,10));
        // Search uses the text in the box and the current category from argument.
        search.addView(action("Search businesses  →",true,()->loadCompanies(query.getText().toString(),argument))); content.addView(search); addSpace(22);
        addTitle("Explore Categories","Choose a business category to refine your search");
        HorizontalScrollView filterScroll = new HorizontalScrollView(this); filterScroll.setHorizontalScrollBarEnabled(false); LinearLayout filters=Design.row(this);
        // Chip taps copy the typed text into companyQuery before re-rendering, so the search box
        // keeps what was typed, and the new argument becomes the filter.
        filters.addView(chip("All",argument.isEmpty(),()->{companyQuery=query.getText().toString(); argument=""; render();}));
        for(int i=0;i<categories.length();i++){JSONObject category=categories.optJSONObject(i); if(category==null)continue; String id=category.optString("id"); filters.addView(chip(category.optString("name"),argument.equals(id),()->{companyQuery=query.getText().toString(); argument=id; render();}));}
        filterScroll.addView(filters); content.addView(filterScroll); addSpace(22);
        LinearLayout mapCard = Design.card(this);
        mapCard.addView(Design.text(this,"Businesses on the map",18,Design.NAVY,true));
        mapCard.addView(Design.spacer(this,5));
        mapCard.addView(Design.text(this,"Tap a pin to open its profile. Pins reflect loaded results.",12,Design.MUTED,false));
        mapCard.addView(Design.spacer(this,13));
        // The tag lets loadCompanies() and fetchCompanies() find this map again inside content.
        CompanyMap map = new CompanyMap(this,null);
        map.setTag("companyMap");
        activeMaps.add(map);
        mapCard.addView(map);
        content.addView(mapCard);
        addSpace(22);
        addTitle("Business Directory","Profiles appear as businesses join the network");
        // loadCompanies() runs last because it finds the results column and the map by tag inside
        // content, so both must already be added.
        LinearLayout results=Design.column(this); results.setTag("companies"); content.addView(results); loadCompanies(companyQuery,argument);
    }

    /**
     * Pill-shaped filter chip. Active chips are blue with white bold text, and each chip has an 8
     * dp right margin to space the row.
     */
    private TextView chip(String label, boolean active, Runnable click) { TextView chip=Design.text(this,label,12,active?Color.WHITE:Design.INK,active); chip.setGravity(Gravity.CENTER); chip.setPadding(Design.dp(this,16),Design.dp(this,10),Design.dp(this,16),Design.dp(this,10)); chip.setBackground(Design.shape(this,active?Design.BLUE:Color.WHITE,18)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); params.setMargins(0,0,Design.dp(this,8),0); chip.setLayoutParams(params); chip.setOnClickListener(view->click.run()); return chip; }

    /**
     * Starts a new business search: trims and stores the filters, resets to page 1, bumps the
     * generation so older responses are ignored, empties the pins, and fetches.
     */
    private void loadCompanies(String query, String serviceId) {
        companyQuery=query.trim(); companyService=serviceId; companyPage=1; companyGeneration++; mappedCompanies=new JSONArray();
        CompanyMap map=content.findViewWithTag("companyMap");
        if(map!=null)map.showBusinesses(mappedCompanies,id->open("company",id));
        fetchCompanies(false);
    }

    /**
     * Loads page companyPage of businesses. With append false it clears the list and shows a
     * placeholder; with append true it only removes the old Load more button, so the new cards go
     * below the existing ones.
     */
    private void fetchCompanies(boolean append) {
        LinearLayout results=content.findViewWithTag("companies"); if(results==null)return;
        if(!append){results.removeAllViews(); empty(results,"Finding local professionals…");}else{View old=results.findViewWithTag("loadMore"); if(old!=null)results.removeView(old);}
        // The request's values are captured now so the callback can compare them with the live
        // fields.
        int requestedPage=companyPage; long generation=companyGeneration; String requestedQuery=companyQuery; String requestedService=companyService;
        // Page size is 30. Search text and category id are form-encoded and only sent when
        // non-empty, e.g. /companies?per_page=30&page=2&search=snow+removal.
        String url="/companies?per_page=30&page="+requestedPage; if(!requestedQuery.isEmpty())url+="&search="+encode(requestedQuery); if(!requestedService.isEmpty())url+="&service_id="+encode(requestedService);
        api.get(url,(response,error,status)->{
            // Drops the response if the user left explore, or if the generation, page, query or
            // category has moved on since the request.
            if(!page.equals("explore")||generation!=companyGeneration||requestedPage!=companyPage||!requestedQuery.equals(companyQuery)||!requestedService.equals(companyService))return;
            if(!append)results.removeAllViews(); JSONArray data=response.optJSONArray("data");
            // An empty first page shows a growing-network message when no filter is set, or a
            // no-match message when any filter is set. An empty appended page adds nothing.
            if(error!=null)empty(results,error); else if(!append&&(data==null||data.length()==0))empty(results,requestedQuery.isEmpty()&&requestedService.isEmpty()?"Our Network Is Growing. Explore categories, post a request, or join Dr. Octopus to connect with new opportunities.":"No businesses match these filters yet. Try another category or search term.");
            else if(data!=null){for(int i=0;i<data.length();i++){JSONObject company=data.optJSONObject(i); addCompanyCard(results,company); if(company!=null)mappedCompanies.put(company);}
            // Each non-null company goes into the pin array as its card is added. The map is then
            // redrawn with every company loaded so far, so the pins grow page by page.
            CompanyMap map=content.findViewWithTag("companyMap");
            if(map!=null)map.showBusinesses(mappedCompanies,id->open("company",id));}
            // A Load more button appears while the loaded page is below meta.last_page, which
            // defaults to 1: page 1 of 3 shows it, page 3 of 3 doesn't. Its tap increments
            // companyPage and appends. No button is shown after an error.
            JSONObject meta=response.optJSONObject("meta"); if(error==null&&meta!=null&&requestedPage<meta.optInt("last_page",1)){TextView more=action("Load more businesses",false,()->{companyPage++;fetchCompanies(true);}); more.setTag("loadMore"); results.addView(more,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));}
        });
    }

    /**
     * Requests tab: a search box, the paged open requests and, for signed-in users, a button to
     * post one.
     */
    private void showOrders() {
        LinearLayout search = Design.card(this); search.addView(Design.text(this,"Your Needs. The Right Connections.",20,Design.NAVY,true)); search.addView(Design.spacer(this,7));
        search.addView(Design.text(this,"Explore customer requests, compare opportunities, and respond to projects that fit your expertise.",13,Design.MUTED,false)); search.addView(Design.spacer(this,14));
        EditText query=Design.input(this,"Search requests",InputType.TYPE_CLASS_TEXT); query.setText(orderQuery); search.addView(query,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); search.addView(Design.spacer(this,10));
        search.addView(action("Explore Requests  →",true,()->loadOrders(query.getText().toString()))); content.addView(search); addSpace(22); addTitle("Open Requests","Customer requests available in the marketplace");
        LinearLayout projects=Design.column(this); projects.setTag("orders"); content.addView(projects); loadOrders(orderQuery);
        // Posting is only offered when there is a session token.
        if(!session.token().isEmpty()){addSpace(16); addButton("+ Post a Request",true,()->open("create_project",""));}
    }

    /**
     * Trims and stores the query, restarts at page 1 and fetches. There is no generation counter
     * here, so staleness is judged by page and query alone.
     */
    private void loadOrders(String query) { orderQuery=query.trim(); orderPage=1; fetchOrders(false); }
    private void fetchOrders(boolean append) {
        LinearLayout projects=content.findViewWithTag("orders"); if(projects==null)return;
        if(!append){projects.removeAllViews(); empty(projects,"Loading requests…");}else{View old=projects.findViewWithTag("loadMore"); if(old!=null)projects.removeView(old);}
        int requestedPage=orderPage; String requestedQuery=orderQuery;
        // Same paging scheme as businesses: 30 per page, with search only sent when non-empty.
        String url="/orders?per_page=30&page="+requestedPage+(requestedQuery.isEmpty()?"":"&search="+encode(requestedQuery));
        api.get(url,(response,error,status)->{
            // Late responses are dropped if the user has left the tab or the page or query has
            // changed.
            if(!page.equals("orders")||requestedPage!=orderPage||!requestedQuery.equals(orderQuery))return;
            if(!append)projects.removeAllViews(); JSONArray data=response.optJSONArray("data");
            if(error!=null)empty(projects,error); else if(!append&&(data==null||data.length()==0))empty(projects,requestedQuery.isEmpty()?"New Opportunities Are on the Way. Explore available categories, connect with businesses, or post a request to get started.":"No requests match your search right now. Try another term.");
            else if(data!=null)for(int i=0;i<data.length();i++)addProjectCard(projects,data.optJSONObject(i));
            // Load more shows while requestedPage is below meta.last_page, exactly as for
            // businesses.
            JSONObject meta=response.optJSONObject("meta"); if(error==null&&meta!=null&&requestedPage<meta.optInt("last_page",1)){TextView more=action("Load more requests",false,()->{orderPage++;fetchOrders(true);}); more.setTag("loadMore"); projects.addView(more,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));}
        });
    }

    /**
     * Business card with a logo or initial, discount, category, intro and city; a null company is
     * skipped. Tapping opens the profile by slug, or by id when there is no slug.
     */
    private void addCompanyCard(LinearLayout parent, JSONObject company) {
        if(company==null)return; LinearLayout card=Design.card(this); LinearLayout top=Design.row(this); String name=company.optString("name","Business");
        // Fallback badge with the first character of the name, or D when the name is empty.
        TextView logo=Design.text(this,name.isEmpty()?"D":name.substring(0,1),23,Design.BLUE,true); logo.setGravity(Gravity.CENTER); logo.setBackground(Design.shape(this,0xffeaf5fb,16));
        // Only https logo URLs are loaded into an image; anything else uses the initial badge.
        String logoUrl=company.optString("logo_url",""); if(logoUrl.startsWith("https://")){ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(Design.shape(this,0xffeaf5fb,16)); image.setClipToOutline(true); top.addView(image,Design.width(this,56,56)); ImageLoader.load(image,logoUrl);} else top.addView(logo,Design.width(this,56,56));
        LinearLayout copy=Design.column(this); copy.addView(Design.text(this,name,17,Design.NAVY,true));
        // The member discount line only shows for a positive percentage.
        if(company.optInt("member_discount_percent")>0){copy.addView(Design.spacer(this,5)); copy.addView(Design.text(this,company.optInt("member_discount_percent")+"% member discount",12,Design.ORANGE,true));}
        JSONObject category=company.optJSONObject("category"); copy.addView(Design.spacer(this,4)); copy.addView(Design.text(this,category==null?"Local professional":category.optString("name"),12,Design.BLUE,true));
        LinearLayout.LayoutParams copyParams=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); copyParams.setMargins(Design.dp(this,13),0,0,0); top.addView(copy,copyParams); card.addView(top); card.addView(Design.spacer(this,14));
        String about=company.optString("intro"); if(!about.isEmpty()&&!about.equals("null"))card.addView(Design.text(this,about,13,Design.MUTED,false));
        card.addView(Design.spacer(this,13)); card.addView(Design.text(this,"⌖  "+company.optString("city","Canada")+"     •     "+company.optInt("services_count")+" services",12,Design.MUTED,false));
        card.setOnClickListener(view->open("company",company.optString("slug",company.optString("id")))); LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); cardParams.setMargins(0,0,0,Design.dp(this,12)); parent.addView(card,cardParams);
    }

    /**
     * Request card: a service name tag, price, title, shortened description, owner city and quote
     * count. A tap opens the public order page.
     */
    private void addProjectCard(LinearLayout parent, JSONObject project) {
        if(project==null)return; LinearLayout card=Design.card(this); LinearLayout top=Design.row(this); JSONObject service=project.optJSONObject("service");
        TextView category=Design.text(this,service==null?"Project":service.optString("name"),11,Design.BLUE,true); category.setPadding(Design.dp(this,10),Design.dp(this,6),Design.dp(this,10),Design.dp(this,6)); category.setBackground(Design.shape(this,0xffeaf5fb,10)); top.addView(category);
        TextView budget=Design.text(this,"$"+project.optString("price","0"),16,Design.NAVY,true); budget.setGravity(Gravity.RIGHT); top.addView(budget,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); card.addView(top); card.addView(Design.spacer(this,13));
        card.addView(Design.text(this,project.optString("name","Untitled project"),17,Design.INK,true)); card.addView(Design.spacer(this,8));
        // Descriptions longer than 140 characters show the first 140 plus an ellipsis.
        String description=project.optString("description",""); if(!description.isEmpty()&&!description.equals("null"))card.addView(Design.text(this,description.length()>140?description.substring(0,140)+"…":description,12,Design.MUTED,false));
        card.addView(Design.spacer(this,13)); JSONObject owner=project.optJSONObject("owner"); card.addView(Design.text(this,"⌖  "+(owner!=null?owner.optString("city","Canada"):"Canada")+"     •     "+project.optInt("offers_count")+" quotes",11,Design.MUTED,false));
        card.setOnClickListener(view->open("order",project.optString("id"))); LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); cardParams.setMargins(0,0,0,Design.dp(this,12)); parent.addView(card,cardParams);
    }
    /**
     * Placeholder card with an accent mark and a message, used for loading, empty and error
     * states.
     */
    private void empty(LinearLayout parent, String message) { LinearLayout card=Design.card(this); card.addView(Design.text(this,"✦",25,Design.ORANGE,true)); card.addView(Design.spacer(this,8)); card.addView(Design.text(this,message,13,Design.MUTED,false)); parent.addView(card,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); }
    /**
     * Form-encodes text for query strings and paths with UTF-8, so spaces become plus signs. If
     * encoding throws, the raw text is returned.
     */
    private static String encode(String value) { try { return URLEncoder.encode(value,StandardCharsets.UTF_8.name()); } catch(Exception ignored){ return value; } }
    /**
     * Accepts whole numbers from 1 to 100 inclusive. 10 and 100 pass; 0 and 101 fail the range,
     * and 12.5 or empty text fail to parse.
     */
    private static boolean validMemberDiscount(String value) {
        try { int discount=Integer.parseInt(value); return discount >= 1 && discount <= 100; }
        catch (NumberFormatException ignored) { return false; }
    }
    private void alert(String message) { new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK",null).show(); }
    private void toast(String message) { Toast.makeText(this,message,Toast.LENGTH_SHORT).show(); }
    /**
     * Fetches /me. Success caches the data and clears the failure flag. A 401 clears the session
     * and leaves account empty without marking a failure. Any other error sets accountLoadFailed.
     * after runs in all three cases, so callers re-render once.
     */
    private void refreshAccount(Runnable after) { api.get("/me",(response,error,status)->{if(error==null){account=response.optJSONObject("data")==null?new JSONObject():response.optJSONObject("data"); accountLoadFailed=false;} else if(status==401){session.clear(); account=new JSONObject(); accountLoadFailed=false;} else accountLoadFailed=true; if(after!=null)after.run();}); }

    /**
     * Backs the refresh button and the resume reload. Home and explore refetch categories and
     * render whether or not that worked; the account tab refetches /me when signed in; any other
     * page just re-renders, which reruns its own fetches.
     */
    private void reloadCurrent() {
        if (page.equals("home") || page.equals("explore")) {
            api.get("/categories", (response, error, status) -> {
                if (error == null && response.optJSONArray("data") != null) categories = response.optJSONArray("data");
                render();
            });
        } else if (page.equals("account") && !session.token().isEmpty()) refreshAccount(this::render);
        else render();
    }

    /**
     * Public business profile, loaded by slug or id. The callback rebuilds content from scratch
     * after checking that the same profile is still open.
     */
    private void showCompany(String slugOrId) {
        empty(content,"Loading business profile…");
        api.get("/companies/"+encode(slugOrId),(response,error,status)->{
            if(!page.equals("company")||!argument.equals(slugOrId))return; content.removeAllViews(); if(error!=null){empty(content,error);return;}
            JSONObject company=response.optJSONObject("data"); if(company==null){empty(content,"Business unavailable.");return;}
            LinearLayout profile=Design.card(this); String name=company.optString("name","Business"); TextView logo=Design.text(this,name.isEmpty()?"D":name.substring(0,1),32,Design.BLUE,true); logo.setGravity(Gravity.CENTER); logo.setBackground(Design.shape(this,0xffeaf5fb,20));
            String logoUrl=company.optString("logo_url",""); if(logoUrl.startsWith("https://")){ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(Design.shape(this,0xffeaf5fb,20)); image.setClipToOutline(true); profile.addView(image,Design.width(this,74,74)); ImageLoader.load(image,logoUrl);} else profile.addView(logo,Design.width(this,74,74)); profile.addView(Design.spacer(this,15));
            profile.addView(Design.text(this,name,24,Design.NAVY,true));
            if(company.optInt("member_discount_percent")>0){profile.addView(Design.spacer(this,7)); profile.addView(Design.text(this,company.optInt("member_discount_percent")+"% member discount",13,Design.ORANGE,true));}
            JSONObject category=company.optJSONObject("category"); profile.addView(Design.spacer(this,5)); profile.addView(Design.text(this,category==null?"Local professional":category.optString("name"),13,Design.BLUE,true)); profile.addView(Design.spacer(this,13));
            String about=company.optString("intro",""); if(!about.isEmpty()&&!about.equals("null"))profile.addView(Design.text(this,about,14,Design.INK,false)); content.addView(profile); addSpace(22);
            LinearLayout stats=Design.row(this); stats.addView(statCard(company.optInt("services_count")+"","Services"),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); stats.addView(Design.spacer(this,10),Design.width(this,10,1)); stats.addView(statCard(company.optInt("completed_jobs_count")+"","Completed"),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); content.addView(stats); addSpace(23);
            addTitle("About this business",""); LinearLayout details=Design.card(this); String bio=company.optString("bio",""); details.addView(Design.text(this,bio.isEmpty()||bio.equals("null")?"Details will appear here when this business adds them.":bio,13,Design.INK,false)); details.addView(Design.spacer(this,13)); details.addView(Design.text(this,"⌖  "+company.optString("city","")+", "+company.optString("province",""),12,Design.MUTED,false)); content.addView(details);
            // The location is drawn only when both coordinates are present, finite and in range:
            // latitude from -90 to 90 and longitude from -180 to 180.
            if(!company.isNull("latitude") && !company.isNull("longitude")) {
                double latitude=company.optDouble("latitude",Double.NaN);
                double longitude=company.optDouble("longitude",Double.NaN);
                if(Double.isFinite(latitude) && Double.isFinite(longitude) && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180) {
                    boolean exact=company.optBoolean("show_exact_location",false);
                    // Without exact location, coordinates are rounded to two decimals, so 45.50884
                    // becomes 45.51, and the map uses zoom 11 instead of 15.
                    if(!exact) { latitude=Math.round(latitude*100.0)/100.0; longitude=Math.round(longitude*100.0)/100.0; }
                    addSpace(23); addTitle("Business location",exact?"Find this business on the map":"Approximate area shown for privacy");
                    // This map is created in a callback, after render() has already resumed its
                    // maps, so it is resumed here when the Activity is active.
                    LinearLayout mapCard=Design.card(this); CompanyMap map=new CompanyMap(this,null); activeMaps.add(map); if(activityResumed)map.onResume(); map.center(latitude,longitude,exact?15.0:11.0); mapCard.addView(map); content.addView(mapCard);
                }
            }
            // Each service becomes a card with its name, its details when present and a price;
            // null entries are skipped.
            JSONArray services=company.optJSONArray("services"); if(services!=null&&services.length()>0){addSpace(23); addTitle("Services","What this business can do"); for(int i=0;i<services.length();i++){JSONObject service=services.optJSONObject(i); if(service==null)continue; LinearLayout card=Design.card(this); card.addView(Design.text(this,service.optString("name"),16,Design.NAVY,true)); card.addView(Design.spacer(this,6)); String serviceDetails=service.optString("details",""); if(!serviceDetails.isEmpty()&&!serviceDetails.equals("null"))card.addView(Design.text(this,serviceDetails,12,Design.MUTED,false)); card.addView(Design.spacer(this,9)); card.addView(Design.text(this,"$"+service.optString("price","0"),15,Design.BLUE,true)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); params.setMargins(0,0,0,Design.dp(this,10)); content.addView(card,params);} }
            // The dial intent opens the dialer with the number filled in. The button only appears
            // for a non-empty phone.
            String phone=company.optString("phone",""); if(!phone.isEmpty()&&!phone.equals("null")){addSpace(10); addButton("Call business  →",true,()->startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phone))));}
        });
    }
    private LinearLayout statCard(String value,String label){LinearLayout card=Design.card(this);card.addView(Design.text(this,value,22,Design.BLUE,true));card.addView(Design.spacer(this,4));card.addView(Design.text(this,label,11,Design.MUTED,false));return card;}

    private void showOrder(String orderId) {
        // A business's account is loaded first, so its own request can be told from others.
        if(session.role().equals("business")&&account.length()==0&&!accountLoadFailed){empty(content,"Loading project…"); refreshAccount(()->{if(page.equals("order")&&argument.equals(orderId))render();}); return;}
        // Loads the public request; the callback is dropped if a different order is open by then.
        empty(content,"Loading project…"); api.get("/orders/"+encode(orderId),(response,error,status)->{
            if(!page.equals("order")||!argument.equals(orderId))return; content.removeAllViews(); if(error!=null){empty(content,error);return;}
            JSONObject project=response.optJSONObject("data"); if(project==null){empty(content,"Project unavailable.");return;}
            LinearLayout card=Design.card(this); JSONObject service=project.optJSONObject("service"); card.addView(Design.text(this,service==null?"PROJECT":service.optString("name").toUpperCase(),11,Design.BLUE,true)); card.addView(Design.spacer(this,10)); card.addView(Design.text(this,project.optString("name"),24,Design.NAVY,true)); card.addView(Design.spacer(this,13)); card.addView(Design.text(this,"$"+project.optString("price","0")+"  ·  "+project.optString("currency","CAD"),18,Design.BLUE,true)); content.addView(card); addSpace(18);
            LinearLayout details=Design.card(this); details.addView(Design.text(this,"Project brief",18,Design.INK,true)); details.addView(Design.spacer(this,12)); details.addView(Design.text(this,project.optString("description","No description added."),14,Design.INK,false)); details.addView(Design.spacer(this,17)); details.addView(Design.text(this,"Due: "+project.optString("due_date","Flexible")+"   •   "+project.optInt("offers_count")+" quotes",12,Design.MUTED,false)); content.addView(details); addSpace(20);
            JSONObject owner=project.optJSONObject("owner");
            // A business whose account id equals the owner id, with owner role business, manages
            // its own request; any other business may quote; guests are asked to sign in as a
            // business. Signed-in personal users only get the browse button.
            if(session.role().equals("business") && owner != null && owner.optString("role").equals("business") && owner.optInt("id")==account.optInt("id")) addButton("Manage your request  →",true,()->open("project",orderId));
            else if(session.role().equals("business")) addButton("Send a quote  →",true,()->open("quote",orderId)); else if(session.token().isEmpty()) addButton("Sign in to respond",true,()->open("login","business"));
            addButton("Browse more projects",false,()->switchTab("orders"));
        });
    }

    /**
     * Account tab. Guests see sign-in and register buttons plus public links. Signed-in users wait
     * for the account to load, then see a greeting and links for their role.
     */
    private void showAccount() {
        if (session.token().isEmpty()) {
            LinearLayout guest = Design.card(this); guest.addView(Design.text(this,"Your space starts here",22,Design.NAVY,true)); guest.addView(Design.spacer(this,8)); guest.addView(Design.text(this,"Sign in to manage projects, quotes, services and conversations.",14,Design.MUTED,false)); guest.addView(Design.spacer(this,19)); guest.addView(action("Sign in  →",true,()->open("login","customer"))); guest.addView(Design.spacer(this,9)); guest.addView(action("Create an account",false,()->open("register","customer"))); content.addView(guest); addSpace(18);
            quickLink("Explore Categories","Discover businesses across Canada","search",()->switchTab("explore")); quickLink("Explore Requests","See opportunities from customers","jobs",()->switchTab("orders")); quickLink("Help & Support","Answers to common questions","chat",()->open("faq","")); quickLink("Privacy & terms","How your data is handled","user",()->open("legal",""));
            return;
        }
        // An empty account with a token means either a failed load, shown with a retry that clears
        // the flag, or a fresh load that re-renders only if the tab is still shown.
        if (account.length() == 0) {
            if (accountLoadFailed) {
                empty(content,"Could not load your account. Check your connection.");
                addSpace(12); addButton("Try again",true,()->{accountLoadFailed=false;render();});
                return;
            }
            empty(content,"Loading your account…"); refreshAccount(()->{if(page.equals("account"))render();}); return;
        }
        LinearLayout profile = Design.card(this); profile.setBackground(Design.gradient(this,Color.WHITE,0xffe9f7fc,23)); profile.addView(Design.text(this,"✦",24,Design.ORANGE,true)); profile.addView(Design.spacer(this,8)); profile.addView(Design.text(this,"Hello, "+account.optString("name","friend"),22,Design.NAVY,true)); profile.addView(Design.spacer(this,5)); profile.addView(Design.text(this,session.role().equals("business")?"Business workspace":"Personal workspace",12,Design.BLUE,true)); profile.addView(Design.spacer(this,5)); profile.addView(Design.text(this,session.email(),12,Design.MUTED,false)); content.addView(profile); addSpace(22);
        addTitle("Your workspace","Everything in one place");
        // Business accounts get requests, opportunities, services and campaigns; personal accounts
        // get projects and claimed discounts.
        if (session.role().equals("business")) { quickLink("My requests","Projects your business needs done","jobs",()->open("projects","")); quickLink("Post a project","Get proposals from businesses","plus",()->open("create_project","")); quickLink("Opportunities","Projects you can quote","jobs",()->open("opportunities","")); quickLink("My services","Manage what you offer","spark",()->open("services","")); quickLink("Discount campaigns","Create and manage offers","spark",()->open("discounts","")); }
        else { quickLink("My projects","Track your requests and quotes","jobs",()->open("projects","")); quickLink("Post a project","Describe what you need","plus",()->open("create_project","")); quickLink("My discounts","Claim and use offers","spark",()->open("discounts","")); }
        quickLink("Messages","Talk to customers and businesses","chat",()->open("conversations","")); quickLink("Notifications","Updates from Dr. Octopus","bell",()->open("notifications","")); quickLink("Edit profile","Keep your details current","user",()->open("edit_profile","")); quickLink("Support","Send a request to our team","chat",()->open("support",""));
        quickLink("Change password","Keep your account secure","user",()->open("password",""));
        quickLink("Delete account","Request deletion of your data","user",()->open("delete_account", ""));
        quickLink("Privacy & terms","Read our policies","user",()->open("legal",""));
        quickLink("About Dr. Octopus","Better connections, bigger possibilities","spark",()->open("about",""));
        quickLink("Frequently Asked Questions","How the platform works","chat",()->open("faq",""));
        // Sign out asks for confirmation, calls logout, and clears the local session whatever the
        // server answers.
        addSpace(9); addButton("Sign out",false,()->new AlertDialog.Builder(this).setTitle("Sign out?").setPositiveButton("Sign out",(dialog,which)->api.post("/auth/logout",new JSONObject(),(ignored,error,status)->{session.clear(); account=new JSONObject(); switchTab("home");})).setNegativeButton("Cancel",null).show());
    }
    /**
     * Tappable row with an icon, title, subtitle and arrow, appended to content with an 11 dp
     * bottom margin.
     */
    private void quickLink(String title,String subtitle,String icon,Runnable click){LinearLayout card=Design.card(this);LinearLayout row=Design.row(this);Design.Icon glyph=new Design.Icon(this,icon,Design.BLUE);glyph.setBackground(Design.shape(this,0xffeaf5fb,13));row.addView(glyph,Design.width(this,48,48));LinearLayout text=Design.column(this);LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);textParams.setMargins(Design.dp(this,12),0,0,0);row.addView(text,textParams);text.addView(Design.text(this,title,15,Design.INK,true));text.addView(Design.spacer(this,4));text.addView(Design.text(this,subtitle,11,Design.MUTED,false));row.addView(new Design.Icon(this,"arrow",Design.BLUE),Design.width(this,23,23));card.addView(row);card.setOnClickListener(view->click.run());LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);params.setMargins(0,0,0,Design.dp(this,11));content.addView(card,params);}

    /**
     * Returns false when a token exists. Otherwise it adds a sign-in prompt and returns true, and
     * the caller stops building its page.
     */
    private boolean requireLogin(){if(!session.token().isEmpty())return false;LinearLayout card=Design.card(this);card.addView(Design.text(this,"Sign in to continue",18,Design.NAVY,true));card.addView(Design.spacer(this,8));card.addView(Design.text(this,"Your projects and messages are available after sign in.",13,Design.MUTED,false));card.addView(Design.spacer(this,15));card.addView(action("Sign in",true,()->open("login","customer")));content.addView(card);return true;}
    /**
     * Starts a form: clears the fields map so value() can't read inputs from an earlier form, then
     * adds a full-width card and returns it.
     */
    private LinearLayout formCard(){fields.clear();LinearLayout card=Design.card(this);content.addView(card,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));return card;}
    /**
     * Adds a label, an input and spacing, and registers the input under key. A null value or the
     * text null leaves the box empty, so JSON nulls read through optString don't show.
     */
    private EditText field(LinearLayout parent,String key,String label,String hint,int type,String value){parent.addView(Design.text(this,label,12,Design.INK,true));parent.addView(Design.spacer(this,7));EditText input=Design.input(this,hint,type);if(value!=null&&!value.equals("null"))input.setText(value);parent.addView(input,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));parent.addView(Design.spacer(this,14));fields.put(key,input);return input;}
    /**
     * A field that wraps text, shows at least three lines and starts its text at the top left.
     */
    private EditText multiline(LinearLayout parent,String key,String label,String hint,String value){EditText input=field(parent,key,label,hint,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE,value);input.setSingleLine(false);input.setMinLines(3);input.setGravity(Gravity.TOP|Gravity.LEFT);return input;}
    /**
     * Trimmed text of the input under key, or an empty string when the current form has no such
     * input.
     */
    private String value(String key){EditText input=fields.get(key);return input==null?"":input.getText().toString().trim();}
    /**
     * Builds a payload with every requested key, using empty text for keys the form lacks. For
     * example, business_name is sent as an empty string from the personal register form.
     */
    private JSONObject values(String... keys){JSONObject object=new JSONObject();for(String key:keys){try{object.put(key,value(key));}catch(Exception ignored){}}return object;}

    /**
     * Two buttons for personal and business. A tap sets argument to that role and re-renders,
     * which rebuilds the form, so text typed into it is lost.
     */
    private void roleToggle(LinearLayout parent,String selected,String mode){LinearLayout toggle=Design.row(this);TextView personal=action("Personal",selected.equals("customer"),()->{argument="customer";render();});TextView business=action("Business",selected.equals("business"),()->{argument="business";render();});toggle.addView(personal,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));toggle.addView(Design.spacer(this,8),Design.width(this,8,1));toggle.addView(business,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));parent.addView(toggle);parent.addView(Design.spacer(this,19));}

    /**
     * First login step: sends email, password and role. An error still moves on when the response
     * says verification is required. The verify page then opens with argument role|email|login.
     * Google sign-in is offered to personal accounts only.
     */
    private void showLogin(){String role=argument.equals("business")?"business":"customer";LinearLayout card=formCard();card.addView(Design.text(this,"Welcome back.",22,Design.NAVY,true));card.addView(Design.spacer(this,7));card.addView(Design.text(this,"Sign in securely with an email code.",13,Design.MUTED,false));card.addView(Design.spacer(this,20));roleToggle(card,role,"login");field(card,"email","Email","you@example.com",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,"");field(card,"password","Password","Your password",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,"");card.addView(action("Continue  →",true,()->{if(value("email").isEmpty()||value("password").isEmpty()){alert("Enter your email and password.");return;}JSONObject payload=values("email","password");try{payload.put("role",role);}catch(Exception ignored){}api.post("/auth/login",payload,(response,error,status)->{if(error!=null&&!response.optBoolean("verification_required")){alert(error);return;}open("verify",role+"|"+value("email")+"|login");});}));card.addView(Design.spacer(this,14)); TextView forgot=Design.text(this,"Forgot your password?",13,Design.BLUE,true); forgot.setGravity(Gravity.CENTER); forgot.setOnClickListener(view->open("forgot","")); card.addView(forgot);
        if (role.equals("customer")) {
            card.addView(Design.spacer(this,18));
            card.addView(action("Continue with Google",false,() -> startGoogle(false)));
        }
        addSpace(17); addButton("New here? Create an account",false,()->open("register",role));}

    /**
     * Registration form. Business accounts also need a business name, a primary category, a member
     * discount, a map location and an exact-location choice; the other fields are shared. The
     * category picker updates selectedCategoryId and its own label without re-rendering, so typed
     * values stay.
     */
    private void showRegister(){String role=argument.equals("business")?"business":"customer";LinearLayout card=formCard();card.addView(Design.text(this,"Let's get started.",22,Design.NAVY,true));card.addView(Design.spacer(this,6));card.addView(Design.text(this,"A better way to connect with local talent.",13,Design.MUTED,false));card.addView(Design.spacer(this,20));roleToggle(card,role,"register");field(card,"first_name","First name","First name",InputType.TYPE_CLASS_TEXT,"");field(card,"last_name","Last name","Last name",InputType.TYPE_CLASS_TEXT,"");if(role.equals("business")){field(card,"business_name","Business name","Your business name",InputType.TYPE_CLASS_TEXT,"");TextView categoryPicker=action(selectedCategoryId.isEmpty()?"Choose your main category  ▾":categoryName(selectedCategoryId),false,()->{});categoryPicker.setOnClickListener(view->selectCategory(id->{selectedCategoryId=id;categoryPicker.setText(categoryName(id));}));card.addView(Design.text(this,"Primary service",12,Design.INK,true));card.addView(Design.spacer(this,7));card.addView(categoryPicker);card.addView(Design.spacer(this,14));field(card,"member_discount_percent","Member discount (%)","For example, 10",InputType.TYPE_CLASS_NUMBER,"");card.addView(Design.text(this,"Required for business accounts. Shown only to signed-in members.",11,Design.MUTED,false));card.addView(Design.spacer(this,14));}field(card,"email","Email","you@example.com",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,"");field(card,"phone","Phone (optional)","Phone number",InputType.TYPE_CLASS_PHONE,"");field(card,"country","Country","Canada",InputType.TYPE_CLASS_TEXT,"Canada");field(card,"province","Province / state","Province",InputType.TYPE_CLASS_TEXT,"");field(card,"city","City","Your city",InputType.TYPE_CLASS_TEXT,"");field(card,"street","Street (optional)","Street address",InputType.TYPE_CLASS_TEXT,"");field(card,"postal_code","Postal code (optional)","Postal code",InputType.TYPE_CLASS_TEXT,"");CheckBox exactLocation = null;if(role.equals("business")){locationEditor(card,registrationPoint,(latitude,longitude)->registrationPoint=Double.isFinite(latitude)&&Double.isFinite(longitude)?new GeoPoint(latitude,longitude):null);exactLocation=new CheckBox(this);exactLocation.setText("Show my exact location publicly");exactLocation.setTextColor(Design.INK);exactLocation.setTextSize(12);exactLocation.setChecked(true);card.addView(exactLocation);card.addView(Design.spacer(this,13));}field(card,"password","Password","At least 8 letters and numbers",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,"");field(card,"password_confirmation","Confirm password","Repeat password",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,"");CheckBox accepted=new CheckBox(this);accepted.setText("I have read and agree to the registration terms");accepted.setTextColor(Design.INK);accepted.setTextSize(12);accepted.setChecked(termsAccepted);accepted.setOnCheckedChangeListener((buttonView,checked)->termsAccepted=checked);card.addView(accepted);card.addView(Design.spacer(this,8));TextView termsLink=Design.text(this,"Read the full terms & privacy agreement  →",12,Design.BLUE,true);termsLink.setOnClickListener(view->open("terms",role));card.addView(termsLink);card.addView(Design.spacer(this,20));
        // Effectively final copy for the submit lambda. It is null on personal forms, where it
        // isn't read.
        CheckBox requestedExactLocation=exactLocation;
        // Checks run in order and stop at the first failure: terms; email, password and city;
        // then, for businesses, category, discount and pin. Business fields are converted to
        // numbers, and any exception while adding them is swallowed. Success opens verify with
        // role|email|register.
        card.addView(action("Create account  →",true,()->{if(!termsAccepted){alert("Please read and accept the registration terms.");return;}if(value("email").isEmpty()||value("password").isEmpty()||value("city").isEmpty()){alert("Complete the required fields.");return;}if(role.equals("business")&&selectedCategoryId.isEmpty()){alert("Choose your primary service.");return;}if(role.equals("business")&&!validMemberDiscount(value("member_discount_percent"))){alert("Enter a member discount between 1% and 100%.");return;}if(role.equals("business")&&registrationPoint==null){alert("Choose your business location on the map.");return;}JSONObject payload=values("first_name","last_name","business_name","email","phone","country","province","city","street","postal_code","password","password_confirmation");try{payload.put("role",role);payload.put("terms_accepted",true);if(role.equals("business")){payload.put("member_discount_percent",Integer.parseInt(value("member_discount_percent")));payload.put("service_id",Integer.parseInt(selectedCategoryId));payload.put("latitude",registrationPoint.getLatitude());payload.put("longitude",registrationPoint.getLongitude());payload.put("show_exact_location",requestedExactLocation.isChecked());}}catch(Exception ignored){}api.post("/auth/register",payload,(response,error,status)->{if(error!=null){alert(error);return;}open("verify",role+"|"+value("email")+"|register");});}));
        if (role.equals("customer")) {
            card.addView(Design.spacer(this,10));
            card.addView(action("Continue with Google",false,() -> startGoogle(true)));
        }
        addSpace(14); addButton("Already have an account? Sign in",false,()->open("login",role));}
    /**
     * Lists every category in a dialog through parallel name and id arrays. A null entry appears
     * as a blank row with an empty id. which indexes both arrays.
     */
    private void selectCategory(CategoryChoice choice){String[] names=new String[categories.length()];String[] ids=new String[categories.length()];for(int i=0;i<categories.length();i++){JSONObject category=categories.optJSONObject(i);names[i]=category==null?"":category.optString("name");ids[i]=category==null?"":category.optString("id");}new AlertDialog.Builder(this).setTitle("Select category").setItems(names,(dialog,which)->choice.chosen(ids[which])).show();}
    /**
     * Looks up a category's name by id, falling back to a generic label when the list no longer
     * holds it.
     */
    private String categoryName(String id){for(int i=0;i<categories.length();i++){JSONObject category=categories.optJSONObject(i);if(category!=null&&category.optString("id").equals(id))return category.optString("name");}return "Selected category";}

    /**
     * Dialog of the categories this business may offer services in: its default service_id plus
     * any id in service_category_ids, compared as text. With none allowed, it alerts instead of
     * opening an empty dialog.
     */
    private void selectBusinessServiceCategory(CategoryChoice choice){
        JSONArray allowed=account.optJSONArray("service_category_ids"); String defaultId=account.optString("service_id","");
        List<String> names=new ArrayList<>(); List<String> ids=new ArrayList<>();
        for(int i=0;i<categories.length();i++){
            JSONObject category=categories.optJSONObject(i); if(category==null)continue;
            String id=category.optString("id"); boolean ok=id.equals(defaultId);
            for(int j=0;allowed!=null&&j<allowed.length();j++)if(id.equals(allowed.optString(j)))ok=true;
            if(ok){names.add(category.optString("name"));ids.add(id);}
        }
        if(names.isEmpty()){alert("Choose a business category in your profile first.");return;}
        new AlertDialog.Builder(this).setTitle("Service category").setItems(names.toArray(new String[0]),(dialog,which)->choice.chosen(ids.get(which))).show();
    }
    /**
     * Service type dialog for one category. The first row is All services with an empty id,
     * followed by the category's sub_services. The loop stops at the first category with that id.
     */
    private void selectBusinessSubcategory(String serviceId,CategoryChoice choice){
        List<String> names=new ArrayList<>(); List<String> ids=new ArrayList<>();
        names.add("All services in this category"); ids.add("");
        for(int i=0;i<categories.length();i++){
            JSONObject category=categories.optJSONObject(i); if(category==null||!serviceId.equals(category.optString("id")))continue;
            JSONArray subs=category.optJSONArray("sub_services");
            for(int j=0;subs!=null&&j<subs.length();j++){JSONObject sub=subs.optJSONObject(j);if(sub!=null){names.add(sub.optString("name"));ids.add(sub.optString("id"));}}
            break;
        }
        new AlertDialog.Builder(this).setTitle("Service type").setItems(names.toArray(new String[0]),(dialog,which)->choice.chosen(ids.get(which))).show();
    }
    /**
     * Adds a map whose point callback writes the coordinates to a status line with five decimals
     * and passes them to listener. Clear sends NaN for both, which callers turn into null. It also
     * offers geocoding of the typed address and shows any initial point.
     */
    private CompanyMap locationEditor(LinearLayout parent, GeoPoint initialPoint, CompanyMap.PointListener listener) {
        parent.addView(Design.text(this,"Business location",15,Design.NAVY,true)); parent.addView(Design.spacer(this,5));
        parent.addView(Design.text(this,"Tap the map to place your business. Drag the pin to refine it.",12,Design.MUTED,false)); parent.addView(Design.spacer(this,10));
        TextView status=Design.text(this,initialPoint==null?"No location selected":"Location selected",12,Design.BLUE,true);
        CompanyMap map=new CompanyMap(this,(latitude,longitude)->{status.setText(String.format(Locale.US,"Location selected (%.5f, %.5f)",latitude,longitude));listener.onPoint(latitude,longitude);});
        // Registered in activeMaps so it follows lifecycle calls and so findAddress() can tell
        // whether it is still shown.
        activeMaps.add(map); if(initialPoint!=null)map.setPoint(initialPoint.getLatitude(),initialPoint.getLongitude(),true);
        parent.addView(map); parent.addView(Design.spacer(this,9)); parent.addView(status); parent.addView(Design.spacer(this,9));
        parent.addView(action("Find entered address",false,()->findAddress(map))); parent.addView(Design.spacer(this,8));
        parent.addView(action("Clear map pin",false,()->{map.clearPoint();status.setText("No location selected");listener.onPoint(Double.NaN,Double.NaN);})); parent.addView(Design.spacer(this,14));
        return map;
    }

    /**
     * Geocodes the street, city, province and country fields, skipping empty ones and joining the
     * rest with commas. The lookup runs on a background thread because Geocoder blocks, and
     * results are applied on the UI thread.
     */
    private void findAddress(CompanyMap editor) {
        List<String> parts=new ArrayList<>();
        for(String key:new String[]{"street","city","province","country"})if(!value(key).isEmpty())parts.add(value(key));
        if(parts.isEmpty()){alert("Enter your business address first.");return;}
        String address=String.join(", ",parts);
        new Thread(()->{
            try{
                List<Address> results=new Geocoder(this,Locale.CANADA).getFromLocationName(address,1);
                runOnUiThread(()->{
                    // If the page re-rendered in the meantime, the editor was dropped from
                    // activeMaps, so the result is discarded.
                    if(!activeMaps.contains(editor))return;
                    if(results==null||results.isEmpty()){alert("Address not found. Choose a point on the map.");return;}
                    // Only the first match is used, and reportPoint() passes it on to the editor's
                    // listener.
                    Address result=results.get(0); editor.setPoint(result.getLatitude(),result.getLongitude(),true); editor.reportPoint();
                });
            }catch(Exception ignored){runOnUiThread(()->{if(activeMaps.contains(editor))alert("Address search is unavailable. Choose a point on the map.");});}
        }).start();
    }

    /**
     * Second step of login and registration. argument is split on | into at most three parts:
     * role, email and mode. Fewer than three sends the user to login, posted so it runs after this
     * render finishes. The code is capped at six digits. Success needs a token and an account;
     * then the session is saved, history cleared and the account tab shown.
     */
    private void showVerify(){String[] parts=argument.split("\\|",3);if(parts.length<3){host.post(()->open("login","customer"));return;}String role=parts[0];String email=parts[1];String mode=parts[2];LinearLayout card=formCard();card.addView(Design.text(this,"✉",30,Design.BLUE,true));card.addView(Design.spacer(this,13));card.addView(Design.text(this,"Check your email",22,Design.NAVY,true));card.addView(Design.spacer(this,7));card.addView(Design.text(this,"We sent a six-digit code to "+email,13,Design.MUTED,false));card.addView(Design.spacer(this,19));field(card,"code","Verification code","123456",InputType.TYPE_CLASS_NUMBER,"").setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});card.addView(action("Verify & continue  →",true,()->{JSONObject payload=values("code");try{payload.put("role",role);payload.put("email",email);payload.put("device_name",Build.MODEL);}catch(Exception ignored){}String endpoint=mode.equals("register")?"/auth/register/verify":"/auth/login/verify";api.post(endpoint,payload,(response,error,status)->{if(error!=null){alert(error);return;}JSONObject accountData=response.optJSONObject("account");if(accountData!=null&&!response.optString("token").isEmpty()){session.save(response.optString("token"),role,email);account=accountData;history.clear();switchTab("account");}else alert("Could not finish sign in.");});}));card.addView(Design.spacer(this,13));TextView resend=Design.text(this,"Send a new code",13,Design.BLUE,true);resend.setGravity(Gravity.CENTER);resend.setOnClickListener(view->{JSONObject resendPayload=new JSONObject();try{resendPayload.put("role",role);resendPayload.put("email",email);}catch(Exception ignored){}api.post("/auth/resend",resendPayload,(response,error,status)->{if(error!=null)alert(error);else toast("New code sent");});});card.addView(resend);}
    /**
     * Sends the email field and shows the server's message, or a default, in an alert.
     */
    private void showForgot(){LinearLayout card=formCard();card.addView(Design.text(this,"Reset your password",21,Design.NAVY,true));card.addView(Design.spacer(this,8));card.addView(Design.text(this,"We'll email you a secure reset link.",13,Design.MUTED,false));card.addView(Design.spacer(this,20));field(card,"email","Email","you@example.com",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,"");card.addView(action("Send reset link  →",true,()->api.post("/auth/forgot-password",values("email"),(response,error,status)->alert(error==null?response.optString("message","Check your email."):error))));}
    private void showTerms(String role){LinearLayout card=Design.card(this);card.addView(Design.text(this,role.equals("business")?"Business registration":"Personal registration",19,Design.NAVY,true));card.addView(Design.spacer(this,12));LinearLayout body=Design.column(this);card.addView(body);empty(body,"Loading agreement…");content.addView(card);addSpace(16); TextView agree=action("I agree",true,()->{termsAccepted=true;onBackPressed();}); agree.setEnabled(false); agree.setAlpha(.45f); content.addView(agree);api.get("/legal/"+(role.equals("business")?"business":"personal"),(response,error,status)->{if(!page.equals("terms"))return;body.removeAllViews();body.addView(Design.text(this,error==null?response.optString("text"):error,13,Design.INK,false));if(error==null&&!response.optString("text").isEmpty()){agree.setEnabled(true);agree.setAlpha(1);}});}

    /**
     * Edits the signed-in profile, loading the account first as the account tab does. Business
     * profiles add a name, discount, map location and exact-location choice. Without a pin,
     * latitude and longitude are sent as JSON null and exact location as false. On success account
     * is replaced and the page closes.
     */
    private void showEditProfile(){if(requireLogin())return;if(account.length()==0){if(accountLoadFailed){empty(content,"Could not load your profile.");addButton("Try again",true,()->{accountLoadFailed=false;render();});return;}empty(content,"Loading profile…");refreshAccount(()->{if(page.equals("edit_profile"))render();});return;}LinearLayout card=formCard();card.addView(Design.text(this,"Keep your profile current",19,Design.NAVY,true));card.addView(Design.spacer(this,17));field(card,"first_name","First name","First name",InputType.TYPE_CLASS_TEXT,account.optString("first_name"));field(card,"last_name","Last name","Last name",InputType.TYPE_CLASS_TEXT,account.optString("last_name"));if(session.role().equals("business")){field(card,"business_name","Business name","Business name",InputType.TYPE_CLASS_TEXT,account.optString("business_name"));field(card,"member_discount_percent","Member discount (%)","For example, 10",InputType.TYPE_CLASS_NUMBER,account.isNull("member_discount_percent")?"":account.optString("member_discount_percent"));card.addView(Design.text(this,"Visible to signed-in members next to your company profile.",11,Design.MUTED,false));}field(card,"phone","Phone","Phone number",InputType.TYPE_CLASS_PHONE,account.optString("phone"));multiline(card,"bio","About","Tell people about yourself",account.optString("bio"));field(card,"country","Country","Country",InputType.TYPE_CLASS_TEXT,account.optString("country"));field(card,"province","Province","Province",InputType.TYPE_CLASS_TEXT,account.optString("province"));field(card,"city","City","City",InputType.TYPE_CLASS_TEXT,account.optString("city"));field(card,"street","Street","Street",InputType.TYPE_CLASS_TEXT,account.optString("street"));field(card,"postal_code","Postal code","Postal code",InputType.TYPE_CLASS_TEXT,account.optString("postal_code"));CheckBox exactLocation=null;GeoPoint[] profilePoint={null};if(session.role().equals("business")){double accountLatitude=account.optDouble("latitude",Double.NaN);double accountLongitude=account.optDouble("longitude",Double.NaN);if(!account.isNull("latitude")&&!account.isNull("longitude")&&Double.isFinite(accountLatitude)&&Double.isFinite(accountLongitude))profilePoint[0]=new GeoPoint(accountLatitude,accountLongitude);locationEditor(card,profilePoint[0],(latitude,longitude)->profilePoint[0]=Double.isFinite(latitude)&&Double.isFinite(longitude)?new GeoPoint(latitude,longitude):null);exactLocation=new CheckBox(this);exactLocation.setText("Show my exact location publicly");exactLocation.setTextColor(Design.INK);exactLocation.setTextSize(12);exactLocation.setChecked(account.optBoolean("show_exact_location",false));card.addView(exactLocation);card.addView(Design.spacer(this,13));}CheckBox requestedExactLocation=exactLocation;card.addView(action("Save changes  →",true,()->{if(session.role().equals("business")&&!validMemberDiscount(value("member_discount_percent"))){alert("Enter a member discount between 1% and 100%.");return;}JSONObject payload=values("first_name","last_name","business_name","phone","bio","country","province","city","street","postal_code");if(session.role().equals("business"))try{payload.put("member_discount_percent",Integer.parseInt(value("member_discount_percent")));}catch(Exception ignored){}if(requestedExactLocation!=null)try{payload.put("latitude",profilePoint[0]==null?JSONObject.NULL:profilePoint[0].getLatitude());payload.put("longitude",profilePoint[0]==null?JSONObject.NULL:profilePoint[0].getLongitude());payload.put("show_exact_location",profilePoint[0]!=null&&requestedExactLocation.isChecked());}catch(Exception ignored){}api.put("/me",payload,(response,error,status)->{if(error!=null)alert(error);else{account=response.optJSONObject("data");toast("Profile updated");onBackPressed();}});}));}

    /**
     * Requests matching the business, loaded from /me/opportunities.
     */
    private void showOpportunities(){if(requireLogin())return;addTitle("Ready for your next project?","Requests that match your business");LinearLayout box=Design.column(this);content.addView(box);empty(box,"Loading opportunities…");api.get("/me/opportunities",(response,error,status)->{if(!page.equals("opportunities"))return;box.removeAllViews();JSONArray data=response.optJSONArray("data");if(error!=null)empty(box,error);else if(data==null||data.length()==0)empty(box,"No matching opportunities right now.");else for(int i=0;i<data.length();i++)addProjectCard(box,data.optJSONObject(i));});}
    /**
     * Project form. Title, category, budget and timeline are required. The category id is sent as
     * a number, and a picked file is uploaded with the payload under file. Success clears the file
     * and the category and opens the project list.
     */
    private void showCreateProject(){if(requireLogin())return;LinearLayout card=formCard();card.addView(Design.text(this,"Tell us what you need",20,Design.NAVY,true));card.addView(Design.spacer(this,7));card.addView(Design.text(this,"Your request is shared with eligible local businesses.",12,Design.MUTED,false));card.addView(Design.spacer(this,18));field(card,"name","Project title","e.g. Kitchen renovation",InputType.TYPE_CLASS_TEXT,"");card.addView(Design.text(this,"Service category",12,Design.INK,true));card.addView(Design.spacer(this,7));TextView picker=action(selectedCategoryId.isEmpty()?"Choose a category  ▾":categoryName(selectedCategoryId),false,()->{});picker.setOnClickListener(view->selectCategory(id->{selectedCategoryId=id;picker.setText(categoryName(id));}));card.addView(picker);card.addView(Design.spacer(this,14));field(card,"price","Estimated budget (CAD)","e.g. 500",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,"");field(card,"due_date","When do you need it?","e.g. Within 2 weeks",InputType.TYPE_CLASS_TEXT,"");multiline(card,"description","Description","Explain the work and important details","");addAttachmentPicker(card);card.addView(Design.spacer(this,17));card.addView(action("Publish project  →",true,()->{if(value("name").isEmpty()||value("price").isEmpty()||value("due_date").isEmpty()||selectedCategoryId.isEmpty()){alert("Add a title, category, budget and timeline.");return;}JSONObject payload=values("name","price","due_date","description");try{payload.put("service_id",Integer.parseInt(selectedCategoryId));}catch(Exception ignored){}sendWithOptionalFile("/me/projects","file",payload,(response,error,status)->{if(error!=null){alert(error);return;}selectedFile=null;selectedCategoryId="";toast("Project published");open("projects","");});}));}
    /**
     * Quote form, for business accounts only. Price, time frame and message are required; success
     * clears the file and goes back to the order.
     */
    private void showQuote(String orderId){if(requireLogin())return;if(!session.role().equals("business")){empty(content,"Sign in with a business account to quote.");return;}LinearLayout card=formCard();card.addView(Design.text(this,"Make a great first impression",20,Design.NAVY,true));card.addView(Design.spacer(this,8));card.addView(Design.text(this,"Your quote is sent directly to the project owner.",13,Design.MUTED,false));card.addView(Design.spacer(this,18));field(card,"price","Your price (CAD)","e.g. 850",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,"");field(card,"time_frame","Time frame","e.g. 3 days",InputType.TYPE_CLASS_TEXT,"");multiline(card,"message","Your message","How will you help?","");addAttachmentPicker(card);card.addView(Design.spacer(this,14));card.addView(action("Send quote  →",true,()->{if(value("price").isEmpty()||value("time_frame").isEmpty()||value("message").isEmpty()){alert("Complete the price, time frame and message.");return;}sendWithOptionalFile("/orders/"+encode(orderId)+"/quotes","file",values("price","time_frame","message"),(response,error,status)->{if(error!=null){alert(error);return;}selectedFile=null;toast("Quote sent");onBackPressed();});}));}

    /**
     * Own projects list. Each card's click is replaced after the card is added, so it opens the
     * owner's project page instead of the public order page.
     */
    private void showProjects(){if(requireLogin())return;addButton("Post a new project  +",true,()->open("create_project",""));addSpace(9);addTitle("Your projects","Live status and quotes");LinearLayout box=Design.column(this);content.addView(box);empty(box,"Loading your projects…");api.get("/me/projects",(response,error,status)->{if(!page.equals("projects"))return;box.removeAllViews();JSONArray data=response.optJSONArray("data");if(error!=null)empty(box,error);else if(data==null||data.length()==0)empty(box,"No projects yet. Post your first request.");else for(int i=0;i<data.length();i++){JSONObject project=data.optJSONObject(i);if(project==null)continue;addProjectCard(box,project);box.getChildAt(box.getChildCount()-1).setOnClickListener(view->open("project",project.optString("id")));}});}
    /**
     * Owner view of one project and its quotes. Accept is offered only while the project is open
     * and the quote is submitted, and accepting re-renders. Message business asks the server for a
     * conversation from the quote and opens it.
     */
    private void showProject(String id){if(requireLogin())return;empty(content,"Loading your project…");api.get("/me/projects/"+encode(id),(response,error,status)->{if(!page.equals("project")||!argument.equals(id))return;content.removeAllViews();if(error!=null){empty(content,error);return;}JSONObject project=response.optJSONObject("data");if(project==null){empty(content,"Project unavailable.");return;}LinearLayout card=Design.card(this);card.addView(Design.text(this,project.optString("status","open").toUpperCase(),11,Design.BLUE,true));card.addView(Design.spacer(this,9));card.addView(Design.text(this,project.optString("name"),22,Design.NAVY,true));card.addView(Design.spacer(this,9));card.addView(Design.text(this,"$"+project.optString("price","0")+" · Due "+project.optString("due_date","Flexible"),13,Design.MUTED,false));card.addView(Design.spacer(this,13));card.addView(Design.text(this,project.optString("description",""),13,Design.INK,false));content.addView(card);JSONArray offers=project.optJSONArray("offers");if(offers!=null){addSpace(22);addTitle("Quotes", offers.length()+" businesses responded");if(offers.length()==0)empty(content,"Quotes will appear here when businesses respond.");for(int i=0;i<offers.length();i++){JSONObject offer=offers.optJSONObject(i);if(offer==null)continue;LinearLayout item=Design.card(this);item.addView(Design.text(this,offer.optString("business_name","Professional"),17,Design.NAVY,true));item.addView(Design.spacer(this,7));item.addView(Design.text(this,"$"+offer.optString("price")+" · "+offer.optString("time_frame"),14,Design.BLUE,true));item.addView(Design.spacer(this,8));item.addView(Design.text(this,offer.optString("message",""),13,Design.INK,false));item.addView(Design.spacer(this,12));String quoteId=offer.optString("id");if(project.optString("status").equals("open")&&offer.optString("status").equals("submitted")){item.addView(action("Accept quote",true,()->new AlertDialog.Builder(this).setMessage("Accept this quote?").setPositiveButton("Accept",(dialog,which)->api.post("/quotes/"+quoteId+"/accept",new JSONObject(),(accept,acceptError,acceptStatus)->{if(acceptError!=null)alert(acceptError);else{toast("Quote accepted");render();}})).setNegativeButton("Cancel",null).show()));item.addView(Design.spacer(this,8));}item.addView(action("Message business",false,()->api.post("/conversations/from-quote/"+quoteId,new JSONObject(),(chat,chatError,chatStatus)->{if(chatError!=null)alert(chatError);else open("conversation",chat.optJSONObject("data").optString("id"));})));LinearLayout.LayoutParams itemParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);itemParams.setMargins(0,0,0,Design.dp(this,11));content.addView(item,itemParams);}}});}

    /**
     * Services list with a confirm-and-delete button per service; a successful delete re-renders
     * the list.
     */
    private void showServices(){if(requireLogin())return;addButton("+ Add a service",true,()->open("create_service",""));addSpace(9);addTitle("Your services","Visible on your public profile");LinearLayout box=Design.column(this);content.addView(box);empty(box,"Loading services…");api.get("/me/services",(response,error,status)->{if(!page.equals("services"))return;box.removeAllViews();JSONArray data=response.optJSONArray("data");if(error!=null)empty(box,error);else if(data==null||data.length()==0)empty(box,"No services yet. Add one to show what you do.");else for(int i=0;i<data.length();i++){JSONObject service=data.optJSONObject(i);if(service==null)continue;LinearLayout card=Design.card(this);card.addView(Design.text(this,service.optString("name"),17,Design.NAVY,true));card.addView(Design.spacer(this,6));card.addView(Design.text(this,"$"+service.optString("price","0")+(service.optInt("discount")>0?"   ·   "+service.optInt("discount")+"% off":""),14,Design.BLUE,true));card.addView(Design.spacer(this,6));card.addView(Design.text(this,service.optString("details",""),12,Design.MUTED,false));card.addView(Design.spacer(this,13));String id=service.optString("id");card.addView(action("Remove service",false,()->new AlertDialog.Builder(this).setMessage("Remove this service?").setPositiveButton("Remove",(dialog,which)->api.delete("/me/services/"+id,(delete,deleteError,deleteStatus)->{if(deleteError!=null)alert(deleteError);else render();})).setNegativeButton("Cancel",null).show()));LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);cardParams.setMargins(0,0,0,Design.dp(this,11));box.addView(card,cardParams);}});}
    private void showCreateService(){
        if(requireLogin())return;
        // Needs the account (for the business's allowed categories) and the category list. Each
        // one is fetched and the page re-rendered before the form can be built. An empty category
        // list ends in a message, since rendering again would only fetch it again.
        if(account.length()==0){ if(accountLoadFailed){empty(content,"Could not load your business profile.");return;} empty(content,"Loading business profile…"); refreshAccount(()->{ if(page.equals("create_service"))render(); }); return; }
        if(categories.length()==0){ empty(content,"Loading service categories…"); api.get("/categories",(response,error,status)->{ if(!page.equals("create_service"))return; if(error!=null){content.removeAllViews();empty(content,error);return;} categories=response.optJSONArray("data")==null?new JSONArray():response.optJSONArray("data"); if(categories.length()==0){content.removeAllViews();empty(content,"No service categories are available yet.");return;} render(); }); return; }
        LinearLayout card=formCard();
        card.addView(Design.text(this,"Add a service",20,Design.NAVY,true));
        card.addView(Design.spacer(this,8));
        card.addView(Design.text(this,"Show customers what you offer.",12,Design.MUTED,false));
        card.addView(Design.spacer(this,18));
        // One-element arrays let the click lambdas update the choice. The category starts at the
        // account's own service_id.
        final String[] selectedService={account.optString("service_id","")};
        final String[] selectedSubService={""};
        card.addView(Design.text(this,"Service category",12,Design.INK,true));
        TextView serviceButton=action(selectedService[0].isEmpty()?"Choose a category  ▾":categoryName(selectedService[0])+"  ▾",false,()->{});
        card.addView(serviceButton);
        card.addView(Design.spacer(this,12));
        card.addView(Design.text(this,"Service type",12,Design.INK,true));
        TextView subButton=action("All services in this category  ▾",false,()->{});
        // Choosing a category resets the service type to all, since a service type belongs to one
        // category.
        serviceButton.setOnClickListener(view->selectBusinessServiceCategory(id->{ selectedService[0]=id; selectedSubService[0]=""; serviceButton.setText(categoryName(id)+"  ▾"); subButton.setText("All services in this category  ▾"); }));
        // Service type needs a category first. The chosen id's name is looked up in that
        // category's sub_services to label the button, and an empty id keeps the all label.
        subButton.setOnClickListener(view->{ if(selectedService[0].isEmpty()){alert("Choose a category first.");return;} selectBusinessSubcategory(selectedService[0],id->{ selectedSubService[0]=id; String label="All services in this category"; for(int i=0;i<categories.length();i++){JSONObject category=categories.optJSONObject(i);if(category==null||!selectedService[0].equals(category.optString("id")))continue;JSONArray subs=category.optJSONArray("sub_services");for(int j=0;subs!=null&&j<subs.length();j++){JSONObject sub=subs.optJSONObject(j);if(sub!=null&&id.equals(sub.optString("id")))label=sub.optString("name");}break;} subButton.setText(label+"  ▾"); }); });
        card.addView(subButton);
        card.addView(Design.spacer(this,14));
        field(card,"name","Service name","e.g. Plumbing inspection",InputType.TYPE_CLASS_TEXT,"");
        field(card,"price","Starting price (CAD)","e.g. 120",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,"");
        field(card,"discount","Discount % (optional)","0",InputType.TYPE_CLASS_NUMBER,"0");
        multiline(card,"details","Details","What is included?","");
        card.addView(action("Add service  →",true,()->{
            if(value("name").isEmpty()||value("price").isEmpty()){alert("Enter a name and price.");return;}
            // A missing or non-numeric category leaves serviceId at 0 and blocks the submission.
            int serviceId=0; try{serviceId=Integer.parseInt(selectedService[0]);}catch(NumberFormatException ignored){}
            if(serviceId<1){alert("Your business category is missing. Update it on the website first.");return;}
            JSONObject payload=values("name","price","discount","details");
            // sub_service_id is only sent when a specific type was chosen.
            try{payload.put("service_id",serviceId); if(!selectedSubService[0].isEmpty())payload.put("sub_service_id",Integer.parseInt(selectedSubService[0]));}catch(Exception ignored){}
            api.post("/me/services",payload,(response,error,status)->{ if(error!=null){alert(error);return;} toast("Service added"); onBackPressed(); });
        }));
    }

    /**
     * Discounts page. Businesses get a create button and a code checker that validates a code and
     * then offers to redeem it; personal users get a claim box. Below, businesses see their
     * campaigns with counts and a pause or activate toggle, and personal users see claimed codes,
     * whose campaign is nested under each row.
     */
    private void showDiscounts(){if(requireLogin())return;boolean business=session.role().equals("business");if(business){addButton("+ Create a campaign",true,()->open("create_discount",""));LinearLayout validate=formCard();validate.addView(Design.text(this,"Check a customer code",18,Design.NAVY,true));validate.addView(Design.spacer(this,13));field(validate,"code","Discount code","DO-XXXX-XXXX",InputType.TYPE_CLASS_TEXT,"");validate.addView(action("Validate code",false,()->api.post("/me/discounts/validate",values("code"),(response,error,status)->{if(error!=null){alert(error);return;}JSONObject discount=response.optJSONObject("data");if(discount!=null&&discount.optBoolean("valid"))new AlertDialog.Builder(this).setTitle("Valid code").setMessage(discount.optString("campaign")+" · "+discount.optString("customer")).setPositiveButton("Redeem",(dialog,which)->api.post("/me/discounts/redeem",values("code"),(redeem,redeemError,redeemStatus)->{if(redeemError!=null)alert(redeemError);else{toast("Code redeemed");render();}})).setNegativeButton("Cancel",null).show();else alert(discount==null?"Code not found.":discount.optString("message","This code is not active.")); })));}else{LinearLayout claim=formCard();claim.addView(Design.text(this,"Have a discount code?",18,Design.NAVY,true));claim.addView(Design.spacer(this,13));field(claim,"code","Code","DO-XXXX-XXXX",InputType.TYPE_CLASS_TEXT,"");claim.addView(action("Claim offer  →",true,()->api.post("/me/discounts/claim",values("code"),(response,error,status)->{if(error!=null){alert(error);return;}toast("Discount claimed");render();})));}addSpace(21);addTitle(business?"Your campaigns":"Your offers","Updated from the marketplace");LinearLayout box=Design.column(this);content.addView(box);empty(box,"Loading discounts…");api.get("/me/discounts",(response,error,status)->{if(!page.equals("discounts"))return;box.removeAllViews();JSONArray data=response.optJSONArray("data");if(error!=null)empty(box,error);else if(data==null||data.length()==0)empty(box,"No discounts yet.");else for(int i=0;i<data.length();i++){JSONObject row=data.optJSONObject(i);if(row==null)continue;JSONObject campaign=business?row:row.optJSONObject("campaign");LinearLayout card=Design.card(this);card.addView(Design.text(this,campaign==null?"Discount":campaign.optString("title","Discount"),17,Design.NAVY,true));card.addView(Design.spacer(this,7));if(business){card.addView(Design.text(this,row.optInt("available_codes_count")+" available  ·  "+row.optInt("redeemed_codes_count")+" redeemed",12,Design.MUTED,false));card.addView(Design.spacer(this,11));card.addView(action(row.optBoolean("is_active")?"Pause campaign":"Activate campaign",false,()->api.post("/me/discounts/"+row.optString("id")+"/toggle",new JSONObject(),(toggle,toggleError,toggleStatus)->{if(toggleError!=null)alert(toggleError);else render();})));}else{card.addView(Design.text(this,row.optString("code"),16,Design.BLUE,true));card.addView(Design.spacer(this,5));card.addView(Design.text(this,row.optString("status"),12,Design.MUTED,false));}LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);cardParams.setMargins(0,0,0,Design.dp(this,10));box.addView(card,cardParams);} });}
    /**
     * Campaign form with two submit buttons that differ only in the discount type they send.
     */
    private void showCreateDiscount(){if(requireLogin())return;LinearLayout card=formCard();card.addView(Design.text(this,"Give customers a reason to choose you",20,Design.NAVY,true));card.addView(Design.spacer(this,18));field(card,"title","Offer title","e.g. Spring special",InputType.TYPE_CLASS_TEXT,"");multiline(card,"description","Description","What's included?","");field(card,"discount_value","Discount value","e.g. 15",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,"");field(card,"quantity","Number of codes","e.g. 20",InputType.TYPE_CLASS_NUMBER,"");card.addView(action("Create % discount  →",true,()->createDiscount("percent")));card.addView(Design.spacer(this,9));card.addView(action("Create fixed $ discount",false,()->createDiscount("fixed")));}
    /**
     * Requires title, value and quantity, sends them with type percent or fixed, then goes back on
     * success.
     */
    private void createDiscount(String type){if(value("title").isEmpty()||value("discount_value").isEmpty()||value("quantity").isEmpty()){alert("Enter a title, discount value and number of codes.");return;}JSONObject payload=values("title","description","discount_value","quantity");try{payload.put("discount_type",type);}catch(Exception ignored){}api.post("/me/discounts",payload,(response,error,status)->{if(error!=null)alert(error);else{toast("Campaign created");onBackPressed();}});}

    // Attachment picker
    private void addAttachmentPicker(LinearLayout parent){TextView picker=action("＋  Attach a file (optional)",false,()->{Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);intent.setType("*/*");intent.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(intent,PICK_FILE);});picker.setTag("attachmentPicker");parent.addView(picker);}
    /**
     * Takes a picked file only for the picker's request code and a successful result, then shows
     * its name on the current form's picker button, found by tag.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==PICK_FILE&&resultCode==RESULT_OK&&data!=null){selectedFile=data.getData();TextView picker=content.findViewWithTag("attachmentPicker");if(picker!=null)picker.setText("✓  "+fileName(selectedFile));}}
    /**
     * Reads the display name from the provider. A null Uri, no row, no name column or any failure
     * gives attachment.
     */
    private String fileName(Uri uri){if(uri==null)return "attachment";try(Cursor cursor=getContentResolver().query(uri,null,null,null,null)){if(cursor!=null&&cursor.moveToFirst()){int index=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);if(index>=0)return cursor.getString(index);}}catch(Exception ignored){}return "attachment";}
    /**
     * Without a file, posts the payload as it is. With one, it reads the whole file into memory
     * and stops with an alert once more than 10 * 1024 * 1024 bytes have been read, then uploads
     * it under fileField with the provider's MIME type, or application/octet-stream when there is
     * none. Any failure to open or read it shows an alert.
     */
    private void sendWithOptionalFile(String path,String fileField,JSONObject payload,ApiClient.Callback callback){try{if(selectedFile==null){api.post(path,payload,callback);return;}try(InputStream input=getContentResolver().openInputStream(selectedFile);ByteArrayOutputStream buffer=new ByteArrayOutputStream()){if(input==null){alert("Could not read the file.");return;}byte[] chunk=new byte[8192];int count;while((count=input.read(chunk))!=-1){buffer.write(chunk,0,count);if(buffer.size()>10*1024*1024){alert("File must be 10 MB or smaller.");return;}}String type=getContentResolver().getType(selectedFile);api.upload(path,fileField,fileName(selectedFile),type==null?"application/octet-stream":type,buffer.toByteArray(),payload,callback);}}catch(Exception error){alert("Could not open the selected file.");}}

    /**
     * Conversation list with an initial badge, the participant name and a preview of the last
     * message; tapping opens the conversation.
     */
    private void showConversations(){
        if(requireLogin())return;
        addTitle("Your conversations","Messages update live from the site");
        LinearLayout box=Design.column(this);
        content.addView(box);
        empty(box,"Loading conversations…");
        api.get("/conversations",(response,error,status)->{
            if(!page.equals("conversations"))return;
            box.removeAllViews();
            JSONArray data=response.optJSONArray("data");
            if(error!=null)empty(box,error);
            else if(data==null||data.length()==0)empty(box,"No messages yet. Conversations appear after a quote.");
            else for(int i=0;i<data.length();i++){
                JSONObject item=data.optJSONObject(i);
                if(item==null)continue;
                JSONObject participant=item.optJSONObject("participant");
                String name=participant==null?"Conversation":participant.optString("name","Conversation");
                JSONObject last=item.optJSONObject("last_message");
                LinearLayout card=Design.card(this);
                LinearLayout row=Design.row(this);
                TextView initial=Design.text(this,name.isEmpty()?"D":name.substring(0,1),22,Design.BLUE,true);
                initial.setGravity(Gravity.CENTER);
                initial.setBackground(Design.shape(this,0xffeaf5fb,15));
                row.addView(initial,Design.width(this,52,52));
                LinearLayout copy=Design.column(this);
                LinearLayout.LayoutParams copyParams=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);
                copyParams.setMargins(Design.dp(this,12),0,0,0);
                row.addView(copy,copyParams);
                copy.addView(Design.text(this,name,16,Design.NAVY,true));
                copy.addView(Design.spacer(this,5));
                // With no last message, an invitation is shown; a last message without a body
                // shows Attachment.
                copy.addView(Design.text(this,last==null?"Start the conversation":last.optString("body","Attachment"),12,Design.MUTED,false));
                card.addView(row);
                card.setOnClickListener(view->open("conversation",item.optString("id")));
                LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
                cardParams.setMargins(0,0,0,Design.dp(this,11));
                box.addView(card,cardParams);
            }
        });
    }

    /**
     * One conversation: a header, the message bubbles and a compose form, all built inside the
     * callback once the data arrives.
     */
    private void showConversation(String id){
        if(requireLogin())return;
        LinearLayout box=Design.column(this);
        content.addView(box);
        empty(box,"Loading conversation…");
        api.get("/conversations/"+encode(id),(response,error,status)->{
            if(!page.equals("conversation")||!argument.equals(id))return;
            box.removeAllViews();
            if(error!=null){empty(box,error);return;}
            JSONObject item=response.optJSONObject("data");
            JSONObject participant=item==null?null:item.optJSONObject("participant");
            LinearLayout header=Design.card(this);
            header.addView(Design.text(this,participant==null?"Conversation":participant.optString("name"),19,Design.NAVY,true));
            header.addView(Design.spacer(this,5));
            header.addView(Design.text(this,"Connected through Dr. Octopus",12,Design.MUTED,false));
            box.addView(header);
            box.addView(Design.spacer(this,20));
            JSONArray messages=response.optJSONArray("messages");
            if(messages==null||messages.length()==0)empty(box,"Say hello to start the conversation.");
            else for(int i=0;i<messages.length();i++){
                JSONObject message=messages.optJSONObject(i);
                if(message==null)continue;
                boolean mine=message.optBoolean("is_mine");
                LinearLayout row=Design.row(this);
                // Own messages align right in blue with white text; others align left in white.
                row.setGravity(mine?Gravity.RIGHT:Gravity.LEFT);
                LinearLayout bubble=Design.column(this);
                bubble.setPadding(
                    Design.dp(this,14),Design.dp(this,11),
                    Design.dp(this,14),Design.dp(this,11)
                );
                bubble.setBackground(Design.shape(this,mine?Design.BLUE:Color.WHITE,18));
                String body=message.optString("body","");
                // An empty body or the text null marks a file-only message, labeled with its file
                // name.
                if(body.isEmpty()||body.equals("null"))body="Attachment: "+message.optString("file_name","file");
                TextView text=Design.text(this,body,13,mine?Color.WHITE:Design.INK,false);
                text.setMaxWidth(Design.dp(this,250));
                bubble.addView(text);
                bubble.addView(Design.spacer(this,5));
                // The timestamp is shown with T replaced by a space and Z removed.
                bubble.addView(Design.text(this,message.optString("created_at","").replace("T"," ").replace("Z",""),10,mine?0xc8ffffff:Design.MUTED,false));
                row.addView(bubble);
                LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
                rowParams.setMargins(0,0,0,Design.dp(this,9));
                box.addView(row,rowParams);
            }
            box.addView(Design.spacer(this,14));
            // formCard() here clears fields, so only this compose box's message is read on send.
            LinearLayout compose=formCard();
            multiline(compose,"message","Message","Write a message…","");
            addAttachmentPicker(compose);
            compose.addView(Design.spacer(this,10));
            compose.addView(action("Send message  →",true,()->{
                // Either text or a file is enough. Success clears the file and re-renders, which
                // fetches the conversation again with the new message.
                if(value("message").isEmpty()&&selectedFile==null){alert("Write a message or attach a file.");return;}
                sendWithOptionalFile("/conversations/"+encode(id)+"/messages","attachment",values("message"),(send,sendError,sendStatus)->{
                    if(sendError!=null)alert(sendError);
                    else{selectedFile=null;render();}
                });
            }));
        });
    }

    /**
     * Notifications, with unread ones outlined and marked by a dot. A tap marks one read, then
     * opens the linked project or company when present, or re-renders to show it read.
     */
    private void showNotifications(){
        if(requireLogin())return;
        addTitle("Latest updates","Your marketplace activity");
        LinearLayout box=Design.column(this);
        content.addView(box);
        empty(box,"Loading notifications…");
        api.get("/notifications",(response,error,status)->{
            if(!page.equals("notifications"))return;
            box.removeAllViews();
            JSONArray data=response.optJSONArray("data");
            if(error!=null)empty(box,error);
            else if(data==null||data.length()==0)empty(box,"You're all caught up.");
            else for(int i=0;i<data.length();i++){
                JSONObject notification=data.optJSONObject(i);
                if(notification==null)continue;
                // A null or missing read_at marks the notification unread.
                boolean unread=notification.isNull("read_at");
                LinearLayout card=Design.card(this);
                if(unread)card.setBackground(Design.outline(this,0xffeaf7fc,21,0xffb7dceb));
                card.addView(Design.text(this,(unread?"●  ":"")+notification.optString("title","Update"),15,Design.NAVY,true));
                card.addView(Design.spacer(this,7));
                card.addView(Design.text(this,notification.optString("message",""),12,Design.MUTED,false));
                String id=notification.optString("id");
                card.setOnClickListener(view->api.post("/notifications/"+id+"/read",new JSONObject(),(ignored,readError,readStatus)->{
                    if(readError!=null)alert(readError);
                    else if(!notification.isNull("request_id"))open("project",notification.optString("request_id"));
                    else if(!notification.isNull("company_id"))open("company",notification.optString("company_id"));
                    else render();
                }));
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
                params.setMargins(0,0,0,Design.dp(this,11));
                box.addView(card,params);
            }
        });
    }

    /**
     * Support form plus history. Subject needs at least 3 characters and message at least 10 after
     * trimming. Success clears the file and re-renders to list the new request.
     */
    private void showSupport(){
        if(requireLogin())return;
        LinearLayout form=formCard();
        form.addView(Design.text(this,"How can we help?",20,Design.NAVY,true));
        form.addView(Design.spacer(this,15));
        field(form,"title","Subject","Short summary",InputType.TYPE_CLASS_TEXT,"");
        multiline(form,"message","Message","Tell us what happened","");
        addAttachmentPicker(form);
        form.addView(Design.spacer(this,13));
        form.addView(action("Send to support  →",true,()->{
            if(value("title").length()<3||value("message").length()<10){
                alert("Enter a subject and a message of at least 10 characters.");
                return;
            }
            sendWithOptionalFile("/me/support","attachment",values("title","message"),(response,error,status)->{
                if(error!=null)alert(error);
                else { selectedFile=null; toast("Request sent"); render(); }
            });
        }));
        addSpace(22);
        addTitle("Your requests","Support history");
        LinearLayout box=Design.column(this);
        content.addView(box);
        empty(box,"Loading support requests…");
        api.get("/me/support",(response,error,status)->{
            if(!page.equals("support"))return;
            box.removeAllViews();
            JSONArray data=response.optJSONArray("data");
            if(error!=null)empty(box,error);
            else if(data==null||data.length()==0)empty(box,"No support requests yet.");
            else for(int i=0;i<data.length();i++){
                JSONObject item=data.optJSONObject(i);
                if(item==null)continue;
                LinearLayout card=Design.card(this);
                card.addView(Design.text(this,item.optString("title"),15,Design.NAVY,true));
                card.addView(Design.spacer(this,6));
                card.addView(Design.text(this,item.optString("message"),12,Design.MUTED,false));
                card.addView(Design.spacer(this,7));
                card.addView(Design.text(this,item.optString("status","").toUpperCase(),10,Design.BLUE,true));
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
                params.setMargins(0,0,0,Design.dp(this,9));
                box.addView(card,params);
            }
        });
    }

    /**
     * Contact form, open to guests. Names come from account and email from session when signed in.
     * First name, email and a message of at least 10 characters are required.
     */
    private void showContact(){
        LinearLayout form = formCard();
        form.addView(
            Design.text(this,"Questions? Let's Connect.",20,Design.NAVY,true)
        );
        form.addView(Design.spacer(this,8));
        form.addView(Design.text(this,
            "Your questions matter. Send us a message and the Dr. Octopus team will help you find your way.",
            13,Design.MUTED,false
        ));
        form.addView(Design.spacer(this,18));

        field(form,"first_name","First name","Your first name",
            InputType.TYPE_CLASS_TEXT,account.optString("first_name",""));
        field(form,"last_name","Last name","Your last name",
            InputType.TYPE_CLASS_TEXT,account.optString("last_name",""));
        field(form,"email","Email","you@example.com",
            InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,session.email());
        multiline(form,"message","Message","Write your message","");

        form.addView(action("Send message  →",true,() -> {
            if(
                value("first_name").isEmpty() ||
                value("email").isEmpty() ||
                value("message").length()<10
            ) {
                alert("Enter your name, email and a message of at least 10 characters.");
                return;
            }

            api.post(
                "/contact",
                values("first_name","last_name","email","message"),
                (response,error,status) -> {
                    if(error!=null) {
                        alert(error);
                        return;
                    }

                    toast("Message sent");
                    onBackPressed();
                }
            );
        }));

        addSpace(18);
        quickLink(
            "Frequently Asked Questions",
            "Find answers before you send a message",
            "chat",
            () -> open("faq","")
        );
    }

    /**
     * Only checks that the two new password fields match; the rest is left to the server. Success
     * clears the session and sends the user to the account tab to sign in again.
     */
    private void showChangePassword(){
        if(requireLogin())return;
        LinearLayout form=formCard();
        form.addView(Design.text(this,"Protect your account",20,Design.NAVY,true));
        form.addView(Design.spacer(this,17));
        field(form,"current_password","Current password","Current password",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,"");
        field(form,"new_password","New password","At least 8 letters and numbers",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,"");
        field(form,"new_password_confirmation","Confirm new password","Repeat new password",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,"");
        form.addView(action("Update password  →",true,()->{
            if(!value("new_password").equals(value("new_password_confirmation"))){
                alert("New passwords do not match.");
                return;
            }
            api.put("/me/password",values("current_password","new_password","new_password_confirmation"),(response,error,status)->{
                if(error!=null){alert(error);return;}
                session.clear();account=new JSONObject();
                alert("Password changed. Sign in again with your new password.");
                switchTab("account");
            });
        }));
    }

    /**
     * Deletion request behind a confirmation dialog. The server's message or the error is shown in
     * an alert.
     */
    private void showDeleteAccount(){
        if(requireLogin())return;
        LinearLayout card=Design.card(this);
        card.addView(Design.text(this,"Request account deletion",21,Design.NAVY,true));
        card.addView(Design.spacer(this,12));
        card.addView(Design.text(this,"This sends a request to the Dr. Octopus team to delete your account and associated data. We will verify ownership by email before processing.",14,Design.INK,false));
        card.addView(Design.spacer(this,13));
        card.addView(Design.text(this,"Account: "+session.email(),12,Design.MUTED,false));
        card.addView(Design.spacer(this,18));
        card.addView(action("Request deletion",false,()->new AlertDialog.Builder(this)
            .setTitle("Request deletion?")
            .setMessage("The support team will verify your identity before deleting your account and data.")
            .setPositiveButton("Send request",(dialog,which)->{
                JSONObject payload=new JSONObject();
                try{payload.put("confirmation",true);}catch(Exception ignored){}
                api.post("/me/deletion-request",payload,(response,error,status)->{
                    alert(error==null?response.optString("message","Request sent."):error);
                });
            })
            .setNegativeButton("Cancel",null)
            .show()));
        content.addView(card);
    }

    /**
     * Starts Google sign-in in the browser with a code challenge. Registration mode needs the
     * terms accepted first.
     */
    private void startGoogle(boolean registrationMode) {
        if (registrationMode && !termsAccepted) {
            alert("Please read and accept the registration terms first.");
            return;
        }

        try {
            // 32 random bytes in URL-safe Base64 without padding give a 43-character verifier.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            String verifier = Base64.encodeToString(
                bytes,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
            );

            // The challenge is the SHA-256 of the verifier, encoded the same way, so 43 characters
            // from the 32-byte hash. Only the challenge leaves the app at this point.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String challenge = Base64.encodeToString(
                digest.digest(verifier.getBytes(StandardCharsets.UTF_8)),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
            );

            // The verifier is stored so handleAppLink() can send it along with the returned code.
            session.saveVerifier(verifier);

            // mobile_register and accepted_terms are both 1 in registration mode, which only gets
            // here with the terms accepted.
            Uri url = Uri.parse("https://marketplace.example/auth/google")
                .buildUpon()
                .appendQueryParameter("mobile_challenge", challenge)
                .appendQueryParameter(
                    "mobile_register",
                    registrationMode ? "1" : "0"
                )
                .appendQueryParameter(
                    "accepted_terms",
                    registrationMode ? "1" : "0"
                )
                .build();

            // The BROWSABLE category limits targets to apps that can open web links.
            Intent browser = new Intent(Intent.ACTION_VIEW, url);
            browser.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(browser);
        } catch (Exception e) {
            // Any failure, such as no app able to open the link, ends with a fallback message.
            alert("Google sign-in could not start. Please use email sign-in.");
        }
    }

    /**
     * Finishes Google sign-in when the app is opened on the callback path. It returns true
     * whenever the path matches, so callers skip their own routing.
     */
    private boolean handleAppLink(Uri uri) {
        if (
            uri == null ||
            !"/app/auth/callback".equals(uri.getPath())
        ) {
            return false;
        }

        String code = uri.getQueryParameter("code");
        String verifier = session.verifier();

        if (getIntent() != null) {
            // Clearing the data stops the same code from being replayed if the intent is read
            // again later.
            getIntent().setData(null);
        }

        // A missing code, or a verifier already cleared by an earlier exchange or never stored,
        // makes the link invalid.
        if (code == null || verifier.isEmpty()) {
            alert(
                "This sign-in link is no longer valid. Please try again."
            );
            return true;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("code", code);
            payload.put("verifier", verifier);
            payload.put("device_name", Build.MODEL);
        } catch (Exception ignored) {
        }

        api.post(
            "/auth/google/exchange",
            payload,
            (response, error, status) -> {
                if (error != null) {
                    // The verifier is single-use: it is dropped on error and after success.
                    session.clearVerifier();
                    alert(error);
                    return;
                }

                JSONObject profile =
                    response.optJSONObject("account");
                if (
                    profile == null ||
                    response.optString("token").isEmpty()
                ) {
                    alert("Could not finish Google sign-in.");
                    return;
                }

                // Google accounts are saved with the customer role, the token and the profile's
                // email.
                session.save(
                    response.optString("token"),
                    "customer",
                    profile.optString("email")
                );
                session.clearVerifier();
                account = profile;
                // History is cleared so back from the account tab can't return to the sign-in
                // screens.
                history.clear();
                switchTab("account");
            }
        );
        return true;
    }

    /**
     * Links to the privacy policy, both registration agreements and the contact form.
     */
    private void showLegalHub(){
        LinearLayout card=Design.card(this);
        card.addView(Design.text(this,"Clear information, in one place.",20,Design.NAVY,true));
        card.addView(Design.spacer(this,8));
        card.addView(Design.text(this,"The same agreements and privacy information apply to your Dr. Octopus account on the website and in this app.",13,Design.MUTED,false));
        content.addView(card);
        addSpace(18);
        quickLink("Privacy policy","How we handle your information","user",()->open("privacy",""));
        quickLink("Personal registration terms","For personal accounts","user",()->open("legal_read","personal"));
        quickLink("Business registration terms","For business accounts","jobs",()->open("legal_read","business"));
        quickLink("Contact the team","Ask about your data","chat",()->open("contact",""));
    }

    /**
     * Read-only agreement text for a role, without the accept button that the terms page has.
     */
    private void showLegalRead(String role){
        LinearLayout card=Design.card(this);
        card.addView(Design.text(this,role.equals("business")?"Business registration agreement":"Personal registration agreement",19,Design.NAVY,true));
        card.addView(Design.spacer(this,14));
        LinearLayout body=Design.column(this);
        card.addView(body);
        empty(body,"Loading agreement…");
        content.addView(card);
        api.get("/legal/"+(role.equals("business")?"business":"personal"),(response,error,status)->{
            if(!page.equals("legal_read"))return;
            body.removeAllViews();
            body.addView(Design.text(this,error==null?response.optString("text"):error,13,Design.INK,false));
        });
    }

    /**
     * Fetches the website's privacy page as HTML and shows its main privacy section as styled text
     * with tappable links.
     */
    private void showPrivacy(){
        LinearLayout card=Design.card(this);
        card.addView(Design.text(this,"Your privacy matters.",20,Design.NAVY,true));
        card.addView(Design.spacer(this,13));
        TextView body=Design.text(this,"Loading the latest policy…",13,Design.INK,false);
        body.setLineSpacing(Design.dp(this,4),1);
        card.addView(body);
        content.addView(card);
        api.getPage("/privacy-policy",(html,error)->{
            if(!page.equals("privacy"))return;
            if(error!=null){body.setText(error);return;}
            // Cuts from the opening main tag with class privacy-page up to the next closing main
            // tag. If either tag is missing, a fallback message is shown.
            int start=html.indexOf("<main class=\"privacy-page\">"),end=start<0?-1:html.indexOf("</main>",start);
            if(start<0||end<0){body.setText("Policy unavailable. Please try again.");return;}
            // Adds two line breaks after each closing h1, h2, p, section or header tag, matched
            // case-insensitively, so blocks stay apart in compact mode: </p> becomes </p><br><br>.
            body.setText(Html.fromHtml(html.substring(start,end).replaceAll("(?is)</(h1|h2|p|section|header)>","</$1><br><br>"),Html.FROM_HTML_MODE_COMPACT));
            body.setMovementMethod(LinkMovementMethod.getInstance());
        });
    }

    /**
     * About page with a mascot hero, four info sections and links to explore, requests and FAQ.
     */
    private void showAbout(){
        LinearLayout hero=Design.card(this);
        hero.setBackground(Design.gradient(this,Color.WHITE,0xffeaf7fc,23));
        ImageView mascot=new ImageView(this); mascot.setImageResource(R.drawable.mascot); mascot.setScaleType(ImageView.ScaleType.FIT_CENTER); hero.addView(mascot,Design.width(this,124,120));
        hero.addView(Design.spacer(this,13)); hero.addView(Design.text(this,"Better Connections. Bigger Possibilities.",23,Design.NAVY,true)); hero.addView(Design.spacer(this,9));
        hero.addView(Design.text(this,"We bring people, businesses, and professionals together through one connected platform. Discover businesses, explore your options, share what you need, and build meaningful connections across Canada.",14,Design.INK,false));
        content.addView(hero); addSpace(17);
        infoSection("OUR PURPOSE","Making the Right Connections Easier.","Finding the right business or professional shouldn't be complicated. Dr. Octopus brings people, businesses, and professionals together in one place so discovery and connection are simpler across Canada.");
        infoSection("HOW IT WORKS","Discover. Connect. Move Forward.","Explore categories and business profiles. Share your needs in a request or introduce your business. Review responses, compare available options, and choose your next step.");
        infoSection("BUILT FOR PEOPLE & BUSINESSES","One Platform. Two Sides. Better Connections.","Customers can explore businesses and compare responses. Businesses can showcase their offerings and discover customer requests that match their expertise.");
        infoSection("OUR APPROACH","Better Decisions Start with Clear Information.","Browse available options, understand project needs, and connect with the right people before deciding what works best for you.");
        quickLink("Explore Businesses","Discover the network","search",()->switchTab("explore")); quickLink("Explore Requests","Find opportunities","jobs",()->switchTab("orders")); quickLink("Help & Support","Questions? Let's connect.","chat",()->open("faq",""));
    }
    /**
     * Card with a small letter-spaced heading, a title and body text, followed by a 13 dp margin.
     */
    private void infoSection(String eyebrow,String title,String body){LinearLayout card=Design.card(this);TextView kicker=Design.text(this,eyebrow,10,Design.BLUE,true);kicker.setLetterSpacing(.08f);card.addView(kicker);card.addView(Design.spacer(this,8));card.addView(Design.text(this,title,19,Design.NAVY,true));card.addView(Design.spacer(this,10));card.addView(Design.text(this,body,13,Design.INK,false));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);params.setMargins(0,0,0,Design.dp(this,13));content.addView(card,params);}

    /**
     * Static FAQ list followed by a link to the contact form.
     */
    private void showFaq(){ addTitle("Everything You Need to Know","Find answers to common questions about Dr. Octopus."); faqItem("What can I find on Dr. Octopus?","Explore business profiles, browse available service categories, and submit project requests to connect with relevant businesses across Canada."); faqItem("How does payment work?","Dr. Octopus currently helps customers and businesses connect. Payment arrangements must be agreed upon directly between the customer and the selected business."); faqItem("How long does it take to receive a response?","Response times vary depending on the service category, location, and availability of registered businesses. Responses are not guaranteed."); faqItem("What if I have a concern about a business or project?","Contact our support team with the details of your concern. We can help document and review the issue, subject to our platform policies. Dr. Octopus does not currently provide automatic refunds or financial guarantees."); addSpace(8); quickLink("Need a Hand? We're Here.","Contact Support","chat",()->open("contact","")); }
    private void faqItem(String question,String answer){LinearLayout card=Design.card(this);card.addView(Design.text(this,question,16,Design.NAVY,true));card.addView(Design.spacer(this,9));card.addView(Design.text(this,answer,13,Design.INK,false));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);params.setMargins(0,0,0,Design.dp(this,11));content.addView(card,params);}
}
