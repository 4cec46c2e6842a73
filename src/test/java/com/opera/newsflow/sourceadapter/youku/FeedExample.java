/*
 * Drives the library end to end inside Robolectric. It initialises SystemUtil, then asks YouKuApi
 * for one feed page at a time and idles the main looper until each callback arrives, going on
 * while the callback reports another page. After the last page it reports a click on the first
 * item's track info. It then waits until the YouKuApi log tag holds as many entries as reports
 * were counted, and prints them. The channel comes from the system property channel (default
 * travel), and the endpoint comes from youku.api.url.
 */
package com.opera.newsflow.sourceadapter.youku;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.opera.android.utilities.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.VideoNewsItem;

/**
 * The library as a caller uses it, hosted by Robolectric: loads every page of a channel, prints
 * the items and reports a click on the first one. Plain "mvn test" leaves it out; the README says
 * how to run it against the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedExample {
    @Test
    public void loadChannel() {
        Context context = RuntimeEnvironment.getApplication();
        SystemUtil.init(context);
        String channel = System.getProperty("channel", "travel");
        System.out.println("Loading channel " + channel + " from " + System.getProperty("youku.api.url"));

        List<VideoNewsItem> items = new ArrayList<>();
        // A visit is reported for each page that loads, and a click for the first item.
        AtomicInteger reports = new AtomicInteger();
        boolean hasNext = true;
        while (hasNext) {
            // A fresh holder for each page. Null means the callback has not run yet, which is the
            // condition idleUntil polls for.
            AtomicReference<Boolean> next = new AtomicReference<>();
            YouKuApi.loadFeed(context, channel, false, (errCode, msg, more, newsItems) -> {
                System.out.println("page errCode=" + errCode + " msg=" + msg + " hasNext=" + more);
                // A page with null items sends no visit, so it is not counted.
                if (newsItems != null) {
                    reports.incrementAndGet();
                    for (VideoNewsItem item : newsItems) {
                        System.out.println("  [" + item.templateType + "] " + item.title + " | " + item.source
                                + " | " + item.videoUrl + " | " + item.duration + "s | track " + item.trackInfo);
                        items.add(item);
                    }
                }
                next.set(more);
            });
            // Gives up quietly after 10 s without an answer, instead of failing the test.
            if (!idleUntil(() -> next.get() != null)) {
                System.out.println("no answer from the open API");
                return;
            }
            // Loops until the callback reports no next page.
            hasNext = next.get();
        }
        if (!items.isEmpty()) {
            // Counted by hand because reportEvent has no callback; only its log line shows the
            // answer.
            YouKuApi.reportEvent(context, channel, "click", items.get(0).trackInfo);
            reports.incrementAndGet();
        }
        // Each answered report is logged under YouKuApi.
        idleUntil(() -> ShadowLog.getLogsForTag("YouKuApi").size() >= reports.get());
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("YouKuApi")) {
            System.out.println(log.msg);
        }
    }

    /** Runs the main looper, where the client answers, until the condition holds or 10 s pass. */
    private static boolean idleUntil(BooleanSupplier condition) {
        // Returns false on timeout instead of throwing, so the caller decides. Thread.yield lets
        // other threads run between looper idles.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return true;
    }
}
