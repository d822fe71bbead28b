/*
 * Runs a scripted sequence of plugin calls against the app and prints the traffic. It starts one
 * Page, posts the call on each non-blank line of the -Dcalls file through Page.call, and prints
 * every message that reached the page during that call.
 */
package com.lanrivan.tracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Starts the app under Robolectric and does the web page's part: reads the plugin calls in the
 * file that -Dcalls names, one JSON object a line, {"pluginId", "methodName", "options"}, posts
 * each to the bridge and prints what comes back to the page, the reply and any event.
 *
 *   mvn test -Dtest=PageCalls -Dcalls=example/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class PageCalls {

    @Test
    public void run() throws Exception {
        Page page = Page.start();
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")));
        for (String line : lines) {
            // Blank lines are skipped. Any other line must be a JSON object with pluginId and
            // methodName, or the test fails on it.
            if (line.isBlank()) continue;
            JSONObject c = new JSONObject(line);
            // Missing options become an empty object, since Page.call parses its options text.
            String options = c.has("options") ? c.getJSONObject("options").toString() : "{}";
            System.out.println("> " + c.getString("pluginId") + "." + c.getString("methodName") + " " + options);
            // Marks where this call's messages begin, so the printout shows the events the call
            // caused as well as its reply.
            int from = page.received.size();
            page.call(c.getString("pluginId"), c.getString("methodName"), options);
            for (JSONObject message : page.received.subList(from, page.received.size())) {
                System.out.println("< " + message);
            }
        }
    }
}
