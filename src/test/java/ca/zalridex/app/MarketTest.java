/*
 * Runs whole marketplace scenarios on MainActivity under Robolectric. Each test first creates its
 * accounts, projects, quotes or conversations directly through the local server's API with
 * Harness.account, project and call. It then signs in through the app and drives it by labels,
 * hints and dialogs. Results are checked against the screen text, the latest toast or dialog, the
 * server's log lines for uploads and mail, or a fresh API read. Unique emails and nanoTime-tagged
 * names keep tests apart on the one server they all share.
 */
package ca.zalridex.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static ca.zalridex.app.Harness.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Marketplace jobs: projects, quotes, opportunities, services, discounts, messages, notifications, support, contact. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    /** Answers the document picker with a file of that many bytes. */
    static void attach(MainActivity activity, int bytes) throws Exception {
        File file = File.createTempFile("brief", ".bin");
        // setLength alone fixes the size, so an 11 MB file needs no writes; the bytes it adds are
        // left undefined, which no test inspects.
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) { data.setLength(bytes); }
        // The picker control is found by its tag rather than by a label, and clicking it must
        // record a start-for-result that the next line takes from the shadow.
        find(activity.getWindow().getDecorView(), view -> "attachmentPicker".equals(view.getTag())).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Checks that the app asks for the system document picker before a picker result is faked
        // for that intent.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Returns RESULT_OK with the file's URI to the same intent, as the picker would; the tick
        // line awaited next appears even for an oversize file, because the size rule is applied
        // only on publish.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(activity, "✓  attachment");
    }

    /**
     * Only the most recent toast is read, so a toast with the same text left over from an earlier
     * step would satisfy this at once.
     */
    static void toast(MainActivity activity, String text) throws Exception { until(activity, () -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test public void postAProjectThenAcceptAQuoteAndMessage() throws Exception {
        String email = email("poster"), tag = "Patio " + System.nanoTime();
        account("customer", email, "");
        // Both businesses register with service_id 9, so the project appears among their
        // opportunities; index 0 is taken as this test's project and checked by name.
        String first = account("business", email("bida"), "service_id:9"), second = account("business", email("bidb"), "service_id:9");
        MainActivity activity = launchSignedIn("customer", email);
        tap(activity, "Post a project");
        tap(activity, "Publish project");
        // Publishing an empty form is refused before any upload; message() reads that dialog and
        // dismisses it.
        assertEquals("Add a title, category, budget and timeline.", message(activity));
        type(activity, "e.g. Kitchen", tag); type(activity, "e.g. 500", "900"); type(activity, "e.g. Within", "In May");
        tap(activity, "Choose a category"); choose(activity, "Landscaping");
        // 11 × 1024 × 1024 bytes exceeds the 10 MB limit named in the next dialog, so publishing
        // is refused; the 2048-byte file then replaces it and passes.
        attach(activity, 11 * 1024 * 1024);
        tap(activity, "Publish project");
        assertEquals("File must be 10 MB or smaller.", message(activity));
        attach(activity, 2048);
        tap(activity, "Publish project");
        toast(activity, "Project published");
        await(activity, tag);
        // The server logs each upload with its field name, type and size; projects use the field
        // "file", and the sent name is "attachment", not the temp file's name.
        assertTrue(log().contains("UPLOAD file: attachment (application/octet-stream, 2048 bytes)"));

        JSONObject project = call("GET", "/me/opportunities", first, null).getJSONArray("data").getJSONObject(0);
        assertEquals(tag, project.getString("name"));
        String id = project.getString("id");
        // Both quotes are posted as the businesses themselves, so the "2 businesses responded"
        // count comes from these two calls alone.
        call("POST", "/orders/" + id + "/quotes", first, new JSONObject("{price:'850',time_frame:'3 days',message:'We can start Monday.'}"));
        call("POST", "/orders/" + id + "/quotes", second, new JSONObject("{price:'990',time_frame:'1 week',message:'Premium stone.'}"));
        tap(activity, tag);
        await(activity, "2 businesses responded");
        // Accepting asks for confirmation first; after the positive button the status reads
        // IN_PROGRESS and no "Accept quote" control remains on screen.
        tap(activity, "Accept quote"); press(activity, BUTTON_POSITIVE);
        toast(activity, "Quote accepted");
        await(activity, "IN_PROGRESS");
        assertFalse(screen(activity).contains("Accept quote"));
        tap(activity, "Message business");
        await(activity, "Connected through Dr. Octopus");
        // The conversation names the first bidder, whose business name account() builds as "Biz "
        // plus the email's local part, which begins with "bida".
        assertTrue(screen(activity).contains("Biz bida"));
    }

    @Test public void aBusinessSendsAQuoteWithAnAttachment() throws Exception {
        String owner = account("customer", email("asker"), ""), email = email("quoting");
        account("business", email, "");
        String id = project(owner, "Leaky tap " + System.nanoTime(), 1).getString("id");
        MainActivity activity = launchSignedIn("business", email);
        // Hands the link straight to the running activity, so the signed-in session stays in place
        // while the order page opens.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://directory.example/order/" + id)));
        tap(activity, "Send a quote");
        tap(activity, "Send quote");
        assertEquals("Complete the price, time frame and message.", message(activity));
        type(activity, "e.g. 850", "140"); type(activity, "e.g. 3 days", "Tomorrow"); type(activity, "How will you help?", "New cartridge and seals.");
        attach(activity, 512);
        tap(activity, "Send quote");
        toast(activity, "Quote sent");
        await(activity, "The opportunity");
        // Read back as the owner; offer 0 is this quote because it is the only one posted on this
        // new project.
        JSONObject offer = call("GET", "/me/projects/" + id, owner, null).getJSONObject("data").getJSONArray("offers").getJSONObject(0);
        assertEquals("New cartridge and seals.", offer.getString("message"));
        // The stored file name is "attachment", the same name the upload log shows, not the temp
        // file's name.
        assertEquals("attachment", offer.getString("file_name"));
    }

    /**
     * Three projects share a unique tag: only the one in category 5 that another account posted
     * should be listed, not the one in category 6 or the business's own.
     */
    @Test public void opportunitiesMatchTheBusinessCategories() throws Exception {
        String email = email("opps"), business = account("business", email, "service_id:5"), customer = account("customer", email("opc"), ""), tag = "Alarm " + System.nanoTime();
        project(customer, tag + " fit", 5);
        project(customer, tag + " other", 6);
        project(business, tag + " own", 5);
        MainActivity activity = launchSignedIn("business", email);
        tap(activity, "Opportunities");
        await(activity, tag + " fit");
        assertFalse(screen(activity).contains(tag + " other") || screen(activity).contains(tag + " own"));
    }

    @Test public void myServicesAddListAndRemove() throws Exception {
        String email = email("serv");
        account("business", email, "");
        MainActivity activity = launchSignedIn("business", email);
        tap(activity, "My services");
        await(activity, "No services yet.");
        tap(activity, "+ Add a service");
        tap(activity, "Add service");
        assertEquals("Enter a name and price.", message(activity));
        // The category control already shows Plumbing; its dialog offers a single item, consistent
        // with the one service_id this account registered with.
        tap(activity, "Plumbing");
        until(activity, () -> dialog() != null);
        assertEquals(1, shadowOf(dialog()).getItems().length);
        choose(activity, "Plumbing");
        tap(activity, "All services in this category"); choose(activity, "Water heaters");
        // The input hinted "0" is the discount; entering 10 makes the listed line read "$95" with
        // "10% off".
        type(activity, "e.g. Plumbing", "Tank flush"); type(activity, "e.g. 120", "95"); type(activity, "0", "10");
        tap(activity, "Add service");
        toast(activity, "Service added");
        await(activity, "$95   ·   10% off");
        // Removal asks for confirmation, and confirming empties the list again.
        tap(activity, "Remove service"); press(activity, BUTTON_POSITIVE);
        await(activity, "No services yet.");
    }

    @Test public void discountCampaignsClaimValidateAndRedeem() throws Exception {
        String business = email("deals"), customer = email("saver"), title = "Spring " + System.nanoTime();
        account("business", business, "");
        account("customer", customer, "");
        MainActivity activity = launchSignedIn("business", business);
        tap(activity, "Discount campaigns");
        tap(activity, "+ Create a campaign");
        tap(activity, "Create % discount");
        assertEquals("Enter a title, discount value and number of codes.", message(activity));
        type(activity, "e.g. Spring", title); type(activity, "e.g. 15", "15"); type(activity, "e.g. 20", "3");
        tap(activity, "Create % discount");
        toast(activity, "Campaign created");
        await(activity, "3 available  ·  0 redeemed");
        // The third mail to this address follows the sign-up code and the sign-in code, so it
        // carries the campaign's codes; the first DO- code in it is claimed later.
        Matcher codes = Pattern.compile("DO-\\w{4}-\\w{4}").matcher(mail(business, 3));
        codes.find();
        String code = codes.group();
        tap(activity, "+ Create a campaign");
        type(activity, "e.g. Spring", "Flat " + title); type(activity, "e.g. 15", "20"); type(activity, "e.g. 20", "2");
        tap(activity, "Create fixed $ discount");
        await(activity, "Flat " + title);
        tap(activity, "Pause campaign");
        tap(activity, "Activate campaign");
        // Splitting on the label gives three parts only when it appears twice, so both campaigns
        // are active again after the pause and reactivation.
        until(activity, () -> screen(activity).split("Pause campaign", -1).length == 3);

        // Back leaves the campaigns page before signing out.
        activity.onBackPressed();
        signOut(activity);
        signIn(activity, "customer", customer);
        tap(activity, "My discounts");
        type(activity, "DO-XXXX-XXXX", code); tap(activity, "Claim offer");
        toast(activity, "Discount claimed");
        await(activity, code);
        assertTrue(screen(activity).contains(title) && screen(activity).contains("claimed"));

        activity.onBackPressed();
        signOut(activity);
        signIn(activity, "business", business);
        tap(activity, "Discount campaigns");
        type(activity, "DO-XXXX-XXXX", "DO-0000-0000"); tap(activity, "Validate code");
        assertEquals("This code does not exist.", message(activity));
        type(activity, "DO-XXXX-XXXX", code); tap(activity, "Validate code");
        until(activity, () -> dialog() != null);
        // A valid code opens a confirmation naming the campaign and the claiming customer, whose
        // name "Test Person" comes from the fields account() registers.
        assertEquals(title + " · Test Person", String.valueOf(shadowOf(dialog()).getMessage()));
        press(activity, BUTTON_POSITIVE);
        toast(activity, "Code redeemed");
        // Redeeming moves one of the three codes from available to redeemed.
        await(activity, "2 available  ·  1 redeemed");
    }

    @Test public void messagesListConversationAndSend() throws Exception {
        String email = email("chat"), owner = account("customer", email, ""), business = account("business", email("shop"), "");
        String id = project(owner, "Deck stain " + System.nanoTime(), 1).getString("id");
        // The conversation is made through the API from the business's quote, opened as the owner,
        // and seeded with a business message that the list shows.
        String quote = call("POST", "/orders/" + id + "/quotes", business, new JSONObject("{price:'300',time_frame:'2 days',message:'Two coats.'}")).getJSONObject("data").getString("id");
        String conversation = call("POST", "/conversations/from-quote/" + quote, owner, null).getJSONObject("data").getString("id");
        call("POST", "/conversations/" + conversation + "/messages", business, new JSONObject("{message:'Hello from the shop'}"));
        MainActivity activity = launchSignedIn("customer", email);
        tap(activity, "Messages");
        await(activity, "Hello from the shop");
        tap(activity, "Hello from the shop");
        await(activity, "Connected through Dr. Octopus");
        tap(activity, "Send message");
        assertEquals("Write a message or attach a file.", message(activity));
        type(activity, "Write a message", "See you Monday");
        tap(activity, "Send message");
        await(activity, "See you Monday");
        attach(activity, 100);
        tap(activity, "Send message");
        await(activity, "Attachment: attachment");
        // Sent messages come after the seeded one, so the seeded text has the smaller offset in
        // the screen text.
        assertTrue(screen(activity).indexOf("Hello from the shop") < screen(activity).indexOf("See you Monday"));
    }

    @Test public void notificationsMarkReadAndOpenTheProject() throws Exception {
        String email = email("bell"), owner = account("customer", email, ""), business = account("business", email("bellshop"), ""), name = "Gutter " + System.nanoTime();
        String id = project(owner, name, 1).getString("id");
        call("POST", "/orders/" + id + "/quotes", business, new JSONObject("{price:'210',time_frame:'1 day',message:'Clean and seal.'}"));
        MainActivity activity = launchSignedIn("customer", email);
        // "bell" matches the control's content description, which labelled() accepts as well as
        // visible text.
        tap(activity, "bell");
        await(activity, "●  New quote on " + name);
        // The dot marks an unread entry; opening it shows the quote, and after going back the
        // entry remains with no dot anywhere on screen.
        tap(activity, "●  New quote on " + name);
        await(activity, "Clean and seal.");
        activity.onBackPressed();
        await(activity, "New quote on " + name);
        assertFalse(screen(activity).contains("●"));
    }

    @Test public void supportRequestWithAnAttachment() throws Exception {
        String email = email("help");
        account("customer", email, "");
        MainActivity activity = launchSignedIn("customer", email);
        tap(activity, "Support");
        await(activity, "No support requests yet.");
        // "Hi" with the nine-character "Too short" fails the rule of a subject plus a message of
        // at least 10 characters.
        type(activity, "Short summary", "Hi"); type(activity, "Tell us what happened", "Too short");
        tap(activity, "Send to support");
        assertEquals("Enter a subject and a message of at least 10 characters.", message(activity));
        type(activity, "Short summary", "Login trouble"); type(activity, "Tell us what happened", "My projects list stays empty.");
        attach(activity, 4096);
        tap(activity, "Send to support");
        toast(activity, "Request sent");
        await(activity, "Login trouble");
        // Support uploads are logged under the field "attachment", unlike the "file" field used
        // for projects.
        assertTrue(screen(activity).contains("OPEN") && log().contains("UPLOAD attachment: attachment (application/octet-stream, 4096 bytes)"));
    }

    /**
     * Needs no account; launch(null) marks the welcome as seen, and the two taps reach the contact
     * form from the signed-out home.
     */
    @Test public void contactFormForAnyone() throws Exception {
        MainActivity activity = launch(null);
        tap(activity, "Questions? Let's Connect.");
        tap(activity, "Need a Hand? We're Here.");
        tap(activity, "Send message");
        assertEquals("Enter your name, email and a message of at least 10 characters.", message(activity));
        type(activity, "Your first name", "Rita"); type(activity, "you@example.com", "rita@test.example"); type(activity, "Write your message", "Do you cover Moncton?");
        tap(activity, "Send message");
        toast(activity, "Message sent");
        // After sending, the app lands on the page with this heading.
        await(activity, "Everything You Need to Know");
    }
}
