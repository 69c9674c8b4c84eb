/*
 * Describes one expansion, filled from a JSON description, and reads files out of its zip binary
 * on disk. fillFromJSON sets the fields. getContentList and getInputStream open the zip at the
 * path that ExpansionUtils.getBinaryFileName gives for this object, and getInputStream also
 * records a usage through ExpansionUtils.markUsage. isServerSide only changes the label that
 * toString prints.
 */
package com.quabelia.psgn.expansion;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class PSGNExpansion {

    int expansionUID;
    int metaID;
    int version;
    String type;
    String name;
    long size;
    String iconUrl;
    String binaryImageUrl;
    JSONObject jsonDesc;
    boolean isMovedToStandardLocation;
    final ArrayList<Usage> usages = new ArrayList<Usage>();
    private final boolean isServerSide;

    PSGNExpansion(boolean isServerSide) {
        this.isServerSide = isServerSide;
    }

    /**
     * Returns false when a required key is missing or has the wrong type, and leaves jsonDesc as
     * it was; fields read before the failing key stay overwritten. iconUrl is the one optional key
     * and becomes null when absent.
     */
    boolean fillFromJSON(JSONObject desc) {
        try {
            expansionUID = desc.getInt("id");
            metaID = desc.getInt("metaId");
            version = desc.getInt("version");
            type = desc.getString("type");
            name = desc.getString("name");
            size = desc.getLong("size");
            binaryImageUrl = desc.getString("binaryUrl");
            iconUrl = desc.optString("iconUrl", null);
        } catch (JSONException e) {
            return false;
        }
        // Set only after every required key has parsed.
        jsonDesc = desc;
        return true;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    /**
     * A name that Usage derives from expansionUID and version.
     */
    String getUniqueFilename() {
        return Usage.getUIDandVersionString(expansionUID, version);
    }

    /**
     * On an IOException the stack trace is printed and the names gathered so far are returned,
     * possibly none.
     */
    public String[] getContentList() {
        ArrayList<String> list = new ArrayList<String>();
        try {
            ZipFile zip = new ZipFile(ExpansionUtils.getBinaryFileName(this));
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) list.add(entries.nextElement().getName());
            zip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * The zip stays open until the caller closes the returned stream. A name that is not in the
     * zip makes getEntry return null, and getInputStream then throws. Usage is marked only after
     * the entry stream opened.
     */
    public InputStream getInputStream(String entryName) throws IOException {
        final ZipFile zip = new ZipFile(ExpansionUtils.getBinaryFileName(this));
        InputStream is = zip.getInputStream(zip.getEntry(entryName));
        ExpansionUtils.markUsage(this, ExpansionUtils.myPackageName, expansionUID);
        return new FilterInputStream(is) {
            // Closes the whole ZipFile, which also ends the entry stream taken from it.
            @Override
            public void close() throws IOException {
                zip.close();
            }
        };
    }

    @Override
    public String toString() {
        // For example, name Maps, version 3, type map and id 12 on a local copy give "local Maps
        // v3 (map, id 12)".
        return (isServerSide ? "server " : "local ")+name+" v"+version+" ("+type+", id "+expansionUID+")";
    }
}
