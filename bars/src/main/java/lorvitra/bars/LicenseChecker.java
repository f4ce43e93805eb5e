/*
 * Checks a licence when run and reports the outcome through the exception message. run calls
 * checkLicense, which loads the named resource from the system class path or else from the
 * temporary directory, decodes the bytes after the first 256 with a rolling key, verifies a stored
 * checksum, scans listed directories for file times more than a day ahead, and tests the current
 * time against a 62-day window. getMessage stays empty until run records a failure.
 */
package lorvitra.bars;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;

class LicenseChecker extends IllegalArgumentException implements Runnable {
    private static final int KEY_START = 97;

    private static final int DATA_OFFSET = 256;

    private static final String SEPARATOR = "|";

    /**
     * Starts empty, so isMessageEmpty reports true until run records a failure.
     */
    private String errorMessage = "";

    private String resourceName;

    LicenseChecker(String resourceName, String errorMessage, String explanation) {
        // The explanation becomes the superclass message, which run uses as the prefix of any
        // failure text.
        super(explanation);
        this.resourceName = resourceName;
    }

    /**
     * These overrides print only the current message text, never a stack trace.
     */
    public void printStackTrace() {
        System.out.println(getMessage());
    }

    public void printStackTrace(PrintStream s) {
        s.println(getMessage());
    }

    public void printStackTrace(PrintWriter s) {
        s.println(getMessage());
    }

    boolean isMessageEmpty() {
        return (getMessage().length() == 0);
    }

    public String getMessage() {
        return errorMessage;
    }

    /**
     * A nonzero code gives the explanation followed by "[error: N]", zero clears the message, and
     * any exception while checking, such as a missing field or an unparsable number, leaves the
     * bare explanation.
     */
    public void run() {
        Exception e = null;
        int errorCode = 0;
        try {
            if ((errorCode = checkLicense()) != 0) {
                errorMessage = super.getMessage() + "[error: " + errorCode + "]";
            } else {
                errorMessage = "";
            }
        } catch (Exception exception) {
            errorMessage = super.getMessage();
        }

    }

    private final int checkLicense() {
        StringTokenizer st;
        StringTokenizer st2;
        long lCurDate = new Date().getTime();
        long lDayMS = 86400000L;
        // The class path resource takes precedence; only when it is absent is the same name looked
        // up in java.io.tmpdir.
        InputStream is = ClassLoader.getSystemResourceAsStream(resourceName);
        DataInputStream dis = null;
        if (is == null) {
            String sTmpPath;
            String sSep;
            try {
                sTmpPath = System.getProperty("java.io.tmpdir");
                sSep = System.getProperty("file.separator");
            } catch (Exception e) {
                return 8; // security restrictions
            }
            // Adds a separator only when the directory lacks one, so "/tmp" becomes "/tmp/".
            if (!sTmpPath.endsWith(sSep)) {
                sTmpPath = sTmpPath + sSep;
            }

            String sLicPath = sTmpPath + resourceName;
            try {
                File f = new File(sLicPath);
                is = new FileInputStream(f);
            } catch (FileNotFoundException fnfe) {
                System.out.println("See: http://www.vendor.example/help/error10.html");
                return 10;
            }
        }
        byte[] inData = null;
        try {
            dis = new DataInputStream(is);
            inData = new byte[dis.available()];
            dis.readFully(inData);
            dis.close();
            // Each byte from offset 256 is lowered by its key byte minus 32, wrapping within codes
            // 32 to 125: data 100 with key 40 gives 68-8 = 60, stored as 92; data 35 with key 40
            // gives -5, wrapped to 89, stored as 121.
            int key = KEY_START;

            for (int i = DATA_OFFSET; i < inData.length; ++i) {
                int tmpByte = inData[key] - 32;

                int curByte = inData[i] - 32 - tmpByte;
                if (curByte < 0) {
                    curByte += 94;
                }
                inData[i] = (byte) (curByte + 32);

                // The key index cycles through 97..255, so its 159 bytes repeat across longer
                // data.
                if (++key == DATA_OFFSET) {
                    key = KEY_START;
                }
            }
        } catch (IOException ioe) {
            return 20;
        }
        /*
         * 	The decoded text after the first 256 bytes is a |-separated list
         * 	of fields; the last field is a checksum over the first 256 bytes
         * 	and the text before it.
         */
        String sLicData = new String(inData, DATA_OFFSET, inData.length - DATA_OFFSET);
        // iPrevIdx is where the last field starts, just past the final separator; the checksum
        // covers the decoded text before it, separator included.
        int iPrevIdx = sLicData.lastIndexOf(SEPARATOR) + 1;
        long lPrevFileDate = Long.parseLong(sLicData.substring(iPrevIdx));

        long lChkSum = 0;
        for (int i = 0; i < DATA_OFFSET; ++i) {
            // Weights cycle 1 to 11 by position, so index 12 has weight 2; bytes are signed, so
            // raw values above 127 count negative.
            lChkSum += ((i % 11) + 1) * inData[i];
        }
        // The weight cycle restarts at 1 for the first decoded byte.
        for (int i = 0; i < iPrevIdx; ++i) {
            lChkSum += ((i % 11) + 1) * inData[i + DATA_OFFSET];
        }

        if (lPrevFileDate != lChkSum) {
            return 30;
        }

        // Fields follow in fixed order: a property name whose value is not kept, the property
        // giving the path delimiter, seven properties holding path lists, three message texts, the
        // licence date in milliseconds, then the checksum.
        st = new StringTokenizer(sLicData, SEPARATOR);
        System.getProperty(st.nextToken());
        String sDelim = System.getProperty(st.nextToken());
        String[] sLibDirs = new String[7];
        // Each directory on the seven path lists has at most its first 100 entries checked; any
        // modified more than a day after now fails with 40.
        for (int i = 0; i < 7; ++i) {
            sLibDirs[i] = System.getProperty(st.nextToken());
            if (sLibDirs[i] != null) {
                st2 = new StringTokenizer(sLibDirs[i], sDelim);
                while (st2.hasMoreTokens()) {
                    String sPath = st2.nextToken();
                    File pathObj = new File(sPath);
                    if (pathObj.isDirectory()) {
                        File[] fileList = pathObj.listFiles();
                        int iCount = fileList.length;
                        if (iCount > 100) {
                            iCount = 100;
                        }
                        for (int nFile = 0; nFile < iCount; ++nFile) {
                            if (fileList[nFile].lastModified() > lCurDate + lDayMS) {
                                return 40;
                            }
                        }
                    }
                }
            }
        }

        String sLicWarn = st.nextToken();
        String sLicWarn2 = st.nextToken();
        String sLicWarn3 = st.nextToken();
        long lLicDate = Long.parseLong(st.nextToken());
        // lLicDate now holds the expiry, 62 days after the licence date.
        lLicDate += 62L * lDayMS; // 62 days of validity

        // Accepted from one day before the licence date through expiry: with the licence date at
        // day 0, days -1 to 62 pass.
        Date dtExpiry = new Date(lLicDate);
        // allow one day of leeway before the licence date
        if ((lCurDate < (lLicDate - 62L * lDayMS - lDayMS)) || (lCurDate > lLicDate)) {
            return 50;
        }
        // On success the first and third texts are printed, then the second followed by the expiry
        // date.
        System.out.println(sLicWarn + sLicWarn3);
        System.out.println(sLicWarn2 + dtExpiry);
        return 0;
    }

}
