package com.zaldaria;

import com.zaldaria.net.HttpClient;
import com.zaldaria.net.NetworkFactory;
import com.zaldaria.ui.KeyCodes;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class LocalDataStore {
	
    public static final LocalDataStore INSTANCE = new LocalDataStore();
    
    public String mobileNumber = "";
    public String serverHost = "app-server.example:8080";
    /**
     * This copies HttpClient's mode when the class is initialised. Later changes to either field
     * are not shared.
     */
    public int connectionMode = HttpClient.connectionMode;
    public boolean agreementAccepted = false;
    
    /**
     * These are static and shared by every instance. loadConfig overwrites them and also copies
     * them into KeyCodes.
     */
    public static int selectKey = -21;
    public static int backKey = -22;
    
    public String lastSyncId = "0";
    public Vector items;

    public Vector linkItems = new Vector();
    public Vector linkIcons = new Vector();
    public Vector linkUrls = new Vector();
    public Vector linkTypes = new Vector();

    public String accountToken;
    public String serverKey;
    public String adUrl = null;
    public String adType = null;

    /**
     * Reads the comma separated settings from record 1 of "config.db":
     * server key, select key, back key, connection mode,
     * account token, last sync id, agreement accepted flag.
     */
    public final void loadConfig() {
        RecordStore localStore = null;
        try {
            String cacheId = "config.db";

            localStore = RecordStore.openRecordStore(cacheId, true);
            // A store with no records is new, so every field keeps its default.
            if (localStore.getNumRecords() == 0) {
                return;
            }

            byte[] records = localStore.getRecord(1);
            String settings = new String(records, "UTF-8");
            // Fields are matched by position only, so no stored value may contain a comma.
            Vector settingsList = NetworkFactory.split(settings, ",");

            if (settingsList.size() > 0) {
                String key = (String) settingsList.elementAt(0);
                // Keys of five characters or fewer are ignored, and the previous serverKey stays
                // in place.
                if (key != null && key.length() > 5) {
                    serverKey = key;
                }
            }

            if (settingsList.size() > 1) {
                String primary = (String) settingsList.elementAt(1);
                if (primary != null && primary.length() > 0) {
                    selectKey = Integer.parseInt(primary);
                }
                // KeyCodes is updated even when the entry is empty, so it always receives the
                // current static value.
                KeyCodes.selectKey = selectKey;
            }

            if (settingsList.size() > 2) {
                String secondary = (String) settingsList.elementAt(2);
                if (secondary != null && secondary.length() > 0) {
                    backKey = Integer.parseInt(secondary);
                }
                KeyCodes.backKey = backKey;
            }

            if (settingsList.size() > 3) {
                String mode = (String) settingsList.elementAt(3);
                if (mode != null) {
                    // An empty or non-numeric entry throws here. The catch then skips every later
                    // field, which keep their current values.
                    connectionMode = Integer.parseInt(mode);
                }
            }

            if (settingsList.size() > 4) {
                String account = (String) settingsList.elementAt(4);
                if (account != null) {
                    accountToken = account;
                }
            }

            if (settingsList.size() > 5) {
                String sync = (String) settingsList.elementAt(5);
                if (sync != null) {
                    lastSyncId = sync;
                }
            }

            if (settingsList.size() > 6) {
                String on = (String) settingsList.elementAt(6);
                // Any value other than exactly "true" clears the flag.
                if ("true".equals(on)) {
                    agreementAccepted = true;
                } else {
                    agreementAccepted = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localStore != null) {
                try {
                    localStore.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Writes the settings back to record 1 of "config.db" in the order read by loadConfig. */
    public final void saveConfig() {
        RecordStore localStore = null;
        try {
            String cacheId = "config.db";
            localStore = RecordStore.openRecordStore(cacheId, true);

            StringBuffer settings = new StringBuffer();
            // The order must stay in step with the indexes read in loadConfig. Reordering these
            // lines shifts every field on the next load.
            settings.append(serverKey).append(",");
            settings.append(selectKey).append(",");
            settings.append(backKey).append(",");
            settings.append(connectionMode).append(",");
            settings.append(accountToken).append(",");
            settings.append(lastSyncId).append(",");
            // The boolean is written as "true" or "false", which is the form loadConfig tests for.
            settings.append(agreementAccepted);

            byte[] records = settings.toString().getBytes("UTF-8");

            // Record 1 is overwritten once it exists, so the store always holds exactly one
            // settings record.
            if (localStore.getNumRecords() > 0) {
                localStore.setRecord(1, records, 0, records.length);
            } else {
                localStore.addRecord(records, 0, records.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localStore != null) {
                try {
                    localStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Fills the image, image title and ad stores with their initial records. */
    public final void initImageStores() {
        RecordStore localStore = null;

        String cacheId = "mainImages.db";
        try {
            localStore = RecordStore.openRecordStore(cacheId, true);

            // Six empty records take IDs 1 to 6 only when the store starts empty, because
            // addRecord always appends. Empty records read back as null, which getImages and
            // getImageTitles treat as unset slots.
            for (int i = 0; i < 6; i++) {
                localStore.addRecord(null, 0, 0);
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (localStore != null) {
                try {
                    localStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }

        RecordStore titleStore = null;
        cacheId = "mainImagetitles.db";
        try {
            titleStore = RecordStore.openRecordStore(cacheId, true);

            // Titles are stored in the same slot order as the six empty image records, so title i
            // + 1 goes with image i + 1.
            titleStore.addRecord("identify.png".getBytes(), 0, "identify.png".getBytes().length);
            titleStore.addRecord("same_name.png".getBytes(), 0, "same_name.png".getBytes().length);
            titleStore.addRecord("car.png".getBytes(), 0, "car.png".getBytes().length);
            titleStore.addRecord("114.png".getBytes(), 0, "114.png".getBytes().length);
            titleStore.addRecord("life.png".getBytes(), 0, "life.png".getBytes().length);
            titleStore.addRecord("driver_license.png".getBytes(), 0, "driver_license.png".getBytes().length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (titleStore != null) {
                try {
                    titleStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }

        RecordStore adStore = null;
        cacheId = "mainadimagename.db";
        try {
            // record 1 holds the ad image name, record 2 its bytes
            adStore = RecordStore.openRecordStore(cacheId, true);
            String adFile = "ad.png";
            adStore.addRecord(adFile.getBytes(), 0, adFile.getBytes().length);
            InputStream stream = getClass().getResourceAsStream("/ad.png");
            byte image[] = new byte[10000];
            int length = 0;
            int count;
            // The loop ends at end of stream or once the 10000 byte buffer is full, since a read
            // asked for zero bytes returns 0, so at most 10000 bytes of the image are stored.
            while ((count = stream.read(image, length, image.length - length)) > 0) {
                length += count;
            }
            stream.close();
            adStore.addRecord(image, 0, length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (adStore != null) {
                try {
                    adStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }

    }

    public static String getAdImageName() {
        RecordStore localStore = null;
        String cacheId = "mainadimagename.db";
        try {
            localStore = RecordStore.openRecordStore(cacheId, true);
            byte datas[] = localStore.getRecord(1);
            if (datas == null) {
                return null;
            }
            // The name is decoded with the platform default charset, which matches the getBytes()
            // calls that write it.
            return new String(datas);
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (localStore != null) {
                try {
                    localStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public static byte[] getAdImageData() {
        RecordStore localStore = null;
        String cacheId = "mainadimagename.db";
        try {
            localStore = RecordStore.openRecordStore(cacheId, true);
            byte datas[] = localStore.getRecord(2);
            if (datas == null) {
                return null;
            }
            return datas;
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (localStore != null) {
                try {
                    localStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public static void saveAdImage(String names, byte[] datas) {
        RecordStore localStore = null;
        String cacheId = "mainadimagename.db";
        try {
            localStore = RecordStore.openRecordStore(cacheId, true);
            // setRecord needs records 1 and 2 to exist already. Before initImageStores has run,
            // the call throws, the error is printed, and nothing is saved.
            localStore.setRecord(1, names.getBytes(), 0, names.getBytes().length);
            localStore.setRecord(2, datas, 0, datas.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localStore != null) {
                try {
                    localStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    public static String[] getImageTitles(int numbers) {
        RecordStore localStore = null;
        String cacheId = "mainImagetitles.db";
        // Returns null if the store cannot be read, so callers must check for that as well as for
        // null entries.
        String nameCaches[] = new String[numbers];
        try {
            localStore = RecordStore.openRecordStore(cacheId, true);
            for (int i = 0; i < numbers; i++) {
                // Slots past the last record stay null rather than throwing, so callers may ask
                // for more titles than are stored.
                if ((i + 1) <= localStore.getNumRecords()) {
                    byte datas[] = localStore.getRecord(i + 1);
                    if (datas == null) {
                        nameCaches[i] = null;
                    } else {
                        nameCaches[i] = new String(datas);
                    }
                } else {
                    nameCaches[i] = null;
                }
            }
            return nameCaches;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localStore != null) {
                try {
                    localStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /** Each entry of sorts is a zero based slot index, also used as key into table. */
    public static void saveImageTitles(Hashtable table, Vector sorts) {
        RecordStore localStore = null;
        String cacheId = "mainImagetitles.db";
        try {
            localStore = RecordStore.openRecordStore(cacheId, true);
            for (int i = 0; i < sorts.size(); i++) {
                int order = Integer.parseInt((String) sorts.elementAt(i));
                // The key is the same string as the slot index, and its value must be a String or
                // the cast throws.
                byte datas[] = ((String) table.get((String) sorts.elementAt(i))).getBytes();
                int numberofids = localStore.getNumRecords();
                // The record count is read again on each pass because addRecord raises it. An
                // appended record takes ID count + 1, so it matches order + 1 only when slots are
                // filled in sequence. For example, with 6 records, order 6 becomes ID 7, and order
                // 9 also becomes ID 7.
                if ((order + 1) > numberofids) {
                    localStore.addRecord(datas, 0, datas.length);
                }else{
                    localStore.setRecord(order + 1, datas, 0, datas.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localStore != null) {
                try {
                    localStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }

    }

    /** Each entry of sorts is a zero based slot index, also used as key into table. */
    public static void saveImages(Hashtable table, Vector sorts) {
        RecordStore localStore = null;
        String cacheId = "mainImages.db";
        try {
            localStore = RecordStore.openRecordStore(cacheId, true);
            for (int i = 0; i < sorts.size(); i++) {
                int order = Integer.parseInt((String) sorts.elementAt(i));
                // Unlike saveImageTitles, the table values here must be byte arrays holding
                // encoded image data.
                byte datas[] = (byte[]) table.get((String) sorts.elementAt(i));
                int numberofids = localStore.getNumRecords();
                if ((order + 1) > numberofids) {
                    localStore.addRecord(datas, 0, datas.length);
                }else{
                    localStore.setRecord(order + 1, datas, 0, datas.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localStore != null) {
                try {
                    localStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    public static Image[] getImages(int number) {
        RecordStore localStore = null;
        String cacheId = "mainImages.db";
        Image imageCaches[] = new Image[number];
        byte image[] = null;
        try {
            localStore = RecordStore.openRecordStore(cacheId, true);
            for (int i = 0; i < number; i++) {
                // An index past the last record throws, and then the whole call returns null
                // instead of a partly filled array.
                image = localStore.getRecord(i + 1);
                if (image != null) {
                    imageCaches[i] = Image.createImage(image, 0, image.length);
                }
            }
            return imageCaches;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localStore != null) {
                try {
                    localStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public final String getServerUrl(){
        String url = "http://" + serverHost + "/httpsrv2.0/";
        return url;
    }
}
