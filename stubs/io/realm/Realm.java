package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the Realm database library (io.realm), a native Android library that cannot load
 * on the JVM (and the version whose API this app calls, with findAllSorted, is not served).
 * A small store per configuration: the rows of each RealmObject subclass, kept in memory and, at
 * each commit, written as JSON (Gson) to a file of the configuration's name in the app's files
 * folder, read back when the store is first used after Realm.init. Rows are live: an object handed
 * out is the stored row. One write transaction at a time across threads (a lock held from
 * beginTransaction to commitTransaction or cancelTransaction); reads on other threads wait for it
 * to end. cancelTransaction puts back the rows and their field values from before begin.
 * getDefaultInstance hands the same instance to the same thread until it is closed as many times
 * as it was handed out.
 */
public class Realm {

    private static final Gson GSON = new Gson();
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ThreadLocal<Map<String, Realm>> INSTANCES =
            ThreadLocal.withInitial(HashMap::new);
    private static Context context;
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private int references;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Like a start of the app: the stores are read back from their files when next used.
     */
    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        STORES.clear();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        Store store;
        synchronized (Realm.class) {
            if (context == null) {
                throw new IllegalStateException("Call Realm.init(Context) first");
            }
            RealmConfiguration config = defaultConfiguration != null ? defaultConfiguration
                    : new RealmConfiguration.Builder().build();
            File file = new File(context.getFilesDir(), config.name);
            store = STORES.get(file.getPath());
            if (store == null) {
                store = new Store(file, config);
                STORES.put(file.getPath(), store);
            }
        }
        Map<String, Realm> mine = INSTANCES.get();
        Realm realm = mine.get(store.file.getPath());
        if (realm == null || realm.store != store) {
            realm = new Realm(store);
            mine.put(store.file.getPath(), realm);
        }
        realm.references++;
        return realm;
    }

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    public void cancelTransaction() {
        store.cancel();
    }

    public boolean isInTransaction() {
        return store.writer == Thread.currentThread();
    }

    /**
     * Only the last close of the instances handed to this thread lets it go; a transaction still
     * open then is cancelled.
     */
    public void close() {
        if (references > 0 && --references == 0) {
            Map<String, Realm> mine = INSTANCES.get();
            if (mine.get(store.file.getPath()) == this) {
                mine.remove(store.file.getPath());
            }
            if (isInTransaction()) {
                cancelTransaction();
            }
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        store.checkWrite();
        E row;
        try {
            row = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create a " + clazz.getName(), e);
        }
        store.table(clazz).add(row);
        return row;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        store.checkWrite();
        store.table(clazz).clear();
    }

    /**
     * The value of a row's field (declared in its class or a superclass, private too) by name.
     */
    static Object get(Object row, String name) {
        for (Field field : fields(row.getClass())) {
            if (field.getName().equals(name)) {
                return value(field, row);
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in "
                + row.getClass().getName());
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * The rows of one configuration, and its write lock.
     */
    static class Store {
        final File file;
        private final long schemaVersion;
        private final ReentrantLock lock = new ReentrantLock();
        private volatile Thread writer;
        private Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        private Map<Class<?>, List<RealmObject>> savedTables;
        private Map<RealmObject, Object[]> savedValues;

        Store(File file, RealmConfiguration config) {
            this.file = file;
            this.schemaVersion = config.schemaVersion;
            if (!file.exists()) {
                return;
            }
            try (Reader in = new InputStreamReader(new FileInputStream(file),
                    StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
                if (root.get("schemaVersion").getAsLong() != schemaVersion) {
                    if (!config.deleteIfMigrationNeeded) {
                        throw new IllegalStateException("Migration is required for " + file);
                    }
                    file.delete();
                    return;
                }
                for (Map.Entry<String, JsonElement> table
                        : root.getAsJsonObject("tables").entrySet()) {
                    Class<?> clazz = Class.forName(table.getKey());
                    List<RealmObject> rows = table(clazz);
                    for (JsonElement row : table.getValue().getAsJsonArray()) {
                        rows.add((RealmObject) GSON.fromJson(row, clazz));
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }

        /**
         * The caller holds the lock (or is building the store).
         */
        List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> rows = tables.get(clazz);
            if (rows == null) {
                rows = new ArrayList<>();
                tables.put(clazz, rows);
            }
            return rows;
        }

        /**
         * A copy of the rows of a class; waits while another thread writes.
         */
        List<RealmObject> rows(Class<?> clazz) {
            lock.lock();
            try {
                return new ArrayList<>(table(clazz));
            } finally {
                lock.unlock();
            }
        }

        void remove(Collection<? extends RealmObject> rows) {
            checkWrite();
            Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
            gone.addAll(rows);
            for (List<RealmObject> table : tables.values()) {
                table.removeIf(gone::contains);
            }
        }

        void checkWrite() {
            if (writer != Thread.currentThread()) {
                throw new IllegalStateException("No write transaction is open on this thread");
            }
        }

        void begin() {
            if (writer == Thread.currentThread()) {
                throw new IllegalStateException("A write transaction is already open");
            }
            lock.lock();
            writer = Thread.currentThread();
            savedTables = new HashMap<>();
            savedValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmObject row : table.getValue()) {
                    List<Field> fields = fields(row.getClass());
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = value(fields.get(i), row);
                    }
                    savedValues.put(row, values);
                }
            }
        }

        void commit() {
            checkWrite();
            try {
                save();
            } catch (IOException e) {
                restore();
                throw new IllegalStateException("Cannot write " + file, e);
            } finally {
                end();
            }
        }

        void cancel() {
            checkWrite();
            try {
                restore();
            } finally {
                end();
            }
        }

        private void end() {
            savedTables = null;
            savedValues = null;
            writer = null;
            lock.unlock();
        }

        private void restore() {
            tables = savedTables;
            for (Map.Entry<RealmObject, Object[]> saved : savedValues.entrySet()) {
                List<Field> fields = fields(saved.getKey().getClass());
                for (int i = 0; i < fields.size(); i++) {
                    try {
                        fields.get(i).set(saved.getKey(), saved.getValue()[i]);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        private void save() throws IOException {
            JsonObject all = new JsonObject();
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                JsonArray rows = new JsonArray();
                for (RealmObject row : table.getValue()) {
                    rows.add(GSON.toJsonTree(row));
                }
                all.add(table.getKey().getName(), rows);
            }
            JsonObject root = new JsonObject();
            root.addProperty("schemaVersion", schemaVersion);
            root.add("tables", all);
            file.getParentFile().mkdirs();
            File temp = new File(file.getPath() + ".tmp");
            try (Writer out = new OutputStreamWriter(new FileOutputStream(temp),
                    StandardCharsets.UTF_8)) {
                GSON.toJson(root, out);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot rename " + temp + " to " + file);
            }
        }

    }

    private static Object value(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
