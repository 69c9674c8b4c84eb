package com.quabelia.psgn.expansion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpansionUtils {

    private static final String expansionFolderName = "PSGNShared";
    static final String DESC_EXT = ".desc";
    static final String IMAGE_EXT = ".img";
    static final String USAGE_EXT = ".usage";
    static final String BINARY_EXT = ".zip";
    /**
     * Resolved once, when the class loads, from the external storage root; the folder is shared by
     * every app that uses this class, not private to one app.
     */
    private static final String expansionStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separatorChar+expansionFolderName;
    private static final File expansionFolder = new File(expansionStoragePath);

    public static final String TAG = "PSGNExpan";
    static {
        // Runs once per process. A failure is only logged here; updateLocal later throws if the
        // folder is still missing.
        expansionFolder.mkdirs();
        if (!checkFolders()) Log.d(TAG, "Can't create dir in external storage, please ensure the app has WRITE_EXTERNAL_STORAGE permission");
    }

    static boolean checkFolders() {
        return expansionFolder.exists() && expansionFolder.isDirectory();
    }

    /**
     * The three name builders share one base name and differ only by extension, so for a unique
     * filename "x" they give PSGNShared/x.zip, x.desc and x.img.
     */
    static String getBinaryFileName(PSGNExpansion expansion) {
        return expansionFolder.getAbsolutePath()+File.separatorChar+expansion.getUniqueFilename()+BINARY_EXT;
    }

    static String getDescFileName(PSGNExpansion expansion) {
        return expansionFolder.getAbsolutePath()+File.separatorChar+expansion.getUniqueFilename()+DESC_EXT;
    }
    static String getImageFileName(PSGNExpansion expansion) {
        return expansionFolder.getAbsolutePath()+File.separatorChar+expansion.getUniqueFilename()+IMAGE_EXT;
    }


    /**
     * Returns false if any file it tried to remove could not be deleted. Usage entries are removed
     * from every .usage file whatever the outcome.
     */
    public static boolean deleteExpansion(PSGNExpansion exp) {
        Log.d(TAG, "Deleting expansion "+exp);
        boolean res = true;
        File binary = new File(getBinaryFileName(exp));
        // Grants write permission to everyone before deleting, so a file left read-only can still
        // be removed.
        binary.setWritable(true,false);
        // Skipped when the expansion was moved to the standard location, because
        // unpackToStandardLocation has already deleted the binary.
        if (!exp.isMovedToStandardLocation && !binary.delete()) {
            Log.w(TAG,"Failed to delete binary file of "+exp);
            res = false;
        }
        File img = new File(getImageFileName(exp));
        if (img.exists() && !img.delete()) {
            Log.w(TAG,"Failed to delete image file of "+exp);
            res = false;
        }
        // The .desc is only deleted if the earlier steps succeeded, so a failed deletion leaves
        // the description behind. With its binary gone, readFile then reports it as incomplete.
        if (res && !new File (getDescFileName(exp)).delete()) {
            Log.w(TAG,"Failed to delete desc file of "+exp);
            res = false;
        }

        if (res && exp.isMovedToStandardLocation) {
            // Builds the .obb path from this app's package name and versionCode, not from the
            // expansion.
            File std = new File(getStandardLocationFolder(),getStandardLocationFilename());
            if (std.exists()) {
                std.setWritable(true,false);
                if (!std.delete()) {
                    Log.w(TAG, "Failed to delete .obb file of "+exp);
                    res = false;
                }
            }
        }


        deleteUsagesOfExpansion(exp);
        if (res) Log.d(TAG, "Expansion "+exp+" deleted");
        return res;
    }

    /**
     * Removes the expansion's key from every .usage file in the shared folder and rewrites each
     * file that held that key.
     */
    static void deleteUsagesOfExpansion(PSGNExpansion expansion) {
        String uid = Usage.getUIDandVersionString(expansion.expansionUID, expansion.version);
        Properties p = new Properties();
        File[] farray = expansionFolder.listFiles();
        for (File f : farray) {
            String fname = f.getName();
            String pname = fname.substring(0, fname.lastIndexOf('.'));
            // Only .usage files are processed. The one Properties object is cleared before each
            // load so keys from an earlier file cannot be written into another.
            if (fname.endsWith(USAGE_EXT)) {
                p.clear();
                FileInputStream is = null;
                try {
                    is = new FileInputStream(f);
                    p.load(is);
                    // Properties.remove returns the old value, so a non-null result means this
                    // package recorded the expansion and its file must be rewritten.
                    if (p.remove(uid) != null) {
                        Log.d(TAG, "Package "+f.getName()+" used expansion "+expansion+", removing...");
                        writeUsage(f,p);
                    } else {
                        Log.w(TAG, "Usage of expansion "+expansion+" by "+pname+" not found in file "+fname);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is!=null) try { is.close(); } catch (IOException e) { e.printStackTrace(); }
                }
            }
        }
    }

    /**
     * Rescans the folder on every call. With a null type it returns the shared localExpansions
     * array itself rather than a filtered copy.
     */
    public static PSGNExpansion[] getLocalExpansions(Context ctx, String type, boolean removeOutdated) {
        // Ensures the package name and versionCode are known before any path that depends on them
        // is built.
        if (myPackageName==null) getInfo(ctx);
        updateLocal(removeOutdated, false);

        PSGNExpansion[] res;
        if (type == null) {
            res = localExpansions;
        } else {
            ArrayList<PSGNExpansion> list = new ArrayList<PSGNExpansion>();
            for (int nI=0; nI<localExpansions.length; nI++) {
                PSGNExpansion exp = localExpansions[nI];
                if (exp.getType().equals(type)) list.add(exp);
            }
            res = list.toArray(new PSGNExpansion[list.size()]);
        }
        return res;
    }

    /**
     * Rescans with outdated versions both filtered out and deleted from disk, and returns the
     * surviving set.
     */
    static PSGNExpansion[] cleanUpLocal(Context ctx) {
        if (myPackageName==null) getInfo(ctx);
        updateLocal(true, true);
        return localExpansions;
    }

    /**
     * Keeps the higher version per metaID in expMap and optionally deletes the loser. For example,
     * with v2 already stored and v3 arriving, v3 replaces it and v2 is removed. With v3 stored and
     * v2 arriving, v2 is removed. With equal versions, the newcomer is removed.
     */
    static void processNewerVersion(SparseArray<PSGNExpansion> expMap, PSGNExpansion cur, boolean delete) {
        PSGNExpansion prev = expMap.get(cur.metaID);
        if (prev==null) {
            expMap.append(cur.metaID,cur);
        } else {
            PSGNExpansion toRemove = cur;
            if (prev.version<cur.version) {
                // SparseArray.append replaces the value when the key already exists, so this
                // overwrites prev.
                expMap.append(cur.metaID,cur);
                toRemove = prev;
            }
            if (delete) {
                Log.d(TAG,"Expansion "+toRemove+" is outdated and will be deleted");
                deleteExpansion(toRemove);
            }
        }
    }
    /**
     * Rebuilds list in place with one expansion per metaID. Because SparseArray keeps its keys
     * sorted, the result is ordered by ascending metaID instead of by its original order.
     */
    static void filterOldVersions(ArrayList<PSGNExpansion> list, boolean delete) {
        SparseArray<PSGNExpansion> expMap = new SparseArray<PSGNExpansion>();
        int sz = list.size();
        for (int nI = 0; nI < sz; nI++) {
            PSGNExpansion cur = list.get(nI);
            processNewerVersion(expMap, cur, delete);
        }
        list.clear();
        for (int nI = 0; nI < expMap.size(); nI++) {
            list.add(expMap.valueAt(nI));
        }
    }
    /**
     * Volatile so a reader sees a fully built array. updateLocal swaps in a new array rather than
     * changing the old one, so arrays already handed out do not change.
     */
    static volatile PSGNExpansion[] localExpansions = new PSGNExpansion[0];

    /**
     * Usages are grouped before filtering, so older versions get their usages attached even if
     * they are then dropped or deleted.
     */
    static void updateLocal(boolean filterOldVersions, boolean deleteOldVersions) {
        if (!checkFolders()) {
            throw new RuntimeException("Can't create dir in external storage, please ensure the app has WRITE_EXTERNAL_STORAGE permission");
        }

        ArrayList<PSGNExpansion> expList = new ArrayList<PSGNExpansion>();
        ArrayList<Usage> usages = new ArrayList<Usage>();
        File[] farray = expansionFolder.listFiles();
        for (int nI = 0; nI < farray.length; nI++) {
            File f = farray[nI];
            // Subfolders and other non-files are skipped.
            if (!f.isFile()) continue;
            String fname = f.getName();
            if (fname.endsWith(DESC_EXT)) {
                PSGNExpansion expansion = readFile(f);
                // readFile returns null for unreadable descriptions and incomplete downloads, so
                // such entries never become visible.
                if (expansion!=null) expList.add(expansion);
            } else if (fname.endsWith(USAGE_EXT)) {
                readUsages(usages, f);
            }
        }
        groupUsages(expList, usages);
        if (filterOldVersions) filterOldVersions(expList, deleteOldVersions);
        localExpansions = expList.toArray(new PSGNExpansion[expList.size()]);
    }

    /**
     * A negative version means any version and turns on outdated filtering, so only the newest
     * version per metaID remains to be matched by name. Returns null when nothing matches.
     */
    public static PSGNExpansion getLocalExpansion(Context ctx, String type, String name, int version) {
        boolean removeOutdated = version < 0;
        PSGNExpansion[] explist = getLocalExpansions(ctx, type, removeOutdated);
        PSGNExpansion res = null;
        for (int i = 0; i < explist.length; i++) {
            PSGNExpansion exp = explist[i];
            if (exp.getName().equals(name) && (version<0 || version==exp.version)) {
                res = exp;
                break;
            }
        }
        return res;
    }

    public static PSGNExpansion getExpansion(Context ctx, final String type, final String name, boolean download) {
        // Both short overloads pass version -1, meaning the newest version, and pass no handler,
        // so a download started through them reports to no one.
        return getExpansion(ctx, type, name, -1, download, false, null);
    }
    public static PSGNExpansion getExpansion(Context ctx, final String type, final String name, boolean download, boolean unpackToStandardLocation) {
        return getExpansion(ctx, type, name, -1, download, unpackToStandardLocation, null);
    }
    /**
     * Returns a local match synchronously; the handler is not called in that case. If nothing is
     * local, it returns null and, when download is true, the result arrives later through handler.
     * Empty or null type or name fail at once.
     */
    public static PSGNExpansion getExpansion(final Context ctx, final String type, final String name, final int version, boolean download, final boolean unpackToStandardLocation, final ExpansionReceiver handler) {
        if (type == null || type.length() == 0 || name == null || name.length() == 0) {
            Log.e(TAG, "Incorrect data in request: type="+type+", name="+name);
            if (handler!=null) handler.cantReceiveExpansions();
            return null;
        }
        PSGNExpansion localExpansion = getLocalExpansion(ctx, type, name, version);
        if (localExpansion!=null) {
            // A local match that cannot be unpacked to the standard location is reported as null.
            if (unpackToStandardLocation && !unpackToStandardLocation(localExpansion, false)) {
                localExpansion = null;
            }
            return localExpansion;
        }


        // A negative version asks the server listing to drop outdated entries as well.
        if (download) getServerExpansions(ctx, type, version<0, new ExpansionReceiver() {
            @Override
            public void receiveExpansions(PSGNExpansion[] expansions) {
                PSGNExpansion serverExpansion = null;
                int selectedVersion = -1;
                for (int i = 0; i < expansions.length; i++) {
                    PSGNExpansion exp = expansions[i];
                    // With no version requested, the server entry with the highest version and a
                    // matching name wins. Otherwise, the first entry with exactly that version and
                    // name wins.
                    if (version<0) {
                        if (exp.version>selectedVersion && exp.getName().equals(name)) {
                            selectedVersion = exp.version;
                            serverExpansion = exp;
                        }
                    } else {
                        if (exp.version == version && exp.getName().equals(name)) {
                            serverExpansion = exp;
                            break;
                        }
                    }
                }
                if (serverExpansion!=null) {
                    download(serverExpansion, new URLDownloader.Listener() {
                        @Override
                        public void onProgress(long loaded, long total) {
                            if (handler!=null) handler.onProgress(loaded, total);
                        }

                        @Override
                        public void onDownloadComplete(boolean success) {
                            PSGNExpansion localExpansion = null;
                            if (success) {
                                // Rescans the folder so the returned object is the local copy
                                // built from the freshly written .desc, not the server
                                // description.
                                localExpansion = getLocalExpansion(ctx, type, name, version);
                            }
                            if (localExpansion!=null) {
                                // After a fresh download the .obb is always rewritten, even if an
                                // older one exists.
                                if (unpackToStandardLocation && !unpackToStandardLocation(localExpansion,true)) {
                                    if (handler!=null) handler.cantReceiveExpansions();
                                } else {
                                    if (handler!=null) handler.receiveExpansions(new PSGNExpansion[]{localExpansion});
                                }
                            } else {
                                if (handler != null) handler.cantReceiveExpansions();
                            }
                        }

                        @Override
                        public String toString() {
                            return handler !=null ? "getExpansion() inner handler on behalf of " + handler: "getExpansion() inner handler";
                        }
                    });
                } else {
                    if (handler!=null) handler.cantReceiveExpansions();
                }
            }

            @Override
            public void cantReceiveExpansions() {
                if (handler!=null) handler.cantReceiveExpansions();
            }

            @Override
            public void onProgress(long loaded, long total) {
                if (handler!=null) handler.onProgress(loaded, total);
            }
        });
        // Reached whenever no local copy exists, including when a download was started.
        return null;
    }
    /**
     * Filled by getInfo; myPackageName is also set by getMyUsageFile.
     */
    static int versionCode;
    static String myPackageName;

    /**
     * For package "a.b" this gives <external storage>/Android/obb/a.b.
     */
    static String getStandardLocationFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/obb/"+myPackageName;
    }

    static String getStandardLocationFilename() {
        // With versionCode 12 and package "a.b" this gives main.12.a.b.obb.
        return "main."+versionCode+"."+myPackageName+".obb";
    }

    /**
     * Suppresses the lint warning about toLowerCase using the default locale.
     */
    @SuppressLint("DefaultLocale")
    static boolean unpackToStandardLocation(PSGNExpansion exp, boolean rewrite) {
        File outFolder = new File(getStandardLocationFolder());
        File out = new File(outFolder, getStandardLocationFilename());
        // Without rewrite, an existing non-empty output for an expansion already marked as moved
        // is accepted as is.
        if (!rewrite && exp.isMovedToStandardLocation && out.exists() && out.length()!=0) {
            Log.i(TAG,"OBB file for "+exp.getName()+" is already unpacked");
            return true;
        }
        if (rewrite) {
            out.setWritable(true,false);
            out.delete();
        }

        String[] files = exp.getContentList();
        String obb = null;
        for (String cur : files) {
            // The match ignores case and the first .obb entry wins; further ones are only logged.
            if (cur.toLowerCase().endsWith(".obb")) {
                if (obb == null) {
                    obb = cur;

                } else {
                    Log.w(TAG,"Found multiple .obb files in expansion "+exp.getName()+": "+cur+" and "+obb);
                }
            }
        }

        if (obb == null) {
            Log.e(TAG, "There's no .obb file in expansion, can't unpack it to standard location");
            return false;
        }

        boolean isRead = true;
        FileOutputStream os = null;
        InputStream is = null;
        outFolder.mkdirs();
        Log.d(TAG,"Unpacking expansion "+exp.getName()+" to "+out);
        boolean res = false;
        try {
            is = exp.getInputStream(obb);
            os = new FileOutputStream(out);
            int toRead = 0;
            byte[] bytes = new byte[1024*16];
            while (true) {
                // isRead is true only while read is in progress, so when an exception is caught it
                // shows whether reading the source or writing the target failed.
                isRead = true;
                toRead = is.read(bytes);
                isRead = false;
                if (toRead == -1) break;
                os.write(bytes,0,toRead);
            }
            // Recorded in the .desc so that readFile skips the binary size check, since the binary
            // is about to be deleted.
            addFieldAndWriteDesc(exp, new File(ExpansionUtils.getDescFileName(exp)), FIELD_MOVED_TO_STANDARD_LOCATION, "true");
            exp.isMovedToStandardLocation = true;
            res = true;
        } catch (Exception e) {
            Log.d(TAG,"Failed to unpack expansion to standard location: "+(isRead?"can't read/decode source file":"can't white to target file"));
            e.printStackTrace();
            return false;
        } finally {
            if (is!=null) try { is.close(); } catch (IOException e) {}
            if (os!=null) try { os.close(); } catch (IOException e) {}
            // Any failure removes the partly written output; this finally block also runs before
            // the catch's return.
            if (!res) out.delete();
        }
        File original = new File(getBinaryFileName(exp));
        original.setWritable(true,false);
        // A failed deletion is only logged; the result stays true.
        if (!original.delete()) {
            Log.e(TAG, "Failed to delete source expansion after unpacking to standard location");
        }

        return res;
    }

    /**
     * In-memory copy of this app's usage file, shared by every markUsage call.
     */
    static final Properties myUsage = new Properties();
    /**
     * One minute in milliseconds.
     */
    static final long USAGE_UPDATE_INTERVAL = 1000*60;
    private static final String FIELD_MOVED_TO_STANDARD_LOCATION = "movedToStandardLocation";
    /**
     * Appends one Usage per key of the file, taking the package name from the file name without
     * its extension. Returns false on any failure; entries added before the failure stay in
     * usages.
     */
    static boolean readUsages(ArrayList<Usage> usages, File f) {
        RandomAccessFile rw = null;
        FileInputStream is = null;
        FileLock lock = null;
        boolean res = false;
        Properties p = new Properties();
        try {
            String pname = f.getName();
            pname = pname.substring(0, pname.lastIndexOf('.'));
            // Opened read-write only to obtain an exclusive lock; the content is read through the
            // separate stream while that lock is held.
            rw = new RandomAccessFile(f,"rw");

            is = new FileInputStream(f);

            lock = rw.getChannel().lock();
            p.load(is);
            Enumeration<Object> keys = p.keys();
            while (keys.hasMoreElements()) {
                String uid = (String) keys.nextElement();
                // Each key holds an expansion UID and version, split into ids[0] and ids[1]; its
                // value is a millisecond timestamp.
                int[] ids = Usage.parseUIDandVersionString(uid);
                String stime = p.getProperty(uid);
                Usage u = new Usage(ids[0],ids[1],pname,Long.parseLong(stime));
                usages.add(u);
            }
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (lock!=null) try { lock.release(); } catch (IOException e) { e.printStackTrace(); }
            if (is!=null) try { is.close(); } catch (IOException e) { e.printStackTrace(); }
            if (rw!=null) try { rw.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return res;
    }

    /**
     * Linear search for the first expansion with that UID and version; null if none.
     */
    static PSGNExpansion getExpansion(ArrayList<PSGNExpansion> list, int uid, int version) {
        PSGNExpansion res = null;
        int sz = list.size();
        for (int nI = 0; nI < sz; nI++) {
            PSGNExpansion cur = list.get(nI);
            if (cur.expansionUID == uid && cur.version == version) {
                res = cur;
                break;
            }
        }
        return res;
    }

    /**
     * Links each usage and its expansion in both directions. Usages with no matching expansion are
     * only logged.
     */
    static void groupUsages(ArrayList<PSGNExpansion> expList, ArrayList<Usage> usages) {
        int sz = usages.size();
        for (int i = 0; i < sz; i++) {
            Usage cur = usages.get(i);
            PSGNExpansion found = getExpansion(expList, cur.expansionUID, cur.version);
            if (found!=null) {
                found.usages.add(cur);
                cur.expansion = found;
                Log.d(TAG, "Expansion "+found+" is used by "+cur.packageName);
            } else {
                Log.w(TAG, "Can't find expansion "+cur.expansionUID+" v"+cur.version+" for usage from "+cur.packageName);
            }
        }
    }


    static File myUsageFile;
    /**
     * The file is fixed by the first call; later calls only update myPackageName.
     */
    static File getMyUsageFile(String packageName) {
        myPackageName = packageName;
        if (myUsageFile == null) myUsageFile = new File(expansionFolder,packageName+USAGE_EXT);
        return myUsageFile;
    }

    static File getUsageFile(Usage usage) {
        return new File(expansionFolder, usage.packageName+USAGE_EXT);
    }

    /**
     * Records the current time for exp in this app's usage file, first merging in whatever the
     * file already holds.
     */
    static void markUsage(final PSGNExpansion exp, String packageName, final int uid) {
        File f = getMyUsageFile(packageName);
        // Only the load is synchronized. Properties.load adds to myUsage without clearing it, so
        // entries already in memory that are missing from the file survive.
        synchronized (PSGNExpansion.class) {
            FileInputStream is = null;
            try {
                if (f.exists()) {
                    is = new FileInputStream(f);
                    myUsage.load(is);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is!=null) try { is.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        String key = Usage.getUIDandVersionString(exp.expansionUID,exp.version);
        long time = System.currentTimeMillis();
        String value = Long.toString(time);
        String old = myUsage.getProperty(key);
        // A missing or unparseable old value leaves t at 0, so the file is written right away.
        long t = 0;
        if (old != null) {
            try {
                t = Long.parseLong(old);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        myUsage.put(key,value);
        // the usage file is rewritten at most once per interval
        if (t + USAGE_UPDATE_INTERVAL < time) {
            writeUsage(f, myUsage);
        }
    }

    /**
     * Replaces the whole file with p, holding an exclusive lock while it is stored. Errors are
     * only printed.
     */
    static void writeUsage(File f,Properties p) {
        FileOutputStream os = null;
        FileLock lock = null;
        try {
            os = new FileOutputStream(f);
            lock = os.getChannel().lock();
            p.store(os,null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (lock!=null) try { lock.release(); } catch (IOException e) { e.printStackTrace(); }
            if (os!=null) try { os.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }


    /**
     * Builds a local expansion from a .desc file. Returns null if the file is missing, cannot be
     * read in one pass, is not valid JSON, is rejected by fillFromJSON, or describes a binary that
     * is not yet fully present.
     */
    static PSGNExpansion readFile(File f) {
        if (!f.exists()) return null;
        String name = f.getAbsolutePath();

        byte[] data = new byte[(int)f.length()];
        InputStream is = null;
        int read = 0;
        PSGNExpansion res = null;
        try {
            is = new FileInputStream(f);

            read = is.read(data);
            // A single read must fill the whole buffer; a short read leaves res null, with no
            // retry.
            if (read == data.length) {
                JSONObject desc = new JSONObject(new String(data));
                is.close();
                res = new PSGNExpansion(false);
                if (res.fillFromJSON(desc)) {
                    if (desc.optBoolean(FIELD_MOVED_TO_STANDARD_LOCATION)) {
                        res.isMovedToStandardLocation = true;
                    } else {
                        // The binary shares the .desc base name, so a/x.desc is checked against
                        // a/x.zip.
                        String binaryName = name.substring(0, name.lastIndexOf('.')) + BINARY_EXT;
                        File binary = new File(binaryName);
                        long len = binary.length();
                        // A missing binary has length 0, so for example a declared size of 5000
                        // bytes with 3000 on disk, or with no file at all, counts as incomplete.
                        if (len == res.size) {
                            Log.d(TAG, "Found local expansion " + res + " at " + f.getName());
                        } else {
                            Log.d(TAG, "Found incomplete (" + len + " of " + res.size + " bytes) expansion " + res + " at " + f.getName());
                            res = null;
                        }
                    }
                } else {
                    res = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = null;
        } finally {
            if (is!=null) try { is.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return res;
    }




    /**
     * One invalid entry throws and aborts the whole array; entries read before it stay in list.
     */
    static final void readServerExpansions(ArrayList<PSGNExpansion> list, JSONArray array) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            JSONObject desc = array.getJSONObject(i);
            // Server entries are built with true, whereas readFile builds local ones with false.
            PSGNExpansion exp = new PSGNExpansion(true);
            if (!exp.fillFromJSON(desc)) throw new RuntimeException("can't read data from "+desc);
            list.add(exp);
            Log.d(TAG, "Found server side expansion " + exp);
        }
    }



    /**
     * If the package lookup fails, versionCode keeps its previous value, which starts at 0.
     */
    static void getInfo(Context ctx) {
        myPackageName = ctx.getPackageName();
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(myPackageName,0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Validates the type and hands the request to UtilsImplementation; exceptions from it are
     * reported through handler.cantReceiveExpansions.
     */
    public static void getServerExpansions(Context ctx, String type, boolean removeOutdated, ExpansionReceiver handler) {
        if (type == null || type.length() == 0) {
            Log.e(TAG, "Expansion type connot be empty");
            if (handler != null) handler.cantReceiveExpansions();
            return;
        }
        if (myPackageName == null) {
            getInfo(ctx);
        }
        try {
            UtilsImplementation.getServerExpansionsImpl(type, removeOutdated, handler);
        } catch (Exception e) {
            e.printStackTrace();
            handler.cantReceiveExpansions();
        }
    }

    /**
     * Merges the public and private arrays, in that order. Any parse error fails the whole
     * request.
     */
    static void handleServerExpansions(JSONArray pub, JSONArray priv, boolean removeOutdated, ExpansionReceiver handler) {
        ArrayList<PSGNExpansion> list = new ArrayList<PSGNExpansion>();
        try {
            readServerExpansions(list, pub);
            readServerExpansions(list, priv);
        } catch (Exception e) {
            e.printStackTrace();
            handler.cantReceiveExpansions();
            return;
        }

        // Filtering passes false for delete, so server-side results never cause local files to be
        // deleted.
        if (removeOutdated) filterOldVersions(list,false);
        handler.receiveExpansions(list.toArray(new PSGNExpansion[list.size()]));
    }

    /**
     * Rescans without filtering and returns the first local expansion with that UID, whatever its
     * version. Otherwise it optionally starts a download and returns null; the result then goes
     * only to receiver.
     */
    public static PSGNExpansion getExpansion(final Context ctx, int expID, boolean download, final ExpansionReceiver receiver) {
        if (myPackageName==null) getInfo(ctx);
        boolean removeOutdated = false;
        updateLocal(removeOutdated,false);
        PSGNExpansion[] exps = localExpansions;
        for (int nI = 0; nI < exps.length; nI++) {
            PSGNExpansion cur = exps[nI];
            if (cur.expansionUID ==expID) {
                return cur;
            }
        }
        if (download) UtilsImplementation.getExpansionImpl(ctx, expID, receiver);
        return null;
    }

    static void tryToDownloadImage(PSGNExpansion exp) {
        if (exp.iconUrl == null || exp.iconUrl.length()==0) return;
        try {
            String filename = getImageFileName(exp);
            File f = new File(filename);
            // setReadOnly succeeds only for an existing file, so an icon that is already present
            // stops the download here.
            if (f.setReadOnly()) return;

            URL url = new URL(exp.iconUrl);
            URLDownloader download = new URLDownloader(TAG,url,filename,null);
            download.setMarkAsReadOnlyOnSuccess(true);
            // The icon download runs on its own thread and is not awaited; its file is made
            // read-only once the download succeeds.
            Thread t = new Thread(download);
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports success at once when a complete local copy already exists; otherwise it writes the
     * .desc and starts the binary download.
     */
    static void download(PSGNExpansion exp, URLDownloader.Listener listener) {
	    Log.d(TAG,"Downloading expansion "+exp+" with listener "+listener);
        tryToDownloadImage(exp);
        File desc = new File(getDescFileName(exp));
        PSGNExpansion existingExp = readFile(desc);
        if (existingExp != null) {
            if (listener!=null) {
                Log.d(TAG,"Expansion "+exp+" is already downloaded");
                listener.onDownloadComplete(true);
            }
            return;
        }
        try {
            // The .desc is written before the binary arrives. Until the .zip reaches the declared
            // size, readFile treats the entry as incomplete.
            addFieldAndWriteDesc(exp, desc, "installer", myPackageName);
            UtilsImplementation.downloadImpl(exp, listener);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener!=null) listener.onDownloadComplete(false);
        }
    }

    /**
     * Changes exp.jsonDesc in place, then overwrites desc with it indented by four spaces.
     * Exceptions reach the caller.
     */
    static void addFieldAndWriteDesc(PSGNExpansion exp, File desc, String field, String value) throws Exception {
        FileOutputStream os = new FileOutputStream(desc);
        try {
            exp.jsonDesc.put(field, value);
            byte[] data = exp.jsonDesc.toString(4).getBytes();
            os.write(data);
        } finally {
            os.close();
        }
    }

    /**
     * Queries the server once per type and reports pairs of entries, each server expansion
     * followed by the older local copy it would replace. For example, local v2 and server v3 give
     * [v3, v2]. If there are no pairs, cantReceiveExpansions is called; if types is empty, no
     * request is made and handler is never called.
     */
    public static void getExpansionsToUpdate(final Context ctx, String[] types, final ExpansionReceiver handler) {
        ExpansionReceiver onReceive = new ExpansionReceiver() {

            ArrayList<PSGNExpansion> received = new ArrayList<PSGNExpansion>();
            ArrayList<PSGNExpansion> res = new ArrayList<PSGNExpansion>();
            int numTypesToReceive;
            // Sets the countdown before any request is sent, since it is called on construction.
            ExpansionReceiver setNumTypes(int num) {
                this.numTypesToReceive = num;
                return this;
            }
            @Override
            public void receiveExpansions(PSGNExpansion[] serverExps) {
                handleResult(serverExps);
            }

            @Override
            public void cantReceiveExpansions() {
                handleResult(null);
            }

            // Synchronized so that concurrent callbacks cannot corrupt received or the countdown.
            // A failure also counts down, so processing runs once every type has answered.
            synchronized void handleResult(PSGNExpansion[] serverExps) {
                if (serverExps!=null) for (int i = 0; i < serverExps.length; i++) received.add(serverExps[i]);
                if (--numTypesToReceive==0) {
                    processResult();
                }
            }

            void processResult() {
                int sz = received.size();
                for (int i = 0; i < sz; i++) {
                    PSGNExpansion cur = received.get(i);
                    // Each lookup rescans the local folder with outdated filtering, so the
                    // comparison is against the newest local version with the same type and name.
                    PSGNExpansion local = getLocalExpansion(ctx, cur.type, cur.name, -1);
                    if (local!=null && local.version<cur.version) {
                        res.add(cur);
                        res.add(local);
                    }
                }
                if (res.size()>0) {
                    handler.receiveExpansions(res.toArray(new PSGNExpansion[res.size()]));
                } else {
                    handler.cantReceiveExpansions();
                }

            }

            @Override
            public void onProgress(long loaded, long total) {

            }
        }.setNumTypes(types.length);
        for (int nI=0;nI<types.length;nI++) {
            getServerExpansions(ctx, types[nI], true, onReceive);
        }

    }
}
