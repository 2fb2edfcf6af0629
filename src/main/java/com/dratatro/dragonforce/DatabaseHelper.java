/*
 * Opens SQLCipher databases whose passphrases are stored in the "dfconfig" SharedPreferences,
 * encrypted with an RSA key pair kept in the Android keystore under the database id. create makes
 * sure the key pair exists, adds the file name to the "databases" set, and on first use generates
 * and stores an encrypted passphrase; it then decrypts that passphrase to build the helper. The
 * static delete methods read the same "databases" set to find the files to remove. encryptString
 * and decryptString must get the id that createKeys used, because each looks up the keystore entry
 * by that alias.
 */
package com.dratatro.dragonforce;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 5;

    /**
     * The id names both the file and the keystore alias, so "user1" gives "user1.db" and alias
     * "user1". createKeys runs first because encryptString needs the key pair when a passphrase is
     * made on first use.
     */
    static DatabaseHelper create(Context context, String id) {
        String databaseName = id + ".db";
        String path = context.getDatabasePath(databaseName).getPath();

        DatabaseHelper.createKeys(context, id);
        SharedPreferences dfconfig = context.getSharedPreferences("dfconfig", Context.MODE_PRIVATE);
        String passKey = dfconfig.getString(id, null);
        Set<String> sqlDbs = dfconfig.getStringSet("databases", null);
        // The name is registered before the file is opened, so delete(Context) can find it even if
        // opening later fails.
        if (sqlDbs == null || !sqlDbs.contains(databaseName)) {
            // Copy into a new set; the one returned by SharedPreferences must not be modified.
            Set<String> newSqlDbs = new HashSet<>();
            newSqlDbs.add(databaseName);
            if (sqlDbs != null) {
                newSqlDbs.addAll(sqlDbs);
            }
            dfconfig.edit().putStringSet("databases", newSqlDbs).commit();
        }
        // An empty stored value is handled like a missing one and replaced by a new passphrase;
        // commit writes synchronously, so later calls read back the same encrypted value.
        if (passKey == null || passKey.isEmpty()) {
            passKey = DatabaseHelper.encryptString(id, new RandomString(127).nextString());
            dfconfig.edit().putString(id, passKey).commit();
        }
        // The stored value is always ciphertext, so even a passphrase generated just now goes
        // through decryptString, which returns null on any keystore or cipher failure.
        String key = DatabaseHelper.decryptString(id, passKey);
        // A null key would open the file without a passphrase; the caller gets the failure instead.
        if (key == null) {
            throw new IllegalStateException("No passphrase for " + id + ": its keystore entry is missing or unusable");
        }
        return new DatabaseHelper(context, path, key, DATABASE_VERSION);
    }

    /**
     * Returns true when nothing is registered. It stops at the first file that cannot be removed
     * and returns false with the "databases" set unchanged, so a later call tries every name
     * again; the set is cleared only after each file is gone.
     */
    static boolean delete(Context context) {
        SharedPreferences dfconfig = context.getSharedPreferences("dfconfig", Context.MODE_PRIVATE);
        Set<String> sqlDbs = dfconfig.getStringSet("databases", null);
        if (sqlDbs == null) {
            return true;
        }
        for (String sqlDb : sqlDbs) {
            if (!delete(context, sqlDb)) {
                return false;
            }
        }
        SharedPreferences.Editor editor = dfconfig.edit();
        editor.putStringSet("databases", null);
        editor.commit();
        return true;
    }

    /**
     * A file that does not exist counts as deleted, so repeated calls return true. Only the main
     * file at getDatabasePath is removed.
     */
    static boolean delete(Context context, String dbName) {
        File file = context.getDatabasePath(dbName);
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * The pair is generated only when the alias is absent, so repeated calls keep the existing key
     * and every passphrase already encrypted with it. Errors are only logged; a failure shows up
     * later as null from encryptString or decryptString.
     */
    static void createKeys(Context context, String id) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (!ks.containsAlias(id)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate is valid from now until ten years later.
                end.add(Calendar.YEAR, 10);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(id)
                        .setSubject(new X500Principal("CN=" + id))
                        .setSerialNumber(BigInteger.valueOf(3001))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator kpGenerator = KeyPairGenerator
                        .getInstance("RSA", "AndroidKeyStore");
                kpGenerator.initialize(spec);
                kpGenerator.generateKeyPair();
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Encrypts with the certificate's public key and returns Base64 text that can be stored in
     * SharedPreferences. Any failure returns null, including a missing alias, which leaves pEntry
     * null.
     */
    static String encryptString(String id, String data) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            KeyStore.PrivateKeyEntry pEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(id, null);
            RSAPublicKey pk = (RSAPublicKey) pEntry.getCertificate().getPublicKey();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pk);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            CipherOutputStream cipherOs = new CipherOutputStream(bOut, cipher);
            cipherOs.write(data.getBytes(StandardCharsets.UTF_8));
            // Closing the stream finishes the cipher and writes the final ciphertext block;
            // without the close, bOut would stay empty.
            cipherOs.close();
            return Base64.encodeToString(bOut.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    static String decryptString(String id, String encoded) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            KeyStore.PrivateKeyEntry pEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(id, null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pEntry.getPrivateKey());
            // The plaintext is read one byte at a time into a list and then copied into an array
            // so it can be decoded as UTF-8.
            CipherInputStream cipherIs = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)), cipher);
            ArrayList<Byte> decrypted = new ArrayList<>();
            int c;
            while ((c = cipherIs.read()) != -1) {
                decrypted.add((byte) c);
            }
            byte[] bytes = new byte[decrypted.size()];
            for (int i = 0, size = bytes.length; i < size; i++) {
                bytes[i] = decrypted.get(i);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * key is the SQLCipher passphrase. The native sqlcipher library is loaded when the helper is
     * built, before any get call opens the file.
     */
    public DatabaseHelper(Context context, String path, String key, int version) {
        super(context, path, key, null, version,
                0, null, null, false);

        System.loadLibrary("sqlcipher");
    }

    /**
     * Tables are created at runtime through createTable, so nothing is built when the file is
     * created or its version changes.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs any DDL string on the writable database. It returns true or throws from execSQL, and
     * never returns false.
     */
    public Boolean createTable(String tableDdl) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(tableDdl);
        return true;
    }
}
