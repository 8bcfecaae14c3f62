/*
 * Downloads one elevation tile archive for an SrtmId in the background and hands the same SrtmId
 * back to the listener, with its failed flag set when fetching, writing or the final rename fails.
 * call picks a naming scheme from the URL prefix. getAndSaveFile fetches through getResource,
 * which follows redirects by hand and supplies Earthdata credentials. It writes to a temporary
 * file, either with java.io or through UriRoutines on the maps directory URI, and gives the file
 * its final name only after the stream has been read to its end.
 */
package brabenix.globalRoutines;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

import brabenix.AppPreferences;
import brabenix.BaseApplication;
import brabenix.tracklog.MainActivity;

public class NetworkTaskGetElevationFile extends BaseTask<Object> {
    private final iOnDataFetched listener;
    private final SrtmId currentSrtmId;
    private final String urlString;
    /**
     * These hosts are compared as URL prefixes: getResource installs the authenticator only for
     * locations under URS, and call uses the Earthdata naming scheme for URLs under NASA.
     */
    static String URS = "https://urs.earthdata.nasa.gov";     // Earthdata URL to call for authentication
    static String NASA = "https://data.lpdaac.earthdatacloud.nasa.gov";
    static String username = "EARTHDATA_USERNAME";
    static String password = "EARTHDATA_PASSWORD";

    // Constructor
    public NetworkTaskGetElevationFile(iOnDataFetched onDataFetchedListener, SrtmId srtmId, String urlString) {
        this.listener = onDataFetchedListener;
        this.currentSrtmId = srtmId;
        this.urlString = urlString;
    }

    @Override
    public Object call() {
        // Both branches return currentSrtmId, and its failed flag is how the listener learns the
        // outcome.
        if (urlString.startsWith(NASA)){
            return getElevationFileNasa();
        } else{
            return getElevationFile();
        }
    }

    @Override
    public void setDataAfterLoading(Object result) {
        // Calls activity/fragment so it can update UI with data
        listener.setDataInPageWithResult(result);
    }

    private SrtmId getElevationFileNasa(){
        // Example: id N42W007 gives folder Elevations/N42 and final name N42W007.SRTMGL1.hgt.zip.
        // The id must have at least three characters, or substring throws.
        String subFolder = "Elevations/" + currentSrtmId.id.substring(0,3);
        String tempFileName = currentSrtmId.id + ".SRTMGL1.hgt.tmp";
        String srtmZipFileName = currentSrtmId.id + ".SRTMGL1.hgt.zip";
        String fullFileName = AppPreferences.mapsDir() +"/" + subFolder + "/" + srtmZipFileName;
        getAndSaveFile(fullFileName, urlString, subFolder, tempFileName, srtmZipFileName);
        return currentSrtmId;
    }

    private SrtmId getElevationFile(){
        String subFolder = "Elevations/SRTM";
        String tempFileName = currentSrtmId.viewFinderSquare + ".tmp";
        String srtmZipFileName = currentSrtmId.viewFinderSquare+".zip";
        String fullFileName = AppPreferences.mapsDir() +"/" + subFolder + "/" + srtmZipFileName;
        getAndSaveFile(fullFileName, urlString, subFolder, tempFileName, srtmZipFileName);
        return currentSrtmId;
    }

    private void getAndSaveFile(String fullFileName, String urlString, String subFolder, String tempFileName, String srtmZipFileName) {
        File file;
        File tempFile = null;
        Uri tempFileUri = null;

        file = new File(fullFileName);
        // If the final file already exists, the tile counts as present: nothing is fetched and
        // failed stays false.
        if (!file.exists()) {
            InputStream in;
            boolean fileReceivedOK = false;
            try {
                // This is a process-wide cookie manager that accepts all cookies, so cookies set
                // on one hop of getResource's redirect chain are sent on the later hops.
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

                byte[] buf = new byte[1024];
                int bufferLength;
                in = getResource(urlString, username, password);

                if (in != null) {
                    try {
                        // The plain-file path is used without storage-access mode or without a
                        // tree URI. Here the temporary file sits at the top of the maps directory
                        // and is moved into the subfolder by renameTo afterwards.
                        if (!MainActivity.useSAF || AppPreferences.mapsDirUri() == null) {
                            File folder = new File(AppPreferences.mapsDir() + "/" + subFolder);
                            folder.mkdir();
                            tempFile = new File(AppPreferences.mapsDir() + "/" + tempFileName);
                            if (tempFile.exists()) tempFile.delete();
                            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                                while ((bufferLength = in.read(buf)) > 0) {
                                    out.write(buf, 0, bufferLength);
                                }
                            }
                        } else {
                            UriRoutines.createFolder(AppPreferences.mapsDirUri(), subFolder);
                            Uri existingTempUri = UriRoutines.findFile(AppPreferences.mapsDirUri(), subFolder + "/" + tempFileName);
                            // The temporary document is opened below in append mode ("wa"), so a
                            // leftover from an earlier attempt is deleted first; otherwise the new
                            // bytes would follow the old ones.
                            if (existingTempUri != null) UriRoutines.deleteDocument(existingTempUri);
                            tempFileUri = UriRoutines.createFile(AppPreferences.mapsDirUri(), subFolder, tempFileName);
                            double totalBytes = 0;
                            try (OutputStream out = BaseApplication.getAppContext().getContentResolver().openOutputStream(tempFileUri, "wa")) {
                                while ((bufferLength = in.read(buf)) > 0) {
                                    out.write(buf, 0, bufferLength);
                                    totalBytes = totalBytes + bufferLength;
                                }
                            }
                        }
                    } finally {
                        // This is set in finally, yet an exception while copying still skips the
                        // rename: it propagates to the outer catch, which marks the tile failed
                        // and returns.
                        fileReceivedOK = true;
                        in.close();
                    }
                }
            } catch (Exception e) {
                currentSrtmId.failed = true;
                return;
            }
            // Only a fully copied stream gets the final name, so the existence check above does
            // not find a partial archive written here.
            if(fileReceivedOK){
                if (MainActivity.useSAF && AppPreferences.mapsDirUri() != null) {
                    if (UriRoutines.renameDocument(tempFileUri, srtmZipFileName) == null) currentSrtmId.failed = true;
                } else{
                    File destF = new File(AppPreferences.mapsDir() +"/" + subFolder + "/" + srtmZipFileName);
                    if (!tempFile.renameTo(destF)) currentSrtmId.failed = true;
                }
            }
        }
    }


    /**
     * Returns the Content-Length, or -1 when the URL is malformed, the connection cannot be opened
     * or the status is not 200. Content-Length is itself -1 when the server sends none.
     */
    public static int getFileSize(String urlString)  {
        URL url = null;
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            return -1;
        }
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            return -1;
        }
        int responseCode = 0;
        try {
            responseCode = urlConnection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
            urlConnection.disconnect();
            return -1;
        }
        try {
            urlConnection.connect();
        } catch (IOException e) {
            return -1;
        }
        int contentLength = urlConnection.getContentLength();
        urlConnection.disconnect();
        return contentLength;
    }

    /**
     * Follows up to ten redirects by hand, with automatic following turned off, so each hop's URL
     * is checked against URS before its request is sent. 301, 302 and 303 move to the Location
     * header, 200 returns the body stream for the caller to close, and any other status throws.
     * Example: data host 302 to URS, URS 302 back, data host 200 uses three of the ten attempts.
     */
    public static InputStream getResource(String urlString, final String username, final String password) throws Exception {
        String location = urlString;
        for (int redirect = 0; redirect < 10; redirect++) {
            URL url = new URL(location);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setDoInput(true);

            if (location.startsWith(URS)) {
                // This replaces the process-wide default authenticator, which HttpURLConnection
                // consults when a server answers with an authentication challenge.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(username, password.toCharArray());
                    }
                });
            }
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                return conn.getInputStream();
            }
            String redirectLocation = conn.getHeaderField("Location");
            conn.disconnect();
            if (status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER) {
                location = redirectLocation;
            } else {
                throw new Exception("Invalid response from server - status " + status);
            }
        }
        throw new Exception("Redirection limit exceeded");
    }

}
