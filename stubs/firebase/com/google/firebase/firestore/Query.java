// Stand-in for Cloud Firestore's Query: filters, orders, cursors and limits evaluated over the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Follows Firestore's rules: a filter or orderBy on a field skips documents without it, range
 * filters match only values of the same type, numbers compare across Long and Double, and values
 * of different types order null < boolean < number < timestamp < string < bytes < reference <
 * geopoint < array < map.
 */
public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    private static final String ID = "__name__";

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    private final long limit;
    private final boolean limitToLast;
    private final Object[] start;
    private final Object[] end;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), new ArrayList<>(), -1, false, null, null);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Object[]> filters, List<Object[]> orders,
                  long limit, boolean limitToLast, Object[] start, Object[] end) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.limitToLast = limitToLast;
        this.start = start;
        this.end = end;
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    /**
     * No filter is validated here, so an empty list for in, not-in or array-contains-any, a null
     * operand with a range operator, and conflicting operators are all kept. The SDK throws when
     * such a filter is added.
     */
    private Query where(String field, String op, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, op, Mapper.serialize(value)});
        return new Query(firestore, collectionPath, f, orders, limit, limitToLast, start, end);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereNotEqualTo(String field, Object value) {
        return where(field, "!=", value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, "<", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, "<=", value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, "array-contains", value);
    }

    public Query whereArrayContainsAny(String field, List<? extends Object> values) {
        return where(field, "array-contains-any", values);
    }

    public Query whereIn(String field, List<? extends Object> values) {
        return where(field, "in", values);
    }

    public Query whereNotIn(String field, List<? extends Object> values) {
        return where(field, "not-in", values);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> o = new ArrayList<>(orders);
        o.add(new Object[]{field, direction});
        return new Query(firestore, collectionPath, filters, o, limit, limitToLast, start, end);
    }

    /**
     * Any value is accepted here: a negative one means no limit, and 0 yields no documents. The
     * SDK throws unless the limit is positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, collectionPath, filters, orders, limit, false, start, end);
    }

    /**
     * No orderBy is required here, whereas the SDK fails a limitToLast query that has no explicit
     * orderBy when it is fetched or listened to.
     */
    public Query limitToLast(long limit) {
        return new Query(firestore, collectionPath, filters, orders, limit, true, start, end);
    }

    /**
     * Cursor values past the explicit orderBy fields are matched in run against the implicit
     * inequality ordering and then the document id, and any beyond those are ignored. The SDK
     * throws when there are more cursor values than explicit orderBy clauses.
     */
    public Query startAt(Object... fieldValues) {
        return new Query(firestore, collectionPath, filters, orders, limit, limitToLast, bound(fieldValues, true), end);
    }

    public Query startAfter(Object... fieldValues) {
        return new Query(firestore, collectionPath, filters, orders, limit, limitToLast, bound(fieldValues, false), end);
    }

    public Query endAt(Object... fieldValues) {
        return new Query(firestore, collectionPath, filters, orders, limit, limitToLast, start, bound(fieldValues, true));
    }

    public Query endBefore(Object... fieldValues) {
        return new Query(firestore, collectionPath, filters, orders, limit, limitToLast, start, bound(fieldValues, false));
    }

    /** A cursor: its values (matched to the orderBy fields in turn) and whether it includes them. */
    private static Object[] bound(Object[] values, boolean inclusive) {
        List<Object> serialized = new ArrayList<>();
        for (Object v : values) {
            serialized.add(Mapper.serialize(v));
        }
        return new Object[]{serialized, inclusive};
    }

    public Task<QuerySnapshot> get() {
        return get(Source.DEFAULT);
    }

    /**
     * The source is ignored, and the in-memory store is read for every value. The SDK reads only
     * the local cache for CACHE and only the server for SERVER.
     */
    public Task<QuerySnapshot> get(Source source) {
        List<QueryDocumentSnapshot> docs = run();
        List<DocumentChange> changes = new ArrayList<>();
        for (int i = 0; i < docs.size(); i++) {
            changes.add(new DocumentChange(docs.get(i), DocumentChange.Type.ADDED, -1, i));
        }
        return Tasks.forResult(new QuerySnapshot(this, docs, changes));
    }

    /** Calls the listener now and after each change to the result, with the changes since its last call. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(new FirebaseFirestore.Watch() {
            List<QueryDocumentSnapshot> last;

            @Override
            void check() {
                List<QueryDocumentSnapshot> now = run();
                List<DocumentChange> changes = diff(last == null ? new ArrayList<>() : last, now);
                if (last == null || !changes.isEmpty()) {
                    last = now;
                    listener.onEvent(new QuerySnapshot(Query.this, now, changes), null);
                }
            }
        });
    }

    private static List<DocumentChange> diff(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        List<DocumentChange> changes = new ArrayList<>();
        Map<String, Integer> oldIndex = new HashMap<>();
        Map<String, Integer> newIndex = new HashMap<>();
        for (int i = 0; i < before.size(); i++) {
            oldIndex.put(before.get(i).getId(), i);
        }
        for (int i = 0; i < after.size(); i++) {
            newIndex.put(after.get(i).getId(), i);
        }
        for (QueryDocumentSnapshot d : before) {
            if (!newIndex.containsKey(d.getId())) {
                changes.add(new DocumentChange(d, DocumentChange.Type.REMOVED, oldIndex.get(d.getId()), -1));
            }
        }
        for (QueryDocumentSnapshot d : after) {
            Integer o = oldIndex.get(d.getId());
            if (o == null) {
                changes.add(new DocumentChange(d, DocumentChange.Type.ADDED, -1, newIndex.get(d.getId())));
            } else if (!FirebaseFirestore.sameData(before.get(o).data, d.data)) {
                changes.add(new DocumentChange(d, DocumentChange.Type.MODIFIED, o, newIndex.get(d.getId())));
            }
        }
        return changes;
    }

    /** Evaluates the query over the documents stored now. */
    List<QueryDocumentSnapshot> run() {
        List<Object[]> effective = new ArrayList<>(orders);
        if (effective.isEmpty()) {
            for (Object[] f : filters) {
                if (Arrays.asList("<", "<=", ">", ">=", "!=", "not-in").contains(f[1])) {
                    effective.add(new Object[]{f[0], Direction.ASCENDING});
                    break;
                }
            }
        }
        Direction lastDirection = effective.isEmpty() ? Direction.ASCENDING : (Direction) effective.get(effective.size() - 1)[1];
        effective.add(new Object[]{ID, lastDirection});

        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : firestore.list(collectionPath).entrySet()) {
            QueryDocumentSnapshot d = new QueryDocumentSnapshot(new DocumentReference(firestore, e.getKey()), e.getValue());
            if (matches(d, effective)) {
                docs.add(d);
            }
        }
        docs.sort((a, b) -> compareDocs(a, b, effective));
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (QueryDocumentSnapshot d : docs) {
            if (start != null) {
                int c = compareToCursor(d, start, effective);
                if (c < 0 || (c == 0 && !(Boolean) start[1])) {
                    continue;
                }
            }
            if (end != null) {
                int c = compareToCursor(d, end, effective);
                if (c > 0 || (c == 0 && !(Boolean) end[1])) {
                    continue;
                }
            }
            result.add(d);
        }
        if (limit >= 0 && result.size() > limit) {
            result = limitToLast ? new ArrayList<>(result.subList(result.size() - (int) limit, result.size()))
                    : new ArrayList<>(result.subList(0, (int) limit));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private boolean matches(DocumentSnapshot d, List<Object[]> effective) {
        for (Object[] o : effective) {
            if (!ID.equals(o[0]) && !FirebaseFirestore.hasPath(d.data, (String) o[0])) {
                return false;
            }
        }
        for (Object[] f : filters) {
            String field = (String) f[0];
            if (!FirebaseFirestore.hasPath(d.data, field)) {
                return false;
            }
            Object v = FirebaseFirestore.getPath(d.data, field);
            Object operand = f[2];
            switch ((String) f[1]) {
                case "==":
                    if (!sameType(v, operand) || compareValues(v, operand) != 0) return false;
                    break;
                case "!=":
                    if (v == null || (sameType(v, operand) && compareValues(v, operand) == 0)) return false;
                    break;
                case "<":
                    if (!sameType(v, operand) || compareValues(v, operand) >= 0) return false;
                    break;
                case "<=":
                    if (!sameType(v, operand) || compareValues(v, operand) > 0) return false;
                    break;
                case ">":
                    if (!sameType(v, operand) || compareValues(v, operand) <= 0) return false;
                    break;
                case ">=":
                    if (!sameType(v, operand) || compareValues(v, operand) < 0) return false;
                    break;
                case "array-contains":
                    if (!(v instanceof List) || !containsValue((List<Object>) v, operand)) return false;
                    break;
                case "array-contains-any": {
                    boolean any = false;
                    if (v instanceof List) {
                        for (Object candidate : (List<Object>) operand) {
                            any |= containsValue((List<Object>) v, candidate);
                        }
                    }
                    if (!any) return false;
                    break;
                }
                case "in":
                    if (!containsValue((List<Object>) operand, v)) return false;
                    break;
                default:
                    if (v == null || containsValue((List<Object>) operand, v)) return false;
            }
        }
        return true;
    }

    private static Object fieldOf(DocumentSnapshot d, String field) {
        return ID.equals(field) ? d.getReference() : FirebaseFirestore.getPath(d.data, field);
    }

    private static int compareDocs(DocumentSnapshot a, DocumentSnapshot b, List<Object[]> effective) {
        for (Object[] o : effective) {
            int c = compareValues(fieldOf(a, (String) o[0]), fieldOf(b, (String) o[0]));
            if (c != 0) {
                return o[1] == Direction.DESCENDING ? -c : c;
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static int compareToCursor(DocumentSnapshot d, Object[] cursor, List<Object[]> effective) {
        List<Object> values = (List<Object>) cursor[0];
        for (int i = 0; i < values.size() && i < effective.size(); i++) {
            Object[] o = effective.get(i);
            Object value = values.get(i);
            if (ID.equals(o[0]) && value instanceof String) {
                // A document-id cursor value is appended to the parent path as given, even when it
                // contains a slash. For a collection query the SDK requires a plain document id
                // and throws otherwise.
                value = new DocumentReference(d.getReference().getFirestore(), FirebaseFirestore.parentOf(d.getReference().getPath()) + "/" + value);
            }
            int c = compareValues(fieldOf(d, (String) o[0]), value);
            if (c != 0) {
                return o[1] == Direction.DESCENDING ? -c : c;
            }
        }
        return 0;
    }

    static boolean containsValue(List<Object> list, Object value) {
        for (Object item : list) {
            if (sameType(item, value) && compareValues(item, value) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameType(Object a, Object b) {
        return typeOrder(a) == typeOrder(b);
    }

    private static int typeOrder(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof byte[]) return 5;
        if (v instanceof DocumentReference) return 6;
        if (v instanceof GeoPoint) return 7;
        if (v instanceof List) return 8;
        if (v instanceof Map) return 9;
        return 10;
    }

    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        int ta = typeOrder(a);
        int tb = typeOrder(b);
        if (ta != tb) {
            return Integer.compare(ta, tb);
        }
        switch (ta) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                // Double.compare puts NaN above every number, whereas Firestore orders NaN before
                // all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5: {
                byte[] x = (byte[]) a;
                byte[] y = (byte[]) b;
                for (int i = 0; i < Math.min(x.length, y.length); i++) {
                    int c = Integer.compare(x[i] & 0xff, y[i] & 0xff);
                    if (c != 0) return c;
                }
                return Integer.compare(x.length, y.length);
            }
            case 6:
                // References are compared as whole path strings, whereas Firestore compares them
                // segment by segment. For example, "col/a-x" sorts before "col/a/sub/y" here
                // because '-' precedes '/', but after it in Firestore, where the segment "a"
                // precedes "a-x".
                return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
            case 7:
                return ((GeoPoint) a).compareTo((GeoPoint) b);
            case 8: {
                List<Object> x = (List<Object>) a;
                List<Object> y = (List<Object>) b;
                for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                    int c = compareValues(x.get(i), y.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(x.size(), y.size());
            }
            case 9: {
                Map<String, Object> x = (Map<String, Object>) a;
                Map<String, Object> y = (Map<String, Object>) b;
                List<String> kx = new ArrayList<>(new TreeSet<>(x.keySet()));
                List<String> ky = new ArrayList<>(new TreeSet<>(y.keySet()));
                for (int i = 0; i < Math.min(kx.size(), ky.size()); i++) {
                    int c = kx.get(i).compareTo(ky.get(i));
                    if (c == 0) c = compareValues(x.get(kx.get(i)), y.get(ky.get(i)));
                    if (c != 0) return c;
                }
                return Integer.compare(kx.size(), ky.size());
            }
            default:
                return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Query(" + collectionPath);
        for (Object[] f : filters) sb.append(" where ").append(f[0]).append(' ').append(f[1]).append(' ').append(f[2]);
        for (Object[] o : orders) sb.append(" order by ").append(o[0]).append(' ').append(o[1]);
        if (limit >= 0) sb.append(limitToLast ? " limitToLast " : " limit ").append(limit);
        return sb.append(')').toString();
    }
}
