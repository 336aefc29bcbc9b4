/*
 * Reports a license status for a named feature, read from a licenses.xml resource embedded in the
 * app. If there is no valid license, it falls back to a trial period counted from the time of the
 * APK's classes.dex entry. The license map, the dex timestamp and the derived date are loaded
 * lazily on first use and cached on the instance. startTime is fixed when the manager is
 * constructed. The static getters read these values from a given instance.
 */
package org.fenmevex.moml.framework.pub.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.core.framework.LicenseEntry;
import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class LicenseManager {

	private static String licensesPath = "org_fenmevex_moml_framework/application/licenses.xml";
	private static String embedPrefix = "embed:/";

    @SuppressWarnings("unchecked")
	private HashMap licenses;
    private MOMLContext context;

    /**
     * 0 means not yet read. If the entry is missing or the APK cannot be opened, it stays 0 and
     * the scan is retried on the next call.
     */
    private long dexTimestamp = 0L;


    public LicenseManager(MOMLContext context) {
        this.context = context;
    }

    private long getDexTimestamp() {
        if (dexTimestamp == 0L) {
            String apkPath = this.context.getMomlView().getContext().getPackageResourcePath();
            ZipFile zf = null;
            try {
                zf = new ZipFile(apkPath);
                Enumeration e = zf.entries();
                while (e.hasMoreElements()) {
                    ZipEntry ze = (ZipEntry) e.nextElement();
                    // Keeps the modification time of the classes.dex entry in the package file.
                    if (ze.getName().equals("classes.dex")) {
                        dexTimestamp = ze.getTime();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dexTimestamp;
    }

    /**
     * Returns the cached field without scanning, so it is 0 until getDexTimestamp has run through
     * getDexDate or a trial check.
     */
    static public long getDexTimestampOf(LicenseManager instance) {
        return instance.dexTimestamp;
    }


    /**
     * Trial checks compare against this construction time, not the time of each call.
     */
    private long startTime = new Date().getTime();

    static public long getStartTime(LicenseManager instance) {
        return instance.startTime;
    }


    private long dexDate;

    private long getDexDate() {
        if (dexDate == 0) {
            long ts = getDexTimestamp();
            Date date = new Date(ts);
            // Packs the date as year*10000 + month*100 + day. The month is Date's zero-based
            // index, so the first month contributes 0.
            dexDate = (date.getYear() + 1900) * 10000 + date.getMonth() * 100 + date.getDate();
        }
        return dexDate;
    }

    static public long getDexDateOf(LicenseManager instance) {
        return instance.getDexDate();
    }


    private String getPackageName2() {
        return this.context.getMomlView().getContext().getPackageName();
    }

    static public String getPackageNameOf(LicenseManager instance) {
        return instance.getPackageName2();
    }


    @SuppressWarnings("unchecked")
	private HashMap getLicenses() {
        // Once built, the map is kept even if empty, so a missing or malformed file is not read
        // again.
        if (licenses == null) {
            licenses = new HashMap();

            // The resource is looked up as "embed:/" followed by licensesPath.
            if (!this.context.getResFileManager().isResourceExist(embedPrefix + licensesPath))
                return licenses; //no file

            AgateScriptBridge bridge = new AgateScriptBridge(this.context, new CallContext(this.context.getMomlView().getRootContainer()));
            ArrayList children = bridge.parseElements(embedPrefix, licensesPath);
            AgateScriptBridge.reset();
            if (children == null || children.size() == 0) return licenses; //no content

            MOMLElement licensesElement = (MOMLElement) children.get(0);
            // The root element must be LICENSES. Only LICENSE children with both a non-empty name
            // and a non-empty key are kept, and a repeated name replaces the earlier entry.
            if (!licensesElement.getName().equals("LICENSES"))
                return licenses; //wrong name

            ArrayList licenseElements = licensesElement.getChilds();
            for (Object v : licenseElements) {
                MOMLElement licenseElement = (MOMLElement) v;
                if (licenseElement.getName().equals("LICENSE")) {
                    String name = licenseElement.getAttrValue("name");
                    String key = licenseElement.getAttrValue("key");
                    if (MOMLMisc.isNotEmpty(name) && MOMLMisc.isNotEmpty(key)) {
                        licenses.put(name, new LicenseEntry(this, name, key));
                    }
                }
            }
        }
        return licenses;
    }

    public LicenseManager$LicenseInfo getLicenseInfo(String name, int trialDays) {
        LicenseEntry entry = (LicenseEntry) getLicenses().get(name);
        String result = entry != null ? entry.getStatus() : "fail";
        // A trial is considered only when the result is "fail" (no entry, or an entry reporting
        // fail) and trialDays is positive. Integer.MAX_VALUE means an unlimited trial.
        if (result.equals("fail") && trialDays > 0) {
            if (trialDays == Integer.MAX_VALUE) {
                result = "trial";
            } else {
                // Cast to long before multiplying so large counts do not overflow int: 30 days is
                // 2,592,000,000 ms, which is above Integer.MAX_VALUE.
                long trialTime = (long) trialDays * 24L * 60L * 60L * 1000L;
                long trialStartTime = getDexTimestamp();
                long curTime = startTime;
                // The trial holds while the manager's start time is earlier than the dex time plus
                // the trial length.
                if (curTime < trialStartTime + trialTime) {
                    result = "trial";
                }
            }
        }
        LicenseManager$LicenseInfo info = new LicenseManager$LicenseInfo(result);
        return info;
    }


}
