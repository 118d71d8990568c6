/*
 * Keeps settings, point card data and RSA key material in a record store whose records sit at
 * fixed ids, each mirrored in a field. open() either loads the existing store, validating and
 * defaulting each record, or builds a fresh one, and then attaches a TemplateStore to the
 * directory. Setters change a field and write its record straight away. Key bytes read from the
 * store become keys only through unlock() when a password hash exists, or through restoreKeys()
 * otherwise, because setPassword stores them XOR-masked with a password-derived key. Server hosts
 * come from two defaults ordered by the point card id and advance through rotateHost.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ConfigStore {
    /**
     * Empty by default; loadStore replaces them only with values that parse and pass its range
     * checks.
     */
    public String pointCardId = "", pointCardPhone = "";
    public String pointCard = "";
    /**
     * Stay null after loading until unlock or restoreKeys builds them from the key byte arrays.
     */
    public RsaKeyPair privateKey = null, publicKey = null;
    /**
     * Key records as read from the store, masked with the password-derived key when passwordHash
     * is set; restoreKeys clears them after use.
     */
    private byte[] privateKeyBytes = null, publicKeyBytes = null;
    private byte[] passwordHash = null;
    public ProductDirectory configDir;
    public int maxRequests = 10;
    /**
     * A taxRate of -1 means no rate has been set; see hasTaxRate.
     */
    public int attempts = 3, timeout = 100, taxRate = -1;
    public static final String defaultHosts[] = {"dealer.payments.example:8081","backup.payments.example:8081"};
    /**
     * Built lazily by getCurrentHost, or replaced by setHosts.
     */
    public String hosts[] = null;
    public int hostGroup = 0;
    /**
     * Counts rotateHost calls since the last reset and drives the fall-back to the default host
     * order.
     */
    public int rotationCount = 0;
    public int hostIndex = 0;
    public String supportPhone = "+70000000000";
    public String installId = "";
    public TemplateStore templates = null;
    private RecordStore recordStore = null;

    /**
     * A missing store is not an error here: the not-found exception from loadStore leads to a
     * fresh instance that creates the store. Other record store failures reach the caller.
     */
    public static ConfigStore open() throws RecordStoreException
    {
        ConfigStore config = null;
        try{
            config = new ConfigStore();
            config.loadStore();
        }   catch(RecordStoreNotFoundException e) {
            (config = new ConfigStore()).createStore();
        }
        // Runs on both paths and uses configDir, which loadStore sets from the root directory
        // record and createStore sets to the default directory.
        config.initState();
        return config;
    }

    private void initState() throws RecordStoreException {
        templates = new TemplateStore();
        configDir.templates = templates;
    }

    /**
     * Each field is assigned before its record is written, so a failed write leaves the field
     * changed and the record old. Values are stored as the raw bytes of the string, the form
     * loadStore parses back.
     */
    public final void setPointCardData(String id, String phone)
            throws UnexpectedFailureException {
        try {
            pointCardId = id;
            writeString(ID_POINT_CARD_ID, id);
            pointCardPhone = phone;
            writeString(ID_POINT_CARD_PHONE, phone);
        } catch (RecordStoreException e) {
            throw new UnexpectedFailureException("setPointCard", e);
        }
    }

    /**
     * Stored with writeUTF, so loadStore reads it back with readUTF rather than the raw-string
     * form used by the id and phone records.
     */
    public final void setPointCard(String pointCard)
            throws UnexpectedFailureException {
        try {
            this.pointCard = pointCard;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);
            daos.writeUTF(pointCard);
            daos.close();
            byte[] bb = baos.toByteArray();
            recordStore.setRecord(ID_POINT_CARD_DATA, bb, 0, bb.length);
        } catch (Exception e) {
            throw new UnexpectedFailureException("setPointCard", e);
        }
    }

    public final boolean hasPrivateKey()
    {
        return privateKey != null;
    }

    public final boolean hasPasswordHash()
    {
        return passwordHash != null;
    }

    public final boolean hasPublicKeyBytes()
    {
        return publicKeyBytes != null;
    }

    /**
     * Used when no password is set, so the stored bytes are the plain key encodings. The arrays
     * are cleared afterwards, so a second call changes nothing.
     */
    public final void restoreKeys() throws Exception
    {
        if(privateKeyBytes != null)
            privateKey = RsaKeyPair.fromPrivateBytes(privateKeyBytes, 0);
        if(publicKeyBytes != null)
            publicKey = RsaKeyPair.fromPublicBytes(publicKeyBytes, 0);
        privateKeyBytes = null;
        publicKeyBytes = null;
    }

    /**
     * Only compares hashes; key material is left untouched.
     */
    public final boolean checkPassword(String password)
    {
        byte checkHash[] = PasswordHasher.hashPassword(password);
        return arraysEqual(passwordHash, checkHash);
    }
    
    /**
     * A wrong password returns false before any key bytes change. XOR with the same derived key
     * undoes the mask applied in setPassword. restoreKeys then builds both keys and drops the byte
     * arrays, so this works once after a load.
     */
    public final boolean unlock(String password) throws Exception {
        byte checkHash[] = PasswordHasher.hashPassword(password);
        if(!arraysEqual(passwordHash, checkHash))
            return false;
        byte derived[] = PasswordHasher.deriveKey(password);
        xorInPlace(privateKeyBytes, derived);
        xorInPlace(publicKeyBytes, derived);
        restoreKeys();
        return true;
    }

    /**
     * Needs both keys in memory. With an empty or null password, the plain encodings are stored
     * and the hash record is emptied; otherwise both encodings are XOR-masked with the derived key
     * and the hash is stored. The masked bytes stay in the byte fields, the same state loadStore
     * leaves, so unlock can reverse them.
     */
    public final void setPassword(String password) throws UnexpectedFailureException 
    {
        try {
            privateKeyBytes = privateKey.toPrivateBytes();
            publicKeyBytes = publicKey.toPublicBytes();
            if(password == null || password.length() == 0) {
                recordStore.setRecord(ID_PASSWORD_HASH, NO_DATA, 0, 0);
                passwordHash = null;
            }
            else {
                byte derived[] = PasswordHasher.deriveKey(password);
                xorInPlace(privateKeyBytes, derived);
                xorInPlace(publicKeyBytes, derived);
                byte passHash[] = PasswordHasher.hashPassword(password);
                recordStore.setRecord(ID_PASSWORD_HASH, passHash, 0, passHash.length);
                passwordHash = passHash;
            }
            recordStore.setRecord(ID_PRIVATE_KEY, privateKeyBytes, 0, privateKeyBytes.length);
            recordStore.setRecord(ID_PUBLIC_KEY, publicKeyBytes, 0, publicKeyBytes.length);
        }   catch(Exception e) {
            throw new UnexpectedFailureException("setPassword", e);
        }
    }

    /**
     * b2 repeats cyclically: with a 4-byte b2, b1[5] is XORed with b2[1]. b2 must be non-empty,
     * since i % 0 throws. Applying it twice with the same b2 restores b1.
     */
    private static void xorInPlace(byte b1[], byte b2[])
    {
        for(int i = 0; i < b1.length; i++)
            b1[i] ^= b2[i % b2.length];
    }

    /**
     * Different lengths are unequal; otherwise the comparison stops at the first differing byte.
     */
    private static boolean arraysEqual(byte b1[], byte b2[])
    {
        if(b1.length != b2.length)
            return false;
        for(int i = 0; i < b1.length; i++)
            if(b1[i] != b2[i])
                return false;
        return true;
    }
    
    /**
     * A null key empties the record. Encoding errors are rethrown as RecordStoreException, and the
     * field changes only after the write succeeds.
     */
    public final void setPrivateKey(RsaKeyPair key) throws RecordStoreException {
        if(key == null) {
            recordStore.setRecord(ID_PRIVATE_KEY, NO_DATA, 0, 0);
        } else {
            byte[] bytes;
            try {
                bytes = key.toPrivateBytes();
                recordStore.setRecord(ID_PRIVATE_KEY, bytes, 0, bytes.length);
            } catch (Exception e) {
                throw new RecordStoreException(e.toString());
            }
        }
        privateKey = key;
    }

    /**
     * Same pattern as setPrivateKey, but stores only the 64-byte modulus encoding.
     */
    public final void setPublicKey(RsaKeyPair key) throws RecordStoreException {
        if(key == null) {
            recordStore.setRecord(ID_PUBLIC_KEY, NO_DATA, 0, 0);
        } else {
            byte[] bytes;
            try {
                bytes = key.toPublicBytes();
                recordStore.setRecord(ID_PUBLIC_KEY, bytes, 0, bytes.length);
            } catch (Exception e) {
                throw new RecordStoreException(e.toString());
            }
        }
        publicKey = key;
    }

    /**
     * Empties the password, key, options, directory and point card data records plus record 9. The
     * point card id, phone and install id records stay as they are, and in-memory fields are not
     * reset.
     */
    public final void clearRecords()
            throws RecordStoreException {
        recordStore.setRecord(ID_PASSWORD_HASH, NO_DATA, 0, 0);
        recordStore.setRecord(ID_PRIVATE_KEY, NO_DATA, 0, 0);
        recordStore.setRecord(ID_PUBLIC_KEY, NO_DATA, 0, 0);
        recordStore.setRecord(ID_OPTIONS, NO_DATA, 0, 0);
        recordStore.setRecord(ID_ROOT_DIR, NO_DATA, 0, 0);
        recordStore.setRecord(ID_POINT_CARD_DATA, NO_DATA, 0, 0);
        recordStore.setRecord(9, NO_DATA, 0, 0);
    }

    /**
     * Copies a set tax rate into the directory before serializing it, so the stored directory
     * carries the current rate.
     */
    public final void saveDir() throws UnexpectedFailureException {
        try {
            if(hasTaxRate())
                configDir.setTaxRate(getTaxRate());
            byte[] bytes = configDir.toBytes();
            recordStore.setRecord(ID_ROOT_DIR, bytes, 0, bytes.length);
        } catch (Exception e) {
            throw new UnexpectedFailureException("saveDir", e);
        }
    }
    
    /**
     * taxRate starts at -1, so this is false until a rate of zero or more is set.
     */
    public final boolean hasTaxRate()
    {
        return taxRate >= 0;
    }

    public final int getTaxRate()
    {
        // An unset rate reads as 0.
        return taxRate >= 0 ? taxRate : 0;
    }

    /**
     * The field order attempts, timeout, maxRequests, taxRate must match loadOptions.
     */
    private void saveOptions() throws UnexpectedFailureException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);
            daos.writeInt(attempts);
            daos.writeInt(timeout);
            daos.writeInt(maxRequests);
            daos.writeInt(taxRate);
            daos.close();
            byte[] bb = baos.toByteArray();
            recordStore.setRecord(ID_OPTIONS, bb, 0, bb.length);
        } catch (Exception e) {
            throw new UnexpectedFailureException("saveOptions", e);
        }
    }

    /**
     * A record holding only attempts still loads: timeout and maxRequests keep the defaults set
     * here, the EOF ends reading, and taxRate keeps its current value. The same catch covers a
     * record that stops after timeout or after maxRequests.
     */
    private void loadOptions(byte[] bb) throws Exception {
        DataInputStream dais = new DataInputStream(new ByteArrayInputStream(bb));
        attempts = dais.readInt();
        timeout = 100;
        maxRequests = 10;
        try{
            timeout = dais.readInt();
            maxRequests = dais.readInt();
            taxRate = dais.readInt();
        }   catch(EOFException ignored) { }
    }

    /**
     * Parameters come in the order timeout, then attempts, the reverse of the method name. Nothing
     * is written when both values already match.
     */
    public final void setAttemptsAndTimeout(int timeout, int attempts) 
            throws UnexpectedFailureException {
        if (this.attempts == attempts && this.timeout == timeout)
            return;
        this.attempts = attempts;
        this.timeout = timeout;
        saveOptions();
    }
    
    /**
     * Saves the options and then the directory, which picks up the new rate through saveDir.
     */
    public final void setTaxRate(int taxRate)
            throws UnexpectedFailureException {
        if(this.taxRate == taxRate)
            return ;
        this.taxRate = taxRate;
        saveOptions();
        saveDir();
    }
    
    public final void setMaxRequests(int maxRequests)
            throws UnexpectedFailureException {
        if (this.maxRequests == maxRequests)
            return;
        this.maxRequests = maxRequests;
        saveOptions();
    }

    /**
     * Orders the two defaults by point card id parity. An even id, or one that does not parse
     * (such as the empty default), keeps the default order; an id of 7 puts the second default
     * first. The index restarts at 0.
     */
    private void resetHosts()
    {
        hosts = new String[2];
        boolean b = true;
        try{
            b = Integer.parseInt(pointCardId) % 2 == 0;
        }   catch(Exception ignored) {
        }
        if(b) {
            hosts[0] = defaultHosts[0];
            hosts[1] = defaultHosts[1];
        }
        else {
            hosts[0] = defaultHosts[1];
            hosts[1] = defaultHosts[0];
        }
        hostIndex = 0;
    }

    /**
     * When reset is true, only the counter is zeroed and the current host stays. Otherwise the
     * index advances and wraps. With two hosts the counter reaches 5 after five calls, and the
     * sixth call sees 5 > 4 and rebuilds the default list instead of advancing, dropping any list
     * set by setHosts.
     */
    public final void rotateHost(boolean reset)
    {
        if(reset) {
            rotationCount = 0;
            return;
        }
        if(rotationCount > hosts.length*2) {
            rotationCount = 0;
            resetHosts();
            return;
        }
        rotationCount++;
        if(++hostIndex >= hosts.length)
            hostIndex = 0;
    }

    /**
     * Keeps a reference to the given array and restarts at its first entry; rotationCount is left
     * as it is.
     */
    public final void setHosts(int group, String hosts[])
    {
        hostIndex = 0;
        hostGroup = group;
        this.hosts = hosts;
    }

    public final String getCurrentHost()
    {
        // The default list is built on first use.
        if(hosts == null)
            resetHosts();
        return hosts[hostIndex];
    }

    /**
     * Null or empty strings become zero-length records, which MIDP getRecord returns as null;
     * loadStore treats null as not set. Other strings use the platform default encoding.
     */
    private void writeString(int id, String s) throws RecordStoreException {
        if(s == null || s.length() == 0) {
            recordStore.setRecord(id, NO_DATA, 0, 0);
        } else {
            byte[] b = s.getBytes();
            recordStore.setRecord(id, b, 0, b.length);
        }
    }
    
    /**
     * A missing store is ignored, so createStore always starts from an empty state.
     */
    private static void deleteStore() throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore(STORAGE_NAME);
        } catch (RecordStoreNotFoundException ignor) {
        } 
    }
    
    /**
     * A new store assigns record ids in insertion order, so the version byte gets id 1 and the
     * empty placeholders take ids 2 to ID_COUNT, letting setRecord address every fixed id. On
     * failure the half-built store is closed and deleted before the exception is rethrown.
     */
    private void createStore() throws RecordStoreException {
        deleteStore();
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(STORAGE_NAME, true, RecordStore.AUTHMODE_PRIVATE, false);
            byte vb[] = new byte[1];
            vb[0] = STORAGE_VERSION;
            recordStore.addRecord(vb, 0, vb.length);
            for (int ai = 2; ai <= ID_COUNT; ai++)
                recordStore.addRecord(null, 0, 0);
            // A fresh store gets a new install id taken from the current time.
            installId = Long.toString(System.currentTimeMillis());
            writeString(ID_INSTALL_ID, installId);
            configDir = ProductDirectory.createDefault();
        } catch (RecordStoreException e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
                try {
                    RecordStore.deleteRecordStore(STORAGE_NAME);
                } catch (Exception ignored) {
                }
                recordStore = null;
            }
            throw e;
        }
    } 

    /**
     * Reads every record into its field and skips records that fail to parse, except the version
     * record. Not-found is rethrown unchanged so open can create the store; any other failure
     * closes the store and is wrapped in a RecordStoreException.
     */
    private void loadStore() throws RecordStoreException {
        int lastRec = -1;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(STORAGE_NAME, false);
            // Enumeration order is not guaranteed, so lastRec tracks the highest id seen.
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            for (int recId = -1; recordEnum.hasNextElement();) {
                try {
                    byte rb[];
                    recId = recordEnum.nextRecordId();
                    if(lastRec < recId)
                        lastRec = recId;
                    rb = recordStore.getRecord(recId);
                    switch(recId)
                    {
                    case ID_STORAGE_VERSION: {
                        // A stored version above STORAGE_VERSION is rejected; equal or lower
                        // versions load.
                        if(rb != null && rb.length == 1) {
                            if(STORAGE_VERSION < rb[0])
                                throw new RecordStoreException("Bad config version: "+rb[0]+"!");
                        }
                        else
                            throw new RecordStoreException("Data failed(version)");
                        break;
                    }
                    case ID_PASSWORD_HASH: {
                        passwordHash = rb;
                        break;
                    }
                    // A directory that fails to parse is replaced by the default one rather than
                    // stopping the load.
                    case ID_ROOT_DIR: {
                        configDir = new ProductDirectory();
                        try{
                            configDir.loadFromBytes(rb);
                        }   catch(Exception e) {
                            configDir = ProductDirectory.createDefault();
                        }
                        break;
                    }
                    case ID_PRIVATE_KEY: {
                        privateKeyBytes = rb;
                        break;
                    }
                    case ID_PUBLIC_KEY: {
                        publicKeyBytes = rb;
                        break;
                    }
                    case ID_OPTIONS: {
                        // Empty records come back as null and keep the field defaults.
                        if(rb != null)
                            loadOptions(rb);
                        break;
                    }
                    case ID_POINT_CARD_DATA: {
                        if(rb != null) {
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rb));
                            pointCard = dis.readUTF();
                        }
                        break;
                    }
                    case ID_POINT_CARD_PHONE: {
                        if(rb != null) {
                            String s = new String(rb);
                            long l = Long.parseLong(s);
                            // The phone must parse as a long strictly between the two bounds;
                            // otherwise the NumberFormatException is caught below and
                            // pointCardPhone stays empty.
                            if(l <= 22100000000L || l >= 29999999999L)
                                throw new NumberFormatException();
                            pointCardPhone = s;
                        }
                        break;
                    }
                    case ID_POINT_CARD_ID: {
                        if(rb != null) {
                            String s = new String(rb);
                            int i = Integer.parseInt(s);
                            // Only a positive integer is accepted as the id.
                            if(i <= 0)
                                throw new NumberFormatException();
                            pointCardId = s;
                        }
                        break;
                    }
                    case ID_INSTALL_ID: {
                        if(rb != null) {
                            installId = new String(rb);
                        }
                        break;
                    }
                    default:
                        break;
                    }
                } catch (Exception e) {
                    // a newer or unreadable storage version stops the load
                    if(recId == ID_STORAGE_VERSION)
                        throw e;
                    // Failures in other records are printed and skipped, leaving that field at its
                    // default.
                    e.printStackTrace();
                }
            }
            recordEnum.destroy();
            // A store with fewer records gets empty ones appended up to ID_COUNT, so later
            // setRecord calls on the highest ids find a record; a highest id of 9, for example,
            // adds two records.
            if(lastRec >= 0) {
                for(int i = lastRec + 1; i <= ID_COUNT; i++) {
                    recordStore.addRecord(null,0,0);
                }
            }
            // Applies the loaded tax rate to the loaded directory, as saveDir does before writing.
            if(hasTaxRate())
                configDir.setTaxRate(getTaxRate());
        } catch (RecordStoreNotFoundException notFound) {
            throw notFound;
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                        recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
                recordStore = null;
            }
            throw new RecordStoreException("Невозможно загрузить конфигурацию: " + e);
        }
        if(pointCardId == null || pointCardPhone == null)
            privateKeyBytes = null; 
        // Public key bytes are dropped whenever private key bytes are absent, so a public key is
        // never restored without a private one.
        if (privateKeyBytes == null)
            publicKeyBytes = null;
        // Out-of-range options fall back to defaults: attempts must be 1 to 99, timeout 5 to 999,
        // and a tax rate above 1000000 becomes 0.
        if (attempts < 1 || attempts > 99)
            attempts = 3;
        if (timeout < 5 || timeout > 999)
            timeout = 100;
        if(taxRate > 1000000)
            taxRate = 0;
        // A missing or empty install id is generated from the current time and written back.
        if(installId == null || installId.length() == 0) {
            installId = Long.toString(System.currentTimeMillis());
            writeString(ID_INSTALL_ID, installId);
        }
    } 
    
    // An empty record; the emulator's setRecord copies the data even when it is zero bytes long.
    private static final byte[] NO_DATA = new byte[0];

    private static final String STORAGE_NAME = "mrma.config";
    
    /**
     * loadStore refuses stores whose version byte is higher than this.
     */
    private static final int STORAGE_VERSION = 1;

    /**
     * Fixed record ids; createStore and loadStore make sure records 1 to ID_COUNT exist.
     */
    private static final int ID_STORAGE_VERSION = 1;
    private static final int ID_POINT_CARD_DATA = 10;
    private static final int ID_POINT_CARD_ID = 2;
    private static final int ID_POINT_CARD_PHONE = 3;
    private static final int ID_PRIVATE_KEY = 4;
    private static final int ID_PUBLIC_KEY = 5;
    private static final int ID_ROOT_DIR = 6;
    private static final int ID_OPTIONS = 7;
    private static final int ID_PASSWORD_HASH = 8;
    private static final int ID_INSTALL_ID = 11;
    /**
     * Equal to the highest record id in use.
     */
    private static final int ID_COUNT = 11;
}
