// Stand-in state for the Backendless service, written for this app: holds one in-process table
// per class and the file storage root, and delivers every answer on the main thread.
//
// Rows hold copies of the object's field values (declared fields of the class and its
// superclasses, minus static/transient ones) plus objectId and created/updated times in ms
// (updated == created for a new row). A class with an objectId field gets it set by save; for
// other classes the saved/found object is linked to its row by identity, so saving it again
// updates that row. Fields named created/updated (Date or long) are filled from the row's times.
// Finding in a class that was never saved answers an empty page.
//
// Test/run entry: BackendlessServer.reset() empties every table, forgets the identity links and
// deletes the stored files (the file root set by Backendless.initApp is kept). Rows are put in
// through the ordinary Backendless calls; BackendlessServer.age(type, millis) moves the created
// and updated times of every row of that table back by millis, to make rows look old.
package com.backendless;

import android.os.Handler;
import android.os.Looper;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class BackendlessServer {

    static final int MAX_PAGE_SIZE = 100;

    private static final Map<Class<?>, Map<String, Row>> tables = new HashMap<Class<?>, Map<String, Row>>();
    private static final Map<Class<?>, ClassInfo> classInfos = new HashMap<Class<?>, ClassInfo>();
    private static final Map<Object, String> links = new IdentityHashMap<Object, String>();
    private static long lastTime;
    private static volatile File fileRoot;

    private BackendlessServer() {
    }

    /** Empties all tables, forgets identity links and deletes stored files. */
    public static void reset() {
        synchronized (BackendlessServer.class) {
            tables.clear();
            links.clear();
        }
        File root = fileRoot;
        File[] children = root == null ? null : root.listFiles();
        if (children != null) {
            for (File child : children) {
                FileService.deleteRecursively(child);
            }
        }
    }

    /** Moves the created/updated times of every row of the class's table back by millis. */
    public static synchronized void age(Class<?> type, long millis) {
        for (Row row : table(type).values()) {
            row.created -= millis;
            row.updated -= millis;
        }
    }

    // ---- plumbing shared with FileService / FileHost ----

    static void setFileRoot(File root) {
        root.mkdirs();
        fileRoot = root;
    }

    static File getFileRoot() {
        return fileRoot;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static <T> void respond(final AsyncCallback<T> callback, final T response) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.handleResponse(response);
                }
            });
        }
    }

    static void fault(final AsyncCallback<?> callback, final String message) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.handleFault(new BackendlessFault(message));
                }
            });
        }
    }

    // ---- persistence ----

    static synchronized <E> void save(E entity, AsyncCallback<E> callback) {
        if (entity == null) {
            fault(callback, "Entity cannot be null");
            return;
        }
        try {
            ClassInfo info = info(entity.getClass());
            Map<String, Row> table = table(entity.getClass());
            String id = idOf(info, entity);
            Row row = id == null ? null : table.get(id);
            long now = now();
            if (row == null) {
                if (id != null && info.objectIdField != null) {
                    fault(callback, "Unable to update object: no " + info.type.getSimpleName()
                            + " with objectId '" + id + "'");
                    return;
                }
                row = new Row(UUID.randomUUID().toString().toUpperCase(Locale.US), now);
                table.put(row.id, row);
            } else {
                row.updated = now;
            }
            row.values.clear();
            for (Field field : info.fields.values()) {
                if (!isSystemColumn(field.getName())) {
                    row.values.put(field.getName(), copy(field.get(entity)));
                }
            }
            writeSystemFields(info, row, entity);
            @SuppressWarnings("unchecked")
            E result = (E) toObject(info, row);
            respond(callback, result);
        } catch (Exception e) {
            fault(callback, "Unable to save object: " + e);
        }
    }

    static synchronized <E> void find(Class<E> type, BackendlessDataQuery query,
            AsyncCallback<BackendlessCollection<E>> callback) {
        try {
            ClassInfo info = info(type);
            if (query == null) {
                query = new BackendlessDataQuery();
            }
            int pageSize = query.getPageSize();
            int offset = query.getOffset();
            if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
                fault(callback, "Page size must be between 1 and " + MAX_PAGE_SIZE + ": " + pageSize);
                return;
            }
            if (offset < 0) {
                fault(callback, "Offset cannot be negative: " + offset);
                return;
            }
            WhereClause.Condition where = WhereClause.parse(query.getWhereClause(), info);
            Comparator<Row> order = query.getQueryOptions() == null ? null
                    : WhereClause.sortOrder(query.getQueryOptions().getSortBy(), info);

            List<Row> rows = new ArrayList<Row>();
            for (Row row : table(type).values()) {
                if (where == null || where.test(row)) {
                    rows.add(row);
                }
            }
            if (order != null) {
                Collections.sort(rows, order);
            }
            List<E> page = new ArrayList<E>();
            for (int i = offset; i < rows.size() && page.size() < pageSize; i++) {
                page.add(type.cast(toObject(info, rows.get(i))));
            }
            respond(callback, new BackendlessCollection<E>(page));
        } catch (WhereClause.QueryException e) {
            fault(callback, e.getMessage());
        } catch (Exception e) {
            fault(callback, "Unable to retrieve data: " + e);
        }
    }

    static synchronized <E> void remove(E entity, AsyncCallback<Long> callback) {
        if (entity == null) {
            fault(callback, "Entity cannot be null");
            return;
        }
        try {
            ClassInfo info = info(entity.getClass());
            String id = idOf(info, entity);
            if (id == null) {
                fault(callback, "Unable to remove object: it has no objectId");
                return;
            }
            if (table(entity.getClass()).remove(id) == null) {
                fault(callback, "Unable to remove object: no " + info.type.getSimpleName()
                        + " with objectId '" + id + "'");
                return;
            }
            respond(callback, now());
        } catch (Exception e) {
            fault(callback, "Unable to remove object: " + e);
        }
    }

    // ---- rows and reflection ----

    static final class Row {
        final String id;
        long created;
        long updated;
        final Map<String, Object> values = new LinkedHashMap<String, Object>();

        Row(String id, long created) {
            this.id = id;
            this.created = created;
            // A new row's updated time equals its created time here, while the Backendless service
            // leaves updated null until the object is first changed.
            this.updated = created;
        }

        /** Value of a column as the where clause sees it (created/updated in ms). */
        Object column(String name) {
            if ("created".equals(name)) {
                return created;
            }
            if ("updated".equals(name)) {
                return updated;
            }
            if ("objectId".equals(name)) {
                return id;
            }
            return values.get(name);
        }
    }

    static final class ClassInfo {
        final Class<?> type;
        final Map<String, Field> fields = new LinkedHashMap<String, Field>();
        final Field objectIdField;

        ClassInfo(Class<?> type) {
            this.type = type;
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                            || fields.containsKey(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
            Field idField = fields.get("objectId");
            objectIdField = idField != null && idField.getType() == String.class ? idField : null;
        }

        /** Column name as known to this class (exact, then case-insensitive), or null. */
        String column(String name) {
            if (isSystemColumn(name) || fields.containsKey(name)) {
                return name;
            }
            for (String known : new String[] {"objectId", "created", "updated"}) {
                if (known.equalsIgnoreCase(name)) {
                    return known;
                }
            }
            for (String known : fields.keySet()) {
                if (known.equalsIgnoreCase(name)) {
                    return known;
                }
            }
            return null;
        }
    }

    static boolean isSystemColumn(String name) {
        return "objectId".equals(name) || "created".equals(name) || "updated".equals(name);
    }

    private static ClassInfo info(Class<?> type) {
        ClassInfo info = classInfos.get(type);
        if (info == null) {
            info = new ClassInfo(type);
            classInfos.put(type, info);
        }
        return info;
    }

    private static Map<String, Row> table(Class<?> type) {
        Map<String, Row> table = tables.get(type);
        if (table == null) {
            table = new LinkedHashMap<String, Row>();
            tables.put(type, table);
        }
        return table;
    }

    private static String idOf(ClassInfo info, Object entity) throws IllegalAccessException {
        if (info.objectIdField != null) {
            return (String) info.objectIdField.get(entity);
        }
        return links.get(entity);
    }

    /** Strictly increasing wall-clock ms, so created/updated order matches call order. */
    private static long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /**
     * Only Date values are copied, so other mutable field values such as lists or nested objects
     * stay shared between the saved entity, the row and the objects built from it; on the
     * Backendless service, later changes to the sent object never reach what was stored.
     */
    private static Object copy(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    private static Object toObject(ClassInfo info, Row row) throws Exception {
        Constructor<?> constructor = info.type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object object = constructor.newInstance();
        for (Map.Entry<String, Object> entry : row.values.entrySet()) {
            Field field = info.fields.get(entry.getKey());
            if (field != null && !(entry.getValue() == null && field.getType().isPrimitive())) {
                field.set(object, copy(entry.getValue()));
            }
        }
        writeSystemFields(info, row, object);
        return object;
    }

    /** Sets objectId/created/updated fields (where the class has them) and links the object. */
    private static void writeSystemFields(ClassInfo info, Row row, Object object)
            throws IllegalAccessException {
        if (info.objectIdField != null) {
            info.objectIdField.set(object, row.id);
        } else {
            links.put(object, row.id);
        }
        setTime(info.fields.get("created"), object, row.created);
        setTime(info.fields.get("updated"), object, row.updated);
    }

    private static void setTime(Field field, Object object, long ms) throws IllegalAccessException {
        if (field == null) {
            return;
        }
        Class<?> t = field.getType();
        if (t == Date.class) {
            field.set(object, new Date(ms));
        } else if (t == long.class || t == Long.class) {
            field.set(object, ms);
        }
    }
}
