/*
 * Checks six JsonCodec implementations in one loop, pairing CODECS and ITEM_TYPES by index, so the
 * two arrays must keep the same length and order. The round trip parses a JSON object into a
 * FeedEntry, checks the wrapped item's class, and expects serialize to return text equal to the
 * original's toString. The second test feeds text that cannot be parsed and an entry whose item
 * never parsed anything, and expects null in both directions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.opera.newsflow.sourceadapter.sogou.SogouNewsItem;
import com.opera.newsflow.sourceadapter.toutiao.ToutiaoNewsItem;
import com.opera.newsflow.sourceadapter.wuli.WuLiNewsItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4: each codec parses a JSON object into an entry of its item type and serializes the entry
 * back from the item's raw text.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    private static final JsonCodec[] CODECS = {new ArticleNewsItemCodec(), new NewsItemJsonCodec(),
            new SogouNewsItemCodec(), new ToutiaoNewsItemCodec(), new VideoNewsItemCodec(), new WuLiNewsItemCodec()};
    private static final Class<?>[] ITEM_TYPES = {ImageNewsItem.class, ArticleNewsItem.class,
            SogouNewsItem.class, ToutiaoNewsItem.class, VideoNewsItem.class, WuLiNewsItem.class};

    @Test
    public void codecsRoundTripThroughTheRawJson() throws Exception {
        // Uses VideoNewsItem's flat field names, so the same object also checks field parsing
        // afterwards.
        JSONObject json = new JSONObject("{\"channelKey\":\"news\",\"templateType\":\"ad\",\"title\":\"Clip\","
                + "\"duration\":15,\"publishTime\":1765800000000,\"nativeTemplateId\":7,\"clickUrls\":[\"http://c\"],"
                + "\"images\":[{\"url\":\"http://i\",\"width\":640,\"height\":360}]}");
        for (int i = 0; i < CODECS.length; i++) {
            FeedEntry entry = CODECS[i].parseObject(json);
            assertEquals(ITEM_TYPES[i], entry.getNewsItem().getClass());
            // Compares text, which holds when serialize returns the kept raw JSON unchanged.
            assertEquals(json.toString(), CODECS[i].serialize(entry).toString());
        }
        VideoNewsItem video = (VideoNewsItem) new VideoNewsItemCodec().parseObject(json).getNewsItem();
        assertEquals("news", video.channelKey);
        assertEquals("ad", video.templateType);
        assertEquals("Clip", video.title);
        assertEquals(15, video.duration);
        assertEquals(1765800000000L, video.publishTime);
        assertEquals(7, video.nativeTemplateId);
        assertEquals("[http://c]", video.clickUrls.toString());
        assertEquals(640, video.images.get(0).width);
    }

    @Test
    public void unparsableTextAndMissingRawTextGiveNull() {
        // An object whose toString is cut-off JSON, so a codec that parses the text form of its
        // input meets a syntax error.
        JSONObject malformed = new JSONObject() {
            @Override
            public String toString() {
                return "{\"title\":";
            }
        };
        // A fresh VideoNewsItem has no raw JSON, the case in which serialize must return null.
        FeedEntry noRawText = FeedEntryConverter.fromNewsItem(new VideoNewsItem());
        for (JsonCodec codec : CODECS) {
            assertNull(codec.parseObject(malformed));
            assertNull(codec.serialize(noRawText));
        }
    }
}
