/*
 * Robolectric tests of ExpansionUtils against a local HttpServer that serves byte arrays by path
 * and answers Range requests with 206 or 416. Each test registers expansion descriptions through
 * PSGNServer.setExpansions, using desc to publish the matching binaries. It then requests
 * expansions through the get helpers, whose Rec receiver blocks while idling the main looper until
 * a callback arrives. setUp empties the expansion directory and resets ExpansionUtils' static
 * usage and package fields, then loads a server through PSGN.initService before any test runs.
 */
package com.quabelia.psgn.expansion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNHandler;
import com.quabelia.psgn.server.PSGNServer;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpansionUtilsTest {
    /**
     * Expansion type shared by most descriptions; others use skins to check type filtering.
     */
    static final String T = "levels";
    /**
     * Path to bytes served; concurrent because server threads read it while tests put and remove
     * entries.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Range headers of requests that were answered with partial content.
     */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Filled from a seeded Random, so content is the same on every run.
     */
    final byte[] data = new byte[40000];
    /**
     * Worked example: align 512 and "bytes=1000-" give 1000 / 512 * 512 = 512, an earlier start
     * than asked.
     */
    volatile int align = 1; // the server starts a range at a multiple of this
    Context ctx;
    HttpServer http;
    File dir;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        new Random(1).nextBytes(data);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] b = files.get(ex.getRequestURI().getPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            // Stripping non-digits turns "bytes=1000-" into 1000; this only works for open-ended
            // ranges like those the tests send.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", "")) / align * align;
            if (b == null) {
                ex.sendResponseHeaders(404, -1);
            } else if (from >= b.length) {
                ex.getResponseHeaders().add("Content-Range", "bytes */" + b.length);
                ex.sendResponseHeaders(416, -1);
            } else {
                // Only partial replies get a Content-Range and are recorded, so a full 200 leaves
                // ranges unchanged.
                if (from > 0) {
                    ranges.add(range);
                    ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
                }
                ex.sendResponseHeaders(from > 0 ? 206 : 200, b.length - from);
                ex.getResponseBody().write(b, from, b.length - from);
            }
            ex.close();
        });
        http.start();
        // The directory is derived from where a blank expansion's description would live, then
        // emptied so no file from an earlier test remains.
        dir = new File(ExpansionUtils.getDescFileName(new PSGNExpansion(false))).getParentFile();
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        // Static fields survive between tests, so they are reset here.
        ExpansionUtils.myUsage.clear();
        ExpansionUtils.myUsageFile = null;
        ExpansionUtils.myPackageName = null;
        reachServer();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    void reachServer() throws Exception {
        // the service start loads the server (the first server call would only start loading it)
        final CountDownLatch ready = new CountDownLatch(1);
        PSGN.initService(ctx, new PSGNHandler() {
            public void onComplete(HashMap<String, Object> values) { ready.countDown(); }
            public void onFail(HashMap<String, Object> values) {}
        });
        // Waits up to 10 s for the service start to report the server loaded.
        assertTrue(ready.await(10, TimeUnit.SECONDS));
    }

    /**
     * Publishes bin under "/id" and returns a description whose size and binaryUrl match it.
     */
    JSONObject desc(int id, int meta, int version, String type, String name, byte[] bin) throws Exception {
        files.put("/" + id, bin);
        return new JSONObject().put("id", id).put("metaId", meta).put("version", version).put("type", type)
                .put("name", name).put("size", bin.length)
                .put("binaryUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/" + id);
    }

    /**
     * An empty readme.txt comes first, so finding the named entry needs a lookup by name, not the
     * first entry.
     */
    static byte[] zip(String entry, byte[] content) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(bos);
        z.putNextEntry(new ZipEntry("readme.txt"));
        z.putNextEntry(new ZipEntry(entry));
        z.write(content);
        z.close();
        return bos.toByteArray();
    }

    static byte[] read(InputStream is) throws IOException {
        byte[] b = is.readAllBytes();
        is.close();
        return b;
    }

    /**
     * Counts open file descriptors through /proc/self/fd, which exists only on Linux.
     */
    static int fds() {
        return new File("/proc/self/fd").list().length;
    }

    static class Rec implements ExpansionReceiver {
        final CountDownLatch done = new CountDownLatch(1);
        PSGNExpansion[] got;
        boolean failed;
        int progress;

        /**
         * Either callback releases the latch, so await returns on success and on failure alike.
         */
        public void receiveExpansions(PSGNExpansion[] e) { got = e; done.countDown(); }
        public void cantReceiveExpansions() { failed = true; done.countDown(); }
        public void onProgress(long loaded, long total) { progress++; }

        /**
         * Waits in 10 ms slices, idling the main looper between them so callbacks posted there can
         * run.
         */
        Rec await() throws InterruptedException {
            while (!done.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle();
            return this;
        }

        /**
         * Gives name and version per expansion, for example "A1 A2 B1".
         */
        String names() {
            StringBuilder sb = new StringBuilder();
            for (PSGNExpansion e : got) sb.append(e.getName()).append(e.getVersion()).append(' ');
            return sb.toString().trim();
        }
    }

    Rec get(String name, int version, boolean unpack) throws Exception {
        Rec r = new Rec();
        // A null return means the answer comes later through the receiver.
        assertNull(ExpansionUtils.getExpansion(ctx, T, name, version, true, unpack, r));
        return r.await();
    }

    Rec get(int id) throws Exception {
        Rec r = new Rec();
        assertNull(ExpansionUtils.getExpansion(ctx, id, true, r));
        return r.await();
    }

    @Test
    public void serverExpansionsAndUpdates() throws Exception {
        PSGNServer.setExpansions(new JSONArray().put(desc(11, 1, 1, T, "A", zip("a", data)))
                        .put(desc(12, 1, 2, T, "A", zip("a", data))).put(desc(41, 4, 1, "skins", "S", zip("s", data))),
                new JSONArray().put(desc(21, 2, 1, T, "B", zip("b", data))));
        Rec all = new Rec();
        ExpansionUtils.getServerExpansions(ctx, T, false, all);
        // Without the newest flag all versions of the type are listed, A1 A2 B1, and the skins
        // expansion is left out.
        assertEquals("A1 A2 B1", all.await().names());
        Rec newest = new Rec();
        ExpansionUtils.getServerExpansions(ctx, T, true, newest);
        // With it only the highest version per name remains.
        assertEquals("A2 B1", newest.await().names());

        Rec none = new Rec();
        ExpansionUtils.getExpansionsToUpdate(ctx, new String[]{T, "skins"}, none);
        // With nothing installed there is nothing to update, reported as a failure.
        assertTrue(none.await().failed);
        assertEquals("A1", get("A", 1, false).names());
        Rec update = new Rec();
        ExpansionUtils.getExpansionsToUpdate(ctx, new String[]{T, "skins"}, update);
        // After A1 is installed, the update list holds A2 and then the installed A1, which records
        // this package as installer.
        assertEquals("A2 A1", update.await().names());
        assertEquals(ctx.getPackageName(), update.got[1].jsonDesc.getString("installer"));
    }

    @Test
    public void downloadsResumesAndFails() throws Exception {
        byte[] b = zip("b", data);
        PSGNServer.setExpansions(new JSONArray().put(desc(11, 1, 1, T, "A", zip("a", new byte[1])))
                        .put(desc(12, 1, 2, T, "A", zip("a", data))).put(desc(51, 5, 1, T, "D", data)),
                new JSONArray().put(desc(21, 2, 1, T, "B", b)));
        // Version -1 asks for the newest, so A2 is fetched, with progress callbacks along the way.
        Rec a = get("A", -1, false);
        assertEquals("A2", a.names());
        assertTrue(a.progress > 0);
        assertArrayEquals(data, read(a.got[0].getInputStream("a")));
        assertEquals(2, ExpansionUtils.getExpansion(ctx, T, "A", false).getVersion());

        // A 1000-byte file under the id_vversion.zip name makes the download resume with exactly
        // one "bytes=1000-" request.
        FileOutputStream partial = new FileOutputStream(new File(dir, "21_v1.zip"));
        partial.write(b, 0, 1000);
        partial.close();
        Rec r = get(21);
        assertEquals("B1", r.names());
        assertEquals(Arrays.asList("bytes=1000-"), ranges);
        assertArrayEquals(data, read(r.got[0].getInputStream("b")));

        // An unknown name, a binary answering 404 and an unknown id each fail.
        assertTrue(get("Z", -1, false).failed);
        files.remove("/51");
        assertTrue(get("D", -1, false).failed);
        assertTrue(get(99).failed);
        // an expansion without its binary URL fails, and its description write keeps no file open
        int fds = fds();
        // The description has its binaryUrl removed; twenty failed attempts must not leave ten or
        // more descriptors open.
        PSGNServer.setExpansions(new JSONArray().put(desc(52, 5, 2, T, "E", data).put("binaryUrl", null)), new JSONArray());
        for (int i = 0; i < 20; i++) assertTrue(get(52).failed);
        assertTrue(fds() < fds + 10);

        // resuming where the server ignores Range, starts the range earlier, or finds the file complete
        File f = new File(dir, "x.bin");
        // Three cases: 1 << 30 rounds the start to 0, so a full 200 ignores the range; 512
        // restarts at 512, before the 1000 bytes written; 1 with the whole file written asks past
        // the end and gets 416.
        for (int al : new int[]{1 << 30, 512, 1}) {
            align = al;
            FileOutputStream p = new FileOutputStream(f);
            p.write(b, 0, al > 1 ? 1000 : b.length);
            p.close();
            assertTrue(new URLDownloader(null, new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/21"), f.getPath(), null).threadProc());
            assertArrayEquals(b, read(new FileInputStream(f)));
        }
    }

    @Test
    public void localExpansionsAndUsages() throws Exception {
        byte[] c = zip("c", data);
        PSGNServer.setExpansions(new JSONArray().put(desc(11, 1, 1, T, "A", zip("a", data)))
                .put(desc(12, 1, 2, T, "A", zip("a", data))).put(desc(31, 3, 1, T, "C", c)), new JSONArray());
        // The served binary is cut to 1000 bytes, below the size in its description, and the fetch
        // of id 31 is expected to fail.
        files.put("/31", Arrays.copyOf(c, 1000));
        assertEquals("A1", get(11).names());
        assertEquals("A2", get(12).names());
        assertTrue(get(31).failed);
        assertEquals(2, ExpansionUtils.getLocalExpansions(ctx, T, false).length);
        assertEquals(0, ExpansionUtils.getLocalExpansions(ctx, "skins", false).length);

        // Cleanup removes the older A1 and keeps A2.
        ExpansionUtils.cleanUpLocal(ctx);
        assertFalse(new File(dir, "11_v1.desc").exists());
        assertEquals(2, ExpansionUtils.getLocalExpansion(ctx, T, "A", -1).getVersion());
        ExpansionUtils.myPackageName = null; // a new run of the game asks for it by id first
        // With a null receiver, the already local A2 comes back directly.
        PSGNExpansion a = ExpansionUtils.getExpansion(ctx, 12, false, null);
        read(a.getInputStream("a"));
        int fds = fds(); // marking a usage keeps no file open
        // Fifty usage marks in a row must not leave ten or more descriptors open.
        for (int i = 0; i < 50; i++) ExpansionUtils.markUsage(a, ctx.getPackageName(), 12);
        assertTrue(fds() < fds + 10);
        Usage u = ExpansionUtils.getLocalExpansion(ctx, T, "A", 2).usages.get(0);
        assertEquals(ctx.getPackageName(), u.getPackageName());
        assertEquals(2, u.getExpansion().getVersion());

        // Deleting the expansion removes its zip and its usage entries; the usage file stays but
        // is empty.
        assertTrue(ExpansionUtils.deleteExpansion(a));
        assertEquals(0, ExpansionUtils.getLocalExpansions(ctx, null, true).length);
        assertFalse(new File(dir, "12_v2.zip").exists());
        Properties p = new Properties();
        p.load(new FileInputStream(new File(dir, ctx.getPackageName() + ".usage")));
        assertTrue(p.isEmpty());
    }

    @Test
    public void unpacksObbToStandardLocation() throws Exception {
        // O holds data/main.obb, unpacked to the standard obb path below; N has no obb entry, and
        // unpacking it is expected to fail.
        PSGNServer.setExpansions(new JSONArray().put(desc(61, 6, 1, T, "O", zip("data/main.obb", data)))
                .put(desc(71, 7, 1, T, "N", zip("n.txt", data))), new JSONArray());
        PSGNExpansion o = get("O", -1, true).got[0];
        String pkg = ctx.getPackageName();
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.0." + pkg + ".obb");
        assertArrayEquals(data, read(new FileInputStream(obb)));
        // After the move, the downloaded zip is gone and the local description is flagged as
        // moved.
        assertFalse(new File(dir, "61_v1.zip").exists());
        assertTrue(ExpansionUtils.getLocalExpansion(ctx, T, "O", -1).isMovedToStandardLocation);
        assertTrue(ExpansionUtils.deleteExpansion(o));
        assertFalse(obb.exists());

        assertTrue(get("N", -1, true).failed);
    }
}
