/*
 * Robolectric test of the NAV_MADONNA menu, where pages show as cards. A copy of the stubs/data
 * files is edited so that app.json selects NAV_MADONNA, the first topic item becomes a retweet by
 * an author with the blue image, and the band's first red.png becomes blue.png. A backend then
 * serves that copy. The splash activity runs until it starts its next activity, and that intent
 * builds the main activity. The test checks which menu entries render as cards, the text and image
 * each card shows, and that tapping a card opens the plain page fragment.
 */
package com.oa.client.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oa.client.R;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.ui.OAMainActivity;
import com.oa.client.ui.OASplashActivity;
import com.oa.client.ui.menu.madonna.Madonnable;
import com.oa.client.ui.module.ModuleFacebookFragment;
import com.oa.stubs.backend.Backend;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The 3000dp-tall screen lets the menu lay out every entry at once, which the test relies on when
 * it walks the child views and compares getCount with getChildCount.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class MadonnaMenuTest {

    /**
     * Holds the edited copy of the data, so the shared stubs/data files stay unchanged.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private Backend mBackend;

    @After
    public void stop() throws Exception {
        // The backend only starts partway through the test, after the file edits, so it may never
        // have been created.
        if (mBackend != null) mBackend.close();
        // sNavigation is static, so the navigation mode loaded in this test would carry over into
        // later tests; it is put back to NAV_LIST.
        java.lang.reflect.Field nav = OAConfig.class.getDeclaredField("sNavigation");
        nav.setAccessible(true);
        nav.set(null, OAConfig.Navigation.NAV_LIST);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly; the loop only descends into ViewGroups.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Maps an item name to its row view by pairing adapter position i with child i. This holds
     * because every entry is laid out from position 0.
     */
    private static View card(ListView menu, String name) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (name.equals(((OAMenuFBStyleFragment.MenuItem) menu.getItemAtPosition(i)).name)) return menu.getChildAt(i);
        }
        return null;
    }

    /**
     * Returns the pixel at the bitmap's centre. While the view holds no BitmapDrawable yet, it
     * returns 0, so the polling loop keeps waiting. Rounding an avatar leaves its centre
     * unchanged, so the centre pixel can be compared with the source image.
     */
    private static int centre(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void cardsShowTheirPagesFirstEntryAndATapOpensThePage() throws Exception {
        Path from = new File("stubs/data").toPath(), to = mTmp.newFolder().toPath();
        // Files.walk yields both directories and files. Only files are copied, each after its
        // parent directories are created in the copy, so the relative layout is kept.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            if (!Files.isDirectory(p)) Files.createDirectories(to.resolve(from.relativize(p)).getParent());
            if (!Files.isDirectory(p)) Files.copy(p, to.resolve(from.relativize(p)));
        }
        Path app = to.resolve("app.json");
        // Switching the navigation value in app.json is what makes the app build the card menu.
        Files.write(app, new String(Files.readAllBytes(app), StandardCharsets.UTF_8)
                .replace("NAV_LIST", "NAV_MADONNA").getBytes(StandardCharsets.UTF_8));
        // The first topic item retweets an author with a blue avatar; the band's avatar is blue too.
        Path topic = to.resolve("my-favorite-topic/oatopic.json"), band = to.resolve("facebook/oaband.json");
        // replaceFirst puts the retweeted_user object just before the first "user" key, so only
        // the first topic item becomes a retweet.
        Files.write(topic, new String(Files.readAllBytes(topic), StandardCharsets.UTF_8).replaceFirst("\"user\"",
                "\"retweeted_user\": {\"id\": \"u9\", \"name\": \"RT\", \"screen_name\": \"rt\", \"image\": \"https://api.backend.example/files/blue.png\"}, \"user\"")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(band, new String(Files.readAllBytes(band), StandardCharsets.UTF_8)
                .replaceFirst("red.png", "blue.png").getBytes(StandardCharsets.UTF_8));
        mBackend = Backend.start(to.toFile());
        OASplashActivity splash = Robolectric.buildActivity(OASplashActivity.class).setup().get();
        Intent next = null;
        // Polls, as elsewhere, for up to 400 rounds of idling and 25 ms sleeps. The captured
        // intent then builds the main activity, so whatever the splash put in it reaches the menu.
        for (int i = 0; i < 400 && (next = shadowOf(splash).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        OAMainActivity main = Robolectric.buildActivity(OAMainActivity.class, next).setup().get();

        // Page name -> the text of its first entry (null: the card shows an image only).
        Map<String, String> cards = new LinkedHashMap<String, String>();
        cards.put("Facebook", "Facebook post number 1");
        cards.put("Google+", "Google+ post 1");
        cards.put("Photos", null);
        cards.put("Twitter", "Tweet number 1 #oa");
        cards.put("Topic", "Talking about the topic, 1");
        cards.put("Videos", null);
        ListView menu = (ListView) main.findViewById(android.R.id.list);
        // Cards fill asynchronously. The loop stops once every card with expected text shows it;
        // image-only cards, marked null, are skipped.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean all = true;
            for (String text : cards.values()) all &= text == null || shows(menu, text);
            if (all) break;
            Thread.sleep(25);
        }
        int cardCount = 0;
        for (int i = 0; i < menu.getChildCount(); i++) {
            String name = ((OAMenuFBStyleFragment.MenuItem) menu.getItemAtPosition(i)).name;
            View card = menu.getChildAt(i);
            // A plain menu row has an oa_menu_title TextView and a card has none; that is how the
            // two are told apart.
            boolean isCard = !(card.findViewById(R.id.oa_menu_title) instanceof TextView);
            // Each entry listed in cards must render as a card, and every other entry as a plain
            // row; the name is the failure message.
            assertEquals(name, cards.containsKey(name), isCard);
            if (!isCard) continue;
            cardCount++;
            assertTrue(name, shows(card, name));
            if (cards.get(name) != null) assertTrue(name, shows(card, cards.get(name)));
        }
        // Matching counts rule out a listed card that never appeared.
        assertEquals(cards.size(), cardCount);
        assertEquals(menu.getCount(), menu.getChildCount());

        // The video card shows its first video's thumbnail, the Twitter cards their first tweet's avatar,
        // rounded (the retweeted author's for a retweet), and the Facebook card its first post's image.
        int blue = BitmapFactory.decodeFile("stubs/data/files/blue.png").getPixel(16, 16);
        int red = BitmapFactory.decodeFile("stubs/data/files/red.png").getPixel(16, 16);
        ImageView thumbnail = (ImageView) card(menu, "Videos").findViewById(R.id.madonna_entry_image),
                avatar = (ImageView) card(menu, "Twitter").findViewById(R.id.madonna_twitter_entry_image),
                retweeted = (ImageView) card(menu, "Topic").findViewById(R.id.madonna_twitter_entry_image),
                post = (ImageView) card(menu, "Facebook").findViewById(R.id.madonna_facebook_entry_image);
        // Runs until all four images show their colours or 400 rounds pass; the asserts after it
        // then name whichever image is still wrong.
        for (int i = 0; i < 400 && (centre(thumbnail) != blue || centre(avatar) != blue || centre(retweeted) != blue
                || centre(post) != red); i++) {
            // Picasso delivers loaded images in batches, 200 ms of the clock apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertEquals(blue, centre(thumbnail));
        assertEquals(blue, centre(avatar));
        assertEquals(blue, centre(retweeted));
        assertEquals(red, centre(post));

        // Position 1 holds the Facebook card, as the topbar title asserted below confirms.
        int facebook = 1;
        menu.performItemClick(menu.getChildAt(facebook), facebook, facebook);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Facebook", ((TextView) main.findViewById(R.id.oa_topbar_title)).getText().toString());
        // Opening a page hides the menu frame.
        assertEquals(View.GONE, main.findViewById(R.id.oa_menu_frame).getVisibility());
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.oa_content_frame);
        // The opened page is the ordinary Facebook module fragment, not a card variant
        // implementing Madonnable.
        assertTrue(page instanceof ModuleFacebookFragment && !(page instanceof Madonnable));
    }
}
